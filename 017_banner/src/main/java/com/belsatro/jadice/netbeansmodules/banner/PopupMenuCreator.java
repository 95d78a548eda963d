/*
 * Turns the config folder "Menu" into a popup menu the same way a main menu is built from folders.
 * createPopupMenu makes sure the folder exists, creating it if needed. It then has buildPopupMenu
 * walk the folder recursively: each subfolder becomes a submenu and each file becomes an item
 * chosen by the type of the instance it creates. A null result means either the folder could not
 * be obtained or nothing was added at top level, and Banner treats that as having no popup.
 */
package com.belsatro.jadice.netbeansmodules.banner;

import com.belsatro.jadice.netbeans.actions.JadiceCommandAction;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.IOException;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import org.openide.DialogDisplayer;
import org.openide.ErrorManager;
import org.openide.NotifyDescriptor;
import org.openide.awt.Actions;
import org.openide.awt.Mnemonics;
import org.openide.cookies.InstanceCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.util.NbBundle;
import org.openide.util.actions.BooleanStateAction;
import org.openide.util.actions.Presenter;

/**
 * Will create popup entries just the same way the MainMenu will do.
 */
public class PopupMenuCreator {

  private static final String MENU_FOLDER_NAME = "Menu";

  private static final Logger logger = LoggerFactory.getLogger(PopupMenuCreator.class);

  public static JPopupMenu createPopupMenu() {
    FileObject fo = null;
    try {
      // createFolder returns the existing folder or creates it. On an IOException a localized
      // error dialog is shown and fo stays null.
      fo = FileUtil.createFolder(FileUtil.getConfigRoot(), MENU_FOLDER_NAME);
    } catch (IOException ex) {
      logger.fatal("Could not create PopupMenu!", ex);
      String validationMessage = NbBundle.getMessage(PopupMenuCreator.class, "PopupMenuCreator.messages.menuCreationFailed");
      DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(validationMessage, NotifyDescriptor.ERROR_MESSAGE));
    }
    if (fo == null) {
      return null;
    }
    JPopupMenu popupMenu = new JPopupMenu();
    buildPopupMenu(fo, popupMenu);
    // Only top-level components are counted. A subfolder with no entries still adds an empty
    // JMenu, so it makes the result non-null.
    if (popupMenu.getComponentCount() <= 0) {
      return null;
    }
    return popupMenu;
  }

  /**
   * comp is the popup itself or a submenu. Entries are added in the order DataFolder returns its
   * children.
   */
  private static void buildPopupMenu(FileObject fo, JComponent comp) {
    DataFolder df = DataFolder.findFolder(fo);
    DataObject[] childs = df.getChildren();
    for (DataObject dataObject : childs) {
      if (dataObject.getPrimaryFile().isFolder()) {
        FileObject childFo = dataObject.getPrimaryFile();
        JMenu menu = new JMenu();
        // Mnemonics takes a mnemonic marker out of the display name and sets it as the menu's
        // mnemonic.
        Mnemonics.setLocalizedText(menu, dataObject.getNodeDelegate().getDisplayName());
        comp.add(menu);
        buildPopupMenu(childFo, menu);
      } else {
        System.out.println(dataObject);
        InstanceCookie ck = dataObject.getCookie(InstanceCookie.class);
        Object instanceObj = null;
        try {
          // An entry without an instance (e.g. a help set reference) is left out.
          instanceObj = ck != null ? ck.instanceCreate() : null;
        } catch (IOException | ClassNotFoundException ex) {
          // A file whose instance cannot be created is reported and then skipped, and the rest of
          // the folder is still built.
          instanceObj = null;
          ErrorManager.getDefault().notify(ErrorManager.EXCEPTION, ex);
          ErrorManager.getDefault().log(ErrorManager.EXCEPTION, ex.getMessage());
        }
        if (instanceObj != null) {
          // The order of these checks matters. A BooleanStateAction is also an Action, so testing
          // Action first would turn it into a plain item instead of a check box. An instance of
          // any other type adds nothing.
          if (instanceObj instanceof Presenter.Menu) {
            comp.add(((Presenter.Menu) instanceObj).getMenuPresenter());
          } else if (instanceObj instanceof JSeparator) {
            // A new separator is added, so the created instance itself is never placed into this
            // menu.
            comp.add(new JSeparator());
          } else if (instanceObj instanceof BooleanStateAction) {
            JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem();
            Actions.connect(menuItem, (BooleanStateAction) instanceObj, true);
            comp.add(menuItem);
          } else if (instanceObj instanceof Action) {
            JMenuItem menuItem = new JMenuItem();
            if (instanceObj instanceof JadiceCommandAction) {
              menuItem.setAction((Action) instanceObj);
            } else {
              // Actions.connect is called with true, the popup flag, to bind the item to the
              // action. A JadiceCommandAction is instead set on the item directly.
              Actions.connect(menuItem, (Action) instanceObj, true);
            }
            comp.add(menuItem);
          }
        }
      }
    }
  }
}
