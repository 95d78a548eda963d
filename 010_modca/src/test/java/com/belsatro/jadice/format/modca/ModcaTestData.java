package com.belsatro.jadice.format.modca;

import com.belsatro.jadice.document.internal.sparse.index.WritableGenericIndex;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds small MO:DCA, AFP, line data and IOCA streams for the tests. Run as a program it writes
 * a two-page AFP file (default /tmp/two-pages.afp) for a manual run of the viewer.
 */
public final class ModcaTestData {

	public static final Charset EBCDIC = Charset.forName("IBM500");

	/** page size in 1/240 inch (A4) */
	public static final int WIDTH = 1984, HEIGHT = 2806;

	private ModcaTestData() {
	}

	public static void main(String[] args) throws IOException {
		try (FileOutputStream out = new FileOutputStream(args.length > 0 ? args[0] : "/tmp/two-pages.afp")) {
			out.write(twoPageDocument(true, "Hello page one", "Hello page two"));
		}
	}

	/**
	 * A document (BDT) with one page (BPG) per text: an active environment group (BAG) with page
	 * and text descriptors (PGD, PTD) and a font mapping (MCF), and the text (BPT, PTX) at one
	 * inch from the top left corner, in code page 500 with a mapped Helvetica-like character set.
	 */
	public static byte[] twoPageDocument(boolean afp, String... texts) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(sf(afp, 0xA8A8, concat(name("DOC00001"), new byte[2])));
		for (int i = 0; i < texts.length; i++) {
			String page = "PAGE000" + (i + 1);
			out.write(sf(afp, 0xA8AF, name(page)));
			out.write(sf(afp, 0xA8C9, name("ENV00001")));
			out.write(sf(afp, 0xAB8A, mcf()));
			out.write(sf(afp, 0xA6AF, bytes(0, 0, 0x09, 0x60, 0x09, 0x60, WIDTH >> 16, WIDTH >> 8, WIDTH, HEIGHT >> 16, HEIGHT >> 8, HEIGHT, 0, 0, 0)));
			out.write(sf(afp, 0xB19B, bytes(0, 0, 0x09, 0x60, 0x09, 0x60, WIDTH >> 16, WIDTH >> 8, WIDTH, HEIGHT >> 16, HEIGHT >> 8, HEIGHT, 0, 0)));
			out.write(sf(afp, 0xA9C9, name("ENV00001")));
			out.write(sf(afp, 0xA89B, name("TXT00001")));
			out.write(sf(afp, 0xEE9B, ptx(240, 240, texts[i])));
			out.write(sf(afp, 0xA99B, name("TXT00001")));
			out.write(sf(afp, 0xA9AF, name(page)));
		}
		out.write(sf(afp, 0xA9A8, name("DOC00001")));
		return out.toByteArray();
	}

	/** MCF: font local id 1 is code page T1V10500 with character set C0H200D0 (14 pt) */
	private static byte[] mcf() {
		byte[] triplets = concat(bytes(4, 0x24, 0x05, 0x01), fqn(0x85, "T1V10500"), fqn(0x86, "C0H200D0"));
		return concat(bytes(0, triplets.length + 2), triplets);
	}

	/** fully qualified name triplet (0x02) */
	private static byte[] fqn(int type, String name) {
		return concat(bytes(12, 0x02, type, 0x00), name(name));
	}

	/** PTOCA chain: absolute move baseline and inline, set font 1, transparent data */
	private static byte[] ptx(int x, int y, String text) {
		byte[] data = text.getBytes(EBCDIC);
		return concat(bytes(0x2B, 0xD3, 4, 0xD3, y >> 8, y, 4, 0xC7, x >> 8, x, 3, 0xF1, 1, data.length + 2, 0xDA), data);
	}

	/**
	 * A structured field: 0x5A carriage control (AFP only), introducer with length, 0xD3 and the
	 * code, then the data.
	 */
	public static byte[] sf(boolean afp, int code, byte[] data) {
		int length = 8 + data.length;
		byte[] introducer = bytes(length >> 8, length, 0xD3, code >> 8, code, 0, 0, 0);
		return concat(afp ? bytes(0x5A) : new byte[0], introducer, data);
	}

	/**
	 * Line data in variable records, each led by its length: two pages, each an Invoke Data Map
	 * (IDM) of DATAMAP1 of {@link #pageDefinition()} and three lines with ANSI carriage control
	 * (skip to channel 1, then single spaces): "Line one", "Line two", "The third line" and "Line
	 * four", "Line five", "The sixth line".
	 */
	public static byte[] lineModeFile() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] idm = sf(true, 0xABCA, name("DATAMAP1"));
		for (byte[] record : new byte[][] { idm, line(0xF1, "Line one"), line(0x40, "Line two"), line(0x40, "The third line"), idm,
				line(0xF1, "Line four"), line(0x40, "Line five"), line(0x40, "The sixth line") }) {
			out.write(bytes((record.length + 4) >> 8, record.length + 4, 0, 0));
			out.write(record);
		}
		return out.toByteArray();
	}

	private static byte[] line(int carriageControl, String text) {
		return concat(bytes(carriageControl), text.getBytes(EBCDIC));
	}

	/**
	 * The page definition (BPM) P1LINE with the data map (BDM) DATAMAP1: an A4 page descriptor
	 * (PGD) in its environment (BAG) and three line descriptors (LND), chained 1, 2, 3, 1 for
	 * spacing, in its transmission subcase (BDX): the line of channel 1 at one inch from the top
	 * left corner, each next 40 units (1/6 inch) below.
	 */
	public static byte[] pageDefinition() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(sf(true, 0xA8CB, name("P1LINE")));
		out.write(sf(true, 0xA8CA, concat(name("DATAMAP1"), new byte[1])));
		out.write(sf(true, 0xA8C9, name("ENV00001")));
		out.write(sf(true, 0xA6AF, bytes(0, 0, 0x09, 0x60, 0x09, 0x60, WIDTH >> 16, WIDTH >> 8, WIDTH, HEIGHT >> 16, HEIGHT >> 8, HEIGHT, 0, 0, 0)));
		out.write(sf(true, 0xA9C9, name("ENV00001")));
		out.write(sf(true, 0xA8E3, name("DATAMAP1")));
		out.write(sf(true, 0xA6E7, lnd(1, 240, 2)));
		out.write(sf(true, 0xA6E7, lnd(0, 280, 3)));
		out.write(sf(true, 0xA6E7, lnd(0, 320, 1)));
		out.write(sf(true, 0xA9E3, name("DATAMAP1")));
		out.write(sf(true, 0xA9CA, name("DATAMAP1")));
		out.write(sf(true, 0xA9CB, name("P1LINE")));
		return out.toByteArray();
	}

	/**
	 * LND: inline position 240, the given baseline position and font 1 generated, text at 0 and 90
	 * degrees, the given channel and next LND, no suppression, the whole line, default color
	 */
	private static byte[] lnd(int channel, int baseline, int next) {
		return concat(bytes(0x38, 0, 0, 240, baseline >> 8, baseline, 0, 0, 0x2D, 0, 1, channel, 0, next, 0, next, 0, next), name(""),
				bytes(0, 0, 0, 0, 0, 0xFF, 0xFF, 0xFF, 0xFF, 0, 0, 0, 0, 0));
	}

	/** An IOCA image segment: 8 x 8 pixels, one bit each, at 240 dpi, uncompressed, black rows alternating */
	public static byte[] iocaImage() {
		return bytes(0x70, 0x00, 0x91, 0x01, 0xFF, 0x94, 0x09, 0x00, 0x09, 0x60, 0x09, 0x60, 0x00, 0x08, 0x00, 0x08, 0x95, 0x02,
				0x03, 0x01, 0x96, 0x01, 0x01, 0xFE, 0x92, 0x00, 0x08, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0x93, 0x00,
				0x71, 0x00);
	}

	/** A document with one A4 page (PGD in its BAG) holding the given fields */
	public static byte[] onePageDocument(byte[]... fields) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(sf(true, 0xA8A8, concat(name("DOC00001"), new byte[2])));
		out.write(sf(true, 0xA8AF, name("PAGE0001")));
		out.write(sf(true, 0xA8C9, name("ENV00001")));
		out.write(sf(true, 0xA6AF, bytes(0, 0, 0x09, 0x60, 0x09, 0x60, WIDTH >> 16, WIDTH >> 8, WIDTH, HEIGHT >> 16, HEIGHT >> 8, HEIGHT, 0, 0, 0)));
		out.write(sf(true, 0xA9C9, name("ENV00001")));
		for (byte[] field : fields)
			out.write(field);
		out.write(sf(true, 0xA9AF, name("PAGE0001")));
		out.write(sf(true, 0xA9A8, name("DOC00001")));
		return out.toByteArray();
	}

	/** An IM image (BII, IID, IRD, EII) of black pixels at 240 dpi, without cells or offset */
	public static byte[] imImage(int width, int height) {
		byte[] iid = new byte[36];
		System.arraycopy(bytes(0x09, 0x60, 0x09, 0x60, width >> 8, width, height >> 8, height), 0, iid, 14, 8);
		return concat(sf(true, 0xA87B, name("IMG00001")), sf(true, 0xA67B, iid), sf(true, 0xEE7B, black(width, height)),
				sf(true, 0xA97B, name("IMG00001")));
	}

	/** An IOCA image segment of black pixels, one bit each, at 240 dpi, uncompressed */
	public static byte[] iocaImage(int width, int height) {
		byte[] data = black(width, height);
		return concat(bytes(0x70, 0x00, 0x91, 0x01, 0xFF, 0x94, 0x09, 0x00, 0x09, 0x60, 0x09, 0x60, width >> 8, width, height >> 8,
				height, 0x95, 0x02, 0x03, 0x01, 0x96, 0x01, 0x01, 0xFE, 0x92, data.length >> 8, data.length), data,
				bytes(0x93, 0x00, 0x71, 0x00));
	}

	private static byte[] black(int width, int height) {
		byte[] data = new byte[(width + 7) / 8 * height];
		Arrays.fill(data, (byte) 0xFF);
		return data;
	}

	/**
	 * An object container (BOC) holding the given data (OCD) in a 240 dpi object area of one inch
	 * square (OBD), its content turned by the given orientation (OBP, e.g. 0x2D00 for 90 degrees),
	 * with position mapping (MCD)
	 */
	public static byte[] objectContainer(int contentOrientation, byte[] data) {
		int y = (contentOrientation + 0x2D00) % 0xB400;
		return concat(sf(true, 0xA892, name("OBJ00001")), sf(true, 0xA8C7, name("OEG00001")),
				sf(true, 0xA66B, bytes(8, 0x4B, 0, 0, 0x09, 0x60, 0x09, 0x60, 9, 0x4C, 2, 0, 0, 240, 0, 0, 240)),
				sf(true, 0xAC6B, bytes(1, 23, 0, 0, 0, 0, 0, 0, 0, 0, 0x2D, 0, 0, 0, 0, 0, 0, 0, 0, contentOrientation >> 8,
						contentOrientation, y >> 8, y, 0)),
				sf(true, 0xAB92, bytes(0, 5, 3, 0x04, 0x00)), sf(true, 0xA9C7, name("OEG00001")), sf(true, 0xEE92, data),
				sf(true, 0xA992, name("OBJ00001")));
	}

	/** A sparse reading index kept in memory */
	public static WritableGenericIndex memoryIndex() {
		final Map<String, Map<Object, Object>> maps = new HashMap<String, Map<Object, Object>>();
		final Map<String, Map<Object, List<Object>>> sets = new HashMap<String, Map<Object, List<Object>>>();
		return new WritableGenericIndex() {
			private boolean complete;

			public void markComplete() {
				complete = true;
			}

			public boolean isComplete() {
				return complete;
			}

			@SuppressWarnings("unchecked")
			public <K extends Serializable, V extends Serializable> WritableIndexMap<K, V> getMap(String name) {
				final Map<Object, Object> map = maps.computeIfAbsent(name, n -> new HashMap<Object, Object>());
				return new WritableIndexMap<K, V>() {
					public V get(K key) {
						return (V) map.get(key);
					}

					public void put(K key, V value) {
						map.put(key, value);
					}
				};
			}

			@SuppressWarnings("unchecked")
			public <K1 extends Serializable & Comparable<K1>, K2 extends Serializable & Comparable<K2>> WritableIndexSet<K1, K2> getSortedSet(
					String name) {
				final Map<Object, List<Object>> set = sets.computeIfAbsent(name, n -> new HashMap<Object, List<Object>>());
				return new WritableIndexSet<K1, K2>() {
					public Iterable<K2> getAll(K1 key) {
						return (Iterable<K2>) (List<?>) set.getOrDefault(key, new ArrayList<Object>());
					}

					public void put(K1 key, K2 value) {
						set.computeIfAbsent(key, k -> new ArrayList<Object>()).add(value);
					}
				};
			}
		};
	}

	private static byte[] name(String name) {
		return String.format("%-8s", name).getBytes(EBCDIC);
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}
}
