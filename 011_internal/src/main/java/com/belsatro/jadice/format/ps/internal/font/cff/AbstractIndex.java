package com.belsatro.jadice.format.ps.internal.font.cff;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * The Index structure CFF is a general container for the CFF Data. Index structures may contain any number of objects.
 * The Index also contains a length (count) for the data objects.
 */
public abstract class AbstractIndex {
  private int count;

  /**
   * Parses the Index structure and returns the real data size.
   * 
   * @param offset
   *          start of the index structure.
   * @param in
   *          stream from the caller.
   * @return the number of byte read from the stream.
   * @throws IOException
   */
  final long parse(long offset, SeekableInputStream in) throws IOException {
    long[] offsets = null;
    OffsetReader ofr = null;
    synchronized (in) {
      in.seek(offset);
      count = in.readShort() & 0xffff;
      if (count > 0) {
        // Use Offset size for reading the offset tables
        ofr = new OffsetReader((byte) in.read());
        // Read the offset table
        offsets = new long[count + 1];
        for (int i = 0; i < offsets.length; i++)
          offsets[i] = ofr.readOffset(in);
        // Read the data
        for (int i = 0; i < offsets.length - 1; i++) {
          byte[] tmp = new byte[(int) (offsets[i + 1] - offsets[i])];
          in.readFully(tmp);
          processData(i, tmp);
        }
      } else {
        processZeroSize();
      }
    }
    processComplete();
    return getIndexSize(ofr, offsets);
  }

  void processZeroSize() {
  }

  /** Process the data by index */
  abstract void processData(int index, byte[] data) throws IOException;

  void processComplete() {
  }
  
  public int getCount() {
    return count;
  }
  
  public long getIndexSize(OffsetReader ofr, long[] offsets) {
    // Calculate the real data size
    if (getCount() > 0) {
      return 3 + ofr.getSize()*(getCount() + 1) + offsets[offsets.length-1] - 1;
    } else {
      return +2;
    }
  }
  
}
