package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Define Quantization Table Segment:
 * </p>
 * The DQT marker segment specifies one or more quantization tables. In general, a real quantization table
 * is represented as a set of 64 AC coefficient quantizer values and a single DC coefficient quantizer
 * value. The 64 AC coefficient quantizer values are specified in a zig-zag scan pattern. The first bit of
 * the quantization table identifier (Tq) is the precision of the quantization
 * table. If Pq is equal to 0, then Pq gives an 8 bit precision, and if Pq is equal to 1, then Pq gives a 16
 * bit precision. The quantization table(s) follow immediately.
 */
public class DQTSegment extends Segment {

  static class QTable {
	  public final byte precision;
	  public final byte destinationTableIdentifier;
	  final int[] table = new int[64];

	  public QTable(SeekableInputStream sis) throws IOException {
	    // The high nibble is the precision and the low nibble is the destination identifier.
	    precision = (byte) sis.readBits(4);
	    destinationTableIdentifier = (byte) sis.readBits(4);
      // This throws IllegalArgumentException, not IOException, so callers that catch only
      // IOException do not see it.
      if (precision > 3)
        throw new IllegalArgumentException("Invalid precision: "+precision);
        
      // The entries are stored in the order read, and no zig-zag reordering happens here.
      for (int i = 0; i < 64; i++) {
        table[i] = (int)sis.readUnsignedInt(precision + 1);
      }
	  }
  }

  final QTable[] qTables;

  public DQTSegment(Marker marker, SeekableInputStream sis) throws IOException {
    super(marker, sis);

    List<QTable> qTables = new ArrayList<QTable>();
    
    for (; length - (sis.getStreamPosition() - startOfSegment) >= 65;) {
      // Length == 2 + 65 for each QT
     qTables.add(new QTable(sis));
    }

    this.qTables = qTables.toArray(new QTable[qTables.size()]);
  }
}
