/*
 * Checks reading into documents. Two images, one given as a stream and one as a task, become two
 * pages with their aspect ratios. Page segments attached to a page not yet read must all end up on
 * it.
 */
package com.belsatro.jadice.document.read.fluent;

import static org.junit.Assert.assertEquals;

import com.belsatro.jadice.document.AbstractPageSegment;
import com.belsatro.jadice.document.BasicDocument;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.internal.read.ApplyToDocumentFormatReaderProcessor;
import com.belsatro.jadice.document.internal.read.ReadSession;
import com.belsatro.jadice.document.read.ReaderListenerAdapter;

import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ReadTest {
	/**
	 * Encodes a black image of that size with ImageIO in the given format; append gets no format,
	 * so the reader has to detect it from the bytes.
	 */
	private static ByteArrayInputStream image(int width, int height, String format) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Test
	public void imagesAreReadWithTheirFormatDetected() throws Exception {
		final SyncReadConfigurer read = Read.synchronously();
		read.newDocument().append(image(40, 30, "png")).append(read.task(image(20, 60, "bmp")));
		read.execute();

		final Document document = read.getFirstDocument();
		assertEquals(2, document.getPageCount());
		final Dimension2D png = document.getPage(0).getSize(), bmp = document.getPage(1).getSize();
		// Only the ratio is checked, so the test holds whatever unit getSize uses.
		assertEquals(40 / 30.0, png.getWidth() / png.getHeight(), 1e-6);
		assertEquals(20 / 60.0, bmp.getWidth() / bmp.getHeight(), 1e-6);
	}

	@Test
	public void segmentsAttachedToAPageNotYetReadAllReachIt() throws Exception {
		final Document document = new BasicDocument();
		final ApplyToDocumentFormatReaderProcessor processor = new ApplyToDocumentFormatReaderProcessor(null, document, 0, 0,
				new ReadSession("r"), null, new ReaderListenerAdapter(), null);
		// The empty anonymous subclasses compile only because AbstractPageSegment has no abstract
		// methods left. Two segments are attached to page 0 on FORM and ANNOTATIONS, then one is
		// processed on DEFAULT, and all three must end up on page 0.
		processor.attachPageSegment(new AbstractPageSegment() {}, 0, 0, DocumentLayer.FORM, null, null);
		processor.attachPageSegment(new AbstractPageSegment() {}, 0, 0, DocumentLayer.ANNOTATIONS, null, null);
		processor.processPageSegment(new AbstractPageSegment() {}, 0, DocumentLayer.DEFAULT, null, null);

		assertEquals(3, document.getPage(0).getPageSegments().size());
	}
}
