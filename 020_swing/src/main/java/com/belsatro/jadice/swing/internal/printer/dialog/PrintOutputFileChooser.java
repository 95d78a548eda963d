package com.belsatro.jadice.swing.internal.printer.dialog;

import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractPrintDialogJPanel;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;
import com.belsatro.util.swing.messaging.MessageManager;
import com.belsatro.util.swing.messaging.MessageResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * A simple file chooser for files that will be used as print destinations.
 */
public class PrintOutputFileChooser {
	@CallOnEDT
	public PrintOutputFileChooser() {}

	@CallOnEDT
	public static File select(final AbstractPrintDialogJPanel parent) {
		TGASwingUtil.ensureEventDispatchThread();

		final JFileChooser chooser = new JFileChooser(parent.getPrintModel()
				.getPrintDestination()) {
			private static final long serialVersionUID = 1L;

			private boolean writable;

			@CallOnEDT
			public void approveSelection() {
				TGASwingUtil.ensureEventDispatchThread();
				
				File selectedFile = getSelectedFile();
				if (selectedFile != null) {
					if (selectedFile.exists()) {
						// Open the target file for writing once in order to
						// ensure that the user has the rights to write it.
						save(selectedFile);
						if (!writable)
							return;

						// If the user wants to overwrite the existing file,
						// then approve the selection
						final MessageResult overwrite = MessageManager
								.displayMessage(SwingUtilities.getRoot(this),
										"documentSaver.overwriteSaveTarget",
										new Object[] { selectedFile.getName() });

						// A missing result or missing decision counts as consent to overwrite;
						// only an explicit false keeps the chooser open.
						if (overwrite == null || overwrite.get("BOOLEAN_DECISION") == null
								|| (Boolean) overwrite
										.get("BOOLEAN_DECISION"))
							super.approveSelection();
					} else {
						super.approveSelection();
					}
				}
			}

			/**
			 * Opens the file for writing without changing its content, to
			 * check user rights and other stuff like that.
			 * 
			 * @param selectedFile the file to check
			 */
			private void save(final File selectedFile) {
				writable = false;
				try {
					// Opens in append mode so the existing content is not truncated by this check.
					OutputStream out = new FileOutputStream(selectedFile, true);
					out.close();
					writable = true;
				} catch (Exception anyException) {
					MessageManager.displayMessage(SwingUtilities
							.getRoot(this), "documentSaver.FileError",
							new Object[] { selectedFile.getName() });
				}
			}
		};

		chooser.setDialogTitle(PrintDialog.BUNDLE
				.getString("dialog.print-to-file.title"));
		
		
		return chooser.showSaveDialog(SwingUtilities.getRoot(parent)) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}
}
