/*
 * An undecorated window that shows the product version and license details over a background
 * image, with a close "X" in its top half. The constructor first asks JadL for a license: with
 * one, initGui builds the content, locateProdInfo centres the window and it is made visible;
 * without one, the window is disposed at once. initGui stacks two equal rows in a one-column grid
 * on the background panel. The top row holds the close label. The bottom row is a scroll pane
 * around a read-only styled text pane. That pane fills itself from the Document resource bundle
 * and the license.
 */
package com.belsatro.jadice.swing;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.jadice.document.internal.JadL;
import com.belsatro.jadice.document.util.ExtResourceBundle;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.IconManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * This {@link JWindow} presents the Jadice product information
 */
public class JadiceProductInformationWindow extends JWindow {
  private static final long serialVersionUID = 1L;

  private static final Logger log = LoggerFactory.getLogger(JadiceProductInformationWindow.class);

  /**
   * Paints the background image stretched to its own size, and makes every component added through
   * its add overloads non-opaque so the image shows through.
   */
  private static final class VerySimpleBackgroundPanel extends JPanel {
    private static final long serialVersionUID = 1L;    
    
    private Image image;

    VerySimpleBackgroundPanel() {
      // The image may be null, in which case getPreferredSize falls back to the layout's size and
      // paintComponent draws only the default background.
      image = IconManager.getInstance(BasicViewer.class, "/com/belsatro/jadice/swing/resources/jadiceProdInfoBackground").getImage("background");
      this.setLayout(new BorderLayout());
    }

    /**
     * Routes through the two-argument overload so the transparency step also runs for
     * single-argument adds, which is how initGui adds both rows.
     */
    public void add(JComponent comp) {
      add(comp, null);
    }
    
    @Override
    public Dimension getPreferredSize() {
      if (image == null) {
        return super.getPreferredSize();
      }
      return new Dimension(image.getWidth(null), image.getHeight(null));
    }
    
    public void add(JComponent comp, Object constraints) {
      makeComponentTransparent(comp);
      super.add(comp, constraints);
    }

    private void makeComponentTransparent(JComponent comp) {
      comp.setOpaque(false);
      // A scroll pane paints through its viewport and view, so all three must be non-opaque or the
      // viewport background would hide the image.
      if (comp instanceof JScrollPane) {
        final JViewport vp = ((JScrollPane) comp).getViewport();
        vp.setOpaque(false);
        final Component view = vp.getView();
        if (view instanceof JComponent) {
          ((JComponent) view).setOpaque(false);
        }
      }
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      if (image == null) {
        return;
      }
      Dimension size = getSize();
      g.drawImage(image, 0, 0, size.width, size.height, null);
    }
  }

  private static final class ProdInfoTextPane extends JTextPane {
    private static final long serialVersionUID = 1L;

    /**
     * Styles must exist before addProductAndLicenseInfo, which looks them up by name; the popup is
     * independent of the text.
     */
    ProdInfoTextPane() {
      super();
      this.setOpaque(false);
      this.setEditable(false);

      addPopup();
      addStylesToDocument();
      addProductAndLicenseInfo();
      ensureSelectionVisibility();
    }

    void addProductAndLicenseInfo() {
      final ExtResourceBundle resources = I18N.getBundle(Document.class);
      final JadL lic = JadL.getLicense(this.getClass());

      final StyledDocument doc = this.getStyledDocument();

      try {
        // Text is appended at the document end in order: a small blank line, the version in
        // "large", then each label in "regular" followed by its value in "bold".
        doc.insertString(doc.getLength(), "\n", doc.getStyle("mini"));
        doc.insertString(doc.getLength(), resources.getString("version") + ProductInformation.getMajorVersion() + "." + ProductInformation.getMinorVersion() + "."
            + ProductInformation.getReleaseVersion() + "." + ProductInformation.getPatchLevel(), doc.getStyle("large"));
        doc.insertString(doc.getLength(), resources.getString("license"), doc.getStyle("regular"));
        // Null license shows "no license", an evaluation license shows the evaluation text,
        // otherwise the license id.
        doc.insertString(doc.getLength(), lic == null ? "no license" : lic.isEvaluation() ? resources.getString("evalCopy", "Evaluation Copy") + "   " : lic.getLicenseId(), doc
            .getStyle("bold"));
        doc.insertString(doc.getLength(), resources.getString("licensee"), doc.getStyle("regular"));
        String licensee = lic != null ? lic.getLicensee() : resources.getString("noEntry");

        StringBuilder licenseeStr = new StringBuilder();

        // "<cr>" / "<CR>" markers in the licensee are turned into line breaks
        int idx = 0;
        // Each pass cuts at the first "<cr>", or "<CR>" only if no lowercase marker is left. For
        // example, "A<cr>B" becomes "A\nB", and "A<CR>B<cr>C" becomes "A<CR>B\n" then "C". A null
        // or empty licensee appends nothing.
        while (licensee != null && licensee.length() > 0) {
          idx = licensee.indexOf("<cr>");
          if (idx == -1) {
            idx = licensee.indexOf("<CR>");
          }
          if (idx == -1) {
            licenseeStr.append(licensee);
            licensee = null;
          } else {
            licenseeStr.append(licensee.substring(0, idx) + "\n");
            licensee = licensee.substring(idx + 4);
          }
        }
        doc.insertString(doc.getLength(), licenseeStr.toString(), doc.getStyle("bold"));

        doc.insertString(doc.getLength(), resources.getString("numberOf"), doc.getStyle("regular"));
        String numOfLic = lic != null ? lic.getLicenseCount() + "" : resources.getString("noEntry");

        // A license count of -1 is shown as the no-limit text instead of the number.
        doc.insertString(doc.getLength(), numOfLic.equalsIgnoreCase("-1") ? resources.getString("noLimit", "unbegrenzt") : numOfLic, doc.getStyle("bold"));

        doc.insertString(doc.getLength(), resources.getString("expireDate"), doc.getStyle("regular"));
        // A non-evaluation, unexpired license whose date string contains "3000" shows the no-limit
        // text. A null license or date shows the no-entry text, and any other date is shown as
        // given.
        String expiresDate = lic == null || lic.getExpiresDate() == null ? resources.getString("noEntry") : //
            lic.isEvaluation() == false && lic.isExpired() == false && lic.getExpiresDate().indexOf("3000") != -1 ? resources.getString("noLimit") : lic.getExpiresDate();
        doc.insertString(doc.getLength(), expiresDate, doc.getStyle("bold"));

        // Applies the paragraph attributes over the whole text; false merges them rather than
        // replacing existing ones.
        doc.setParagraphAttributes(0, doc.getLength(), doc.getStyle("paragraph"), false);
      } catch (BadLocationException ble) {
        log.error("Could not insert product and license info." , ble);
      }
    }

    void addStylesToDocument() {
      final StyledDocument doc = getStyledDocument();
      // regular derives from this default style, so the font, size, colour and left indent set on
      // def afterwards are inherited by every style added here.
      Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);

      Style regular = doc.addStyle("regular", def);
      StyleConstants.setFontFamily(def, "SansSerif");
      StyleConstants.setFontSize(def, 12);
      StyleConstants.setForeground(def, new Color(90, 90, 90));

      Style s = doc.addStyle("bold", regular);
      StyleConstants.setBold(s, true);

      s = doc.addStyle("large", regular);
      StyleConstants.setFontSize(s, 16);
      StyleConstants.setForeground(s, new Color(30, 112, 180));

      s = doc.addStyle("mini", regular);
      StyleConstants.setFontSize(s, 8);

      s = doc.addStyle("paragraph", regular);
    
      StyleConstants.setLeftIndent(def,15);
    }

    private void ensureSelectionVisibility() {
      getCaret().setSelectionVisible(true);
    }

    private void addPopup() {
      final ExtResourceBundle i18n = I18N.getBundle(Document.class);
      final JPopupMenu popupMenu = new JPopupMenu();
      popupMenu.add(new AbstractAction(i18n.getString("action.selectAll")) {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
          ensureSelectionVisibility();
          selectAll();
        }
      });
      popupMenu.addSeparator();
      popupMenu.add(new AbstractAction(i18n.getString("action.copy")) {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
          ProdInfoTextPane.this.copy();
          // Copying leaves the text unselected afterwards.
          select(0, 0);
        }
      });
      setComponentPopupMenu(popupMenu);
    }
  }

  /**
   * Shows the product information window if a license is available, otherwise disposes it.
   * 
   * @param owner the owner frame, used for centering the window
   */
  public JadiceProductInformationWindow(Frame owner) {
    super(owner);
    // Without a license the window is never laid out or shown.
    if (JadL.getLicense(getClass()) != null) {
      initGui();
      // Must follow initGui, because centering reads the size that initGui sets.
      locateProdInfo(owner);
      this.setVisible(true);
    } else {
      log.info("License not available or not valid.");
      dispose();
    }
  }

  protected void initGui() {
    getContentPane().setLayout(new BorderLayout());

    // ...set layout of panel...
    VerySimpleBackgroundPanel verySimpleBackgroundPane = new VerySimpleBackgroundPanel();
    getContentPane().add(verySimpleBackgroundPane, BorderLayout.CENTER);
    // Zero rows with one column gives equal-height rows stacked in add order: the head, then the
    // scroll pane.
    verySimpleBackgroundPane.setLayout(new GridLayout(0, 1));

    // Comes from the background image, so the window is fixed to the image's size.
    Dimension prefSize = verySimpleBackgroundPane.getPreferredSize();
    setPreferredSize(prefSize);
    setMinimumSize(prefSize);
    setMaximumSize(prefSize);
    this.setSize(prefSize);

    // Halved for each of the two rows; a 400x300 image gives rows of 400x150.
    prefSize.height /= 2;

    // ...add close gadget...
    JComponent head = (JComponent) Box.createRigidArea(prefSize);
    head.setLayout(new BorderLayout());
    verySimpleBackgroundPane.add(head);

    JLabel lbl = new JLabel("X");
    lbl.setForeground(Color.WHITE);
    lbl.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 8));
    lbl.setVerticalTextPosition(SwingConstants.TOP);
    lbl.setVerticalAlignment(SwingConstants.TOP);
    lbl.addMouseListener(new MouseAdapter() {
      public void mouseReleased(MouseEvent e) {
        // Popup-trigger releases are ignored so that they do not close the window.
        if (!e.isPopupTrigger()) {
          JadiceProductInformationWindow.this.dispose();
        }
      }
    });
    head.add(lbl, BorderLayout.EAST);

    // ...add Jadice product and license info...
    ProdInfoTextPane pane = new ProdInfoTextPane();

    // ...add scrollbars...(if necessary)...
    JScrollPane scrpane = new JScrollPane(pane);
    scrpane.setBorder(null);
    scrpane.setPreferredSize(prefSize);
    verySimpleBackgroundPane.add(scrpane);
  }

  /**
   * Centers this window on the given owner or, without owner, on the default screen.
   * 
   * @param owner the owner frame, may be <code>null</code>
   */
  protected void locateProdInfo(Frame owner) {
    // ...check if parent component exists...
    Rectangle bounds = null;
    if (owner != null) {
      bounds = owner.getBounds();
    } else {
      GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
      GraphicsConfiguration configuration = device.getDefaultConfiguration();
      bounds = configuration.getBounds();
    }
    Point location = null;

    // ...locate it centered to its parent or the default screen...
    if (bounds != null) {
      final Dimension d = getSize();
      // Centres within the bounds. For example, owner bounds (100, 50, 800, 600) and a 400x300
      // window give the location (300, 200).
      location = new Point(bounds.x + (bounds.width - d.width) / 2, bounds.y + (bounds.height - d.height) / 2);
      setLocation(location.x, location.y);
    }
  }
}
