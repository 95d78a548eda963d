/*
 * Checks the project's decoders against data the JDK's own TIFF writer compressed. An image is
 * written as a single-strip TIFF and the strip's bytes are cut out; LZW or one of three CCITT
 * decoders must then give back the original samples or run positions. Two more tests feed
 * hand-built JPEG byte arrays to JPEGStream to check marker scanning and quantization tables.
 */
package com.belsatro.jadice.document.internal.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belsatro.jadice.document.internal.codec.ccitt.CCITTDecompressor;
import com.belsatro.jadice.document.internal.codec.ccitt.RLEDecompressor;
import com.belsatro.jadice.document.internal.codec.ccitt.T42DDecompressor;
import com.belsatro.jadice.document.internal.codec.ccitt.T6Decompressor;
import com.belsatro.jadice.document.internal.codec.jfif.DQTSegment;
import com.belsatro.jadice.document.internal.codec.jfif.JPEGStream;
import com.belsatro.jadice.document.internal.codec.jfif.Segment;
import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.Test;

/**
 * Decodes strips that the JDK's TIFF writer compressed.
 */
public class CodecTest {

	/** Writes the image as a one-strip TIFF and returns the compressed strip. */
	private static byte[] compressedStrip(BufferedImage image, String compression) throws Exception {
		final ImageWriter writer = ImageIO.getImageWritersByFormatName("TIFF").next();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
			writer.setOutput(out);
			final ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionType(compression);
			writer.write(null, new IIOImage(image, null, null), param);
		}
		final ImageReader reader = ImageIO.getImageReadersByFormatName("TIFF").next();
		reader.setInput(new MemoryCacheImageInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
		final TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
		// Field 273 supplies the offset and field 279 the length used below, so there must be
		// exactly one strip for the copy to hold all the image data.
		assertEquals(1, dir.getTIFFField(273).getCount());
		final int offset = (int) dir.getTIFFField(273).getAsLong(0);
		return Arrays.copyOfRange(bytes.toByteArray(), offset, offset + (int) dir.getTIFFField(279).getAsLong(0));
	}

	@Test
	public void lzwDecodesWhatTheTiffWriterEncoded() throws Exception {
		final BufferedImage image = new BufferedImage(300, 25, BufferedImage.TYPE_BYTE_GRAY);
		final byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		// A non-repeating pattern in which * binds tighter than ^. For i = 301 (row 1, column 1)
		// the value is 1 * 1 ^ 0 * 40 = 1, which the seek below checks.
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (byte) ((i % 300) * (i / 300) ^ (i % 7) * 40);

		final LZWInputStream lzw = new LZWInputStream(new MemoryInputStream(compressedStrip(image, "LZW")), pixels.length);
		final byte[] decoded = new byte[pixels.length];
		lzw.readFully(decoded);
		assertArrayEquals(pixels, decoded);
		assertEquals(-1, lzw.read());
		// After the end has been reached, seeking back must still reach decoded data at row 1,
		// column 1.
		lzw.seek(301);
		assertEquals(pixels[301], (byte) lzw.read());
	}

	@Test
	public void ccittDecodesWhatTheTiffWriterEncoded() throws Exception {
		// A width above 2560 lets a single run exceed the longest CCITT makeup code, so long runs
		// need several codes.
		final int width = 2600, height = 12;
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		final Random random = new Random(1);
		final List<int[]> expected = new ArrayList<int[]>();
		for (int y = 0; y < height; y++) {
			// runs of all lengths (white is 1); a decoded line starts white and ends at the width
			final List<Integer> runs = new ArrayList<Integer>();
			// Even rows start white and odd rows black. runs records each x where the colour
			// changes, so a row starting black gets 0 first, an empty white run.
			for (int x = 0, white = 1 - y % 2; x < width; white ^= 1) {
				if (x > 0 || white == 0)
					runs.add(x);
				// Runs are 1 to 2999 pixels long in the first four rows, enough to cover a whole
				// row, and 1 to 69 after that, always cut at the width.
				for (final int end = Math.min(width, x + 1 + random.nextInt(y < 4 ? 3000 : 70)); x < end; x++)
					image.getRaster().setSample(x, y, 0, white);
			}
			runs.add(width);
			final int[] r = new int[runs.size()];
			for (int i = 0; i < r.length; i++)
				r[i] = runs.get(i);
			expected.add(r);
		}

		for (final String compression : new String[]{"CCITT RLE", "CCITT T.4", "CCITT T.6"}) {
			final SeekableInputStream[] strip = {new MemoryInputStream(compressedStrip(image, compression))};
			// Chosen by the end of the name: RLE, then T.4 (ends in 4), otherwise T.6.
			final CCITTDecompressor decompressor = compression.endsWith("RLE")
					? new RLEDecompressor(width, height, strip, height, false)
					: compression.endsWith("4") ? new T42DDecompressor(width, height, strip, height, false)
							: new T6Decompressor(width, height, strip, height, false);
			for (int y = 0; y < height; y++) {
				final CCITTDecompressor.RunData runs = decompressor.decode();
				// runs.runs may be longer than count, so only the first count positions are
				// compared.
				assertArrayEquals(compression + " row " + y, expected.get(y), Arrays.copyOf(runs.runs, runs.count));
			}
		}
	}

	@Test
	public void jpegMarkersAfterTemAndFillBytesAreFound() throws Exception {
		// SOI, then a TEM marker with no length, then a COM segment whose length 4 covers the two
		// length bytes and "hi", then a fill byte 0xFF before EOI.
		final byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, (byte) 0xFF, (byte) 0xFE, 0, 4, 'h', 'i',
				(byte) 0xFF, (byte) 0xFF, (byte) 0xD9};
		final List<String> tags = new ArrayList<String>();
		for (final Segment segment : new JPEGStream(new MemoryInputStream(jpeg)).getSegments(JPEGStream.ReadMode.FULL))
			tags.add(segment.tag.name());
		assertEquals(Arrays.asList("SOI", "TEM", "COM", "EOI"), tags);
	}

	@Test
	public void jpegQuantizationTablesAreRead() throws Exception {
		// SOI, a DQT segment with two 8-bit tables, EOI
		final byte[] jpeg = new byte[2 + 4 + 2 * 65 + 2];
		jpeg[0] = jpeg[2] = jpeg[jpeg.length - 2] = (byte) 0xFF;
		jpeg[1] = (byte) 0xD8;
		jpeg[3] = (byte) 0xDB;
		jpeg[5] = (byte) (2 + 2 * 65);
		// The second table's header byte at 6 + 65 = 71 gives it id 1, while the first, left at 0,
		// has id 0.
		jpeg[6 + 65] = 1;
		jpeg[jpeg.length - 1] = (byte) 0xD9;
		final DQTSegment dqt = new JPEGStream(new MemoryInputStream(jpeg)).getSegments(DQTSegment.class).get(0);
		final Field tables = DQTSegment.class.getDeclaredField("qTables");
		tables.setAccessible(true);
		assertEquals(2, ((Object[]) tables.get(dqt)).length);
	}
}
