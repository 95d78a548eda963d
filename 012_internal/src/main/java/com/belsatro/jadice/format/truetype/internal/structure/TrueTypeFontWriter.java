/*
 * Serializes a TrueTypeFont's tables into a font file through a TrueTypeDataOutput. write fetches
 * every table named in the directory, lays them out on 8-byte boundaries after the header and
 * directory, writes each table, reads the written bytes back for per-table checksums, then writes
 * the offset table and directory and finally patches the whole-file checksum adjustment into the
 * head table. The output is closed when write ends, also on failure.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

import com.belsatro.jadice.format.truetype.internal.TrueTypeFont;
import com.belsatro.jadice.format.truetype.internal.structure.TableDirectory.TableDirectoryEntry;

import java.io.IOException;
import java.nio.ByteBuffer;

public class TrueTypeFontWriter {
  private TrueTypeDataOutput out;
  private int                offsetTableDirectory;
  private int                offsetHeaders;

  public TrueTypeFontWriter(TrueTypeDataOutput out) {
    this.out = out;
  }

  public void write(TrueTypeFont font) throws IOException {
    TrueTypeStructure structure = font.getTrueTypeStructure();
    TableDirectory directory = structure.getTableDirectory();

    // Holds the directory's size in bytes; added to the offset subtable size it gives where the
    // first table begins.
    offsetTableDirectory = directory.getNumTables() * TrueTypeConstants.TABLE_DIRECTORY_ENTRY_LENGTH;
    offsetHeaders = TrueTypeConstants.FONT_DIRECTORY_OFFSET_SUBTABLE_LENGTH + offsetTableDirectory;

    try {
      // Tabellen laden, falls noch nicht vorhanden
      TableDirectoryEntry[] entries = directory.getEntries();
      // Each table named in the directory is fetched once here, which loads it from the source
      // data if it is not yet in the store.
      for (TableDirectoryEntry tableDirectoryEntry : entries) {
        Class<? extends TrueTypeTable> clazz = TrueTypeTableResolver.getClass(tableDirectoryEntry.getTag());
        structure.getTable(clazz);
      }

      // Tabellen-Offsets bestimmen
      updateTableOffsets(structure.getTableDirectory());

      // Tabellen-Daten ausgeben
      entries = directory.getEntries();
      for (TableDirectoryEntry tableDirectoryEntry : entries) {
        Class<? extends TrueTypeTable> clazz = TrueTypeTableResolver.getClass(tableDirectoryEntry.getTag());
        TrueTypeTable table = structure.getTable(clazz);
        writeTable(structure, table);
      }

      // Tabellen-Checksums bestimmen
      updateTableChecksums(structure.getTableDirectory());

      // An den Dateianfang positionieren
      out.position(0);

      // Header ausgeben
      writeOffsetTable(structure.getType(), directory.getNumTables());

      // Tabellen-Directory ausgeben
      out.position(TrueTypeConstants.FONT_DIRECTORY_OFFSET_SUBTABLE_LENGTH);
      // Entries are written in sortedTags order, while updateTableOffsets places tables in
      // values() order, so the file order and the directory order can differ.
      for (Integer tag : TrueTypeTableResolver.sortedTags()) {
        TableDirectoryEntry entry = structure.getTableDirectory().getEntry(tag);
        if (entry != null) {
          writeTableDirectoryEntry(entry);
        }
      }

      updateFontChecksum(structure.getTableDirectory());

      // Pads the end of the file with zero bytes to a multiple of 8, e.g. 1003 bytes get 5 more;
      // zero bytes add nothing to the checksum already written.
      out.position((int) out.length());
      while (out.position() % 8 != 0) {
        out.writeSignedByte((byte) 0);
      }
    } finally {
      out.close();
    }
  }

  /**
   * Tables are placed back to back from the first table offset, each end rounded up to an 8-byte
   * boundary: offset 100 with length 54 ends at 154, so the next table starts at 160.
   */
  private void updateTableOffsets(TableDirectory directory) {
    int ptrCurrentOffset = offsetHeaders;
    for (Class<? extends TrueTypeTable> tableTyp : TrueTypeTableResolver.values()) {
      TableDirectoryEntry entry = directory.getEntry(TrueTypeTableResolver.getTag(tableTyp));
      if (entry != null) {
        entry.setOffset(ptrCurrentOffset);
        ptrCurrentOffset += entry.getLength();

        // Align on 8 Bytes
        while (ptrCurrentOffset % 8 != 0) {
          ptrCurrentOffset++;
        }
      }
    }
  }

  /**
   * A head entry is required. Its checkSumAdjustment field, 8 bytes into the table, is zeroed in
   * the output first, then each table's checksum is taken from the bytes actually written.
   */
  private void updateTableChecksums(TableDirectory directory) {
    TableDirectoryEntry headerEntry = directory.getEntry(TrueTypeTable.HEAD_TABLE);

    // Fill checksum adjustment field with 0
    out.position(headerEntry.getOffset() + 4 + 4);
    out.writeUnsignedInt(0);

    for (TableDirectoryEntry entry : directory.getEntries()) {
      byte[] data = out.read((int) entry.getOffset(), (int) entry.getLength());
      ByteBuffer buf = ByteBuffer.wrap(data);
      entry.setCheckSum(TrueTypeStructure.calculateChecksum(entry.getTag(), buf));
    }
  }

  private void updateFontChecksum(TableDirectory directory) throws RuntimeIOException, IOException {
    TableDirectoryEntry headerEntry = directory.getEntry(TrueTypeTable.HEAD_TABLE);

    // Runs after the header and directory are written, so the sum covers the whole file with the
    // adjustment field still zero; the adjustment stored is the fixed constant minus that sum.
    ByteBuffer buf = ByteBuffer.wrap(out.read(0, (int) out.length()));
    long checkSumAdjustment = -1313820742L - TrueTypeStructure.calculateChecksum(0, buf);

    out.position(headerEntry.getOffset() + 4 + 4);
    out.writeUnsignedInt(checkSumAdjustment);
  }

  private void writeOffsetTable(int version, int numTables) {
    // searchRange is 16 times the largest power of two not above numTables, entrySelector its
    // base-2 log, and rangeShift the remainder: 10 tables give 8, so 128, 3 and 32.
    int entryPower2Bound = (int) Math.pow(2, Math.floor(Math.log(numTables) / Math.log(2)));
    int searchRange = entryPower2Bound * 16;
    int entrySelector = (int) (Math.log(entryPower2Bound) / Math.log(2));
    int rangeShift = numTables * 16 - searchRange;

    out.writeUnsignedInt(version);
    out.writeUnsignedShort(numTables);
    out.writeUnsignedShort(searchRange);
    out.writeUnsignedShort(entrySelector);
    out.writeUnsignedShort(rangeShift);
  }

  private void writeTableDirectoryEntry(TableDirectoryEntry entry) {
    out.writeUnsignedInt(entry.getTag());
    out.writeUnsignedInt(entry.getCheckSum());
    out.writeUnsignedInt(entry.getOffset());
    out.writeUnsignedInt(entry.getLength());
  }

  private void writeTable(TrueTypeStructure structure, TrueTypeTable table) throws IOException {
    TableDirectoryEntry entry = structure.getTableDirectory().getEntry(table.getTag());
    // Each table writes itself starting at the offset updateTableOffsets assigned to its entry.
    out.position(entry.getOffset());
    table.write(out);
  }
}
