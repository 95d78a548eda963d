/*
 * TitledBorder for print dialog sections; it passes a null border so the look-and-feel default
 * border is used, and takes its title font from the UIManager key PrintDialog.titledBorder.font.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.component;

import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Custom {@link TitledBorder} for all sections inside the printer dialog
 * 
 */
public class PrintDialogTitledBorder extends TitledBorder {

  private static final long serialVersionUID = 1L;

  @CallOnEDT
  public PrintDialogTitledBorder(String title) {
    // Justification and position keep the TitledBorder defaults.
    super(null, title, DEFAULT_JUSTIFICATION, DEFAULT_POSITION, UIManager.getFont("PrintDialog.titledBorder.font"));
    TGASwingUtil.ensureEventDispatchThread();
  }
}
