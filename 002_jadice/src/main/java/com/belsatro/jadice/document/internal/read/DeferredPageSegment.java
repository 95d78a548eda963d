package com.belsatro.jadice.document.internal.read;

import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.metadata.Metadata;

import java.util.Map;

/**
 * Represents a {@link PageSegment} that has been decoded but not yet added to
 * its {@link DocumentLayer}. The corresponding {@link Page} has not been
 * created yet.
 */
class DeferredPageSegment {
	/**
	 * Holds a segment passed to attachPageSegment before its target page was registered. It is
	 * keyed by BasicSourceID in the session. Only the segment and the layer are used when it is
	 * attached.
	 */
	public final PageSegment pageSegment;
  public final DocumentLayer layer;
  public final Map<String, Object> pageProperties;
  public final Metadata pageMetadata;
  
  public DeferredPageSegment(PageSegment pageSegment, DocumentLayer layer, Map<String, Object> pageProperties, Metadata pageMetadata) {
    super();
    this.pageSegment = pageSegment;
    this.layer = layer;
    this.pageProperties = pageProperties;
    this.pageMetadata = pageMetadata;
  }
}
