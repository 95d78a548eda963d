package com.belsatro.jadice.format.truetype.internal.structure;

import com.belsatro.jadice.format.truetype.internal.msg.TTFMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

public class GlyfTable extends TrueTypeTable {

  private QualifiedLogger log = LoggerFactory.getQualifiedLogger(GlyfTable.class);

  /**
   * Marker object for a glyph which is not defined.
   */
  public static final Glyf NOT_DEF = new Glyf();

  private Glyf[] glyphs;

  /**
   * A mask for the already loaded glyph objects. This is required since a
   * not defined glyph is represented by NULL in the glyphs array. Thus this
   * little table is necessary for caching the fact that we already did a complete
   * round through the Glyf loader.
   */
  private boolean[] glyphLoaded;

  /** Reference to the loca table */
  private LocaTable loca;

  /** The sliced buffer of data */
  private TrueTypeDataInput tableData;


  /**
   * Default c'tor.
   */
  public GlyfTable() {
    // tag 'glyf'
    super(GLYF_TABLE);
    glyphs = new Glyf[0];
    glyphLoaded = new boolean[0];
  }

  /**
   * Create a new Glyf table, use the maxp table to determine the
   * number of glyphs in the table.
   * 
   * @param structure
   */
  protected GlyfTable(TrueTypeStructure structure) {
    // tag 'glyf'
    super(GLYF_TABLE);
    loca = structure.getTable(LocaTable.class);
    final MaxpTable max = structure.getTable(MaxpTable.class);
    final int numGlyphs = max.getNumGlyphs();
    glyphs = new Glyf[numGlyphs];
    glyphLoaded = new boolean[numGlyphs];
  }

  public Glyf getGlyph(final int i) {
    if (i < 0)
      throw new IllegalArgumentException("negative glyph index: " + i);
    // Indices at or beyond the maxp glyph count are undefined rather than an error.
    if (i >= glyphs.length) {
      return null;
    }
    final Glyf g = glyphs[i];
    if (!glyphLoaded[i]) {
      if (tableData==null){
        if (log.isDebugEnabled()){
          log.debug("requested glyph " + i + " but no table data available");
        }
        return null;
      }
      if (log.isDebugEnabled()) {
        log.debug("requested glyph: " + i + " not found in cache. Loading from scratch from:" + g);
      }
      Glyf result = null;
      try {
        // Loading moves the shared cursor of tableData, so position and read must happen under one
        // lock, or concurrent loads would read at each other's offsets.
        synchronized (tableData) {
          final long off = loca.getOffset(i);
          // A loca entry with size zero has no outline data and stays null, the same as an
          // undefined glyph.
          if (loca.getSize(i) > 0) {
            tableData.position(off);
            result = Glyf.getGlyf(tableData);
          }
        }
      } catch (Throwable e) {
        log.error(TTFMessages.GLYPH_READ_FAILED, e, new Object[] { Integer.valueOf(i) });
        return null;
      } finally {
        // Cache the result in any case
        glyphs[i] = result;
        glyphLoaded[i] = true;
      }
      return result;
    } else {
      return g;
    }
  }

  /**
   * Returns all glyphs, loading them if necessary. Glyphs which are not
   * defined are represented as null.
   * 
   * @return the array of glyphs.
   */
  public Glyf[] getGlyphs() {
    for (int i = 0; i < glyphs.length; i++) {
      getGlyph(i);
    }
    return glyphs;
  }

  protected void setGlyph(final int i, final Glyf glyph) {
    if (i < 0 || i >= glyphs.length)
      throw new IllegalArgumentException("invalid glyph index: " + i + " (range 0-" + (glyphs.length - 1) + ")");
    glyphs[i] = glyph;
  }

  protected void load(final TrueTypeDataInput in, final long offset, final long length) throws RuntimeIOException {
    in.position(offset);
    tableData = in.slice(length);
    if (log.isDebugEnabled()) {
      log.debug("loading data");
    }
  }

  protected void write(final TrueTypeDataOutput out) throws RuntimeIOException {
    // Only defined glyphs are written, header fields first and then the glyph body.
    for (int j = 0; j < glyphs.length; j++) {
      final Glyf g = getGlyph(j);
      if (g != null) {
        out.writeSignedShort(g.getNumContours());
        out.writeSignedShort(g.getMinX());
        out.writeSignedShort(g.getMinY());
        out.writeSignedShort(g.getMaxX());
        out.writeSignedShort(g.getMaxY());
        g.write(out);
      }
    }
  }

  public String toString() {
    final StringBuffer sb = new StringBuffer();
    final String indent = "    ";
    sb.append(indent + "Glyf Table: (" + glyphs.length + " glyphs)\n");
    // With zero glyphs, getGlyph(0) returns null instead of failing.
    sb.append(indent + "  Glyf 0: " + getGlyph(0));
    return sb.toString();
  }

  public void setGlyphs(Glyf[] glyphs) {
    this.glyphs = glyphs;
    glyphLoaded = new boolean[glyphs.length];
    for (int i = 0; i < glyphs.length; i++) {
      // Null entries stay unloaded, so a later getGlyph reads them from tableData if it has been
      // set.
      glyphLoaded[i] = glyphs[i] != null ? true : false;
    }
  }

  protected long getLength() {
    if (glyphs == null) {
      return 0;
    }
    long len = 0;
    // Goes through getGlyph, so computing the length loads every glyph.
    for (int i = 0; i < glyphs.length; i++) {
      Glyf glyph = getGlyph(i);
      if (glyph != null) {
        len += glyph.getLength();
      }
    }
    return len;
  }
}
