/*
 * Assembles a TrueTypeFont from tables held in memory rather than parsed from a file. The
 * constructor wires an empty table store and directory into a structure that is attached to the
 * font, and getWorkingFont exposes that font before it is finished. build then refreshes the
 * directory lengths and copies head, glyf, maxp, hmtx and hhea data plus a renderer onto the font.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

import com.belsatro.jadice.format.truetype.internal.TrueTypeFont;
import com.belsatro.jadice.format.truetype.internal.structure.TableDirectory.TableDirectoryEntry;

public class TrueTypeFontBuilder {

  private final TrueTypeStructure.TrueTypeTableStore store;
  private final TrueTypeFont                         font;
  private final TableDirectory                       directory;
  private final TrueTypeStructure                    structure;

  public TrueTypeFontBuilder() {
    this(TrueTypeConstants.TT_VERSION_v1tt);
  }

  public TrueTypeFontBuilder(int scalerType) {
    this.store = new TrueTypeStructure.TrueTypeTableStore();
    this.directory = new TableDirectory();

    // Only the three known version values are accepted; anything else fails before a structure or
    // font is created.
    if (TrueTypeConstants.TT_VERSION_true != scalerType && TrueTypeConstants.TT_VERSION_ttcf != scalerType && TrueTypeConstants.TT_VERSION_v1tt != scalerType)
      throw new IllegalArgumentException("Unknown ScalerType/TTF-Version: " + scalerType);

    // The structure gets no source data, so its getTable only returns tables already in the store
    // and never loads any.
    this.structure = new TrueTypeStructure(scalerType, directory, store);
    this.font = new TrueTypeFont();
    this.font.setTrueTypeStructure(this.structure);
  }

  public TrueTypeFont getWorkingFont() {
    return font;
  }

  /**
   * Head and hhea tables must already be in the store, since their values are read without a null
   * check; the renderer's constructor also reads head.
   */
  public TrueTypeFont build() {
    updateTableDirectory();

    font.setHead(store.getTable(HeadTable.class));
    font.setGlyfTable(store.getTable(GlyfTable.class));
    font.setMaxpTable(store.getTable(MaxpTable.class));
    font.setHead(store.getTable(HeadTable.class));
    font.setHmtxTable(store.getTable(HmtxTable.class));
    font.setUnitsPerEm(store.getTable(HeadTable.class).getUnitsPerEm());
    font.setRenderer(new TrueTypeFontRenderer(structure));
    font.setMaxAscender(store.getTable(HheaTable.class).getAscent());
    font.setMaxDescender(store.getTable(HheaTable.class).getDescent());

    return font;
  }

  /**
   * A directory entry keeps the length its table had when addTable added it, so lengths are copied
   * from the stored tables again; an entry whose table is not in the store keeps its old length.
   */
  private void updateTableDirectory() {
    TableDirectoryEntry[] entries = directory.getEntries();
    for (TableDirectoryEntry tableDirectoryEntry : entries) {
      Class<? extends TrueTypeTable> clazz = TrueTypeTableResolver.getClass(tableDirectoryEntry.getTag());
      TrueTypeTable table = store.getTable(clazz);
      if (table != null) {
        tableDirectoryEntry.setLength(table.getLength());
      }
    }
  }

}
