package com.belsatro.jadice.printer;

import static org.junit.Assert.assertEquals;

import com.belsatro.jadice.document.read.Reader;
import com.belsatro.jadice.format.text.TextFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.DocFlavor;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;

import org.junit.Test;

public class PrintManagerTest {

	@Test
	public void twoPageDocumentPrintsTwoPagesOnTheStandInPrinter() throws Exception {
		// The printer: Java's PostScript stream print service, served to the lookup like an installed
		// printer.
		final ByteArrayOutputStream postScript = new ByteArrayOutputStream();
		final StreamPrintService printer = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
				DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(postScript);
		PrintServiceLookup.registerService(printer);

		final Reader reader = new Reader();
		reader.setFormat(new TextFormat());
		reader.read(new ByteArrayInputStream("first page\fsecond page".getBytes("ISO-8859-1")));
		reader.complete();

		final PrintJobConfiguration config = PrintJobConfiguration.create();
		config.getSourcePages().addAll(reader.getDocument().getPages());
		config.setPrintServiceName(printer.getName());
		config.setShowPrintDialog(false);
		config.setAsynchronousPrinting(false);
		PrintManager.executePrintJob(config);

		final Matcher pages = Pattern.compile("^%%Page: ", Pattern.MULTILINE).matcher(postScript.toString("ISO-8859-1"));
		int count = 0;
		while (pages.find())
			count++;
		assertEquals(2, count);
	}
}
