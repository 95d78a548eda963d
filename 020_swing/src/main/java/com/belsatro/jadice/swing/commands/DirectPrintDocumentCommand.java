package com.belsatro.jadice.swing.commands;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.printer.PrintJobConfiguration;
import com.belsatro.jadice.printer.PrintManager;
import ca.odell.glazedlists.EventList;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import ca.odell.glazedlists.util.concurrent.Lock;

/**
 * This command is a shortcut to support a plain printing by the jadice
 * default printer without requiring an interactive print dialog.
 *
 */
public  class DirectPrintDocumentCommand extends AbstractDocumentCommand {
	private static final Logger log = LoggerFactory
	.getLogger(DirectPrintDocumentCommand.class);
	
	/**
	 * By default this will print all pages of the document of the bound page view.
	 * <p>
	 * Subclasses could override the {@link #addPagesToPrint(PrintJobConfiguration, EventList)}
	 * and {@link #prepare(PrintJobConfiguration)} methods to get more control. 
	 */
	public DirectPrintDocumentCommand() {
		super();
	}

	/**
	 * print availability depends on a printer avail.
	 */
	public  boolean isAvailable() {
		// Available only when a print service is installed; otherwise logs a warning.
		if (!PrintManager.isPrintServiceAvailable()) {
			if (log.isWarnEnabled()) {
				log.warn("Command not available. No printer or print service installed.");
			}
			return false;
		}
		return true;
	}

	@Override
	protected void execute() {
		// Pages are added before prepare runs, so prepare sees the full page list and can change
		// it before the job starts.
		final PrintJobConfiguration standardConfiguration = PrintJobConfiguration.create();
		addPagesToPrint(standardConfiguration,
				getPageView().getDocument().getPages());
		prepare(standardConfiguration);
			
		PrintManager.executePrintJob(standardConfiguration);
	}

	/**
	 * You may override this empty <code>prepare</code> method and implement
	 * any necessary preparation. By default, this does nothing.
	 * 
	 * @param configuration the current print job configuration to adjust according to your needs
	 */
	protected void prepare(final PrintJobConfiguration configuration) {
	}

	/**
	 * Appends every page of the given list to the configuration's source pages. Calling it twice
	 * adds the pages twice.
	 */
	protected void addPagesToPrint(final PrintJobConfiguration standardConfiguration,
			EventList<Page> pages) {
		EventList<Page> sourcePages = standardConfiguration.getSourcePages();
		// The write lock on the target is taken before the read lock on the source and released in
		// reverse order. The nested finally blocks release both if addAll throws.
		final Lock l1 = sourcePages.getReadWriteLock().writeLock();
		final Lock l2 = pages.getReadWriteLock().readLock();
		l1.lock();
		try {
			l2.lock();
			try {
				sourcePages.addAll(pages);
			} finally {
				l2.unlock();
			}
		} finally {
			l1.unlock();
		}
	}
}
