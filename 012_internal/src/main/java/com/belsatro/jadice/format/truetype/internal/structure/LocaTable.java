/*
 * Stores the glyph offset array of a TrueType font in short or long entry form. The structure
 * constructor sizes the array from the glyph count and takes the entry form from the head table.
 * load fills the array and notes whether the offsets ever decrease, and getSize turns the offsets
 * into a glyph's byte length.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

public class LocaTable extends TrueTypeTable
{

  private boolean isLong;
  private long[] offsets;

  @Override
  protected long getLength()
  {

    long len = 0;
    if (offsets != null)
    {
      // Long entries take 4 bytes each and short entries take 2, so for example 101 short offsets
      // give 202.
      len = isLong ? offsets.length * 4
          : offsets.length * 2;
    }

    return len;
  }

  /* this field is only an optimization to avoid lookupSize() in each getSize() call */
  private boolean wellOrdered;

  public LocaTable()
  {
    super(LOCA_TABLE);
    offsets = new long[0];
  }

  protected LocaTable(TrueTypeStructure structure)
  {
    super(LOCA_TABLE);

    MaxpTable maxp = structure.getTable(MaxpTable.class);
    int numGlyphs = maxp.getNumGlyphs();

    HeadTable head = structure.getTable(HeadTable.class);
    isLong = head.getIndexToLocFormat() != 0;

    // One extra entry holds the end of the last glyph, so for example 100 glyphs give 101 offsets.
    offsets = new long[numGlyphs + 1];
  }

  public long getOffset(int i)
  {
    return offsets[i];
  }

  public long[] getOffsets()
  {
    return offsets;
  }

  public int getSize(int gid)
  {
    long off = offsets[gid];

    // When the offsets never decrease, the size is the next offset minus this one, e.g. 400 and
    // 520 give 120; otherwise lookupSize scans all entries.
    long size = wellOrdered ? offsets[gid + 1] - off : lookupSize(gid, offsets);

    return size < 0 || size > Integer.MAX_VALUE ? -1 : (int) size;
  }

  protected static long lookupSize(int id, long[] offz)
  {
    long ret = -1;
    long off = offz[id];

    // Finds the smallest offset above this glyph's offset; e.g. offsets {0, 300, 100} for id 0
    // give 100.
    for (int i = 0; i < offz.length; i++)
    {
      if (i == id)
      {
        continue;
      }

      long offi = offz[i];

      if (offi == off)
      {
        /* a later entry with the same offset means this glyph is empty */
        if (i >= id)
        {
          return 0;
        }

      } else if (offi > off)
      {
        ret = ret == -1 ? offi : Math.min(ret, offi);
      }
    }

    if (ret > 0)
    {
      ret -= off;
    }

    return ret;
  }

  public boolean isLongFormat()
  {
    return isLong;
  }

  @Override
  protected void load(TrueTypeDataInput stream, long offset, long length)
      throws RuntimeIOException
  {
    long prev = 0;

    // Any decrease clears this flag, after which getSize falls back to lookupSize.
    wellOrdered = true;
    for (int i = 0; i < offsets.length; i++)
    {
      long off =
          isLongFormat()
              ? stream.readUnsignedInt()
              : 2 * stream.readUnsignedShort();

      if (off < prev)
      {
        wellOrdered = false;
      }

      prev = off;
      offsets[i] = off;
    }
  }

  protected void setOffset(int i, long offset)
  {
    if (i < 0 || i >= offsets.length)
    {
      throw new IllegalArgumentException("Index " + i
          + " out of offsets range");
    }

    offsets[i] = offset;
  }

  @Override
  protected void write(TrueTypeDataOutput stream) throws RuntimeIOException
  {
    for (long offset : offsets)
    {
      if (isLong)
      {
        stream.writeUnsignedInt(offset);
      } else
      {
        // Short entries store half the offset, which undoes the doubling in load.
        stream.writeUnsignedShort((int) (offset / 2));
      }
    }
  }

  public int getOffsetCount()
  {
    return offsets != null ? offsets.length : 0;
  }

  public void setLong(boolean isLong)
  {
    this.isLong = isLong;
  }

  public void setOffsets(long[] offsets)
  {
    this.offsets = offsets;
  }
}
