package com.belsatro.jadice.swing.internal.printer.dialog.component;

import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * <code>PrintDialogJLinkLabel</code> displays a label similar to a link on a web page. If the mouse is over the
 * label it is underlined and the cursor changes to a hand cursor. The click handling has to be implemented by the user
 * and placed in the <code>performClick()</code> method. This method is called upon the <code>mouseReleased</code> event.
 * 
 */
public abstract class PrintDialogJLinkLabel extends JLabel {

  private static final long serialVersionUID = 1L;

  /**
   * The plain text is kept apart from the displayed text because rollover wraps it in HTML. On
   * exit the label is restored from this field.
   */
  private String labelText;

  private final DialogModel model;

  /**
   * Constructor method
   * 
   * @param labelText
   *          the text of the label to be displayed
   * @param model
   *          the {@link DialogModel} instance of the print dialog
   */
  @CallOnEDT
  public PrintDialogJLinkLabel(String labelText, DialogModel model) {
    super(labelText);
    TGASwingUtil.ensureEventDispatchThread();

    this.labelText = labelText;
    this.model = model;
    setFont(UIManager.getFont("PrintDialog.option.font"));
    addMouseListener(createMouseListener());
    setForeground(UIManager.getColor("PrintDialog.link.label.foreground.normal"));
    // The size is fixed once from the preferred size at construction. Later text changes do not
    // resize the label here.
    setSize((int) getPreferredSize().getWidth(), (int) getPreferredSize().getHeight());
  }

  /**
   * Called from the constructor, so an override runs before the subclass's own fields are
   * initialised. Returning another listener drops rollover and click handling.
   */
  protected MouseListener createMouseListener() {
    return new MouseAdapter() {

      @Override
      public void mouseEntered(MouseEvent e) {
        if (isEnabled()) {
          // Calls super.setText so the HTML markup is not stored into labelText by the overriding
          // setText.
          PrintDialogJLinkLabel.super.setText("<html><u>" + labelText + "</u></html>");
          setForeground(UIManager.getColor("PrintDialog.link.label.foreground.rollover"));
          setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
      }

      @Override
      public void mouseExited(MouseEvent e) {
        // Enter and exit are ignored while disabled. If the label is disabled while hovered, the
        // underline and hand cursor stay until the mouse leaves while it is enabled.
        if (isEnabled()) {
          PrintDialogJLinkLabel.super.setText(labelText);
          setForeground(UIManager.getColor("PrintDialog.link.label.foreground.normal"));
          setCursor(Cursor.getDefaultCursor());
        }
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        if (isEnabled()) {
          // Fires on every release while enabled. Nothing checks that the pointer is still over
          // the label.
          performClick();
        }
      }

    };
  }

  public DialogModel getModel() {
    return model;
  }

  /**
   * This method is invoked upon <code>mouseReleased</code> event and shall be used for link handling of this
   * {@link PrintDialogJLinkLabel}.
   * 
   */
  @CallOnEDT
  public abstract void performClick();

  @Override
  @CallOnEDT
  public void setText(String text) {
    // Null is stored as an empty string, so the rollover markup is built from real text.
    this.labelText = (text == null) ? "" : text;
    super.setText(labelText);
  }

}
