/*
 * Models a triplet holding two unsigned 4-byte numbers. loadValues reads them in order, reports a
 * payload that is too short to the ValidationListener, and stops instead of reading past the end.
 */
package com.belsatro.jadice.format.modca.internal.model;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.modca.internal.codec.modca.BaseTriplet;
import com.belsatro.jadice.format.modca.internal.codec.modca.Element;
import com.belsatro.jadice.format.modca.internal.codec.modca.FormatDescriptor;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.codec.modca.TripletType;
import com.belsatro.jadice.format.modca.internal.codec.modca.ValidationListener;

import java.io.IOException;

@FormatDescriptor({
    @Element(name = "seqNum", type = "UBIN", length = 4), //
    @Element(name = "levNum", type = "UBIN", length = 4) //
})
public class AttributeQualifierTriplet extends BaseTriplet {
  // Held as a long because a 4-byte UBIN can exceed Integer.MAX_VALUE; for example, FFFFFFFF hex
  // is 4294967295.
  private long seqNum;

  public long getSeqNum () {
    return seqNum;
  }

  public void setSeqNum (long seqNum) {
    this.seqNum = seqNum;
  }

  private long levNum;

  public long getLevNum () {
    return levNum;
  }

  public void setLevNum (long levNum) {
    this.levNum = levNum;
  }

  @Override
  public TripletType getType () {
    return ModcaTripletType.AttributeQualifier;
  }

  @Override
  protected void loadValues (ModcaStruct struct, SeekableInputStream in, int maxDataLength, ValidationListener val)
      throws IOException {
    // Example: maxDataLength 6 reads seqNum and leaves 2 bytes. It then reports a LevNum underflow
    // of 2 against 4 and returns, so levNum keeps its earlier value.
    int length = maxDataLength;
    // on underflow the modified flag is left untouched
    if (length < 4) {
      val.handleDataUnderflow("SeqNum", length, 4);
      return;
    }
    seqNum = in.readUnsignedInt();
    length -= 4;

    if (length < 4) {
      val.handleDataUnderflow("LevNum", length, 4);
      return;
    }
    levNum = in.readUnsignedInt();
    length -= 4;

    // Reached only when both numbers were read, that is when maxDataLength is at least 8. Bytes
    // past the eighth are left unread here.
    resetValueModified();
  }

  @Override
  public String toString () {
    StringBuilder sb = new StringBuilder("AttributeQualifierTriplet [seqNum=");
    sb.append(seqNum);
    sb.append(", levNum=");
    sb.append(levNum);
    sb.append("]");
    return sb.toString();
  }
}
