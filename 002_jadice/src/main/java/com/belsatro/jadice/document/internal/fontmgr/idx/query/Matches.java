/*
 * Static helpers for Match arrays: the shared empty result, comparators by score and by handle,
 * in-place sorts in both directions, selection of the top-scored entries, building matches from
 * handle arrays, and text descriptions of a match looked up through a font manager. The private
 * constructor keeps the class from being instantiated.
 */
package com.belsatro.jadice.document.internal.fontmgr.idx.query;

import com.belsatro.jadice.document.internal.fontmgr.FontData;
import com.belsatro.jadice.document.internal.fontmgr.FontManagerImpl;
import com.belsatro.jadice.document.internal.fontmgr.FontStreamReference;
import com.belsatro.jadice.document.internal.model.font.IFont;
import com.belsatro.util.base.collections.Comparators;

import java.util.Arrays;
import java.util.Comparator;

public class Matches {
	/**
	 * It has length zero, so one instance serves every empty result.
	 */
	public final static Match[] NO_MATCHES = new Match[0];
	public final static Comparator<Match> BY_SCORE_COMPARATOR = new MatchByScoreComparator();
	public final static Comparator<Match> BY_FONT_HANDLE_COMPARATOR = new MatchByFontHandleComparator();

	public static final class MatchByScoreComparator implements Comparator<Match> {
		@Override
		public int compare(Match o1, Match o2) {
			// Float.compareTo orders NaN above every other value and -0.0 below 0.0, unlike the <
			// operator.
			return Float.valueOf(o1.score).compareTo(Float.valueOf(o2.score));
		}
	}

	public static final class MatchByFontHandleComparator implements Comparator<Match> {
		@Override
		public int compare(Match o1, Match o2) {
			return Integer.valueOf(o1.fontHandle).compareTo(Integer.valueOf(o2.fontHandle));
		}
	}

	public static void sortByScore(Match[] matches) {
		if (matches == null) {
			throw new IllegalArgumentException("matches must not be null");
		}
		Arrays.sort(matches, BY_SCORE_COMPARATOR);
	}

	public static void sortByScoreDescending(Match[] matches) {
		if (matches == null) {
			throw new IllegalArgumentException("matches must not be null");
		}
		Arrays.sort(matches, Comparators.invert(BY_SCORE_COMPARATOR));
	}

	public static void sortByFontHandle(Match[] matches) {
		if (matches == null) {
			throw new IllegalArgumentException("matches must not be null");
		}
		Arrays.sort(matches, BY_FONT_HANDLE_COMPARATOR);
	}

	public static void sortByFontHandleDescending(Match[] matches) {
		if (matches == null) {
			throw new IllegalArgumentException("matches must not be null");
		}
		Arrays.sort(matches, Comparators.invert(BY_FONT_HANDLE_COMPARATOR));
	}

	/**
	 * Returns the highest scored matches. 
	 * 
	 * @param matches must not be null and must not be empty (at least one entry necessary)
	 * 
	 * @return the highest scored matches, or the passed in matches if they are all equal scored
	 */
	public static Match[] topScored(final Match[] matches) {
		if(matches == null) {
			throw new IllegalArgumentException("matches must not be null");
		}
		if(matches.length < 1) {
			throw new IllegalArgumentException("matches must not be empty");
		}
		// A single entry is returned as it is, without sorting.
		if(matches.length == 1) {
			// optimize trivial case
			return matches;
		}
		// Sorts the caller's array in place, so the caller sees it reordered even when a copy is
		// returned. Example: scores 0.9, 0.5, 0.9 become 0.9, 0.9, 0.5; at x = 2 the score drops,
		// so the first two entries are copied out. When all scores are equal, the same array
		// object is returned.
		sortByScoreDescending(matches);
		float maxScore = matches[0].score;
		
		for(int x = 1; x < matches.length; x++) {
			if(maxScore > matches[x].score) {
				// we have a higher score than the current match
				return Arrays.copyOfRange(matches, 0, x);
			}
		}
		return matches;
	}
	
	/**
	 * A null array throws. An empty array gives NO_MATCHES. Otherwise every handle gets the same
	 * score, in input order.
	 */
	public static Match[] toMatchArray(final int[] fontHandles, float score) {
		if (fontHandles == null) {
			throw new IllegalArgumentException("fontHandles must not be null");
		}
		if (fontHandles.length == 0) {
			return NO_MATCHES;
		}
		final Match[] result = new Match[fontHandles.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = new Match(fontHandles[i], score);
		}
		return result;
	}

	private Matches() {
	}

	/**
	 * Looks up the font by handle. A missing font yields a message naming the handle instead of an
	 * exception.
	 */
	public static String getMatchInfo(FontManagerImpl fontManager, Match match) {
		final StringBuilder sb = new StringBuilder();
		final IFont font = fontManager.getFont(match.fontHandle);
		if(font != null) {
			final String defaultFontName = font.getDescriptor().getDefaultFontName();
			sb.append("Match score=" + match.score + ", defaultFontName=" + defaultFontName);
		} else {
			sb.append("No font for font handle "+match.fontHandle);
		}
		return sb.toString();
	}
	
	/**
	 * Each line starts with a newline and four spaces. The loader line appears only when font data
	 * exists, and the stream line only when it also has a reference.
	 */
	public static String getDetailedMatchInfo(FontManagerImpl fontManager, Match match) {
		final StringBuilder sb = new StringBuilder();
		sb.append("\n    "+getMatchInfo(fontManager, match));
		final FontData data = fontManager.getFontData(match.fontHandle);
		if(data != null) {
			sb.append("\n    Loader: "+data.getFontLoaderIdentifier());
			final FontStreamReference ref = data.getFontStreamReference();
			if(ref != null) {
				sb.append("\n    Stream reference: "+ref.getName());
			}
		}
		return sb.toString();
	}

}
