/*
 * Loads the CFF table of installed OpenType fonts with CFFFontLoader and CFFReader. It checks the
 * encoding, glyph names, outline bounds, advance, bold style and operand decoding, plus the
 * built-in charset, encoding and standard string tables. The fonts are read from the system font
 * directory, so the tests need those files to be present.
 */
package com.belsatro.jadice.format.ps.internal.font.cff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsatro.jadice.document.io.MemoryInputStream;

import java.awt.geom.Rectangle2D;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class CFFFontLoaderTest {

  /** The CFF table of the OpenType version of the Type 1 font that Type1FontTest reads. */
  private static byte[] readCFFTable() throws Exception {
    return readCFFTable("NimbusSans-Regular.otf");
  }

  private static byte[] readCFFTable(String fileName) throws Exception {
    ByteBuffer otf = ByteBuffer.wrap(Files.readAllBytes(Paths.get("/usr/share/fonts/opentype/urw-base35/" + fileName)));
    // Walks the table directory. The table count is the 16-bit value at offset 4, and each 16-byte
    // record from offset 12 holds the tag, then the table offset at +8 and the length at +12.
    for (int i = 0; i < otf.getShort(4); i++) {
      if (otf.getInt(12 + 16 * i) == 0x43464620) { // 'CFF '
        byte[] cff = new byte[otf.getInt(12 + 16 * i + 12)];
        otf.position(otf.getInt(12 + 16 * i + 8));
        otf.get(cff);
        return cff;
      }
    }
    throw new AssertionError("no CFF table");
  }

  @Test
  public void loadsFontWithStandardEncoding() throws Exception {
    MemoryInputStream in = new MemoryInputStream(readCFFTable());
    CFFFontLoader loader = new CFFFontLoader();
    assertTrue(loader.supports(in));
    // supports reads bytes from the stream, so it is rewound before load.
    in.seek(0);
    CFFFont font = (CFFFont) loader.load(in);

    assertTrue(font.getEncoding() instanceof PredefinedEncoding);
    int a = font.getGlyphIDs("A")[0];
    assertEquals(a, font.getEncoding().getGID('A'));
    assertEquals("A", font.getGlyphName(a));
    // the same outline as the Type 1 font
    Rectangle2D bounds = font.getGlyphVisualBounds(a);
    // The values are in em units: an advance of 667 font units at the 1/1000 FontMatrix scale
    // gives 0.667, the same as the Type 1 version.
    assertEquals(0.017, bounds.getMinX(), 1e-6);
    assertEquals(0.653, bounds.getMaxX(), 1e-6);
    assertEquals(0.729, bounds.getMaxY(), 1e-6);
    assertEquals(0.667, font.getGlyphMetrics(a).getAdvanceX(), 1e-6);
  }

  @Test
  public void boldWeightMakesBoldDescriptor() throws Exception {
    CFFFont font = (CFFFont) new CFFFontLoader().load(new MemoryInputStream(readCFFTable("NimbusSans-Bold.otf")));

    assertTrue(font.getDescriptor().getFontStyleData().isBold());
  }

  @Test
  public void readsNegativeShortIntegerOperands() throws Exception {
    // this font's top dictionary writes its FontBBox as 16-bit integers, the first two negative
    CFFReader reader = new CFFReader(new MemoryInputStream(readCFFTable("NimbusSans-Italic.otf")));
    Number[] bbox = reader.getTopDictIndex().getDictionary(0).get("FontBBox");

    assertEquals(-144, bbox[0].intValue());
    assertEquals(-284, bbox[1].intValue());
  }

  @Test
  public void decodesRealWithExponent() {
    // nibbles 1 E- 3 end: the FontMatrix scale 1E-3
    assertEquals(0.001f, CFFUtils.decodeReal(0, new byte[] { 30, 0x1c, 0x3f }).getRealVal(), 0);
  }

  @Test
  public void predefinedCharsetsNameStandardStrings() {
    assertEquals("exclamsmall", PredefinedCharset.EXPERT.getNameByGID(2));
    assertEquals("commainferior", PredefinedCharset.EXPERT_SUBSET.getNameByGID(86));
    // 391 standard strings means SIDs 0 to 390, so Semibold at 390 is the last one.
    assertEquals(391, StandardStrings.getSID2Name().size());
    assertEquals(Integer.valueOf(390), StandardStrings.getName2SID().get("Semibold"));
    assertEquals("zcaron", PredefinedCharset.ISO_ADOBE.getNameByGID(228));
    // expert encoding code 0x41 is asuperior, which the expert charset holds
    assertEquals("asuperior", PredefinedCharset.EXPERT.getNameByGID(PredefinedEncoding.getExpertEncoding(PredefinedCharset.EXPERT).getGID(0x41)));
  }
}
