/*
 * Stands in for an empty slot of a BasicSparseDocument, known only by document and index. Content
 * calls such as layers, segments, listeners and properties go through getMaterialized, which asks
 * the document for the real page, creating it if needed, and forwards the call. getSize and
 * getModCount only look at the slot, falling back to the content provider's tentative size and to
 * 0, so they never materialize the page.
 */
package com.belsatro.jadice.document.internal.sparse;

import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.JadiceRuntimeException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageListener;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.util.concurrent.PrecompletedFuture;

import java.awt.geom.Dimension2D;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

class BasicVirtualPage implements VirtualPage {

	private final BasicSparseDocument document;
	private final int index;

	BasicVirtualPage(final BasicSparseDocument document, final int index) {
		this.document = document;
		this.index = index;
	}

	@Override
	public PageSegment getPageSegment(final DocumentLayer layer) {
		return getMaterialized().getPageSegment(layer);
	}

	@Override
	public DocumentLayer getDocumentLayer(final PageSegment segment) {
		return getMaterialized().getDocumentLayer(segment);
	}

	@Override
	public void add(final DocumentLayer layer, final PageSegment segment) {
		getMaterialized().add(layer, segment);
	}

	@Override
	public void remove(final DocumentLayer layer) {
		getMaterialized().remove(layer);
	}

	@Override
	public Dimension2D getSize() {
		final Page materializablePage = document.getPageIfMaterialized(index);
		if (null != materializablePage) {
			return materializablePage.getSize();
		}
		return document.getContentProvider().getTentativePageSize(index);
	}

	@Override
	public long getModCount() {
		final Page materializablePage = document.getPageIfMaterialized(index);
		if (null != materializablePage) {
			return materializablePage.getModCount();
		}
		return 0;
	}

	@Override
	public Set<DocumentLayer> getLayers() {
		return getMaterialized().getLayers();
	}

	@Override
	public Collection<PageSegment> getPageSegments() {
		return getMaterialized().getPageSegments();
	}

	@Override
	public void addPageListener(final PageListener pageListener) {
		getMaterialized().addPageListener(pageListener);
	}

	@Override
	public void removePageListener(final PageListener pageListener) {
		getMaterialized().removePageListener(pageListener);
	}

	@Override
	public Map<DocumentLayer, PageSegment> getSegmentMap() {
		return getMaterialized().getSegmentMap();
	}

	@Override
	public Map<String, Object> getProperties() {
		return getMaterialized().getProperties();
	}

	@Override
	public boolean isMaterialized() {
		return document.isPageMaterialized(index);
	}

	private Page getMaterialized() {
		final Page materialized = document.getMaterializedPage(index);

		// Another virtual page in the slot is awaited through its materialize(). A
		// MaterializedPage is returned at once without waiting for its initialization, so
		// forwarded calls may see a page that is still being filled.
		if (materialized instanceof VirtualPage) {
			try {
				final Future<Page> pageFuture = ((VirtualPage) materialized).materialize();
				return pageFuture.get();
			} catch (InterruptedException e) {
				// Both interruption and a failed materialization surface as an unchecked
				// JadiceRuntimeException tagged MATERIALIZATION_FAILED.
				throw new JadiceRuntimeException(SparseLogMessages.MATERIALIZATION_FAILED, e);
			} catch (ExecutionException e) {
				throw new JadiceRuntimeException(SparseLogMessages.MATERIALIZATION_FAILED, e);
			}
		} else {
			return materialized;
		}
	}

	@Override
	public Future<Page> materialize() {
		// Creates the page and starts its initialization if the slot was empty.
		final Page materialized = document.getMaterializedPage(index);

		// Slot contents that are not a VirtualPage are cast to MaterializedPage below.
		if (materialized instanceof VirtualPage) {
			return ((VirtualPage) materialized).materialize();
		} else {
			// A real page is returned through the future of its initialization, which completes
			// once the page is filled; without one it is wrapped in a completed future.
			final Future<Page> initialization = ((MaterializedPage) materialized).initialization;
			return null != initialization ? initialization : new PrecompletedFuture<Page>(materialized);
		}
	}

	@Override
	public int getIndex() {
		return index;
	}
}
