/*
 * Loads one installed Type 1 font through Type1FontLoader in three forms: as a PFB, as a PFB whose
 * binary segment is split in two, and as PFA text built from the PFB. Each form must give the same
 * outline for glyph A. A last test feeds a hand-written font without encryption, whose flex hints
 * must become two curves. The PFB variants are rebuilt in memory from the segment headers, each
 * made of a 0x80 byte, a type byte and a little-endian 32-bit length.
 */
package com.belsatro.jadice.format.ps.internal.font.type1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsatro.jadice.document.io.MemoryInputStream;

import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class Type1FontTest {

  /** From Debian's fonts-urw-base35. */
  static final String NIMBUS_SANS = "/usr/share/fonts/X11/Type1/NimbusSans-Regular.pfb";

  @Test
  public void loadsPfbAndReadsGlyph() throws Exception {
    MemoryInputStream in = new MemoryInputStream(Files.readAllBytes(Paths.get(NIMBUS_SANS)));
    Type1FontLoader loader = new Type1FontLoader();
    assertTrue(loader.supports(in));
    // supports consumes bytes, so the stream is rewound before load.
    in.seek(0);
    Type1Font font = loader.load(in);

    assertEquals("NimbusSans-Regular", font.getDescriptor().getPostscriptName());
    int a = font.getGlyphIDs("A")[0];
    assertEquals(font.getGlyphID("A"), a);
    Rectangle2D bounds = font.getGlyphVisualBounds(a);
    assertEquals(0.017, bounds.getMinX(), 1e-6);
    assertEquals(0.653, bounds.getMaxX(), 1e-6);
    assertEquals(0.729, bounds.getMaxY(), 1e-6);
    assertEquals(0.667, font.getGlyphMetrics(a).getAdvanceX(), 1e-6);
    // the union of all outlines is the FontBBox {-210 -299 1032 1075}
    assertEquals(new Rectangle2D.Double(-0.21, -0.299, 1.242, 1.374).toString(), round(font.getMaximumBounds()).toString());
  }

  /** The same font with its eexec section split into two binary PFB segments. */
  @Test
  public void loadsPfbWithSplitBinarySegment() throws Exception {
    ByteBuffer pfb = ByteBuffer.wrap(Files.readAllBytes(Paths.get(NIMBUS_SANS))).order(ByteOrder.LITTLE_ENDIAN);
    // binary is the offset of the second segment header, which is the 6-byte first header plus the
    // first segment's length. length is the binary segment's length, read from that header.
    int binary = 6 + pfb.getInt(2), length = pfb.getInt(binary + 2);
    ByteBuffer split = ByteBuffer.allocate(pfb.capacity() + 6).order(ByteOrder.LITTLE_ENDIAN);
    // Copies everything up to the binary header's length field, then writes 1000 as the new length
    // followed by the first 1000 binary bytes. The next line adds a second binary header for the
    // remaining bytes, which is why the buffer is 6 bytes larger.
    split.put(pfb.array(), 0, binary + 2).putInt(1000).put(pfb.array(), binary + 6, 1000);
    split.put((byte) 0x80).put((byte) 2).putInt(length - 1000).put(pfb.array(), binary + 1006, pfb.capacity() - binary - 1006);
    Type1Font font = new Type1FontLoader().load(new MemoryInputStream(split.array()));

    assertEquals(0.653, font.getGlyphVisualBounds(font.getGlyphID("A")).getMaxX(), 1e-6);
  }

  /**
   * The same font as PFA: the eexec section as hex lines, after an empty line.
   */
  @Test
  public void loadsPfaWithHexEexecSection() throws Exception {
    ByteBuffer pfb = ByteBuffer.wrap(Files.readAllBytes(Paths.get(NIMBUS_SANS))).order(ByteOrder.LITTLE_ENDIAN);
    StringBuilder pfa = new StringBuilder();
    // segments: 0x80, type (1 ASCII, 2 binary, 3 EOF), length
    for (int type; (type = pfb.get(pfb.position() + 1)) != 3;) {
      byte[] segment = new byte[pfb.getInt(pfb.position() + 2)];
      pfb.position(pfb.position() + 6);
      pfb.get(segment);
      // Before a binary segment a line break is added. ASCII segments are copied byte for byte,
      // and binary ones become two hex digits per byte with a newline after every 32 bytes. The
      // loop stops at the type 3 header.
      pfa.append(type == 2 ? "\r\n" : "");
      for (int i = 0; i < segment.length; i++) {
        pfa.append(type == 1 ? String.valueOf((char) (segment[i] & 0xFF))
            : String.format(i % 32 == 31 ? "%02x\n" : "%02x", segment[i] & 0xFF));
      }
    }
    Type1Font font = new Type1FontLoader().load(new MemoryInputStream(pfa.toString().getBytes(StandardCharsets.ISO_8859_1)));

    assertEquals(0.653, font.getGlyphVisualBounds(font.getGlyphID("A")).getMaxX(), 1e-6);
    // The CharStrings count shows that every glyph of the hex section was read, not just the first
    // ones.
    assertEquals(855, font.getCharStringsDictionary().length());
  }

  private static Rectangle2D round(Rectangle2D r) {
    return new Rectangle2D.Double(Math.round(r.getX() * 1000) / 1000.0, Math.round(r.getY() * 1000) / 1000.0,
        Math.round(r.getWidth() * 1000) / 1000.0, Math.round(r.getHeight() * 1000) / 1000.0);
  }

  /**
   * A font without eexec and charstring encryption whose glyph is a flex (Type 1 spec 8.3): the
   * empty OtherSubrs fall back to T1Supplements.ps, and the two curves end up in the outline.
   */
  @Test
  public void drawsFlexThroughSupplementedOtherSubrs() throws Exception {
    // lenIV -1 switches off charstring encryption, and there is no eexec, so the charstrings are
    // plain bytes. The program still ends with currentfile closefile, which the closefile operator
    // takes as the end of the font program.
    String program = "%!PS-AdobeFont-1.0: Flex\n10 dict begin\n/FontName /Flex def\n/FontMatrix [0.001 0 0 0.001 0 0] def\n"
        + "/Private 3 dict dup begin\n/lenIV -1 def\n/OtherSubrs [{} {} {} {}] def\n"
        // Subrs 0-3: flex end, flex start, flex point, return
        + "/Subrs [<8E8B0C100C110C110C210B> <8B8C0C100B> <8B8D0C100B> <0B>] def\nend def\n"
        + "/CharStrings 2 dict dup begin\n/.notdef <8BF8880D0E> def\n"
        // 0 500 hsbw 100 0 rmoveto 1 callsubr, seven "dx dy rmoveto 2 callsubr", 50 300 0 0 callsubr,
        // closepath endchar
        + "/flex <8BF8880D EF8B15 8C0A EF8B158D0A 599F158D0A A48B158D0A A48B158D0A A48B158D0A A48B158D0A BD77158D0A"
        + " BDF7C08B8B0A 090E> def\nend def\ncurrentdict end\ndup /FontName get exch definefont pop\ncurrentfile closefile\n";
    Type1Font font = new Type1FontLoader().load(new MemoryInputStream(program.getBytes(StandardCharsets.ISO_8859_1)));

    PathIterator it = font.getOutline(font.getGlyphID("flex")).getPathIterator(null);
    // The expected segments are the moveto to (100, 0) and the two curves of the flex, all scaled
    // by the FontMatrix factor 0.001.
    double[][] expected = { { 0.1, 0 }, { 0.15, 0.02, 0.175, 0.02, 0.2, 0.02 }, { 0.225, 0.02, 0.25, 0.02, 0.3, 0 } };
    for (double[] segment : expected) {
      double[] coords = new double[6];
      it.currentSegment(coords);
      assertArrayEquals(segment, java.util.Arrays.copyOf(coords, segment.length), 1e-6);
      it.next();
    }
    assertEquals(PathIterator.SEG_CLOSE, it.currentSegment(new double[6]));
    assertEquals(0.5, font.getGlyphMetrics(font.getGlyphID("flex")).getAdvanceX(), 1e-6);
  }
}
