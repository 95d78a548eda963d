/*
 * Base query type; only this package can implement or call find.
 */
package com.belsatro.jadice.document.internal.fontmgr.idx.query;

import com.belsatro.jadice.document.internal.fontmgr.idx.InternalFontIndex;

public abstract class Query {

	abstract Match[] find(InternalFontIndex index);
}
