/*
 * Shows how many jobs are queued on the selected print service, as a caption label and an info
 * label holding the model's count string. The constructor listens for "PrintService-JobCount" and
 * runs one update right away. Only the info label is created at construction; the caption label is
 * built on the first call to its getter.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.group;

import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractComponentGroup;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJLabel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

public class QueuedJobsCount extends AbstractComponentGroup {
  private PrintDialogJLabel jobsLabel;
  private PrintDialogJLabel queuedJobCountLabel;

  /**
   * Instantiates this QueuedJobsCount
   */
  @CallOnEDT
  public QueuedJobsCount(DialogModel printModel) {
    super(printModel);
    // The initial update builds the info label and shows the model's current count.
    getPrintModel().addPrintModelListener("PrintService-JobCount", this);
    updateComponents();
  }

  /**
   * Gets the job count label
   * 
   * @return the label
   */
  @CallOnEDT
  public PrintDialogJLabel getJobCountLabel() {
    TGASwingUtil.ensureEventDispatchThread();
    if (jobsLabel == null) {
      jobsLabel = new PrintDialogJLabel(PrintDialog.BUNDLE.getString("JobCount"));
    }
    return jobsLabel;
  }

  /**
   * Gets the job count info
   * 
   * @return the info
   */
  @CallOnEDT
  public PrintDialogJLabel getJobCountInfo() {
    TGASwingUtil.ensureEventDispatchThread();
    if (queuedJobCountLabel == null) {
      // "(0)" is only a starting text; the constructor's update replaces it with the model's count
      // string straight away.
      queuedJobCountLabel = new PrintDialogJLabel("(0)");
    }
    return queuedJobCountLabel;
  }

  @Override
  @CallOnEDT
  protected void updateComponents() {
    // This update checks the calling thread itself before it asks the model for the count.
    TGASwingUtil.ensureEventDispatchThread();
    getJobCountInfo().setText(getPrintModel().getQueuedJobCountAsString());
  }
}
