/*
 * Receives callbacks from a format reader and writes the results straight into one target
 * document. Each page segment goes onto the document page at startIndex plus the stream page
 * index, and its layer is first swapped through layerMapping. Every page placed is recorded in the
 * shared ReadSession under a read-ID/stream/page key. A segment sent for a page that is not yet
 * recorded is parked in the session and attached when processPageSegment reaches that key.
 * Document properties and metadata are copied onto the document, and each step is reported to the
 * listener.
 */
package com.belsatro.jadice.document.internal.read;

import com.belsatro.jadice.document.AbstractFormatReaderProcessor;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.metadata.MutableMetadataProvider;
import com.belsatro.jadice.document.read.ReaderControls;
import com.belsatro.jadice.document.read.ReaderListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Applies read pages ({@link PageSegment PageSegments}) directly to
 * their target {@link Document}.
 */
public class ApplyToDocumentFormatReaderProcessor extends AbstractFormatReaderProcessor {
	/**
	 * Shared by all tasks of one read, so pages placed by one stream can be found when another
	 * stream sends segments for them.
	 */
	private final ReadSession session;
  private final Document document;
	/**
	 * Document page index that stream page 0 lands on.
	 */
	private final int startIndex;
	/**
	 * Index the session gave this stream, or -1 when ReadTask read a secondary format.
	 */
	private final int streamIndex;
	private final Map<DocumentLayer, DocumentLayer> layerMapping;
	private final Format format;
	/**
	 * Stays -1 until expectedPageCountDetermined is called, and every page event carries the
	 * current value.
	 */
	private int totalExpectedPageCount = -1;
	private final ReaderListener listener;
	private final ReaderControls controls;

	public ApplyToDocumentFormatReaderProcessor(Format format, Document document, int startIndex, int streamIndex,
			ReadSession session, Map<DocumentLayer, DocumentLayer> layerMapping, ReaderListener listener, ReaderControls controls) {
		super();
		this.format = format;
		this.document = document;
		this.startIndex = startIndex;
		this.session = session;
		this.streamIndex = streamIndex;
		this.layerMapping = layerMapping;
		this.listener = listener;
		this.controls = controls;
	}

	@Override
	public void processPageSegment(final PageSegment pageSegment, final int pageIndex, DocumentLayer layer, Map<String, Object> pageProperties,
			Metadata pageMetadata) {
		// Stream pages are shifted by startIndex: with startIndex 5, stream page 2 goes to
		// document page 7.
		Page page = document.getPage(startIndex + pageIndex, true);
		
		attachPageSegment(pageSegment, layer, page);
		  
		// This key must equal the one built in attachPageSegment(segment, forStream, forPage, …)
		// so that lookups from other streams find this page.
		BasicSourceID id = new BasicSourceID(session.getReadID(), streamIndex, pageIndex);
		session.getLoadedPages().put(id, page);
		
		// Segments that arrived for this page before the page existed are held in the session.
		// Removing them here means each is attached exactly once.
		List<DeferredPageSegment> deferred = session.getDeferredPageSegments().remove(id);
		if (null != deferred) {
		  // There are deferred segments for this page. 
		  // Attach them now!
		  for (DeferredPageSegment d : deferred)
		    attachPageSegment(d.pageSegment, d.layer, page);
		}
		
		// The event carries both the stream page index and the shifted document index.
		listener.readStateChanged(new ReaderListener.ReaderEvent(ReaderListener.ReaderEvent.Type.PAGE_READ_COMPLETED, format, document, session.getReadID(), streamIndex, pageIndex, page,
		    startIndex + pageIndex, pageSegment, totalExpectedPageCount, null, controls));
	}

  private void attachPageSegment(PageSegment pageSegment, DocumentLayer layer, Page page) {
    // With a null mapping, or a layer that is not mapped, the segment stays on the layer the
    // reader named.
    if (null != layerMapping && layerMapping.containsKey(layer))
      layer = layerMapping.get(layer);

    page.add(layer, pageSegment);
  }
	
	@Override
	public void processDocumentProperty(String key, Object value) {
		document.getProperties().put(key, value);
	}

	@Override
	public void processDocumentMetadata(Metadata metadata) {
		// Documents that are not MutableMetadataProvider ignore the metadata.
		if (document instanceof MutableMetadataProvider)
			((MutableMetadataProvider) document).getMutableMetadataRoot().add(metadata);
	}

	@Override
	public void attachPageSegment(PageSegment segment, int forStream, int forPage, DocumentLayer layer, Map<String, Object> properties,
	    Metadata metadata) {
	  // Unlike processPageSegment, the stream and page come from the caller, so a segment can
	  // target a page of another stream in the same session.
	  BasicSourceID id = new BasicSourceID(session.getReadID(), forStream, forPage);
		Page page = session.getLoadedPages().get(id);
		
		if (null != page) {
		  attachPageSegment(segment, layer, page);
		} else {
		  // computeIfAbsent on the concurrent map gives concurrent callers one shared list per
		  // key, and processPageSegment later removes and drains it.
		  session.getDeferredPageSegments().computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(new DeferredPageSegment(segment, layer, properties, metadata));
		}
		
		// When the segment was deferred, page is null, and the event carries null in the page
		// slot.
		listener.readStateChanged(new ReaderListener.ReaderEvent(ReaderListener.ReaderEvent.Type.PAGE_READ_COMPLETED, format, document, session.getReadID(), forStream, forPage, page,
		    startIndex + forPage, segment, totalExpectedPageCount, null, controls));
	}

	@Override
	public void readStarted(int streamPageCount) {
	  firePageReadStarted(streamPageCount);
	}

  protected void firePageReadStarted(int streamPageCount) {
    // streamPageCount goes in the page-index slot, and startIndex + streamPageCount goes in the
    // document-index slot; the page and segment are null.
    listener.readStateChanged(new ReaderListener.ReaderEvent(ReaderListener.ReaderEvent.Type.PAGE_READ_STARTED, format, document, session.getReadID(), streamIndex, streamPageCount, null,
		    startIndex + streamPageCount, null, totalExpectedPageCount, null, controls));
  }

  @Override
  public void expectedPageCountDetermined(int pageCount) {
    // Only stored; it reaches listeners through later page events.
    this.totalExpectedPageCount = pageCount;
  }
  
}
