package com.belsatro.jadice.format.truetype.internal.structure;

import com.belsatro.jadice.format.truetype.internal.msg.TTFMessages;
import com.belsatro.jadice.format.truetype.internal.structure.TableDirectory.TableDirectoryEntry;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.stream.ImageInputStream;

/**
 * <p>
 * Represents a true type font. A true type font is a structured thing and this structure can be described as a unique identifier ({@link TableDirectory}
 * storing all the tables ({@link TrueTypeTable}).
 * </p>
 */
public class TrueTypeStructure {

  /**
   * Contains all the logic needed to create instances of {@link TrueTypeTable}s from scratch.
   */
  protected static abstract class TableCreator<T> {

    private final int   tag;
    private final Class<T> tableClass;

    /**
     * Private, so creators can only be the anonymous subclasses registered in TrueTypeTableStore.
     */
    private TableCreator(int tag, Class<T> tableClass) {
      if (tableClass == null) {
        throw new IllegalArgumentException("tableClass may not be null");
      }
      this.tag = tag;
      this.tableClass = tableClass;
    }

    public int getTag() {
      return tag;
    }

    public Class<T> getTableClass() {
      return tableClass;
    }

    /**
     * Receives the host structure so that tables such as glyf, hmtx and loca can reach other
     * tables.
     */
    protected abstract T createTable(TrueTypeStructure hostFont);
  }

  /**
   * A thread-safe data container for {@link TrueTypeTable}s.
   */
  protected static class TrueTypeTableStore {

    private final Map<Class<? extends TrueTypeTable>, ReentrantLock>      creationLocks;
    /**
     * Keyed by concrete table class.
     */
    private final Map<Class<? extends TrueTypeTable>, TrueTypeTable> tables = Collections.synchronizedMap(new HashMap<Class<? extends TrueTypeTable>, TrueTypeTable>());

    /**
     * A fixed registry. A table class without a creator can never be loaded from source data.
     */
    private static final Map<Class<? extends TrueTypeTable>, TableCreator<? extends TrueTypeTable>> CREATORS;

    static {
      final Map<Class<? extends TrueTypeTable>, TableCreator<? extends TrueTypeTable>> map = new HashMap<Class<? extends TrueTypeTable>, TableCreator<? extends TrueTypeTable>>(30);
      map.put(CmapTable.class, new TableCreator<CmapTable>(TrueTypeTable.CMAP_TABLE, CmapTable.class) {
        @Override
        protected CmapTable createTable(final TrueTypeStructure hostFont) {
          return new CmapTable();
        }});
      map.put(CvtTable.class, new TableCreator<CvtTable>(TrueTypeTable.CVT__TABLE, CvtTable.class) {
        @Override
        protected CvtTable createTable(final TrueTypeStructure hostFont) {
          return new CvtTable();
        }
      });
      map.put(FpgmTable.class, new TableCreator<FpgmTable>(TrueTypeTable.FPGM_TABLE, FpgmTable.class) {
        @Override
        protected FpgmTable createTable(final TrueTypeStructure hostFont) {
          return new FpgmTable();
        }});
      map.put(GlyfTable.class, new TableCreator<GlyfTable>(TrueTypeTable.GLYF_TABLE, GlyfTable.class) {
        @Override
        protected GlyfTable createTable(final TrueTypeStructure hostFont) {
          return new GlyfTable(hostFont);
        }});
      map.put(HeadTable.class, new TableCreator<HeadTable>(TrueTypeTable.HEAD_TABLE, HeadTable.class) {
        @Override
        protected HeadTable createTable(final TrueTypeStructure hostFont) {
          return new HeadTable();
        }});
      map.put(HheaTable.class, new TableCreator<HheaTable>(TrueTypeTable.HHEA_TABLE, HheaTable.class) {
        @Override
        protected HheaTable createTable(final TrueTypeStructure hostFont) {
          return new HheaTable();
        }});
      map.put(HmtxTable.class, new TableCreator<HmtxTable>(TrueTypeTable.HMTX_TABLE, HmtxTable.class) {
        @Override
        protected HmtxTable createTable(final TrueTypeStructure hostFont) {
          return new HmtxTable(hostFont);
        }});
      map.put(LocaTable.class, new TableCreator<LocaTable>(TrueTypeTable.LOCA_TABLE, LocaTable.class) {
        @Override
        protected LocaTable createTable(final TrueTypeStructure hostFont) {
          return new LocaTable(hostFont);
        }});
      map.put(MaxpTable.class, new TableCreator<MaxpTable>(TrueTypeTable.MAXP_TABLE, MaxpTable.class) {
        @Override
        protected MaxpTable createTable(final TrueTypeStructure hostFont) {
          return new MaxpTable();
        }});
      map.put(NameTable.class, new TableCreator<NameTable>(TrueTypeTable.NAME_TABLE, NameTable.class) {
        @Override
        protected NameTable createTable(final TrueTypeStructure hostFont) {
          return new NameTable();
        }});
      map.put(PostTable.class, new TableCreator<PostTable>(TrueTypeTable.POST_TABLE, PostTable.class) {
        @Override
        protected PostTable createTable(final TrueTypeStructure hostFont) {
          return new PostTable();
        }});
      map.put(PrepTable.class, new TableCreator<PrepTable>(TrueTypeTable.PREP_TABLE, PrepTable.class) {
        @Override
        protected PrepTable createTable(final TrueTypeStructure hostFont) {
          return new PrepTable();
        }});
      map.put(OS_2Table.class, new TableCreator<OS_2Table>(TrueTypeTable.OS_2_TABLE, OS_2Table.class) {
        @Override
        protected OS_2Table createTable(final TrueTypeStructure hostFont) {
          return new OS_2Table();
        }});

      CREATORS = Collections.unmodifiableMap(map);
    }

    /**
     * Adds the given <code>table</code> to the table store.
     *
     * @param table the <code>{@link TrueTypeTable}</code> to add
     */
    public void addTable(final TrueTypeTable table) {
      // Keyed by runtime class, which replaces any earlier table of that class. An instance of a
      // subclass is not found via getTable of its superclass.
      tables.put(table.getClass(), table);
    }

    /**
     * Returns a lock for a given <code>tableClass</code>.
     * <p>
     *  If the lock is already aquired outside a subsequent <code>lock()</code> call will <em>block</em> the 
     *  current thread to avoid double creation of {@link TrueTypeTable}s of the same type.
     *  
     *  
     * @param tableClass the table class for which the lock should be created
     * 
     * @return the lock
     */
    public <T extends TrueTypeTable> Lock getTableCreationLock(final Class<T> tableClass) {
      // Creates one lock per table class under the map's monitor, so all callers share the same
      // lock. Locks are never removed.
      synchronized (creationLocks) {
        final ReentrantLock retVal = creationLocks.get(tableClass);
        if (retVal != null) {
          return retVal;
        } else {
          final ReentrantLock newLock = new ReentrantLock(false);
          creationLocks.put(tableClass, newLock);
          return newLock;
        }
      }
    }

    /**
     * Returns a table for a given <code>tableClass</code>. If the requested table isn't already created <code>null</code> is returned.
     * 
     * @param tableClass the class of table to look for
     * @return the true type table
     */
    @SuppressWarnings("unchecked")
    public <T extends TrueTypeTable> T getTable(final Class<T> tableClass) {
      // Never loads. It returns only tables that were added or already created.
      return (T) tables.get(tableClass);
    }

    /**
     * Returns a <code>{@link TableCreator}</code> for the given <code>tableClass</code> or <code>null</code> if no creator could be found.
     * 
     * @param tableClass the class for which the creator should be found
     * 
     * @return a table creator
     */
    @SuppressWarnings("unchecked")
    protected <T extends TrueTypeTable> TableCreator<T> getCreator(final Class<T> tableClass) {
      return (TableCreator<T>) CREATORS.get(tableClass);
    }

    protected TrueTypeTableStore() {
      creationLocks = new HashMap<>();
    }
  }

  // ------------------------------------------------------------------------

  private final static QualifiedLogger log = LoggerFactory.getQualifiedLogger(TrueTypeStructure.class);

  private final int                    type;
  private final TableDirectory         tableDirectory;

  private final TrueTypeDataInput      sourceData;
  protected final TrueTypeTableStore   store;

  /**
   * Constructs a <code>TrueTypeFont</code> with the given font <code>type</code>, the given <code>tableDirectory</code>
   * and a new, empty table store. Tables are loaded on demand from <code>sourceData</code>.
   * 
   * @param type the font type
   * @param tableDirectory the directory containing the table entries
   * @param sourceData the source true type data
   */
  public TrueTypeStructure(final int type, final TableDirectory tableDirectory, final TrueTypeDataInput sourceData) {
    this(type, tableDirectory, new TrueTypeTableStore(), sourceData);
  }

  /**
   * Constructs a <code>TrueTypeFont</code> with the given font <code>type</code>, the given <code>tableDirectory</code>
   * and for the already (fully) parsed <code>store</code>. <code>sourceData</code>is set to <code>null</code>.
   * @param type the font type
   * @param tableDirectory the directory containing the table entries
   * @param store containing the already loaded table data
   */
  protected TrueTypeStructure(final int type, final TableDirectory tableDirectory, final TrueTypeTableStore store) {
    // With no source data, getTable returns only tables already in the store.
    this.type = type;
    this.tableDirectory = tableDirectory;
    this.store = store;
    this.sourceData = null;
  }

  /**
   * Constructs a <code>TrueTypeFont</code> with the given font <code>type</code>, the given <code>tableDirectory</code>
   * and for the already (fully) parsed <code>store</code>.
   * @param type the font type
   * @param tableDirectory the directory containing the table entries
   * @param store containing the already loaded table data
   * @param sourceData the source true type data
   */
  protected TrueTypeStructure(final int type, final TableDirectory tableDirectory, final TrueTypeTableStore store, final TrueTypeDataInput sourceData) {
    this.type = type;
    this.tableDirectory = tableDirectory;
    this.store = store;
    this.sourceData = sourceData;
  }

  /**
   * Parses the data stored in <code>in</code> and setup a lazy loading structure. Note that the input data must remain intact as long as the returned
   * font is in use.
   * 
   * @param in the data stored in a true type font (and presumable represents one).
   * 
   * @return the constructed structure (content is loaded on demand)
   * 
   * @throws IOException on any IO error
   */
  public static TrueTypeStructure parseFont(final ImageInputStream in) throws IOException {
    return parseFont(new IISTrueTypeDataInput(in));
  }

  /**
   * Parses the data stored in <code>in</code> and setup a lazy loading structure. Note that the input data must remain intact as long as the returned
   * font is in use.
   * 
   * @param in the data stored in a true type font (and presumable represents one).
   * 
   * @return the constructed structure (content is loaded on demand)
   * 
   * @throws IOException on any IO error
   */
  public static TrueTypeStructure parseFont(final TrueTypeDataInput in) throws IOException {
    final TableDirectory tableDirectory = new TableDirectory();
    final int type = in.readSignedInt();

    // numTables 0 yields an empty directory.
    final int numTables = in.readUnsignedShort();
    // These fields are read only to advance to the directory; the writer recomputes them.
    @SuppressWarnings("unused")
    final int searchRange = in.readUnsignedShort();
    @SuppressWarnings("unused")
    final int entrySelector = in.readUnsignedShort();
    @SuppressWarnings("unused")
    final int rangeShift = in.readUnsignedShort();

    for (int index = 0; index < numTables; index++) {
      // Each directory entry is 16 bytes: tag, checksum, offset, length.
      final int tag = in.readSignedInt();
      final long checkSum = in.readUnsignedInt();
      // Java evaluates arguments left to right, so the offset is read before the length.
      // Reordering the arguments would swap them.
      final TableDirectoryEntry entry = tableDirectory.addEntry(tag, in.readUnsignedInt(), in.readUnsignedInt());
      entry.setCheckSum(checkSum);
    }

    // No table data is read here. Tables are loaded from in on first getTable, so in must stay
    // readable.
    return new TrueTypeStructure(type, tableDirectory, in);
  }

  /**
   * Returns the type of this font (e.g. OpenTypeFont version 1.0, OpenTypeFont version 1.1 or TrueTypeFont).
   */
  public int getType() {
    return type;
  }

  /**
   * Adds the given <code>table</code> to the font.
   *
   * @param table the <code>{@link TrueTypeTable}</code> to add
   */
  public void addTable(final TrueTypeTable table) {
    store.addTable(table);
    // Offset 0 is a placeholder; the writer assigns real offsets.
    tableDirectory.addEntry(table.getTag(), 0, table.getLength());
  }

  /**
   * Accesses a table of the given <code>tableClass</code>.
   * If the table has not already been loaded &amp; created, the correct sub region of {@link #sourceData} is used to create the desired table. 
   * If the table has already been loaded &amp; created the created table is returned.
   * 
   * @param tableClass the class representing the type of table the caller wants to access
   * 
   * @return the table if is exists; otherwise <code>null</code>.
   */
  public <T extends TrueTypeTable> T getTable(final Class<T> tableClass) {
    // Fast path without taking the creation lock.
    final TrueTypeTable existingTable = store.getTable(tableClass);
    if (existingTable != null) {
      return tableClass.cast(existingTable);
    } else if (sourceData == null) {
      return null;
    }
    
    final Lock tableCreationLock = store.getTableCreationLock(tableClass);
    tableCreationLock.lock();

    try { 
      // Retry under lock
      final TrueTypeTable existingTable2 = store.getTable(tableClass);
      if (existingTable2 != null) {
        return tableClass.cast(existingTable2);
      }
      
      final TableCreator<T> creator = store.getCreator(tableClass);
      if (creator == null) {
        if (log.isWarnEnabled()) {
          log.warn(TTFMessages.NO_CREATOR_REGISTERED_FOR_TABLE_TYPE, tableClass);
        }
        return null;
      } else {
        final int neededTag = creator.getTag();
        final TableDirectoryEntry entry = tableDirectory.getEntry(neededTag);
        if (entry != null) {
          final T createdTable = creator.createTable(this);
          // Tables of different classes use different creation locks but share sourceData, so
          // positioning and loading must be serialized on it.
          synchronized (sourceData) {
            sourceData.position(entry.getOffset());
            createdTable.load(sourceData, entry.getOffset(), entry.getLength());
          }
          // The table is stored only after load returns. If load throws, nothing is stored and the
          // next call tries again.
          store.addTable(createdTable);

          return createdTable;
        } else {
          if (log.isDebugEnabled()) {
            log.debug("no table found. Requested: " + tableClass + " (tag:" + TrueTypeTable.tagToString(neededTag) + ")");
          }
          return null;
        }
      }
    } finally {
      tableCreationLock.unlock();
    }
  }

  /**
   * Calculates the checksum for the <code>tag</code> and its related <code>data</code>.
   */
  public static long calculateChecksum(final int tag, final ByteBuffer data) {
    return calculateChecksum(TrueTypeTable.tagToString(tag), data);
  }

  /**
   * Calculates the checksum for the given <code>tag</code> and its related <code>data</code>.
   * 
   * @param tag the tag to calculate the checksum for
   * @param data the data to calculate the checksum for
   * 
   * @return the calculated checksum
   */
  public static long calculateChecksum(final String tag, final ByteBuffer data) {
    // Sums big-endian 32-bit words (ByteBuffer's default order), with a trailing partial word
    // padded with zero bytes. For example, bytes 00 00 00 01 02 give 1 + 0x02000000.
    long retval = 0;
    int tempData;

    // mark/reset restore the caller's position. Any mark the caller had set is replaced.
    data.mark();

    if (tag.equals("head")) {
      // checkSumAdjustment des Headers wird als 0 gerechnet
      data.putInt(8, 0);
    }

    // The word count is rounded up; for example, 10 bytes give 3 iterations.
    for (int i = ((data.remaining() + 3) / 4); i-- > 0;) {
      // getInt is signed, so words with the top bit set subtract from the long sum. Only the low
      // 32 bits match an unsigned sum.
      if (data.remaining() > 3)
        retval += data.getInt();
      else {
        // get() returns a signed byte; the 0xFF mask keeps its unsigned value.
        tempData = data.remaining() > 0 ? data.get() : 0;
        retval += ((0xFF & tempData) << 24);

        tempData = data.remaining() > 0 ? data.get() : 0;
        retval += ((0xFF & tempData) << 16);

        tempData = data.remaining() > 0 ? data.get() : 0;
        retval += ((0xFF & tempData) << 8);
      }
    }

    // Restore Original Position
    data.reset();
    return retval;
  }

  public TableDirectory getTableDirectory() {
    return tableDirectory;
  }

  public TrueTypeDataInput getSourceData() {
    return sourceData;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("TrueTypeFont: Type: " + getType());
    sb.append('{');

    for (TableDirectoryEntry entry : tableDirectory.getEntries()) {
      sb.append(TrueTypeTable.tagToString(entry.getTag()) + ": off:" + entry.getOffset() + ", len:" + entry.getLength() + "; ");
    }

    sb.append('}');

    return sb.toString();
  }
}
