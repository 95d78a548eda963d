package com.belsatro.jadice.swing.internal.printer.dialog.component;

import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModelEvent;
import com.belsatro.jadice.swing.internal.printer.model.DialogModelListener;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import java.beans.PropertyVetoException;

/**
 * Base class for all component groups that are driven by the print model of the dialog and update their components
 * when the model has changed.
 * 
 */
@SuppressWarnings("nls")
public abstract class AbstractComponentGroup implements DialogModelListener {

  /**
   * The model of the print dialog.
   */
  private final DialogModel printModel;

  /**
   * Default constructor that takes the print model
   * 
   * @param printModel
   *          the model of the print dialog.
   */
  @SuppressWarnings("boxing")
  @CallOnEDT
  public AbstractComponentGroup(final DialogModel printModel) { 
    // Construction is allowed only on the event dispatch thread, and this check runs before
    // anything is stored. The model is not checked for null here.
    TGASwingUtil.ensureEventDispatchThread();

    this.printModel = printModel;
  }

  /**
   * Method to access the model that drives this component group. It is set in the constructor.
   * 
   * @return the model
   */  
  public DialogModel getPrintModel() {
    return printModel;
  }

  @Override
  public void isSubmitting(DialogModelEvent event) {
    // do nothing here
  }

  @Override
  public void maySubmit(DialogModelEvent event) throws PropertyVetoException {
    // do nothing here
  }

  @Override
  public void printModelChanged(final DialogModelEvent event) {
    if (logger.isDebugEnabled())
      logger.debug(event.paramString());

    // Model events may come from any thread. Components are updated only on the EDT: directly when
    // already there, otherwise queued with invokeLater.
    if (TGASwingUtil.isEventDispatchThread()) {
      updateComponents();
    } else {
      TGASwingUtil.invokeLater(new Runnable() {
        public void run() {
          updateComponents();
        }
      });
    }
  }

  /**
   * Hook for subclasses to refresh their components from the model. It always runs on the EDT.
   */
  protected void updateComponents() {
    // noop
  }

  /**
   * Named after the runtime class, so each subclass logs under its own name.
   */
  private final Logger logger = LoggerFactory.getLogger(getClass().getName());
}
