/*
 * An immutable key of read ID and stream index, with value equality so it can serve as a map key.
 * BasicSourceID extends it with a page index.
 */
package com.belsatro.jadice.document.internal.read;

import com.belsatro.jadice.document.StreamSourceID;

public class BasicStreamSourceID implements StreamSourceID {
	protected final String readID;
	protected final int streamIndex;
	
	public BasicStreamSourceID(StreamSourceID s) {
		this(s.getReadID(), s.getStreamIndex());
	}
	
	/**
	 * The streamCount argument is stored as the stream index.
	 */
	public BasicStreamSourceID(String readID, int streamCount) {
		this.readID = readID;
		this.streamIndex = streamCount;
	}

	public String getReadID() {
		return readID;
	}

	public int getStreamIndex() {
		return streamIndex;
	}

  @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null read ID hashes as 0, matching equals, which treats two null read IDs as equal.
		result = prime * result + ((readID == null) ? 0 : readID.hashCode());
		result = prime * result + streamIndex;
		return result;
	}

  @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof rather than a class check, so subclass instances pass this test and are
		// compared on read ID and stream index.
		if (!(obj instanceof BasicStreamSourceID))
			return false;
		BasicStreamSourceID other = (BasicStreamSourceID) obj;
		if (readID == null) {
			if (other.readID != null)
				return false;
		} else if (!readID.equals(other.readID))
			return false;
		if (streamIndex != other.streamIndex)
			return false;
		return true;
	}

  @Override
  public String toString() {
    return "BasicStreamSourceID [readID=" + readID + ", streamIndex=" + streamIndex + "]";
  }
}
