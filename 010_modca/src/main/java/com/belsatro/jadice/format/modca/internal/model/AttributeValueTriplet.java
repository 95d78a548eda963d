/*
 * Models a triplet whose payload is two reserved bytes followed by a character value filling the
 * rest. loadValues skips the reserved bytes and passes every remaining byte to the owning struct's
 * readString.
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
    @Element(type = "Reserved", length = 2), //
    @Element(name = "attVal", type = "CHAR", length = -1) //
})
public class AttributeValueTriplet extends BaseTriplet {
  private String attVal;

  public String getAttVal () {
    return attVal;
  }

  public void setAttVal (String attVal) {
    this.attVal = attVal;
  }

  @Override
  public TripletType getType () {
    return ModcaTripletType.AttributeValue;
  }

  @Override
  protected void loadValues (ModcaStruct struct, SeekableInputStream in, int maxDataLength, ValidationListener val)
      throws IOException {
    int length = maxDataLength;
    // on underflow the modified flag is left untouched
    if (length < 2) {
      val.handleDataUnderflow("reserved bytes", length, 2);
      return;
    }
    // The two reserved bytes carry no value and are passed over unread.
    in.skip(2);
    length -= 2;

    // Example: maxDataLength 10 skips 2 bytes and reads an 8-byte value. With exactly 2,
    // readString is called with length 0.
    attVal = struct.readString(in, length);
    length = 0;

    resetValueModified();
  }

  @Override
  public String toString () {
    // Quotes a present value so leading or trailing spaces stay visible, and prints a missing
    // value as bare null.
    return "AttributeValueTriplet [attVal=" + (attVal != null ? '"' + attVal + '"' : "null") + "]";
  }
}
