/*
 * Builds a 4 x 2 RLE8 bitmap in memory and checks that end-of-line and delta escapes put each
 * pixel where the format says.
 */
package com.belsatro.jadice.format.bmp;

import static org.junit.Assert.assertEquals;

import com.belsatro.jadice.document.io.MemoryInputStream;

import java.awt.image.RenderedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class BMPImageFactoryTest {
	@Test
	public void rle8EndOfLineAndDeltaPlacePixels() throws Exception {
		// 4 x 2, bottom line: 3 x index 1, end of line; top line: delta (1, 0), 1 x index 2, end
		final byte[] rle = { 3, 1, 0, 0, 0, 2, 1, 0, 1, 2, 0, 1 };
		// The buffer holds a 14 byte file header, a 40 byte info header, three 4 byte palette
		// entries and the RLE data, written little endian as BMP requires.
		final ByteBuffer b = ByteBuffer.allocate(14 + 40 + 12 + rle.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'B').put((byte) 'M').putInt(b.capacity()).putInt(0).putInt(14 + 40 + 12);
		// Width 4, height 2, one plane, 8 bits per pixel, compression 1 (RLE8), and the size of
		// the RLE data.
		b.putInt(40).putInt(4).putInt(2).putShort((short) 1).putShort((short) 8).putInt(1).putInt(rle.length);
		b.putInt(0).putInt(0).putInt(3).putInt(0);
		// Written little endian, each palette int gives blue, green, red bytes, so index 0 is
		// black, index 1 red (0xff0000) and index 2 green (0x00ff00).
		b.putInt(0).putInt(0xff0000).putInt(0x00ff00).put(rle);

		final RenderedImage image = new BMPImageFactory(new MemoryInputStream(b.array()))
				.createRenderableImage().createDefaultRendering();
		final int[] rgb = new int[8];
		for (int i = 0; i < 8; i++)
			rgb[i] = image.getColorModel().getRGB(image.getData().getDataElements(i % 4, i / 4, null)) & 0xffffff;
		assertEquals("[0, 65280, 0, 0, 16711680, 16711680, 16711680, 0]", java.util.Arrays.toString(rgb));
	}
}
