/*
 * Holds the state shared by the read tasks of one read: the read ID, a counter that gives out
 * stream indexes, the document pages placed so far, and segments waiting for their page. The maps
 * are concurrent, so tasks on different threads can use them.
 */
package com.belsatro.jadice.document.internal.read;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.SourceID;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ReadSession {
	private String readID;

	/**
	 * Counts streams started. nextStreamIndex hands out 0, 1, 2, and so on.
	 */
	private final AtomicInteger streamIndex = new AtomicInteger();
	private final Map<SourceID, Page> loadedPages = new ConcurrentHashMap<>();
	private final Map<SourceID, List<DeferredPageSegment>> deferredPageSegments = new ConcurrentHashMap<>();
	private final Map<String, Object> sharedState = new ConcurrentHashMap<>();

	public ReadSession(String readID) {
		this.readID = readID;
	}

	public String getReadID() {
		return readID;
	}

	public void setReadID(String readID) {
		// After the first nextStreamIndex call the counter is 1, so the ID can only change before
		// any stream got an index.
		if (streamIndex.get() > 0)
			throw new IllegalStateException("The read-ID cannot be changed once a reading has begun");
		this.readID = readID;
	}

	public int getStreamIndex() {
		return streamIndex.get();
	}

	public int nextStreamIndex() {
		// Returns the value before incrementing, so the first stream gets index 0.
		return streamIndex.getAndIncrement();
	}

	public Map<SourceID, Page> getLoadedPages() {
		return loadedPages;
	}

	public Map<SourceID, List<DeferredPageSegment>> getDeferredPageSegments() {
		return deferredPageSegments;
	}

	public Map<String, Object> getSharedState() {
		return sharedState;
	}

}
