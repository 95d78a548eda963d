package com.belsatro.jadice.printer;

import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Base for print dialogs that produce an AbstractPrinter through getPrinter, which callers read
 * after the dialog reports isSubmitted.
 */
public abstract class AbstractPrintDialog extends JDialog {

  private static final long serialVersionUID = 1L;

  @CallOnEDT
  public AbstractPrintDialog(Frame owner, String title, boolean modal) {
    super(owner, title, modal);

    // The thread check comes after super because Java requires the superclass constructor call
    // first; the constructor is marked to run on the event dispatch thread.
    TGASwingUtil.ensureEventDispatchThread();
  }

  public abstract boolean maySubmit();

  public abstract boolean isCancelled();

  public abstract boolean isSubmitted();

  /** 
   * Cancels the dialog. 
   * <p>
   * This method is called on the event dispatch thread.
   * 
   * @see #isCancelled()
   */
  protected abstract void cancelDialog();

  /** 
   * Submit the values. On success the dialog can be closed
   * <p>
   * This method is called on the event dispatch thread.
   *  
   * @see #isSubmitted()
   * @see #maySubmit() 
   */
  protected abstract void submitDialog();

  /** @return The printer which was calculated by this dialog. */
  public abstract AbstractPrinter getPrinter();
}
