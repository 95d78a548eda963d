/*
 * Marks page segments that can be told which page currently owns them.
 */
package com.belsatro.jadice.document.internal;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;

public interface PageAwarePageSegment extends PageSegment {

	void setCurrentPage(Page page);
}
