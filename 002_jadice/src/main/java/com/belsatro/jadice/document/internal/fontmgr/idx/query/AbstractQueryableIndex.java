/*
 * Runs any Query against the index from getInternalFontIndex while holding the read side of the
 * lock from getLock, so queries may overlap with each other but not with a holder of the write
 * lock.
 */
package com.belsatro.jadice.document.internal.fontmgr.idx.query;

import com.belsatro.jadice.document.internal.fontmgr.idx.FontIndex;
import com.belsatro.jadice.document.internal.fontmgr.idx.InternalFontIndex;

import java.util.concurrent.locks.ReadWriteLock;

public abstract class AbstractQueryableIndex implements FontIndex {
	@Override
	public Match[] query(final Query query) throws IllegalArgumentException {
		if (query == null) {
			throw new IllegalArgumentException("query must not be null");
		}
		// The read lock is released in finally, so an exception thrown by find still frees it.
		getLock().readLock().lock();
		try {
			return query.find(getInternalFontIndex());
		} finally {
			getLock().readLock().unlock();
		}
	}

	protected abstract ReadWriteLock getLock();

	protected abstract InternalFontIndex getInternalFontIndex();
}
