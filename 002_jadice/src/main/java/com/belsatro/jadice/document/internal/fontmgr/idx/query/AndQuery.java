/*
 * Intersects the results of several sub-queries. A font handle survives only if every part returns
 * it, and its score becomes the sum of the scores the parts gave it. Parts run in array order
 * against the same index. The sums are written into the Match objects returned by the first part,
 * so those objects are changed in place.
 */
package com.belsatro.jadice.document.internal.fontmgr.idx.query;

import com.belsatro.jadice.document.internal.fontmgr.idx.InternalFontIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class AndQuery extends Query {
	private final Query[] parts;

	public AndQuery(final Query... parts) {
		if (parts == null) {
			throw new IllegalArgumentException("parts must not be null");
		}
		if (parts.length == 0) {
			throw new IllegalArgumentException(
					"and query must contain at least one element");
		}
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] == null) {
				throw new IllegalArgumentException("parts[" + i
						+ "] must not be null");
			}
		}
		this.parts = parts;
	}

	@Override
	Match[] find(InternalFontIndex index) {
		// Stays null until the first part has run; after that it holds the matches still alive.
		List<Match> lastResult = null;
		for(Query query : parts) {
			final Match[] newResult = query.find(index);
			if(lastResult == null) {
				// first iteration -> build up a new List of Matches...
				lastResult = new ArrayList<Match>(Arrays.asList(newResult));
			} else {
				// next iteration -> remove all previous Matches that do not occur in the newResult
				// and add up the scores for matches having the same fontHandle
				final Iterator<Match> it = lastResult.iterator();
				while(it.hasNext()) {
					final Match lastMatch = it.next();
					boolean validMatch = false;
					for(Match newMatch : newResult) {
						// Example: the first part gives handle 5 with 1.0 and the second gives
						// handle 5 with 0.5, so handle 5 ends at 1.5; a handle 7 returned only by
						// the first part is removed.
						if(newMatch.fontHandle == lastMatch.fontHandle) {
							validMatch = true;
							lastMatch.score += newMatch.score;
						}
					}
					if(!validMatch) {
						it.remove();
					}
				}
			}
		}
		// If every handle was removed, the shared empty array is returned instead of a new one.
		if(lastResult != null && lastResult.size() > 0) {
			return lastResult.toArray(new Match[lastResult.size()]);
		} else {
			return Matches.NO_MATCHES;
		}
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(" (");
		// i is advanced inside the body so that " AND " goes only between parts, never after the
		// last.
		for (int i = 0; i < parts.length;) {
			sb.append(parts[i]);
			if (++i < parts.length) {
				sb.append(" AND ");
			}
		}
		sb.append(") ");
		return sb.toString();
	}
}
