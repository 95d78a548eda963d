package com.belsatro.jadice.swing.internal.printer.dialog.component;

import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModelEvent;
import com.belsatro.jadice.swing.internal.printer.model.DialogModelListener;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import java.beans.PropertyVetoException;

import javax.swing.JPanel;

/**
 * Base class for all components of the print dialog that are driven by the print model of the dialog and provide the
 * title shown in the header.
 * 
 */
public abstract class AbstractPrintDialogJPanel extends JPanel implements DialogModelListener {

  private static final long serialVersionUID = 1L;

  /**
   * The model of the print dialog.
   */
  protected DialogModel printModel;

  /**
   * Default constructor that takes the print model
   * 
   * @param printModel
   *          the model of the print dialog.
   */
  @CallOnEDT
  public AbstractPrintDialogJPanel(DialogModel printModel) {
    super();
    // Runs after JPanel's constructor because the super call must come first. The check still
    // happens before the model is validated.
    TGASwingUtil.ensureEventDispatchThread();

    // A null model is rejected here, so getPrintModel returns null only if a subclass later
    // reassigns the protected field.
    if (printModel == null) {
      throw new IllegalArgumentException("PrintModel may not be null.");
    }
    this.printModel = printModel;
  }

  /**
   * Method to access the model that drives this component. It is set in the constructor.
   * 
   * @return the model
   */
  public DialogModel getPrintModel() {
    return printModel;
  }

  /**
   * Empty listener callbacks, so subclasses override only what they need. The default maySubmit
   * never vetoes.
   */
  @Override
  public void printModelChanged(DialogModelEvent event) {
    // do nothing here
  }

  @Override
  public void isSubmitting(DialogModelEvent event) {
    // do nothing here
  }

  @Override
  public void maySubmit(DialogModelEvent event) throws PropertyVetoException {
    // do nothing here
  }

  /**
   * In order to update the title of the header all implementers of this class shall provide their appropriate title of
   * the header for this component by the following means.
   * 
   * @return the title of this component as shown in the header of the print dialog.
   */
  public abstract String getTitleProperty();

}
