/*
 * Holds the opaque bytes of a bar code data descriptor field. They are loaded through
 * ensureValuesLoaded on the first get or toString. Setting a new array marks the struct modified
 * so it counts as changed.
 */
package com.belsatro.jadice.format.modca.internal.model;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.modca.internal.codec.modca.Element;
import com.belsatro.jadice.format.modca.internal.codec.modca.FormatDescriptor;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.codec.modca.StructuredFieldType;
import com.belsatro.jadice.format.modca.internal.codec.modca.ValidationListener;

import java.io.IOException;
import java.util.Arrays;

@FormatDescriptor({
    @Element(type = "Optional"), //
    @Element(name = "bCOCAdes", type = "UNDEF", length = -1) //
})
public class BarCodeDataDescriptor extends ModcaStruct {
  // Keeps the bytes exactly as read; nothing in this class interprets them.
  private byte[] bCOCAdes;

  // Hands out the stored array itself, so edits made through it are not flagged as modifications.
  public byte[] getBCOCAdes () {
    ensureValuesLoaded();
    return bCOCAdes;
  }

  public void setBCOCAdes (byte[] bCOCAdes) {
    this.bCOCAdes = bCOCAdes;
    setValueModified();
  }

  @Override
  public StructuredFieldType getType () {
    return ModcaTypes.BarCodeDataDescriptor;
  }

  @Override
  protected void loadValues (SeekableInputStream in, int length, ValidationListener val) throws IOException {
    // Sized to the full length passed in; for example, 12 gives a 12-element array, which
    // readFully fills completely.
    bCOCAdes = new byte[length];
    in.readFully(bCOCAdes);
    length = 0;

    resetValueModified();
  }

  @Override
  public String toString () {
    ensureValuesLoaded();
    // Arrays.toString prints the contents of the array.
    return "BarCodeDataDescriptor [bCOCAdes=" + Arrays.toString(bCOCAdes) + "]";
  }
}
