/*
 * Builds a menu bar that holds one panel. The west side of the panel has a toolbar with a single
 * button that opens a popup menu. The east side shows an application logo. The toolbar is created
 * only once the window system reports the UI ready, while the logo is added at once, so the logo
 * can appear before the toolbar. The popup is requested from PopupMenuCreator on the first click
 * and reused once it exists.
 */
package com.belsatro.jadice.netbeansmodules.banner;

import com.belsatro.jadice.netbeans.utilities.ToolbarUtils;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.windows.WindowManager;

public class Banner extends JMenuBar {
  /**
   * Also forms the config path of the logo: BANNER + LOGO_FILENAME gives "Banner/logo".
   */
  private static final String BANNER = "Banner";
  private static final String LOGO_FILENAME = "/logo";

  private static final String PATH_ICONS = "/com/belsatro/jadice/netbeans/icons/";
  private static final Icon menuIcon = new ImageIcon(Banner.class.getResource(PATH_ICONS + "icon_menu.png"));

  private static final Logger logger = LoggerFactory.getLogger(Banner.class);

  private class ShowMenuAction extends AbstractAction {
    private final JComponent positionReference;
    private JPopupMenu popupMenu;

    public ShowMenuAction(Icon icon, JComponent positionReference) {
      super("", icon);
      this.positionReference = positionReference;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Showing is deferred as well, so a click made before the UI is ready opens the popup only
      // once the window system is up.
      WindowManager.getDefault().invokeWhenUIReady(new Runnable() {

        @Override
        public void run() {
          // no popup is available when the menu folder has no entries
          if (ShowMenuAction.this.getPopupMenu() == null) {
            return;
          }
          ShowMenuAction.this.getPopupMenu().setVisible(true);
          // The popup is placed at x 0 and y equal to the reference height, which puts it just
          // below the reference's left edge.
          ShowMenuAction.this.getPopupMenu().show(ShowMenuAction.this.positionReference, 0, ShowMenuAction.this.positionReference.getHeight());
        }
      });
    }

    private JPopupMenu getPopupMenu() {
      if (this.popupMenu == null) {
        // A null result is not stored as a popup, so every later click retries the build until a
        // menu with entries exists.
        this.popupMenu = PopupMenuCreator.createPopupMenu();
      }
      return this.popupMenu;
    }
  }

  public Banner() {
    final JPanel banner = new JPanel();
    banner.setLayout(new BorderLayout());
    banner.setBorder(new EmptyBorder(5, 2, 2, 5));

    // For toolbar creation we need to make sure the infrastructure for toolbars is ready, so we wrap the
    // toolbar creation in the following invokeWhenUIReady block.
    WindowManager.getDefault().invokeWhenUIReady(new Runnable() {
      @Override
      public void run() {
        final JToolBar toolbar = ToolbarUtils.createToolbar(BANNER, true, false);

        JButton button = new JButton();
        // The whole banner panel is the position reference, so the popup opens under the panel
        // rather than under the button.
        button.setAction(new ShowMenuAction(menuIcon, banner));
        // Index 0 puts the menu button ahead of anything the toolbar already holds.
        toolbar.add(button, 0);

        banner.add(toolbar, BorderLayout.WEST);
      }
    });
    banner.add(getApplicationLogo(), BorderLayout.EAST);
    this.add(banner);
  }

  private JLabel getApplicationLogo() {
    Icon logo = null;
    try {
      FileObject root = FileUtil.getConfigRoot().getFileObject(BANNER + LOGO_FILENAME);
      // A file that exists but is empty counts as missing, and the text label is used.
      if (root != null && root.getSize() > 0) {
        logo = new ImageIcon(root.asBytes());
      }
    } catch (IOException ex) {
      // A read failure is only logged and falls through to the text label, so the banner is still
      // built.
      logger.error("Did not find logo for " + BANNER, ex);
    }
    if (logo != null) {
      return new JLabel(logo, SwingConstants.LEFT);
    }

    return new JLabel("jadice Application", SwingConstants.LEFT);
  }
}
