/*
 * Keeps a font's table directory as a map from a four-byte tag to an entry holding offset, length
 * and checksum, ordered by the tag's signed int value. Entries are created only through addEntry,
 * which stores the new entry and returns it. The caller may then set the checksum or change offset
 * and length on that same object, and later lookups by tag or through getEntries see those changes
 * because the map holds that reference.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

import java.util.Collection;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

public class TableDirectory {

  /**
   * The constructor wraps this map with Collections.synchronizedSortedMap, so each put, get and
   * size runs under the wrapper's lock. Iteration order is ascending signed int, e.g. 0x4f532f32
   * comes before 0x636d6170.
   */
  private SortedMap<Integer, TableDirectoryEntry> tableDirectory;

  public static class TableDirectoryEntry {
    private int  tag;
    /**
     * The int literal 0xFFFFFFFF is -1, so an entry whose checksum was never set reports -1L from
     * getCheckSum.
     */
    private long checkSum = 0xFFFFFFFF;
    private long offset;
    private long length;

    public long getCheckSum() {
      return checkSum;
    }

    public long getLength() {
      return length;
    }

    public long getOffset() {
      return offset;
    }

    public int getTag() {
      return tag;
    }

    // ============================================================================
    // private constructor
    // ============================================================================

    private TableDirectoryEntry(int tag, long offset, long length) {
      this.tag = tag;
      this.offset = offset;
      this.length = length;
    }

    // ============================================================================
    // public Methods
    // ============================================================================
    // ----------------------------------------------------------------------------
    // set entry data

    public void setCheckSum(long checkSum) {
      this.checkSum = checkSum;
    }

    public void setOffset(long offset) {
      this.offset = offset;
    }

    public void setLength(long length) {
      this.length = length;
    }

    // ----------------------------------------------------------------------------
    // debug
    @Override
    public String toString() {
      // Unpacks the tag high byte first, one char per byte: 0x636d6170 gives chars with the codes
      // 0x63, 0x6d, 0x61 and 0x70.
      char[] cs = new char[] { (char) ((tag >> 24) & 0xff), (char) ((tag >> 16) & 0xff),
          (char) ((tag >> 8) & 0xff), (char) ((tag >> 0) & 0xff) };
      return new String(cs);
    }

  }

  public TableDirectory() {
    tableDirectory = Collections.synchronizedSortedMap(new TreeMap<Integer, TableDirectoryEntry>());
  }

  // ============================================================================
  // public Methods
  // ============================================================================
  // ----------------------------------------------------------------------------
  // manage entries

  public TableDirectoryEntry addEntry(int tag, long offset, long length) {
    TableDirectoryEntry entry = new TableDirectoryEntry(tag, offset, length);
    // A second add with the same tag replaces the stored entry, so getNumTables counts distinct
    // tags and an entry returned earlier can no longer be found by lookup.
    tableDirectory.put(Integer.valueOf(tag), entry);
    return entry;
  }

  // ----------------------------------------------------------------------------
  // access directory info

  public int getNumTables() {
    return tableDirectory.size();
  }

  public TableDirectoryEntry[] getEntries() {
    Collection<TableDirectoryEntry> collection = tableDirectory.values();
    return collection.toArray(new TableDirectoryEntry[collection.size()]);
  }

  /**
   * @param tag
   *          as <b>int</b> value
   * @return the entry for the tag, or <code>null</code> if there is none
   */
  public TableDirectoryEntry getEntry(int tag) {
    return tableDirectory.get(Integer.valueOf(tag));
  }
}
