/*
 * Reads the byte streams built by ModcaTestData through format detection, the synchronous Read API
 * and the sparse reader, and checks page counts, A4 size, extracted text and dark pixels of
 * rendered pages. Sizes are compared in 1/7200 inch. The test data gives them in 1/240 inch, hence
 * the factor 30 in WIDTH and HEIGHT: 1984 becomes 59520 and 2806 becomes 84180. The helpers read,
 * detect, text and dark are shared by the tests. configure runs once before all of them, so every
 * read happens after the global configuration.
 */
package com.belsatro.jadice.format.modca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.FormatRegistry;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.config.JadicePropertiesConfiguration;
import com.belsatro.jadice.document.internal.plugins.JadicePluginRegistry;
import com.belsatro.jadice.document.internal.sparse.BasicSparseDocument;
import com.belsatro.jadice.document.internal.sparse.SparseReaderServicesRegistry;
import com.belsatro.jadice.document.internal.sparse.index.StructuralIndex;
import com.belsatro.jadice.document.internal.sparse.index.WritableGenericIndex;
import com.belsatro.jadice.document.internal.sparse.index.WritableStructuralIndex;
import com.belsatro.jadice.document.internal.sparse.reader.SparseReader;
import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.metadata.MetadataBuilder;
import com.belsatro.jadice.document.read.DefaultReaderControls;
import com.belsatro.jadice.document.read.ReaderParameters;
import com.belsatro.jadice.document.read.fluent.Read;
import com.belsatro.jadice.document.read.fluent.SyncReadConfigurer;
import com.belsatro.jadice.document.render.PageImageRenderer;
import com.belsatro.jadice.document.text.TextContentService;
import com.belsatro.jadice.format.modca.resource.ResourceGroupLoader;

import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reads documents made by {@link ModcaTestData} the ways the viewer does: format detection, the
 * Read API and the sparse reader with an index.
 */
public class ModcaReaderTest {

	/** the A4 page in 1/7200 inch */
	private static final double WIDTH = ModcaTestData.WIDTH * 30, HEIGHT = ModcaTestData.HEIGHT * 30;

	@BeforeClass
	public static void configure() {
		JadicePropertiesConfiguration.configure();
	}

	/**
	 * Builds one new document from a single stream task; because the configurer is synchronous,
	 * the first document can be taken right after execute returns.
	 */
	private static Document read(byte[] data) throws Exception {
		SyncReadConfigurer r = Read.synchronously();
		r.newDocument().append(r.task(new ByteArrayInputStream(data)));
		r.execute();
		return r.getFirstDocument();
	}

	private static Format detect(byte[] data) throws Exception {
		return FormatRegistry.detectFileFormat(new MemoryInputStream(data));
	}

	/**
	 * Trimmed so that whitespace around the extracted text does not break the exact string
	 * comparisons in the tests.
	 */
	private static String text(Page page) {
		return TextContentService.getInstance().getSelection(page).getSelectedText().trim();
	}

	private static void assertA4(Page page) {
		Dimension2D size = page.getSize();
		// A tolerance of one unit (1/7200 inch) allows for small rounding differences in the size
		// conversion.
		assertEquals(WIDTH, size.getWidth(), 1);
		assertEquals(HEIGHT, size.getHeight(), 1);
	}

	/** the dark pixels in the given area of the page rendered at 72 dpi */
	private static int dark(Page page, int x0, int y0, int x1, int y1) {
		// Counts pixels whose green channel (bits 8 to 15 of the RGB value) is below 100. The
		// bounds are exclusive, so the area is (x1 - x0) by (y1 - y0) pixels, and it must lie
		// inside the rendered image.
		BufferedImage image = new PageImageRenderer(page).renderImage();
		int dark = 0;
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				dark += (image.getRGB(x, y) >> 8 & 0xff) < 100 ? 1 : 0;
		return dark;
	}

	@Test
	public void readsTwoAfpPagesWithSizeAndText() throws Exception {
		byte[] afp = ModcaTestData.twoPageDocument(true, "Hello page one", "Hello page two");
		// With the 0x5A carriage control bytes in front of each field, the stream must be detected
		// as AFP.
		assertTrue(detect(afp) instanceof AFPFormat);

		Document doc = read(afp);
		assertEquals(2, doc.getPageCount());
		assertA4(doc.getPage(0));
		assertEquals("Hello page one", text(doc.getPage(0)));
		assertEquals("Hello page two", text(doc.getPage(1)));

		// at 72 dpi the text starts one inch (72 pixels) from the left, its baseline one inch down
		BufferedImage image = new PageImageRenderer(doc.getPage(0)).renderImage();
		int dark = 0;
		for (int x = 70; x < 200; x++)
			for (int y = 55; y < 76; y++)
				dark += (image.getRGB(x, y) >> 8 & 0xff) < 100 ? 1 : 0;
		// The window of 130 by 21 pixels lies around x 72, y 72, so more than 30 dark pixels show
		// that glyphs were drawn where the text position puts them.
		assertTrue("dark text pixels: " + dark, dark > 30);
	}

	@Test
	public void readsModcaWithoutCarriageControl() throws Exception {
		// Without the 0x5A prefixes the same structure must be detected as plain MO:DCA rather
		// than AFP.
		byte[] modca = ModcaTestData.twoPageDocument(false, "one", "two");
		assertTrue(detect(modca) instanceof ModcaFormat);
		assertEquals(2, read(modca).getPageCount());
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void sparseReaderIndexesAndReopensFromTheIndex() throws Exception {
		byte[] afp = ModcaTestData.twoPageDocument(true, "Hello page one", "Hello page two");
		MemoryInputStream in = new MemoryInputStream(afp);
		// The raw cast lets the reader found for the detected format be used with the structural
		// index types.
		SparseReader<StructuralIndex, WritableStructuralIndex> reader = (SparseReader) JadicePluginRegistry
				.getRegistry(SparseReaderServicesRegistry.class).getSparseReaderForFormat(detect(afp));
		ReaderParameters parameters = new ReaderParameters(in, MetadataBuilder.newDocument(false).addRoot("doc").getDocument(),
				new HashMap<String, Object>(), "two-pages", 0, new HashMap<String, Object>(), new DefaultReaderControls());
		// Reading once fills the in-memory index and must mark it complete; a second document is
		// then opened from that index alone.
		WritableGenericIndex index = ModcaTestData.memoryIndex();
		reader.read(parameters, reader.createDefaultWritableIndex(index), new BasicSparseDocument("indexing"));
		assertTrue(index.isComplete());

		BasicSparseDocument doc = new BasicSparseDocument("from index");
		StructuralIndex structuralIndex = reader.createDefaultIndex(index);
		assertTrue(structuralIndex.isComplete());
		reader.open(parameters, structuralIndex, doc);
		assertEquals(2, doc.getPageCount());

		Page page = doc.getMaterializedPage(1);
		// The segments of the materialized page may appear later, so this polls up to 100 times at
		// 100 ms (about ten seconds) before checking size and text.
		for (int i = 0; i < 100 && page.getPageSegments().isEmpty(); i++)
			Thread.sleep(100);
		assertA4(page);
		assertEquals("Hello page two", text(page));
	}

	@Test
	public void readsPagesAfterTheDocumentEnd() throws Exception {
		byte[] doc = ModcaTestData.twoPageDocument(true, "one"), more = ModcaTestData.twoPageDocument(true, "two", "three");
		// the pages of the second document without its begin (19 bytes) and end (17 bytes)
		byte[] pages = Arrays.copyOfRange(more, 19, more.length - 17);
		// The 19 bytes are 1 carriage control byte, the 8-byte introducer, the 8-byte name and 2
		// zero bytes; the 17 are the same without those 2 bytes. The bare pages follow the first
		// document's end field, and all 1 + 2 = 3 pages must still be read.
		byte[] afp = Arrays.copyOf(doc, doc.length + pages.length);
		System.arraycopy(pages, 0, afp, doc.length, pages.length);
		assertEquals(3, read(afp).getPageCount());
	}

	@Test
	public void readsPageDescriptorInTenCentimetreUnits() throws Exception {
		// The loop below matches 0xD3 A6 AF, the PGD introducer from its class byte on. Offset 6
		// skips those three bytes and the three flag and reserved bytes, so the six patched bytes
		// are the unit bases and the units per base. The page size fields stay as they are, and
		// the page must still come out as A4.
		byte[] afp = ModcaTestData.twoPageDocument(true, "one");
		// PGD: unit base 10 cm, 945 units (240 dpi) in both directions
		for (int i = 0; i + 2 < afp.length; i++)
			if (afp[i] == (byte) 0xD3 && afp[i + 1] == (byte) 0xA6 && afp[i + 2] == (byte) 0xAF)
				System.arraycopy(new byte[] { 1, 1, 0x03, (byte) 0xB1, 0x03, (byte) 0xB1 }, 0, afp, i + 6, 6);
		assertA4(read(afp).getPage(0));
	}

	@Test
	public void lineModeIsDetectedAsLineMode() throws Exception {
		// Each record is led by a 4-byte length prefix, so the 0x5A of the first record sits at
		// offset 4; detection must still choose line mode.
		Format format = detect(ModcaTestData.lineModeFile());
		assertTrue(String.valueOf(format), format instanceof AfpLineModeFormat);
	}

	@Test
	public void readsLineModeWithItsPageDefinition() throws Exception {
		SyncReadConfigurer r = Read.synchronously();
		// The IDM records name DATAMAP1, which is held only by this page definition, so it is
		// supplied through the resource loader of the line mode settings.
		r.defaultControls(AfpLineModeReaderSettings.class)
				.setResourceLoader(new ResourceGroupLoader(new ByteArrayInputStream(ModcaTestData.pageDefinition())));
		r.newDocument().append(r.task(new ByteArrayInputStream(ModcaTestData.lineModeFile())));
		r.execute();
		Document doc = r.getFirstDocument();
		// Each IDM record starts a page, so the two IDMs give two pages; the second page holds
		// lines four to six, one per output line.
		assertEquals(2, doc.getPageCount());
		assertEquals("Line four\nLine five\nThe sixth line", text(doc.getPage(1)));
	}

	@Test
	public void readsIocaImage() throws Exception {
		byte[] ioca = ModcaTestData.iocaImage();
		assertTrue(detect(ioca) instanceof IocaFormat);

		Document doc = read(ioca);
		// Page size is in 1/7200 inch: 8 pixels at 240 dpi are 1/30 inch, so 8 * 30 = 240 units
		// each way.
		assertEquals(1, doc.getPageCount());
		// 8 x 8 pixels at 240 dpi
		assertEquals(240, doc.getPage(0).getSize().getWidth(), 0.5);
		assertEquals(240, doc.getPage(0).getSize().getHeight(), 0.5);
		assertFalse(doc.getPage(0).getPageSegments().isEmpty());
	}

	@Test
	public void rendersImImage() throws Exception {
		// one inch square black at the top left corner
		Page page = read(ModcaTestData.onePageDocument(ModcaTestData.imImage(240, 240))).getPage(0);
		// 240 pixels at 240 dpi are one inch, which is 72 pixels at 72 dpi. The 60 by 60 window
		// from 5 to 65 lies inside it, so all 3600 pixels must be dark.
		assertEquals(60 * 60, dark(page, 5, 5, 65, 65));
	}

	@Test
	public void rendersTurnedObjectContainerInsideThePage() throws Exception {
		// an inch wide and half an inch high, turned by 90 degrees: half an inch wide and an inch high
		byte[] boc = ModcaTestData.objectContainer(0x2D00, ModcaTestData.iocaImage(240, 120));
		Page page = read(ModcaTestData.onePageDocument(boc)).getPage(0);
		// At 72 dpi the turned image covers 36 by 72 pixels from the corner, so the 25 by 25
		// window at x 5 to 30, y 40 to 65 must be fully dark: 625 pixels.
		assertEquals(25 * 25, dark(page, 5, 40, 30, 65));
		// x 40 to 65 lies right of the 36-pixel width, where an unturned image one inch wide and
		// half an inch high would have drawn, so no pixel there may be dark.
		assertEquals(0, dark(page, 40, 5, 65, 30));
	}
}
