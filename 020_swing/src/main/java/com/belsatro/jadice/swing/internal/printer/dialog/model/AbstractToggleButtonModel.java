/*
 * Toggle button model whose selected state is kept in a DialogModel rather than in the inherited
 * state bits. Subclasses implement isSelected and setSelected against the dialog model. When the
 * model reports a change, this class fires a plain state change so the button reads isSelected
 * again and repaints, always on the event dispatch thread. Submit callbacks are ignored.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.model;

import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModelEvent;
import com.belsatro.jadice.swing.internal.printer.model.DialogModelListener;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import java.beans.PropertyVetoException;

import javax.swing.JToggleButton;

public abstract class AbstractToggleButtonModel extends JToggleButton.ToggleButtonModel implements DialogModelListener {

  private static final long serialVersionUID = 1L;
  private final DialogModel printModel;

  /**
   * Instantiates this AbstractToggleButtonModel
   */
  public AbstractToggleButtonModel(DialogModel printModel) {
    // This constructor only stores the model: it does no null check and subscribes to nothing, so
    // change notices arrive only if this listener is registered elsewhere.
    this.printModel = printModel;
  }

  public AbstractToggleButtonModel(DialogModel printModel, String[] propertyNames) {
    if (printModel == null) {
      throw new IllegalArgumentException("printModel may not be null");
    }
    this.printModel = printModel;
    
    // A null or empty array subscribes the model to all dialog model changes.
    if (propertyNames != null && propertyNames.length > 0) {
      for (String name : propertyNames) {
        printModel.addPrintModelListener(name, this);
      }
    } else {
      printModel.addPrintModelListener(this); 
    }
  }

  protected DialogModel getPrintModel() {
    return printModel;
  }

  /**
   * Abstract so that the selected state is always read from the dialog model.
   */
  @Override
  public abstract boolean isSelected();

  /**
   * {@inheritDoc}
   */
  @Override
  public void isSubmitting(DialogModelEvent e) {
    // Ignore
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void maySubmit(DialogModelEvent e) throws PropertyVetoException {
    // Ignore
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @CallOnEDT
  public void printModelChanged(DialogModelEvent event) {
    if (TGASwingUtil.isEventDispatchThread()) {
      fireStateChanged();
    } else {
      // fireStateChanged is deferred to the event dispatch thread; the event itself is not passed
      // on, because listeners re-read the state through isSelected.
      TGASwingUtil.invokeLater(new Runnable() {
        @Override
        public void run() {
          fireStateChanged();
        }
      });
    }
  }

  /**
   * Subclasses store the choice in the dialog model; the button learns of it through
   * printModelChanged when a subscribed property reports the change.
   */
  @Override
  public abstract void setSelected(boolean b);
}
