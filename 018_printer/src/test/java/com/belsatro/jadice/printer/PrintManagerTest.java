/*
 * Tests printing through PrintManager and PrintQueue. The nested PrintServiceLookup offers Java's
 * PostScript stream print service as a printer and default printer, writing into an in-memory
 * buffer, so a job's output can be read back. One test prints a two-page text document and counts
 * the %%Page comments; the other queues a failing printer ahead of a second one and checks that
 * the second still prints.
 */
package com.belsatro.jadice.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsatro.jadice.document.config.JadicePropertiesConfiguration;
import com.belsatro.jadice.document.read.Reader;
import com.belsatro.jadice.format.text.TextFormat;
import com.belsatro.jadice.printer.internal.PrintQueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;

import org.junit.Test;

public class PrintManagerTest {

	/**
	 * The stand-in printer: Java's PostScript stream print service, served to the print service
	 * lookup like an installed printer (registered in this part's test META-INF/services).
	 */
	public static class StandInPrinterLookup extends PrintServiceLookup {
		/**
		 * Static and shared, so output from every job in the same JVM accumulates here.
		 */
		static final ByteArrayOutputStream POSTSCRIPT = new ByteArrayOutputStream();
		/**
		 * Takes the first factory that turns pageable documents into PostScript; with none the
		 * array is empty and class setup fails.
		 */
		static final StreamPrintService PRINTER = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
				DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(POSTSCRIPT);

		@Override
		public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
			// A null flavor asks for all services; an unsupported flavor gets an empty array.
			return null == flavor || PRINTER.isDocFlavorSupported(flavor) ? getPrintServices() : new PrintService[0];
		}

		@Override
		public PrintService[] getPrintServices() {
			return new PrintService[] {PRINTER};
		}

		@Override
		public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
			return new MultiDocPrintService[0];
		}

		@Override
		public PrintService getDefaultPrintService() {
			return PRINTER;
		}
	}

	@Test
	public void twoPageDocumentPrintsTwoPagesOnTheStandInPrinter() throws Exception {
		final Reader reader = new Reader();
		reader.setFormat(new TextFormat());
		// The form feed splits the text into the two pages counted below.
		reader.read(new ByteArrayInputStream("first page\fsecond page".getBytes("ISO-8859-1")));
		reader.complete();

		// configures the print job through the registered PrintPropertiesConfigurer
		JadicePropertiesConfiguration.configure(new Properties());
		final PrintJobConfiguration config = PrintJobConfiguration.create();
		config.getSourcePages().addAll(reader.getDocument().getPages());
		// The job finds its printer by this service name.
		config.setPrintServiceName(StandInPrinterLookup.PRINTER.getName());
		config.setShowPrintDialog(false);
		// Synchronous, so the PostScript is complete when executePrintJob returns.
		config.setAsynchronousPrinting(false);
		PrintManager.executePrintJob(config);

		// PostScript marks each page with a %%Page: comment at a line start, so MULTILINE matches
		// count the pages.
		final Matcher pages = Pattern.compile("^%%Page: ", Pattern.MULTILINE).matcher(
				StandInPrinterLookup.POSTSCRIPT.toString("ISO-8859-1"));
		int count = 0;
		while (pages.find())
			count++;
		assertEquals(2, count);
	}

	@Test
	public void aFailingQueuedJobDoesNotLoseTheJobWaitingBehindIt() throws Exception {
		final CountDownLatch secondQueued = new CountDownLatch(1);
		final CountDownLatch secondPrinted = new CountDownLatch(1);
		final PrintJobConfiguration config = new PrintJobConfiguration();
		PrintQueue.getInstance().enqueue(new AbstractPrinter(config) {
			@Override
			public boolean doPrint() {
				try {
					// Holds the first job until the second is queued, so the second is waiting
					// behind it when the exception comes; the timeout keeps the test from hanging.
					secondQueued.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException ignored) {
				}
				throw new IllegalStateException("printer failed");
			}
		});
		PrintQueue.getInstance().enqueue(new AbstractPrinter(config) {
			@Override
			public boolean doPrint() {
				secondPrinted.countDown();
				return true;
			}
		});
		secondQueued.countDown();
		// await returns false after 10 seconds without the second job running, failing the test.
		assertTrue(secondPrinted.await(10, TimeUnit.SECONDS));
	}
}
