package com.belsatro.jadice.format.modca.internal.codec.modca;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

public class UnknownTriplet extends BaseTriplet {

  private byte[] data;

  public UnknownTriplet(TripletType _type) {
    super();
    setType(_type);
	}

	@Override
	protected void loadValues(ModcaStruct _parent,
	    SeekableInputStream _stream, int _length, ValidationListener _listener) throws IOException {
    // data holds exactly the payload bytes, without the length and code bytes.
    data = new byte[_length];
    _stream.readFully(data);
	}
	
  /**
	 * @deprecated No replacement – unknown triplet types aren't parsed
	 * @return the data
	 */
	@Deprecated
  public byte[] getRawData() {
		// Returns the internal array itself, so changes to it show up in this triplet.
		return data;
	}

  /**
   * @deprecated No replacement – unknown triplet types aren't parsed
   * @param data the data to set
   */
	@Deprecated
  public void setRawData(byte[] data) {
    this.data = data;
  }

  /**
   * offset counts from the start of the payload.
   */
  public final int getInt(int offset, int length) {
    return ModcaStruct.decodeInt(data, offset, length);
  }

  @Override
  public String toString() {
    return "UnknownTriplet(" + getType() + ")";
  }

}
