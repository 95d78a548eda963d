/*
 * Unites the results of several sub-queries. Every font handle returned by any part appears once,
 * with the scores from all parts that returned it added up. Parts run in array order against the
 * same index.
 */
package com.belsatro.jadice.document.internal.fontmgr.idx.query;

import com.belsatro.jadice.document.internal.fontmgr.idx.InternalFontIndex;

import java.util.ArrayList;
import java.util.List;

public class OrQuery extends Query {
	private final Query[] parts;

	public OrQuery(final Query... parts) {
		if (parts == null) {
			throw new IllegalArgumentException("parts must not be null");
		}
		if (parts.length == 0) {
			throw new IllegalArgumentException(
					"or query must contain at least one element");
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
		final List<Match> result = new ArrayList<Match>();
		for(final Query query : parts) {
			// The parts' Match objects go into the result as they are, and later scores are added
			// into them, so those objects change in place. Example: handle 3 with 0.5 from one
			// part and 1.0 from another ends at 1.5.
			for(final Match newMatch : query.find(index)) {
				boolean validMatch = false;
				for(int x = 0; x < result.size(); x++) {
					final Match lastMatch = result.get(x);
					if(newMatch.fontHandle == lastMatch.fontHandle) {
						validMatch = true;
						// match already exists -> combine scoring
						lastMatch.score += newMatch.score;
					}
				}
				if(!validMatch) {
					result.add(newMatch);
				}
			}
		}
		// No hits gives a new empty array here rather than NO_MATCHES.
		return result.toArray(new Match[result.size()]);
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(" (");
		for (int i = 0; i < parts.length;) {
			sb.append(parts[i]);
			if (++i < parts.length) {
				sb.append(" OR ");
			}
		}
		sb.append(") ");
		return sb.toString();
	}
}
