package com.belsatro.jadice.document.read.fluent;

import static org.junit.Assert.assertEquals;

import com.belsatro.jadice.document.Document;

import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ReadTest {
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
		assertEquals(40 / 30.0, png.getWidth() / png.getHeight(), 1e-6);
		assertEquals(20 / 60.0, bmp.getWidth() / bmp.getHeight(), 1e-6);
	}
}
