/*
 * A read-ID/stream/page key that extends the stream key with a page index. ReadSession uses it to
 * find loaded pages and deferred segments.
 */
package com.belsatro.jadice.document.internal.read;

import com.belsatro.jadice.document.SourceID;

public class BasicSourceID extends BasicStreamSourceID implements SourceID {
  private final int pageIndex;

  public BasicSourceID(SourceID sid) {
    this(sid.getReadID(), sid.getStreamIndex(), sid.getStreamPageIndex());
  }
  
	/**
	 * The middle argument is stored as the stream index.
	 */
	public BasicSourceID(String readID, int streamCount, int pageIndex) {
		super(readID, streamCount);
    this.pageIndex = pageIndex;
	}

	public int getStreamPageIndex() {
		return pageIndex;
	}

  @Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Folds the page index into the parent's hash, so IDs that differ only by page hash
		// differently.
		result = prime * result + pageIndex;
		return result;
	}

  @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof BasicSourceID))
			return false;
		BasicSourceID other = (BasicSourceID) obj;
		// Equal only if the parent fields match too, which super.equals checked.
		if (pageIndex != other.pageIndex)
			return false;
		return true;
	}

  @Override
  public String toString() {
    return "BasicSourceID [getReadID()=" + getReadID() + ", getStreamIndex()=" + getStreamIndex() + ", pageIndex=" + pageIndex + "]";
  }
}
