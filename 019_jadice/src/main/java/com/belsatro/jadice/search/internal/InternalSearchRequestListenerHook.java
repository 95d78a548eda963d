package com.belsatro.jadice.search.internal;

import com.belsatro.jadice.search.CharSequenceMatcher;
import com.belsatro.jadice.search.Result;
import com.belsatro.jadice.search.SearchRequest;

/**
 * A collection of the "internal" listeners used to report search results and search progress.
 */
public interface InternalSearchRequestListenerHook {
	public void foundResult(Result r);

	/**
	 * Called with the current page, the total page count and the request's current state.
	 */
	public void progress(int page, int pageCount, SearchRequest.SearchState progress);

	public CharSequenceMatcher getCharSequenceMatcher();
}
