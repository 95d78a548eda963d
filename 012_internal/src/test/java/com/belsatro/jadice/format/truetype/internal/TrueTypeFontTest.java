/*
 * Loads DejaVu fonts from fixed system font paths, so these tests need those files. The first test
 * records glyph IDs, a name, an advance width and the visual bounds, writes a subset holding only
 * the mapped characters, reloads the written bytes and checks that the same glyphs keep their
 * outlines and metrics under new IDs. The second checks that a font without prep and fpgm tables
 * still subsets and reloads.
 */
package com.belsatro.jadice.format.truetype.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.format.truetype.internal.profile.DefaultPDFTrueTypeProfile;
import com.belsatro.jadice.format.truetype.internal.structure.BasicTrueTypeSubsetter;
import com.belsatro.jadice.format.truetype.internal.structure.IOSTrueTypeDataOutput;
import com.belsatro.jadice.format.truetype.internal.structure.TrueTypeFontWriter;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.Test;

public class TrueTypeFontTest {

  /** From Debian's fonts-dejavu-core. */
  private static final String DEJAVU_SANS = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

  @Test
  public void parsesSubsetsAndParsesAgain() throws Exception {
    MemoryInputStream in = new MemoryInputStream(Files.readAllBytes(Paths.get(DEJAVU_SANS)));
    TrueTypeFont loader = new TrueTypeFont();
    assertTrue(loader.supports(in));
    // The stream is rewound so load starts at the first byte however far supports read.
    in.seek(0);
    TrueTypeFont font = loader.load(in);

    assertEquals("DejaVuSans", font.getDescriptor().getPostscriptName());
    // A is a simple glyph, Adieresis a compound of A and the dieresis
    int[] ids = font.getGlyphIDs("A\u00c4");
    assertArrayEquals(new int[] { 36, 134 }, ids);
    assertEquals("Adieresis", font.getGlyphName(ids[1]));
    assertEquals(0.6840820, font.getGlyphMetrics(ids[0]).getAdvanceX(), 1e-6);
    // Bounds are kept as strings so the reloaded subset's glyphs can be compared with them under
    // their new IDs.
    String boundsOfA = font.getGlyphVisualBounds(ids[0]).toString();
    String boundsOfAdieresis = font.getGlyphVisualBounds(ids[1]).toString();

    BasicTrueTypeSubsetter subsetter = new BasicTrueTypeSubsetter();
    subsetter.init(font, new DefaultPDFTrueTypeProfile());
    // Platform 3, encoding 1 is the Windows Unicode cmap; 0xC4 is Ä.
    subsetter.addMapping(3, 1, 'A');
    subsetter.addMapping(3, 1, 0xC4);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The subset is written through an image output stream into a byte array, then loaded again
    // from those bytes.
    new TrueTypeFontWriter(new IOSTrueTypeDataOutput(new MemoryCacheImageOutputStream(bytes))).write(subsetter.getSubsetFont(true));

    TrueTypeFont subset = loader.load(new MemoryInputStream(bytes.toByteArray()));
    // Four glyphs: glyph 0, A at 1, Adieresis at 2, and one more that the compound Adieresis pulls
    // in as its dieresis component.
    assertEquals(4, subset.getNumGlyphs());
    ids = subset.getGlyphIDs("A\u00c4B");
    // B was never mapped, so it falls to glyph 0.
    assertArrayEquals(new int[] { 1, 2, 0 }, ids);
    // Equal bounds for the compound show its component references were remapped to the subset's
    // IDs.
    assertEquals(boundsOfA, subset.getGlyphVisualBounds(ids[0]).toString());
    assertEquals(boundsOfAdieresis, subset.getGlyphVisualBounds(ids[1]).toString());
    assertEquals(0.6840820, subset.getGlyphMetrics(ids[0]).getAdvanceX(), 1e-6);
  }

  /** DejaVuMathTeXGyre has neither prep nor fpgm table. */
  @Test
  public void subsetsFontWithoutPrepAndFpgm() throws Exception {
    TrueTypeFont font = new TrueTypeFont().load(new MemoryInputStream(Files.readAllBytes(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuMathTeXGyre.ttf"))));
    BasicTrueTypeSubsetter subsetter = new BasicTrueTypeSubsetter();
    subsetter.init(font, new DefaultPDFTrueTypeProfile());
    subsetter.addMapping(3, 1, 'A');
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new TrueTypeFontWriter(new IOSTrueTypeDataOutput(new MemoryCacheImageOutputStream(bytes))).write(subsetter.getSubsetFont(true));

    // Two glyphs remain: glyph 0 and the mapped A.
    assertEquals(2, font.load(new MemoryInputStream(bytes.toByteArray())).getNumGlyphs());
  }
}
