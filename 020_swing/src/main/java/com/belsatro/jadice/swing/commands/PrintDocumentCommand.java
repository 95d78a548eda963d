package com.belsatro.jadice.swing.commands;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.printer.AbstractPrintDialog;
import com.belsatro.jadice.printer.PrintJobConfiguration;
import com.belsatro.jadice.printer.PrintManager;
import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import ca.odell.glazedlists.EventList;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.SwingUtilities;

/**
 * This command prints the current document using an interactive print dialog. 
 * To change the page selection or interact on the printer, you can use a
 * {@link PrintJobConfiguration} object.
 */
public class PrintDocumentCommand extends DirectPrintDocumentCommand {

	private static final Logger log = LoggerFactory
			.getLogger(PrintDocumentCommand.class);

	public PrintDocumentCommand() {
	}

	@Override
	protected void execute() {
		// Uses the same order as the base class: pages, then prepare, then the dialog. The dialog
		// therefore starts from the prepared configuration.
		final PrintJobConfiguration standardConfiguration = PrintJobConfiguration
				.create();
		EventList<Page> pages = getPageView().getDocument().getPages();
		try {
			addPagesToPrint(standardConfiguration, pages);
			prepare(standardConfiguration);

			AbstractPrintDialog printDialog = createDialog(standardConfiguration);
			log.info("Executing print job");
			PrintManager.executePrintJob(standardConfiguration, printDialog);
		} catch (JadiceException ex) {
			log.fatal("Could not print", ex);
		}
	}

	/**
	 * @param standardConfig the print job configuration the dialog works on
	 * @return the print dialog, owned by the frame of the page view if there is one
	 * @throws JadiceException
	 */
	protected AbstractPrintDialog createDialog(
			final PrintJobConfiguration standardConfig) throws JadiceException {
		// The dialog is owned by the page view's root when that root is a Frame. If there is no
		// view or the root is not a Frame, the dialog gets no owner.
		Component component = getPageView();

		if (null != component) {
			component = SwingUtilities.getRoot(component);
		}
		Frame frame = null;
		if (component != null && component instanceof Frame) {
			frame = (Frame) component;
		}
		return new PrintDialog(frame, true, standardConfig);
	}

}
