/*
 * Builds a single label that shows the document page number in parentheses after a localized
 * caption. The text is assembled once, when the label is first requested, and the label is cached
 * and returned on later calls.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.group;

import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractComponentGroup;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJLabel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

public class DocumentPageNumber extends AbstractComponentGroup
{
  private PrintDialogJLabel documentPageNumber;

  @CallOnEDT
  public DocumentPageNumber(DialogModel printModel)
  {
    super(printModel);
  }

  private String getLabelText()
  {
    // The result looks like "(<caption>: N/A)", with the caption taken from the
    // "Preview.PageNumber" bundle entry.
    final StringBuilder sb = new StringBuilder();
    sb.append("(");
    sb.append(PrintDialog.BUNDLE.getString("Preview.PageNumber"));
    sb.append(": ");
    sb.append(getDocumentPageNumberAsString());
    sb.append(")");
    return sb.toString();
  }

  private String getDocumentPageNumberAsString()
  {
    return "N/A";
  }

  @CallOnEDT
  public PrintDialogJLabel getDocumentPageNumber()
  {
    TGASwingUtil.ensureEventDispatchThread();
    // The text is computed only here, so the label keeps its first text for as long as it is
    // cached.
    if (documentPageNumber == null) {
      documentPageNumber = new PrintDialogJLabel(getLabelText());
    }
    return documentPageNumber;
  }
}
