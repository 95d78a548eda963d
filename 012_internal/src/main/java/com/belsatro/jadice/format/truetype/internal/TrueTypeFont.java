/*
 * Reads a TrueType font's tables from a stream and serves glyph outlines, metrics, names and
 * Unicode mapping from them; the same class is also the loader that recognizes and loads such
 * streams. load creates a new instance, parses the table structure and requires head, maxp, hmtx
 * and glyf. It then fills the remaining fields from hhea, post and name where those tables exist.
 * The outline, metric and mapping methods read these fields directly, so they need an instance set
 * up by load or by every setter. createFontStreamReference either copies the source stream or
 * writes the font anew.
 */
package com.belsatro.jadice.format.truetype.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.fontmgr.ByteArrayFontStreamReference;
import com.belsatro.jadice.document.internal.fontmgr.FontStreamReference;
import com.belsatro.jadice.document.internal.fontmgr.load.FontLoader;
import com.belsatro.jadice.document.internal.model.font.FontDescriptor;
import com.belsatro.jadice.document.internal.model.font.FontStyle;
import com.belsatro.jadice.document.internal.model.font.OutlineFont;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.truetype.internal.msg.TTFMessages;
import com.belsatro.jadice.format.truetype.internal.structure.CMap;
import com.belsatro.jadice.format.truetype.internal.structure.CmapTable;
import com.belsatro.jadice.format.truetype.internal.structure.GlyfTable;
import com.belsatro.jadice.format.truetype.internal.structure.HeadTable;
import com.belsatro.jadice.format.truetype.internal.structure.HheaTable;
import com.belsatro.jadice.format.truetype.internal.structure.HmtxTable;
import com.belsatro.jadice.format.truetype.internal.structure.IOSTrueTypeDataOutput;
import com.belsatro.jadice.format.truetype.internal.structure.MaxpTable;
import com.belsatro.jadice.format.truetype.internal.structure.NameTable;
import com.belsatro.jadice.format.truetype.internal.structure.PostTable;
import com.belsatro.jadice.format.truetype.internal.structure.TrueTypeFontRenderer;
import com.belsatro.jadice.format.truetype.internal.structure.TrueTypeFontWriter;
import com.belsatro.jadice.format.truetype.internal.structure.TrueTypeStructure;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * A TrueType font, whose glyph outlines come from the glyf table in em units. The no-argument
 * instance is the {@link FontLoader} for TrueType streams; {@link #load(SeekableInputStream)} reads
 * the tables of a stream lazily, so the stream must stay open while the font is used.
 */
public class TrueTypeFont implements OutlineFont, FontLoader {

  /** The scaler types of a TrueType outline font: version 1.0 and 'true'. */
  private static final int SCALER_TYPE_1_0 = 0x00010000;
  private static final int SCALER_TYPE_TRUE = 0x74727565;

  /**
   * Filled by load or by the setters; getOutline, getGlyphMetrics, getGlyphName and getNumGlyphs
   * dereference them directly.
   */
  private TrueTypeStructure structure;
  private HeadTable head;
  private GlyfTable glyfTable;
  private MaxpTable maxpTable;
  private HmtxTable hmtxTable;
  /**
   * Divisor that turns font units into em units; an advance of 1366 at 2048 units per em gives
   * about 0.667.
   */
  private int unitsPerEm;
  private TrueTypeFontRenderer renderer;
  /**
   * Font-wide hhea values in font units. They stay 0 when hhea is absent, which gives zero-height
   * logical bounds.
   */
  private short maxAscender;
  private short maxDescender;
  private FontDescriptor descriptor;
  private float italicAngle;
  /** The stream the font was loaded from; null for a built font. */
  private SeekableInputStream source;

  // ====================== FONTLOADER =====================

  @Override
  public boolean supports(SeekableInputStream stream) {
    try {
      // supports advances the stream by four bytes and does not seek back, so a caller must rewind
      // before load.
      final int scalerType = stream.readInt();
      return scalerType == SCALER_TYPE_1_0 || scalerType == SCALER_TYPE_TRUE;
    } catch (IOException e) {
      return false;
    }
  }

  @Override
  public FontDescriptor getFontDescriptor(SeekableInputStream stream) throws IOException, JadiceException {
    return load(stream).getDescriptor();
  }

  @Override
  public TrueTypeFont load(SeekableInputStream stream) throws IOException, JadiceException {
    final TrueTypeFont font = new TrueTypeFont();
    // The stream is kept so that createFontStreamReference can copy its bytes later.
    font.source = stream;
    font.setTrueTypeStructure(TrueTypeStructure.parseFont(stream));
    final TrueTypeStructure s = font.structure;
    // A missing required table aborts the load with its own message; hhea, post and name are
    // optional.
    font.setHead(require(s.getTable(HeadTable.class), TTFMessages.TT_HEAD_MISSING));
    font.setMaxpTable(require(s.getTable(MaxpTable.class), TTFMessages.TT_MAXP_MISSING));
    font.setHmtxTable(require(s.getTable(HmtxTable.class), TTFMessages.TT_HMTX_MISSING));
    font.setGlyfTable(require(s.getTable(GlyfTable.class), TTFMessages.TT_GLYF_MISSING));
    font.setUnitsPerEm(font.head.getUnitsPerEm());
    font.setRenderer(new TrueTypeFontRenderer(s));
    final HheaTable hhea = s.getTable(HheaTable.class);
    if (hhea != null) {
      font.setMaxAscender(hhea.getAscent());
      font.setMaxDescender(hhea.getDescent());
    }
    final PostTable post = s.getTable(PostTable.class);
    // Without post the angle is 0, which also makes the style below non-italic.
    font.setItalicAngle(post != null ? post.getItalicAngle() : 0);

    // names from the Microsoft Unicode records (US English), else the Macintosh Roman ones
    final NameTable names = s.getTable(NameTable.class);
    // Bit 0 of macStyle in head is the bold flag.
    final boolean bold = (font.head.getMacStyle() & 1) != 0;
    final boolean monospace = post != null && post.isFixedPitch();
    font.setDescriptor(new FontDescriptor(new FontStyle(bold, font.italicAngle != 0, false, monospace, false),
        getName(names, NameTable.NAMEID_FAMILY), getName(names, NameTable.NAMEID_POSTSCRIPT_NAME),
        getName(names, NameTable.NAMEID_FULL_NAME)));
    return font;
  }

  private static <T> T require(T table, TTFMessages missing) throws JadiceException {
    if (table == null) {
      throw new JadiceException(missing);
    }
    return table;
  }

  private static String getName(NameTable names, int nameID) {
    if (names == null) {
      return "unknown";
    }
    String name = names.getRecord(3, 1, 0x409, nameID);
    if (name == null) {
      name = names.getRecord(1, 0, 0, nameID);
    }
    // Gives "unknown" when there is no name table or neither record exists.
    return name != null ? name : "unknown";
  }

  // ====================== OUTLINEFONT =====================

  @Override
  public FontDescriptor getDescriptor() {
    return descriptor;
  }

  @Override
  public Shape getOutline(int gid) {
    return renderer.getOutline(gid);
  }

  @Override
  public GlyphMetrics getGlyphMetrics(int gid) {
    // Float division: 1366 / 2048 gives 0.667 em.
    final float advance = (float) hmtxTable.getAdvance(gid) / unitsPerEm;
    Rectangle2D bounds = getOutline(gid).getBounds2D();
    // an empty outline (a space) gets a box from the origin to the advance
    if (bounds.isEmpty()) {
      // This box keeps a blank glyph's logical bounds as wide as its advance instead of collapsing
      // to an empty Rectangle.
      bounds = new Rectangle2D.Float(0, 0, advance, 0);
    }
    return new GlyphMetrics(advance, bounds, GlyphMetrics.STANDARD);
  }

  @Override
  public Rectangle2D getGlyphVisualBounds(int gid) {
    return getOutline(gid).getBounds2D();
  }

  /**
   * Horizontally the origin, the outline and the advance, vertically descender to ascender.
   */
  @Override
  public Rectangle2D getGlyphLogicalBounds(int gid) {
    final GlyphMetrics metrics = getGlyphMetrics(gid);
    final Rectangle2D metricsBounds = metrics.getBounds2D();
    // A zero-width box, such as a glyph with no outline and no advance, yields an empty Rectangle.
    if (metricsBounds.getWidth() == 0.0) {
      return new Rectangle();
    }
    // Widens the box to include the origin and the advance. With outline x 0.017..0.653 and
    // advance 0.667, minX is 0 and maxX is 0.667.
    final float minX = Math.min((float) metricsBounds.getX(), 0);
    final float maxX = Math.max((float) metricsBounds.getMaxX(), metrics.getAdvanceX());
    // Every glyph gets the same vertical span. With ascent 1900 and descent -500 at 2048 units, y
    // is -0.244 and the height is 1.172.
    return new Rectangle2D.Float(minX, (float) maxDescender / unitsPerEm, maxX - minX, (float) (maxAscender - maxDescender) / unitsPerEm);
  }

  /**
   * Always identity, because the outlines are already scaled to em units.
   */
  @Override
  public AffineTransform getTransform() {
    return new AffineTransform();
  }

  @Override
  public String getGlyphName(int glyphID) {
    final PostTable post = structure.getTable(PostTable.class);
    return post != null ? post.getGlyphName(glyphID) : null;
  }

  /**
   * Maps each char through the Unicode cmap (Microsoft Unicode BMP, else a Unicode platform one);
   * 0 (.notdef) where there is none.
   */
  @Override
  public int[] getGlyphIDs(String unicodeString) {
    final CMap cmap = getUnicodeCMap();
    final int[] ids = new int[unicodeString.length()];
    // Without a Unicode cmap the loop never runs and every id stays 0. Each UTF-16 char is mapped
    // on its own, so a surrogate pair is looked up as two codes.
    for (int i = 0; i < ids.length && cmap != null; i++) {
      ids[i] = cmap.map(unicodeString.charAt(i));
    }
    return ids;
  }

  private CMap getUnicodeCMap() {
    final CmapTable cmapTable = structure.getTable(CmapTable.class);
    if (cmapTable == null) {
      return null;
    }
    // The Microsoft Unicode BMP subtable (3, 1) is preferred; otherwise the first platform 0
    // subtable in table order is used.
    final CMap cmap = cmapTable.getCMap(3, 1);
    if (cmap != null) {
      return cmap;
    }
    for (CmapTable.CmapSubtable subtable : cmapTable.getSubtables()) {
      if (subtable.getPlatformID() == 0) {
        return cmapTable.getCMap(0, subtable.getPlatformSpecificID());
      }
    }
    return null;
  }

  /**
   * A loaded font hands out the bytes of its stream, a built one (e.g. a subset) is written.
   */
  @Override
  public FontStreamReference createFontStreamReference() throws IOException {
    final byte[] data;
    if (source != null) {
      // Holding the stream's lock keeps the seek to 0, the read to the end and the restore
      // together for any other code that also locks on this stream.
      synchronized (source) {
        final long position = source.getStreamPosition();
        source.seek(0);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = source.read()) != -1;) {
          bytes.write(b);
        }
        // The tables are read lazily from this stream, so its position is put back after copying.
        source.seek(position);
        data = bytes.toByteArray();
      }
    } else {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // A font without a source, such as one assembled through the setters, is serialized into
      // memory by TrueTypeFontWriter.
      new TrueTypeFontWriter(new IOSTrueTypeDataOutput(new MemoryCacheImageOutputStream(bytes))).write(this);
      data = bytes.toByteArray();
    }
    // The reference is named by the PostScript name, or null when no descriptor is set.
    return new ByteArrayFontStreamReference(descriptor != null ? descriptor.getPostscriptName() : null, data);
  }

  // ====================== STRUCTURE =====================

  public TrueTypeStructure getTrueTypeStructure() {
    return structure;
  }

  public void setTrueTypeStructure(TrueTypeStructure structure) {
    this.structure = structure;
  }

  public int getNumGlyphs() {
    return maxpTable.getNumGlyphs();
  }

  public float getItalicAngle() {
    return italicAngle;
  }

  public void setItalicAngle(float italicAngle) {
    this.italicAngle = italicAngle;
  }

  public void setDescriptor(FontDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  public void setHead(HeadTable head) {
    this.head = head;
  }

  public void setGlyfTable(GlyfTable glyfTable) {
    this.glyfTable = glyfTable;
  }

  public void setMaxpTable(MaxpTable maxpTable) {
    this.maxpTable = maxpTable;
  }

  public void setHmtxTable(HmtxTable hmtxTable) {
    this.hmtxTable = hmtxTable;
  }

  public void setUnitsPerEm(int unitsPerEm) {
    this.unitsPerEm = unitsPerEm;
  }

  public void setRenderer(TrueTypeFontRenderer renderer) {
    this.renderer = renderer;
  }

  public void setMaxAscender(short maxAscender) {
    this.maxAscender = maxAscender;
  }

  public void setMaxDescender(short maxDescender) {
    this.maxDescender = maxDescender;
  }
}
