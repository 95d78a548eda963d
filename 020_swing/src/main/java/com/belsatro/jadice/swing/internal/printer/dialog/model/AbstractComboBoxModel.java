/*
 * Base for combo box models that store no items of their own: subclasses read items and selection
 * from a DialogModel. The base class turns the dialog model's change notices into Swing list
 * events. The constructor subscribes to the given property names, or to every change when none are
 * given. Each printModelChanged sends one CONTENTS_CHANGED event to every registered
 * ListDataListener, after moving to the event dispatch thread if needed. Submit callbacks are
 * ignored.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.model;

import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModelEvent;
import com.belsatro.jadice.swing.internal.printer.model.DialogModelListener;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import java.beans.PropertyVetoException;

import javax.swing.ComboBoxModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public abstract class AbstractComboBoxModel implements ComboBoxModel, DialogModelListener {

  /**
   * Holds the Swing list listeners added through addListDataListener, usually the combo box
   * showing this model.
   */
  private final EventListenerList listeners = new EventListenerList();
  private final DialogModel printModel;

  @CallOnEDT
  public AbstractComboBoxModel(DialogModel printModel, String[] propertyNames) {
    if (printModel == null) {
      throw new IllegalArgumentException("printModel may not be null");
    }
    this.printModel = printModel;
    
    // A null or empty array means "all changes", not "none": the model then listens to every
    // property.
    if (propertyNames != null && propertyNames.length > 0) {
      for (String name : propertyNames) {
        this.printModel.addPrintModelListener(name, this);
      }
    } else {
      this.printModel.addPrintModelListener(this);
    }
  }

  @Override
  public void addListDataListener(ListDataListener l) {
    listeners.add(ListDataListener.class, l);

  }

  protected DialogModel getPrintModel() {
    return printModel;
  }

  @Override
  public void isSubmitting(DialogModelEvent e) {
    // Ignore
  }

  @Override
  public void maySubmit(DialogModelEvent e) throws PropertyVetoException {
    // Ignore
  }

  @Override
  @CallOnEDT
  public void printModelChanged(final DialogModelEvent e) {
    if (TGASwingUtil.isEventDispatchThread()) {
      ListDataListener[] listenerList = listeners.getListeners(ListDataListener.class);
      if (listenerList != null) {
        for (ListDataListener l : listenerList) {
          // Indices -1,-1 mark the whole list as changed, since the dialog model event does not
          // say which entries moved; the event's source is the DialogModel, not this combo box
          // model.
          l.contentsChanged(new ListDataEvent(getPrintModel(), ListDataEvent.CONTENTS_CHANGED, -1, -1));
        }
      }
    } else {
      // Re-enters with the same event on the event dispatch thread, so list listeners are only
      // ever called there; from other threads the notice arrives later, not during the model
      // change.
      TGASwingUtil.invokeLater(new Runnable() {
        @Override
        public void run() {
          printModelChanged(e);
        }
      });
    }
  }

  @Override
  public void removeListDataListener(ListDataListener l) {
    listeners.remove(ListDataListener.class, l);

  }

}
