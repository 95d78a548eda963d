package com.belsatro.jadice.format.truetype.internal.structure;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Format 4: Segment mapping to delta values<br>
 * The standard mapping of the Unicode BMP. The codes are split into segments ordered by their end
 * code, the last one ending at 0xFFFF. A segment maps its codes either by adding its idDelta
 * (modulo 65536) or through its own part of the glyphIdArray.
 */
public class CMapFormat4 extends AbstractCMap {

  /**
   * A segment of codes from its start code to its end code, ordered by end code.
   */
  public interface ISegment extends Comparable<ISegment> {
    int getStartCode();

    int getEndCode();

    int getIDDelta();

    /** @return the glyph ids of the codes from the start code on, if {@link #hasMap()} */
    int[] getMap();

    boolean hasMap();
  }

  private ISegment[] segments = new ISegment[0];

  protected CMapFormat4(int language) {
    super(4 /* format */, language);
  }

  public void setSegments(SortedSet<ISegment> segments) {
    this.segments = segments.toArray(new ISegment[segments.size()]);
  }

  @Override
  public void loadData(TrueTypeDataInput in, int length) {
    final int segCount = in.readUnsignedShort() / 2;
    in.readUnsignedShort(); // searchRange
    in.readUnsignedShort(); // entrySelector
    in.readUnsignedShort(); // rangeShift
    final int[] endCodes = readShorts(in, segCount);
    in.readUnsignedShort(); // reservedPad
    final int[] startCodes = readShorts(in, segCount);
    final int[] idDeltas = readShorts(in, segCount);
    final int[] idRangeOffsets = readShorts(in, segCount);
    final int[] glyphIdArray = readShorts(in, Math.max(0, (length - 16 - 8 * segCount) / 2));

    final SortedSet<ISegment> result = new TreeSet<ISegment>();
    for (int i = 0; i < segCount; i++) {
      if (idRangeOffsets[i] == 0) {
        result.add(new SegmentImpl(startCodes[i], endCodes[i], idDeltas[i]));
      } else {
        // idRangeOffset counts bytes from its own position into the glyphIdArray, which follows
        // the idRangeOffset array
        final int[] map = new int[Math.max(0, endCodes[i] - startCodes[i] + 1)];
        for (int code = 0; code < map.length; code++) {
          final int index = idRangeOffsets[i] / 2 + code - (segCount - i);
          final int gid = index >= 0 && index < glyphIdArray.length ? glyphIdArray[index] : 0;
          map[code] = gid != 0 ? (gid + idDeltas[i]) & 0xFFFF : 0;
        }
        result.add(new SegmentImpl(startCodes[i], endCodes[i], map));
      }
    }
    setSegments(result);
  }

  private static int[] readShorts(TrueTypeDataInput in, int count) {
    final int[] values = new int[count];
    for (int i = 0; i < count; i++) {
      values[i] = in.readUnsignedShort();
    }
    return values;
  }

  @Override
  public void writeData(TrueTypeDataOutput out) {
    final int segCount = segments.length;
    int power = 1;
    while (power * 2 <= segCount) {
      power *= 2;
    }
    out.writeUnsignedShort(getFormat());
    out.writeUnsignedShort(getLength() & 0xFFFF);
    out.writeUnsignedShort(getLanguage());
    out.writeUnsignedShort(2 * segCount);
    out.writeUnsignedShort(2 * power); // searchRange
    out.writeUnsignedShort(Integer.numberOfTrailingZeros(power)); // entrySelector
    out.writeUnsignedShort(2 * segCount - 2 * power); // rangeShift
    for (ISegment segment : segments) {
      out.writeUnsignedShort(segment.getEndCode());
    }
    out.writeUnsignedShort(0); // reservedPad
    for (ISegment segment : segments) {
      out.writeUnsignedShort(segment.getStartCode());
    }
    for (ISegment segment : segments) {
      out.writeUnsignedShort(segment.getIDDelta() & 0xFFFF);
    }
    int mapped = 0;
    for (int i = 0; i < segCount; i++) {
      if (segments[i].hasMap()) {
        out.writeUnsignedShort(2 * (segCount - i + mapped));
        mapped += segments[i].getMap().length;
      } else {
        out.writeUnsignedShort(0);
      }
    }
    for (ISegment segment : segments) {
      if (segment.hasMap()) {
        for (int gid : segment.getMap()) {
          out.writeUnsignedShort(gid);
        }
      }
    }
  }

  @Override
  public short getLength() {
    int length = 16 + 8 * segments.length;
    for (ISegment segment : segments) {
      length += segment.hasMap() ? 2 * segment.getMap().length : 0;
    }
    return (short) length;
  }

  @Override
  public int getEntryCount() {
    int count = 0;
    for (ISegment segment : segments) {
      count += segment.getEndCode() - segment.getStartCode() + 1;
    }
    return count;
  }

  @Override
  public int getFirstCode() {
    return segments.length > 0 ? segments[0].getStartCode() : 0;
  }

  @Override
  public int getLastCode() {
    return segments.length > 0 ? segments[segments.length - 1].getEndCode() : 0;
  }

  @Override
  public int map(int code) {
    for (ISegment segment : segments) {
      // the first segment whose end code is not below the code is the only candidate
      if (segment.getEndCode() >= code) {
        if (segment.getStartCode() > code) {
          return 0;
        }
        return segment.hasMap() ? segment.getMap()[code - segment.getStartCode()] : (code + segment.getIDDelta()) & 0xFFFF;
      }
    }
    return 0;
  }

  @Override
  public char reverseMap(short glyphIndex) {
    final int gid = glyphIndex & 0xFFFF;
    for (ISegment segment : segments) {
      for (int code = segment.getStartCode(); code <= segment.getEndCode(); code++) {
        if (map(code) == gid) {
          return (char) code;
        }
      }
    }
    return '\0';
  }
}
