package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DHTSegment extends Segment {
  static class HuffmanTable {
    byte tableClass;
    byte destinationTableIdentifier;
    /**
     * numberOfCodes[i] counts the codes that are i+1 bits long.
     */
    private final int[] numberOfCodes = new int[16];//: 16 bytes but without last zero 
    int[][] table = new int[16][];

    public HuffmanTable(SeekableInputStream sis) throws IOException {
      // The high nibble of the first byte is the class and the low nibble is the identifier.
      tableClass = (byte) sis.readBits(4); // Table class – 0 = DC table or
      // lossless table, 1 = AC table.
      destinationTableIdentifier = (byte) sis.readBits(4); // 0, 1, 2, 3 (baseline
      // DCT allows only
      // identifiers 0 and 1)

      // BITS: there are as many segments as the value for Li (=> table) and how many
      // huffval's there are in every segment (=> numberOfCodes)     
      for(int i =0; i < 16; i++)
        numberOfCodes[i] = sis.readUnsignedByte();

      // HUFFVAL: Li = Length parameter in 2 bytes, values Vij in Li – 2 bytes.      
      for(int l=0; l < 16; l++){
        // Each row holds the symbols for one code length, from 0 to 255 entries.
        table[l] = new int[numberOfCodes[l]];
        for (int m = 0; m < numberOfCodes[l]; m++)
          table[l][m] = sis.readUnsignedByte(); 
      }
    }
  }

  final HuffmanTable[] huffmanTables;

  public DHTSegment(Marker marker, SeekableInputStream sis)
  throws IOException {
    super(marker, sis);

    List<HuffmanTable> tables = new ArrayList<DHTSegment.HuffmanTable>();

    // A table needs at least 17 bytes: one class/id byte plus 16 counts. A segment of length 19
    // yields one empty table.
    for (; length - (sis.getStreamPosition() - startOfSegment) >= 17;) {
      // there is at least 17 bytes left in the segment => 17: min length of a huffman table   
      // i*: HUFFVAL's (must equal total number of codes)	
      tables.add(new HuffmanTable(sis));
    }

    huffmanTables = tables.toArray(new HuffmanTable[tables.size()]);
  }
}
