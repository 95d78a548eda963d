/*
 * Models a triplet carrying two 2-byte unsigned numbers, a graphic character set ID and a code
 * page or coded character set ID. loadValues reads them in that order from the stream and reports
 * a short triplet to the ValidationListener, stopping at the first value that does not fit. Unlike
 * the structured fields above, getters and setters here only read and assign the field, without
 * ensureValuesLoaded or setValueModified.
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

// Coded Graphic Character Set Global Identifier Triplet
@FormatDescriptor({ @Element(type = "UBIN", name = "gCSGID", length = 2),
    @Element(type = "UBIN", name = "cPGID_or_CCSID", length = 2) })
public class CodedGraphicCharacterSetGlobalIdentifierTriplet extends BaseTriplet {

  // Graphic character set global ID (2 bytes, unsigned binary)
  private int gCSGID;

  public int getGCSGID() {
    return gCSGID;
  }

  public void setGCSGID(int gCSGID) {
    this.gCSGID = gCSGID;
  }

  // Code page ID or coded character set ID (2 bytes, unsigned binary)
  private int cPGID_or_CCSID;

  public int getCPGID_or_CCSID() {
    return cPGID_or_CCSID;
  }

  public void setCPGID_or_CCSID(int cPGID_or_CCSID) {
    this.cPGID_or_CCSID = cPGID_or_CCSID;
  }

  @Override
  public TripletType getType() {
    return ModcaTripletType.CodedGraphicCharacterSetGlobalIdentifier;
  }

  @Override
  protected void loadValues(ModcaStruct aMap, SeekableInputStream oIn, final int length,
      ValidationListener validationListener) throws IOException {

    int bytesLeft = length;
    try {
      if (bytesLeft < 2) {
        validationListener.handleDataUnderflow("GCSGID", bytesLeft, 2);
        return;
      }
      // Stored in an int, so the unsigned 2-byte value is never negative.
      this.gCSGID = oIn.readUnsignedShort();

      bytesLeft -=2;
      // With a length of 3, the first ID is read, then ("CPGID_or_CCSID", 1, 2) is reported and
      // the second ID stays at 0.
      if (bytesLeft < 2){
        validationListener.handleDataUnderflow("CPGID_or_CCSID", bytesLeft, 2);
        return;
      }
      this.cPGID_or_CCSID= oIn.readUnsignedShort();
      bytesLeft-=2;
     
    } finally {}
    // Only reached when both IDs were read; either underflow return skips it.
    resetValueModified();
  }

  @Override
  public String toString() {
    // Prints both IDs as plain decimal numbers.
    return "CodedGraphicCharacterSetGlobalIdentifierTriplet [gCSGID=" + gCSGID + ", "
        + "cPGID_or_CCSID=" + cPGID_or_CCSID + "]";
  }
}
