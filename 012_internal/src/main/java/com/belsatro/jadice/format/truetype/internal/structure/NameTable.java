package com.belsatro.jadice.format.truetype.internal.structure;

import com.belsatro.jadice.format.truetype.internal.msg.TTFMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Name entries keyed by platform, specific, language and name ID. Loaded entries keep raw bytes
 * and are decoded on first access.
 */
public class NameTable extends TrueTypeTable
{
  private static final QualifiedLogger log = LoggerFactory
      .getQualifiedLogger(NameTable.class);

  /** 0 indicates a copyright notice. */
  public static final short NAMEID_COPYRIGHT = 0;

  /** 1 indicates the font family name. */
  public static final short NAMEID_FAMILY = 1;

  /**
   * 2 indicates the font subfamily (style) name, typically "Regular", "Bold",
   * "Italic" or "Bold Italic".
   */
  public static final short NAMEID_SUBFAMILY = 2;

  /** 3 indicates the name used to uniquely identify a font. */
  public static final short NAMEID_SUBFAMILY_UNIQUE = 3;

  /** 4 indicates a full font name (e.g., "Times New Roman Bold Oblique"); */
  public static final short NAMEID_FULL_NAME = 4;

  /** 5 indicates a version (e.g., "Version 2.0"); */
  public static final short NAMEID_VERSION = 5;

  /** 6 indicates a postscript name. */
  public static final short NAMEID_POSTSCRIPT_NAME = 6;

  /** 7 indicates a trademark notice. */
  public static final short NAMEID_TRADEMARK = 7;

  private int format;
  /**
   * Sorted by NameRecord.compareTo, so iteration runs by platform, specific, language, then name
   * ID.
   */
  private SortedMap<NameRecord, NameData> records = Collections
      .synchronizedSortedMap(new TreeMap<NameRecord, NameData>());
  private boolean keepRawData;

  /**
   * Creates an empty NameTable.
   */
  protected NameTable()
  {
    super(NAME_TABLE);
  }

  /**
   * Whether the raw data of a name table entry is kept after it has been
   * decoded.
   */
  public boolean isKeepRawData()
  {
    return keepRawData;
  }

  /**
   * Sets whether the raw data of a name table entry is kept after it has been
   * decoded.
   */
  public void setKeepRawData(boolean keepRawData)
  {
    this.keepRawData = keepRawData;
  }

  /**
   * Adds an entry to the NameTable. If an entry with the same (platformID,
   * platformSpecificID, languageID, nameID) as this data already exists it will
   * be overwritten.
   * 
   * @see #getCharset(int, int)
   */
  public void addRecord(int platformID, int platformSpecificID, int languageID,
      int nameID, String data)
  {
    NameRecord nr =
        new NameRecord(platformID, platformSpecificID, languageID, nameID);
    // A string entry carries no raw bytes, so getRawRecord returns null for it.
    records.put(nr, new NameData(nr, data));
  }

  /**
   * Returns the stored data for the given parameters.
   * 
   * @return the decoded name entry for this parameters, or <code>null</code> if
   *         no such entry exists.
   * @see #getCharset(int, int)
   */
  public String getRecord(int platformID, int platformSpecificID,
      int languageID, int nameID)
  {
    NameRecord nr =
        new NameRecord(platformID, platformSpecificID, languageID, nameID);
    NameData data = records.get(nr);
    return data != null ? data.getData() : null;

  }

  /*
   * Returns the raw bytes of the entry; once the entry has been decoded they are
   * only available if the NameTable was told to keep raw data
   */
  public byte[] getRawRecord(int platformID, int platformSpecificID,
      int languageID, int nameID)
  {
    NameRecord nr =
        new NameRecord(platformID, platformSpecificID, languageID, nameID);
    NameData data = records.get(nr);
    return data != null ? data.getRawData() : null;
  }

  /**
   * Removes the record that has matching data. If no such record exists nothing
   * happens.
   */
  public void removeRecord(short platformID, short platformSpecificID,
      short languageID, short nameID)
  {
    // The short arguments widen to int, so the key matches records made from int IDs.
    NameRecord nr =
        new NameRecord(platformID, platformSpecificID, languageID, nameID);
    records.remove(nr);
  }

  /**
   * Returns <code>true</code> if the table contains any entries with the given
   * platformID.
   * 
   * @return <code>true</code> if and only if there is at least one entry with
   *         the given parameter found; <code>false</code> else
   */
  public boolean hasRecords(int platform)
  {
    for (NameRecord nr : records.keySet())
    {
      if (nr.platformID == platform)
      {
        return true;
      }

    }
    return false;
  }

  /**
   * Returns <code>true</code> if the table contains any entries with both the
   * given parameters.
   * 
   * @return <code>true</code> if and only if there is at least one entry with
   *         the given parameters found; <code>false</code> else
   */
  public boolean hasRecords(int platform, int specificPlatform)
  {
    for (NameRecord nr : records.keySet())
    {
      // Entries on other platforms are skipped before the specific ID is checked.
      if (nr.platformID != platform)
      {
        continue;
      }

      if (nr.platformSpecificID == specificPlatform)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads the fields of the NameTable from the stream.
   */
  @Override
  protected void load(TrueTypeDataInput stream, long offset, long length)
      throws RuntimeIOException
  {
    // Header order is format, count, then the string storage offset, which is relative to the
    // table start.
    setFormat(stream.readUnsignedShort());

    int count = stream.readUnsignedShort();
    int stringOffset = stream.readUnsignedShort();

    Map<NameRecord, NameData> tmp_records = new TreeMap<NameRecord, NameData>();

    for (int i = 0; i < count; i++)
    {
      int platformID = stream.readUnsignedShort();
      int platformSpecificID = stream.readUnsignedShort();
      int languageID = stream.readUnsignedShort();
      int nameID = stream.readUnsignedShort();
      int len = stream.readUnsignedShort();
      int off = stream.readUnsignedShort();

      // Each string lies elsewhere in the table. The position is restored so the next 12-byte
      // record header is read from the right place.
      long savedPosition = stream.position();
      try
      {
        // A table at 1000 with stringOffset 66 and off 12 reads from 1078.
        stream.position(offset + stringOffset + off);
        byte[] tmp = new byte[len];
        stream.readFully(tmp);
        NameRecord nr =
            new NameRecord(platformID, platformSpecificID, languageID, nameID);
        tmp_records.put(nr, new NameData(nr, tmp));
      } catch (Exception e)
      {
        if (log.isErrorEnabled())
        {
          log.error(TTFMessages.UNABLE_TO_READ_NAME, e);
        }
      }
      stream.position(savedPosition);
    }

    // records are collected locally and added to the synchronized map at once
    records.putAll(tmp_records);
  }

  @Override
  protected void write(TrueTypeDataOutput stream) throws RuntimeIOException
  {
    throw new RuntimeException("NameTable write() not implemented yet");
  }

  @Override
  protected long getLength()
  {
    throw new RuntimeException("NameTable getLength() not implemented yet");
  }

  public int getFormat()
  {
    return format;
  }

  public void setFormat(int format)
  {
    this.format = format;
  }

  public int getCount()
  {
    return records.size();
  }

  /**
   * This method maps the platformID/specificID combination to a Java NIO
   * Charset. Resolved charsets are cached.
   * 
   * If an encoding is not supported by the Java platform, ISO-8859-1 is used
   * instead. Unknown combinations are mapped to US-ASCII.
   */
  public static Charset getCharset(int platformID, int platformSpecificID)
  {
    // Platforms 0 and 3 both decode as UTF-16, which Java reads as big-endian when no BOM is
    // present. Other platforms, and Macintosh IDs not listed, stay US-ASCII.
    String encoding = "US-ASCII";
    switch (platformID)
    {
    case 3:
    case 0:
      encoding = "UTF-16";
      break;
    /*
     * PlatformID 1 refers to Macintosh encodings.
     */
    case 1:
      switch (platformSpecificID)
      {
      case 0:
        encoding = "x-MacRoman";
        break;

      case 4:
        encoding = "x-MacArabic";
        break;

      case 5:
        encoding = "x-MacHebrew";
        break;

      case 6:
        encoding = "x-MacGreek";
        break;

      case 7:
        encoding = "x-MacCyrillic";
        break;

      case 21:
        encoding = "x-MacThai";
        break;
      }
      break;
    }

    if (log.isDebugEnabled())
    {
      log.debug("using encoding: " + encoding + ", for platformID: "
          + platformID + " specificID: " + platformSpecificID);
    }

    // The cache is keyed by encoding name, so ID pairs sharing an encoding share one entry.
    Charset ret = charsetChache.get(encoding);
    if (ret != null)
    {
      return ret;
    }

    try
    {
      // An unsupported name throws a RuntimeException subclass here. The fallback is then cached
      // under the requested name, so the failing lookup runs only once.
      ret = Charset.forName(encoding);
    } catch (RuntimeException e)
    {
      if (log.isWarnEnabled())
      {
        log.warn(TTFMessages.NAME_ENCODING_NOT_AVAILABLE_USING_DEFAULT, e,
            new Object[]{encoding, FALLBACK_CHARSET});
      }

      ret = Charset.forName(FALLBACK_CHARSET);
    }
    charsetChache.put(encoding, ret);

    return ret;
  }

  private static Map<String, Charset> charsetChache = Collections
      .synchronizedMap(new HashMap<String, Charset>(15));

  private static final String FALLBACK_CHARSET = "ISO-8859-1";

  /**
   * Key for the records map. compareTo and equals use the same four fields, so sorted and hashed
   * lookups agree.
   */
  class NameRecord implements Comparable<NameRecord>
  {

    int platformID;
    int platformSpecificID;
    int languageID;
    int nameID;

    NameRecord(int platformID, int platformSpecificID, int languageID,
        int nameID)
    {
      this.platformID = platformID;
      this.platformSpecificID = platformSpecificID;
      this.languageID = languageID;
      this.nameID = nameID;
    }

    public int compareTo(NameRecord object)
    {
      if (platformID > object.platformID)
      {
        return 1;
      }

      if (platformID < object.platformID)
      {
        return -1;
      }

      if (platformSpecificID > object.platformSpecificID)
      {
        return 1;
      }

      if (platformSpecificID < object.platformSpecificID)
      {
        return -1;
      }

      if (languageID > object.languageID)
      {
        return 1;
      }

      if (languageID < object.languageID)
      {
        return -1;
      }

      if (nameID > object.nameID)
      {
        return 1;
      }

      if (nameID < object.nameID)
      {
        return -1;
      }

      return 0; // equal
    }

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + languageID;
      result = prime * result + nameID;
      result = prime * result + platformID;
      result = prime * result + platformSpecificID;
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      if (obj == null)
      {
        return false;
      }
      if (getClass() != obj.getClass())
      {
        return false;
      }
      final NameRecord other = (NameRecord) obj;
      if (languageID != other.languageID)
      {
        return false;
      }
      if (nameID != other.nameID)
      {
        return false;
      }
      if (platformID != other.platformID)
      {
        return false;
      }
      if (platformSpecificID != other.platformSpecificID)
      {
        return false;
      }
      return true;
    }
  }

  /**
   * Holds raw bytes from load or a string from addRecord.
   */
  class NameData
  {
    private NameRecord associatedNameRecord;

    private byte[] rawData;
    private String data;

    public NameData(NameRecord associatedNameRecord, byte[] rawData)
    {
      this.associatedNameRecord = associatedNameRecord;
      this.rawData = rawData;
    }

    public NameData(NameRecord associatedNameRecord, String data)
    {
      this.associatedNameRecord = associatedNameRecord;
      this.data = data;
    }

    public String getData()
    {
      // Decoded once and cached. keepRawData is read at this moment, so setting it later cannot
      // restore bytes already dropped.
      if (data == null && rawData != null)
      {
        this.data = NameTable
            .getCharset(associatedNameRecord.platformID,
                associatedNameRecord.platformSpecificID)
            .decode(ByteBuffer.wrap(rawData)).toString();

        if (!isKeepRawData())
        {
          rawData = null;
        }
      }

      return data;
    }

    public byte[] getRawData()
    {
      return rawData;
    }
  }

  @Override
  public String toString()
  {
    // getData decodes every entry, which may discard raw bytes when keepRawData is false.
    StringBuffer buf = new StringBuffer();
    String indent = "    ";
    buf.append(indent + "Format: " + getFormat() + "\n");
    buf.append(indent + "Count : " + getCount() + "\n");
    for (NameRecord nr : records.keySet())
    {
      buf.append(indent + " platformID: " + nr.platformID);
      buf.append(" platformSpecificID: " + nr.platformSpecificID);
      buf.append(" languageID: " + nr.languageID);
      buf.append(" nameID: " + nr.nameID + "\n");

      NameData nd = records.get(nr);
      buf.append(indent + "  " + nd.getData() + "\n");
    }
    return buf.toString();
  }
}
