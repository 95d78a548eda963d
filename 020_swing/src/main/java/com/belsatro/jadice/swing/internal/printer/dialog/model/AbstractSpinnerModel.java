/*
 * Base for spinner models whose value lives in a DialogModel: subclasses supply the value and its
 * next and previous steps. This base class forwards model changes to Swing change listeners. The
 * constructor subscribes to the named properties, or to every change when no names are given. Each
 * printModelChanged fires a ChangeEvent from this spinner model to all registered ChangeListeners,
 * after moving to the event dispatch thread if needed. Submit callbacks are ignored.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.model;

import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModelEvent;
import com.belsatro.jadice.swing.internal.printer.model.DialogModelListener;
import com.belsatro.util.swing.TGASwingUtil;

import java.beans.PropertyVetoException;

import javax.swing.SpinnerModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public abstract class AbstractSpinnerModel implements SpinnerModel, DialogModelListener {

  private final EventListenerList listeners;
  private final DialogModel printModel;

  public AbstractSpinnerModel(DialogModel printModel, String[] propertyNames) {
    if (printModel == null) {
      throw new IllegalArgumentException("printModel may not be null");
    }

    this.printModel = printModel;
    this.listeners = new EventListenerList();
    
    // A null or empty array subscribes the model to all dialog model changes rather than to none.
    if (propertyNames != null && propertyNames.length > 0) {
      for (String name : propertyNames) {
        printModel.addPrintModelListener(name, this);
      }
    } else {
      this.printModel.addPrintModelListener(this); 
    }
  }

  @Override
  public void addChangeListener(ChangeListener listener) {
    listeners.add(ChangeListener.class, listener);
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
  public void printModelChanged(final DialogModelEvent e) {
    if (TGASwingUtil.isEventDispatchThread()) {
      ChangeListener[] listenerList = listeners.getListeners(ChangeListener.class);
      if (listenerList != null) {
        for (ChangeListener l : listenerList) {
          // Each listener gets a new ChangeEvent whose source is this spinner model, so it can
          // read the fresh value through getValue.
          l.stateChanged(new ChangeEvent(this));
        }
      }
    } else {
      // Runs the same notification again on the event dispatch thread, so change listeners are
      // called only there and, in this case, after the triggering change has returned.
      TGASwingUtil.invokeLater(new Runnable() {
        @Override
        public void run() {
          printModelChanged(e);
        }
      });
    }
  }

  @Override
  public void removeChangeListener(ChangeListener listener) {
    listeners.remove(ChangeListener.class, listener);
  }
}
