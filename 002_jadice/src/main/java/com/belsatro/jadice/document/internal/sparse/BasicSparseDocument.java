/*
 * Keeps a document's pages in a sparse list whose null slots mean "not materialized yet". Readers
 * of getPages see a new BasicVirtualPage for each empty slot. getMaterializedPage fills a slot
 * with a MaterializedPage and asks the content provider to initialize it. Page count changes only
 * through setPageCount, because the interceptor disapproves edits made through the pages view.
 * Every access to the backing list runs under its read/write lock, and the content provider must
 * be set, once, before pages are materialized or sized.
 */
package com.belsatro.jadice.document.internal.sparse;

import com.belsatro.jadice.document.AbstractDocument;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentInterceptor;
import com.belsatro.jadice.document.Page;
import com.belsatro.util.base.internal.glazedlists.BasicSparseEventList;
import com.belsatro.util.base.internal.glazedlists.EventListInterceptor;
import com.belsatro.util.base.internal.glazedlists.InterceptableSparseEventList;
import com.belsatro.util.base.internal.glazedlists.SparseEventList;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.util.Collection;
import java.util.concurrent.Future;

public class BasicSparseDocument extends AbstractDocument implements WritableSparseDocument {

	/**
	 * Installed both as document interceptor and as the page list's interceptor. It answers false
	 * for every add, set and remove made through the pages view, and allows state changes only
	 * while the document is not disposed.
	 */
	private static final class BasicInterceptor implements DocumentInterceptor, EventListInterceptor<Page> {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean approveAddElement(final int index, final Page element) {
			return false;
		}

		public boolean approveAddElements(final int offset, final Collection<? extends Page> elements) {
			return false;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean approveSetElement(final int offset, final Page oldElement, final Page newElement) {
			return false;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean approveRemoveElement(final int offset, final Page element) {
			return false;
		}

		public boolean approveRemoveElements(final Collection<? extends Page> elements) {
			return false;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @return <code>false</code> if the document is already disposed,
		 *         <code>true</code> otherwise
		 */
		@Override
		public boolean approveStateChange(final Document document, final Document.State oldState, final Document.State newState) {
			// no intermediate access to this document anymore when disposed
			if (document.isDisposed()) {
				return false;
			}
			return true;
		}
	}

	protected static final Logger log = LoggerFactory.getLogger(BasicSparseDocument.class);

	private SparseDocumentContentProvider contentProvider;
	/**
	 * Backing storage, edited directly by setPageCount, getMaterializedPage and disposePage
	 * without going through the interceptor.
	 */
	private final SparseEventList<Page> sparsePageList;
	private final SparseEventList<Page> pages;
	/**
	 * Per-thread marker set while doInitializePage calls the content provider, null otherwise.
	 */
	private final ThreadLocal<Boolean> isInitializing = new ThreadLocal<Boolean>();

	public BasicSparseDocument() {
		this("-untitled document-");
	}

	public BasicSparseDocument(final String name) {
		super(name);

		final BasicInterceptor basicInterceptor = new BasicInterceptor();
		addDocumentInterceptor(basicInterceptor);

		sparsePageList = new BasicSparseEventList<Page>();
		pages = new InterceptableSparseEventList<Page>(sparsePageList, basicInterceptor) {

			@Override
			public Page getNullElement(int index) {
				// A fresh placeholder is built on each read of an empty slot; placeholders are
				// never cached.
				return new BasicVirtualPage(BasicSparseDocument.this, index);
			}

			@Override
			public int indexOf(Object o) {
				// Placeholders are new objects each time and BasicVirtualPage does not override
				// equals, so a plain search could not find them; sparse pages report their own
				// index instead.
				if (o instanceof BasicVirtualPage) {
					return ((BasicVirtualPage) o).getIndex();
				}
				if (o instanceof MaterializedPage) {
					return ((MaterializedPage) o).getIndex();
				}
				return super.indexOf(o);
			}
		};
		pages.addListEventListener(listenerSupport);
	}

	@Override
	public void setPageCount(final int pageCount) {
		if (pageCount < 0) {
			throw new IllegalArgumentException();
		}

		log.info("Setting page count " + pageCount);

		sparsePageList.getReadWriteLock().writeLock().lock();
		try {
			// Grows by appending null slots and shrinks by removing from the end. Going from size
			// 3 to 5 adds two nulls at index 3; going from 5 to 2 removes indices 4, 3 and 2 in
			// that order.
			if (sparsePageList.size() < pageCount) {
				sparsePageList.addNulls(sparsePageList.size(), pageCount - sparsePageList.size());
			} else {
				while (sparsePageList.size() > pageCount) {
					sparsePageList.remove(sparsePageList.size() - 1);
				}
			}
		} finally {
			sparsePageList.getReadWriteLock().writeLock().unlock();
		}
	}

	@Override
	public Page getPage(final int index, final boolean existing) {
		// Asking for an existing page past the end is rejected, because only setPageCount may
		// enlarge the document; with existing false the superclass handles it.
		if (index >= sparsePageList.size() && existing) {
			throw new IllegalArgumentException("The document size must only be set via setPageCount(int)");
		}
		return super.getPage(index, existing);
	}

	@Override
	public SparseEventList<Page> getPages() {
		exceptionIfDisposed();

		return pages;
	}

	@Override
	public boolean isPageMaterialized(final int index) {
		exceptionIfDisposed();

		sparsePageList.getReadWriteLock().readLock().lock();
		try {
			return sparsePageList.get(index) != null;
		} finally {
			sparsePageList.getReadWriteLock().readLock().unlock();
		}
	}

	@Override
	public Page getMaterializedPage(final int index) {
		exceptionIfDisposed();

		// Fast path: an already materialized page is returned under the read lock alone.
		sparsePageList.getReadWriteLock().readLock().lock();
		try {
			final Page page = sparsePageList.get(index);
			if (null != page) {
				return page;
			}
		} finally {
			sparsePageList.getReadWriteLock().readLock().unlock();
		}

		// The read lock was released before taking the write lock, so another thread may have
		// filled the slot meanwhile; checking again keeps a single page per index.
		sparsePageList.getReadWriteLock().writeLock().lock();
		try {
			// check if a materialized page was added after read lock was released
			Page page = sparsePageList.get(index);
			if (null != page) {
				return page;
			}

			// no materialized page exists. 
			log.info("Materializing page at index " + index);

			page = new MaterializedPage(index);

			// add page box
			sparsePageList.set(index, page);

			// The page is stored before initialization, so code running inside initializePage
			// finds it in the slot. The returned future is kept with the page, not awaited, so the
			// page may still be filling when returned.
			((MaterializedPage) page).initialization = doInitializePage(index);

			return page;
		} finally {
			sparsePageList.getReadWriteLock().writeLock().unlock();
		}
	}

	private Future<Page> doInitializePage(final int index) {
		// Stops the same thread from re-entering while the provider runs: if initializePage
		// materializes another page, that inner page gets a null future, which materialize() wraps
		// in an already completed one.
		if (isInitializing.get() != null) {
			// avoid that outside code enters this method recursively
			return null;
		}
		isInitializing.set(true);

		try {
			log.info("Initializing page at index " + index);
	
			return getContentProvider().initializePage(index);
		} finally {
			// Cleared in finally so a failing provider does not block later initializations on
			// this thread.
			isInitializing.set(null);
		}
	}

	/**
	 * Retrieves a page if it has been materialized, otherwise result is
	 * <code>null</code>. The index is not validated.
	 * 
	 * @param index
	 *            index of the page
	 * @return page
	 */
	Page getPageIfMaterialized(final int index) {
		// Returns the raw slot without creating a page; BasicVirtualPage relies on this so size
		// and mod count queries do not force materialization.
		sparsePageList.getReadWriteLock().writeLock().lock();
		try {
			return sparsePageList.get(index);
		} finally {
			sparsePageList.getReadWriteLock().writeLock().unlock();
		}
	}

	@Override
	public void disposePage(final int index) {
		sparsePageList.getReadWriteLock().writeLock().lock();
		try {
			sparsePageList.clear(index);
		} finally {
			sparsePageList.getReadWriteLock().writeLock().unlock();
		}
	}

	public SparseDocumentContentProvider getContentProvider() {
		// Materializing a page or sizing an unmaterialized one throws this until
		// setContentProvider has been called.
		if (null == contentProvider) {
			throw new IllegalStateException("The content provider has not yet been set");
		}
		return contentProvider;
	}

	@Override
	public void setContentProvider(final SparseDocumentContentProvider contentProvider) {
		// Set once only: a second call throws even for the same provider, while passing null
		// leaves it unset.
		if (null != this.contentProvider) {
			throw new IllegalStateException("The content provider has already been set");
		}
		this.contentProvider = contentProvider;
	}
}
