/*
 * Holds the opaque bytes of a bar code data field. The getter and toString call ensureValuesLoaded
 * first, so the bytes are read on first access, and the setter marks the struct modified.
 */
package com.belsatro.jadice.format.modca.internal.model;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.modca.internal.codec.modca.Element;
import com.belsatro.jadice.format.modca.internal.codec.modca.FormatDescriptor;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.codec.modca.StructuredFieldType;
import com.belsatro.jadice.format.modca.internal.codec.modca.ValidationListener;

import java.io.IOException;

@FormatDescriptor({
    @Element(type = "Optional"), //
    @Element(name = "bCOCAdat", type = "UNDEF", length = -1) //
})
public class BarCodeData extends ModcaStruct {
  private byte[] bCOCAdat;

  // Returns the stored array itself, so writing into it does not call setValueModified.
  public byte[] getBCOCAdat () {
    ensureValuesLoaded();
    return bCOCAdat;
  }

  public void setBCOCAdat (byte[] bCOCAdat) {
    this.bCOCAdat = bCOCAdat;
    setValueModified();
  }

  @Override
  public StructuredFieldType getType () {
    return ModcaTypes.BarCodeData;
  }

  @Override
  protected void loadValues (SeekableInputStream in, int length, ValidationListener val) throws IOException {
    // The whole length passed in is taken as data; for example, 12 gives a 12-byte array and 0
    // gives an empty one.
    bCOCAdat = new byte[length];
    in.readFully(bCOCAdat);
    length = 0;

    resetValueModified();
  }

  @Override
  public String toString () {
    ensureValuesLoaded();
    return "BarCodeData [bCOCAdat=" + bCOCAdat + "]";
  }
}
