/*
 * Shows a Swing print dialog around a content panel and its DialogModel, with a print/cancel
 * button row, and lets registered vetoable listeners block each state change. Pressing print,
 * pressing cancel or closing the window first fires a vetoable PRINTER_DIALOG_STATE change. If no
 * listener throws, cancel and close just dispose the dialog. Print asks the model whether it may
 * submit, then marks the dialog submitted, pushes the chosen print service, page format and
 * attribute set into the model's Printer, and disposes. The isSubmitted flag gates getPrintService
 * and the attribute set, so both yield null until submission.
 */
package com.belsatro.jadice.swing.internal.printer.dialog;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.util.ExtResourceBundle;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.printer.AbstractPrintDialog;
import com.belsatro.jadice.printer.PrintJobConfiguration;
import com.belsatro.jadice.printer.PrintManager;
import com.belsatro.jadice.printer.Printer;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractPrintDialogJPanel;
import com.belsatro.jadice.swing.internal.printer.model.DefaultDialogModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.jadice.swing.internal.printer.model.PrintMediaItem;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.edt.CallOnEDT;
import com.belsatro.util.swing.effect.EffectContainer;
import com.belsatro.util.swing.plaf.LookAndFeelAddons;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeSupport;

import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttributeSet;

public class PrintDialog extends AbstractPrintDialog {
   static {
      // Runs once when the class loads, so the fonts, colors and icons read by the dialog panels
      // are contributed before the first dialog is constructed.
      LookAndFeelAddons.contribute(new PrintDialogComponentAddon());
   }

   private static final Logger log = LoggerFactory.getLogger(PrintDialog.class);

   private static final long serialVersionUID = 1L;

   /**
    * Created in initialize. Each button press or window-close transition is fired through it
    * before it takes effect, and any listener throwing PropertyVetoException stops that
    * transition.
    */
   protected VetoableChangeSupport changeSupport;

   protected DialogModel printModel;
   
   private EffectContainer effectContainer;

   private AbstractPrintDialogJPanel contentPanel;

   private BottomPanel bottomPanel;

   /**
    * DO_NOTHING_ON_CLOSE is set in initialize, so the window's close box does nothing on its own
    * and only this handler can react, asking listeners before disposing.
    */
   private class DialogObserver extends WindowAdapter {
      @Override
      public void windowClosing(WindowEvent event) {
         if (log.isDebugEnabled()) {
            log.debug("Got dialog close request by the the user...");
         }

         try {
            // The old value is null, so VetoableChangeSupport always delivers the event; it only
            // suppresses events whose old and new values are equal and non-null.
            PrintDialog.this.changeSupport.fireVetoableChange(VetoablePrintDialogListener.PRINTER_DIALOG_STATE, null,
                  VetoablePrintDialogListener.PRINTER_DIALOG_STATE_CLOSED);
         } catch (PropertyVetoException e) {
            if (log.isDebugEnabled()) {
               log.debug("Dialog close request denied by vetoable print dialog listener: ", e);
            }

            // A veto leaves the dialog open and its state unchanged.
            return;
         }

         if (log.isDebugEnabled()) {
            log.debug("Dialog close request acknowledged by vetoable print dialog listener.");
         }

         cancelDialog();
      }
   }

   /**
    * Only submitDialog sets this to true, and nothing resets it. A dialog that is still open, or
    * was closed without submitting, therefore reports itself as cancelled.
    */
   private boolean isSubmitted = false;
   /**
    * Filled on the first call to getPrintRequestAttributeSet after submission and returned
    * unchanged afterwards.
    */
   private PrintRequestAttributeSet selectedAttributeSet = null;

   public final static ExtResourceBundle BUNDLE = I18N.getBundle("com/belsatro/jadice/swing/printer/resources/i18n");

   @CallOnEDT
   public PrintDialog(Frame parent, boolean modal, AbstractPrintDialogJPanel contentPanel) {
      super(parent, BUNDLE.getString("dialog.title"), modal);

      // Checked first, so no dialog is built when the JVM has no print service at all.
      if (!PrintManager.isPrintServiceAvailable()) {
         throw new IllegalStateException(
               "No JVM Printing Services available. No printer or print service installed.");
      }

      if (contentPanel == null) {
         throw new IllegalArgumentException(
               "Cannot instantiate a print dialog without a valid print dialog panel instance.");
      }

      // All wiring happens after both checks pass. The other two constructors reach this point by
      // wrapping a given model, or a DefaultDialogModel built from a new Printer, in a
      // ContentPanel.
      initialize(contentPanel);
   }

   @CallOnEDT
   public PrintDialog(Frame parent, boolean modal, PrintJobConfiguration configuration) throws JadiceException {
      // Building the Printer from the configuration may throw JadiceException before any dialog
      // state exists.
      this(parent, modal, new ContentPanel(new DefaultDialogModel(new Printer(configuration))));
   }

   @CallOnEDT
   public PrintDialog(Frame parent, boolean modal, DialogModel model) {
      this(parent, modal, new ContentPanel(model));
   }

   protected void initialize(AbstractPrintDialogJPanel contentPanel) {
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      setResizable(false);

      this.contentPanel = contentPanel;
      // printModel must be set before getButtonRowPanel is first called below, because the
      // BottomPanel is created lazily from printModel.
      this.printModel = contentPanel.getPrintModel();

      changeSupport = new VetoableChangeSupport(this);

      addWindowListener(new DialogObserver());

      getButtonRowPanel().getPrintButton().addActionListener(createPrintButtonActionListener());
      getButtonRowPanel().getCancelButton().addActionListener(createCancelButtonActionListener());
      // Pressing Enter in the dialog triggers the print button, so it takes the same
      // veto-then-submit path.
      getRootPane().setDefaultButton(getButtonRowPanel().getPrintButton());

      effectContainer = new EffectContainer(contentPanel);
      getContentPane().add(effectContainer, BorderLayout.CENTER);

      getContentPane().add(getButtonRowPanel(), BorderLayout.SOUTH);
      // Packing after both regions are added sizes the non-resizable dialog to fit them.
      pack();
   }

   /**
    * Checks if it is allowed to submit the current data model to the print
    * system. This checks conditions based on the data contained in the current
    * print model, similar to the checks executed by commonly known software.
    * Examples are:
    * <ul>
    * <li>correct page range definitions,</li>
    * <li>syntax of correctly formatted print job names (if applicable),</li>
    * <li>etc.</li>
    * </ul>
    * This method calls this method on {@link #getPrintModel()}. Any sub-class
    * is allowed to overwrite this method, if the the print model requires
    * further checks before the dialog may be closed.
    * 
    * @return <code>true</code> if the current print model data meets all
    *         requirements for being submitted.
    */
   public boolean maySubmit() {
      if (log.isDebugEnabled()) {
         log.debug("Got Print model submit request.");
      }

      // The decision is left entirely to the model; this method only logs the outcome.
      if (printModel.maySubmit()) {
         if (log.isDebugEnabled()) {
            log.debug("Print model acknowledged submit request.");
         }

         return true;
      } else {
         if (log.isDebugEnabled()) {
            log.debug("Print model denied submit request.");
         }

         return false;
      }
   }

   public boolean isCancelled() {
      return !isSubmitted;
   }

   public boolean isSubmitted() {
      return isSubmitted;
   }

   /**
    * Called from submitDialog after isSubmitted is set, so getPrintService and
    * getPrintRequestAttributeSet return the user's choices rather than null.
    */
   private void preparePrinterToStartPrinting() {
      Printer printer = getPrinter();

      if (printer != null) {
         // hand the selected print service over to the printer
         try {
            printer.setPrintService(getPrintService());
            PrintManager.setLastPrintServiceName(getPrintService().getName());
         } catch (PrinterException e) {
            // A PrinterException is only logged; the page format and attribute set below are still
            // applied to the printer.
            log.error(e.getMessage(), e);
         }

         // store selected pageformat for current job
         printer.getPrintJobConfiguration().setPageFormat(isSubmitted() ? printModel.getSelectedPageFormat() : null);
         // The attribute set is read through the cache, which this call fills on its first use
         // after submission.
         printer.setPrintRequestAttributeSet(getPrintRequestAttributeSet());
      }
   }

   protected AbstractPrintDialogJPanel getPrintDialogContentPanel() {
      return contentPanel;
   }

   /**
    * Lazily created on first access from the current printModel, so printModel must already be
    * assigned.
    */
   protected BottomPanel getButtonRowPanel() {
      if (bottomPanel == null) {
         bottomPanel = new BottomPanel(printModel);
      }
      return bottomPanel;
   }

   protected ActionListener createCancelButtonActionListener() {
      return new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            if (log.isDebugEnabled()) {
               log.debug("Got print cancel button hit...");
            }

            try {
               // Same veto pattern as a window close, but with the CANCEL state value.
               PrintDialog.this.changeSupport.fireVetoableChange(VetoablePrintDialogListener.PRINTER_DIALOG_STATE, null,
                     VetoablePrintDialogListener.PRINTER_DIALOG_STATE_CANCEL);
            } catch (PropertyVetoException ex) {
               if (log.isDebugEnabled()) {
                  log.debug("Print cancel denied by vetoable print dialog listener: ", ex);
               }

               return;
            }

            if (log.isDebugEnabled()) {
               log.debug("Print cancel acknowledged by vetoable print dialog listener.");
            }

            cancelDialog();
         }
      };
   }

   /**
    * Disposes without setting isSubmitted, so the dialog stays cancelled and no printer settings
    * are applied.
    */
   protected void cancelDialog() {
      if (log.isDebugEnabled()) {
         log.debug("Print request cancelled, do appropriate actions and close the dialog cleanly.");
      }

      dispose();
   }

   protected ActionListener createPrintButtonActionListener() {
      return new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            if (log.isDebugEnabled()) {
               log.debug("Got print request button hit...");
            }

            try {
               // A listener can block printing here. Even when all listeners approve, submitDialog
               // can still refuse through maySubmit.
               PrintDialog.this.changeSupport.fireVetoableChange(VetoablePrintDialogListener.PRINTER_DIALOG_STATE, null,
                     VetoablePrintDialogListener.PRINTER_DIALOG_STATE_SUBMIT);
            } catch (PropertyVetoException ex) {
               if (log.isDebugEnabled()) {
                  log.debug("Print request denied by vetoable print dialog listener: ", ex);
               }

               return;
            }

            if (log.isDebugEnabled()) {
               log.debug("Print request acknowledged by vetoable print dialog listener.");
            }

            submitDialog();
         }
      };
   }

   protected void submitDialog() {
      // If the model refuses, nothing happens and the dialog stays open.
      if (maySubmit()) {
         if (log.isDebugEnabled()) {
            log.debug("Print request submitted, do approbiate actions and start printing.");
         }

         // The flag must be set first, because preparePrinterToStartPrinting reads it through
         // getPrintService and getPrintRequestAttributeSet; only then is the dialog disposed.
         isSubmitted = true;
         preparePrinterToStartPrinting();
         dispose();
      }
   }
   
   @Override
   public Printer getPrinter() {
      return printModel.getPrinter();
   }

   public DialogModel getPrintModel() {
      return printModel;
   }

   /**
    * Retrieves the selected print service (printer) selected by the user in the
    * print dialog. May only be called <b>after</b> the print dialog was shown.
    * Returns <code>null</code> if the print dialog has <b>not</b> been
    * submitted so far, or if no print service was selected. Call
    * {@link #isCancelled()} if you want to make sure if the
    * print request was indeed not discarded by the user.
    * 
    * @return the print service selected by the user in the print dialog
    *         or <code>null</code>.
    */
   public PrintService getPrintService() {
      // If the dialog is submitted with no service item selected, this returns null; before
      // submission it returns null whatever is selected.
      if (isSubmitted) {
         PrintMediaItem ser = printModel.getSelectedPrintServiceItem();

         return ser != null ? ser.getPrintService() : null;
      } else {
         return null;
      }
   }

   public void addVetoablePrintDialogListener(VetoablePrintDialogListener listener) {
      changeSupport.addVetoableChangeListener(listener);
   }

   public void removeVetoablePrintDialogListener(VetoablePrintDialogListener listener) {
      changeSupport.removeVetoableChangeListener(listener);
   }

   private PrintRequestAttributeSet getPrintRequestAttributeSet() {
      if (isCancelled()) {
         return null;
      } else {
         // The set is taken from the model only once, so later calls return the same object even
         // if the model's selection changes afterwards.
         if (selectedAttributeSet == null) {
            selectedAttributeSet = printModel.getSelectedPrintRequestAttributeSet();
         }

         debugPrintRequestAttributes(selectedAttributeSet);

         return selectedAttributeSet;
      }
   }

   private void debugPrintRequestAttributes(PrintRequestAttributeSet set) {
      if (log.isDebugEnabled()) {
         // The header ends with "NULL" for a missing set, or with a line break before the
         // per-attribute lines.
         log.debug("Selected print request attribute set: " + (set == null ? "NULL" : "\n"));

         if (set != null) {
            Attribute[] attributes = set.toArray();

            // An empty set produces a single line; otherwise each attribute is logged with its
            // index, category name and value.
            if (attributes == null || attributes.length == 0) {
               log.debug("Attributes set is empty.");
            } else {
               for (int i = 0; i < attributes.length; i++) {
                  log.debug("Attribute " + i + ": " + attributes[i].getCategory().getName() + " "
                        + attributes[i].toString());
               }
            }
         }
      }
   }
}
