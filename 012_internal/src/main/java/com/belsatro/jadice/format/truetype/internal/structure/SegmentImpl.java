/*
 * Represents one format 4 cmap segment covering character codes startCode to endCode. Depending on
 * which constructor built it, the segment holds either an idDelta or an explicit int array, and
 * hasMap tells which.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

class SegmentImpl implements CMapFormat4.ISegment
{
  private final int endCode;

  private final int startCode;
  private int idDelta;
  private int[] map;

  public SegmentImpl(int startCode, int endCode, int idDelta)
  {
    this.endCode = endCode;
    this.startCode = startCode;
    this.idDelta = idDelta;
  }

  public SegmentImpl(int startCode, int endCode, int[] map)
  {
    this.endCode = endCode;
    this.startCode = startCode;
    this.map = map;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof SegmentImpl)
    {
      return compareTo((CMapFormat4.ISegment) obj) == 0;
    }

    return false;
  }

  /**
   * Segments compare, and so are equal, by endCode alone, e.g. 0x20-0x7E and 0x41-0x7E are equal;
   * this segment sorts before any other ISegment implementation.
   */
  public int compareTo(CMapFormat4.ISegment o)
  {
    if (!(o instanceof SegmentImpl))
    {
      return -1;
    }

    SegmentImpl s0 = (SegmentImpl) o;

    if (endCode > s0.endCode)
    {
      return 1;
    }

    if (endCode < s0.endCode)
    {
      return -1;
    }

    return 0;
  }

  public int getEndCode()
  {
    return endCode;
  }

  public int getStartCode()
  {
    return startCode;
  }

  public int getIDDelta()
  {
    return idDelta;
  }

  public int[] getMap()
  {
    return map;
  }

  public boolean hasMap()
  {
    return map != null;
  }
}
