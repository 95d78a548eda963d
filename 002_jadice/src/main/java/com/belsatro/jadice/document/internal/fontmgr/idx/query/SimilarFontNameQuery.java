package com.belsatro.jadice.document.internal.fontmgr.idx.query;

import com.belsatro.jadice.document.internal.fontmgr.idx.FontIndex;
import com.belsatro.jadice.document.internal.fontmgr.idx.InternalFontIndex;
import com.belsatro.jadice.document.internal.fontmgr.idx.name.RegisteredFonts;
import com.belsatro.util.base.Numbers;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Scores the exact name plus names within a bounded Levenshtein distance; each font keeps only the
 * score of its best name.
 */
public class SimilarFontNameQuery extends Query {
	private final static QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(SimilarFontNameQuery.class);
	private final String name;
	private final FontIndex.FontNameType fontNameType;
	private float score = 1.0f;
	private float perfectMatchLift = 0.0f;

	public SimilarFontNameQuery(String name, int perfectMatchLift) {
		this(name, null, perfectMatchLift);
	}
	
	public SimilarFontNameQuery(String name) {
		this(name, null);
	}

	public SimilarFontNameQuery(String name, FontIndex.FontNameType fontNameType) {
		this(name, fontNameType, 0);
	}

	public SimilarFontNameQuery(String name, FontIndex.FontNameType fontNameType,
			int perfectMatchLift) {
		if (name == null) {
			throw new IllegalArgumentException("name must not be null");
		}
		this.name = name;
		this.fontNameType = fontNameType;
		// The int lift is stored as a float and only added to exact hits.
		this.perfectMatchLift = perfectMatchLift;
	}

	public void setScore(final float score) {
		this.score = score;
	}

	public float getScore() {
		return score;
	}

	public String getName() {
		return name;
	}

	@Override
	Match[] find(InternalFontIndex index) {
		// the actual match is obviously the MAXIMUM SCORE, that means a font gets ONLY
		// SCORED FOR THE HIGHEST MATCHING NAME.

		final Map<String, RegisteredFonts> fontNameIndex = index.getFontNameIndex();
		final List<Match> result = new ArrayList<Match>();

		// first find exact matches to which you get the maximum score
		// if the index contains a RegisteredFonts object (list of fonts)
		// registered to this name -> add to the results
		final RegisteredFonts registeredFontsForName = fontNameIndex.get(name);
		if (registeredFontsForName != null) {
			int[] handles;
			if (fontNameType != null) {
				handles = registeredFontsForName.get(fontNameType);
			} else {
				handles = registeredFontsForName.all();
			}
			// a perfect match is guaranteed the maximum of the elements result. therefore "lift" the score
			// to be above the result for partial matches
			final float scoreLift = score + perfectMatchLift;
			for (final int fontHandle : handles) {
				result.add(new Match(fontHandle, scoreLift));
			}
		}

		// here we've got some tweakable magic
		// define how much distance
		// of a maximum of x percent per name part is allowed
		final char[] queryName = name.toCharArray();
		// About 30% of the query length, clamped to 3..10. Example: length 5 gives 1, raised to 3;
		// 20 gives 6; 40 gives 12, cut to 10.
		final int maxAllowedDistance = Numbers.clamp((int) (queryName.length * 0.3), 3, 10);

		// the hitPercentage is associated to each single mismatched letter
		// of a query. in order to normalize we're committing to maxAllowedDistance
		// mismatched characters.
		// in a word: if maxAllowedDistance is 10, each mismatched char is
		// associated a maximum score of 10%
		final float singleHitScore = score / maxAllowedDistance;
		
		for (final String indexName : fontNameIndex.keySet()) {
			// Without this skip the exact name would get distance 0 and a full score without the
			// lift.
			if (indexName.equals(name)) {
				// this must be covered in the first case (perfect match)
				continue;
			}
			final char[] indexNameChars = indexName.toCharArray();
			// Calculate the distance between the char arrays of the names. The
			// distance is not only the number of changes between characters, but
			// insertion or deletion of characters is taken into the result.
			// A lower value means "more similar". Left 0 is a perfect match.
			//
			// the maxAllowedDistance is used to skip the whole processing if it's
			// predetermined to be greater the distance in some cases
			final int distance = computeDistance(indexNameChars, queryName, maxAllowedDistance);
			if (distance != -1) {
				// as we are using the levenshtein distance metric to determine a match here we 
				// have to keep in mind that the number of hits are reversely proportional to the 
				// actual score we add to a font.
				//
				// so for example the maxAllowed distance between two names is 10
				// and actually the distance is 3. This means that seven chars of a similar name are scored 
				// with 'singleHitScore'
				
				final float score = singleHitScore * (maxAllowedDistance - distance);

				if (LOG.isDebugEnabled()) {
					LOG.debug("found possible match '" + indexName
							+ "' for '" + name + "' with a distance of "
							+ distance);
				}
				final RegisteredFonts allPossibleFonts = fontNameIndex.get(indexName);
				if(allPossibleFonts != null) {
					final int[] handles;
					if (fontNameType != null) {
						handles = allPossibleFonts.get(fontNameType);
					} else {
						handles = allPossibleFonts.all();
					}
					if (handles.length != 0) {
						// since we're handing out the scores and not looking for doubles 
						// we won't get into a situation where a partial match produces 
						// a greater score than the same query resulting in a perfect match 
						for (final int fontHandle : handles) {
							boolean known = false;
							for(final Match m : result) {
								if(m.fontHandle == fontHandle) {
									known = true;
									// Max rather than sum, so a font registered under several
									// similar names is counted once, at its best.
									m.score = Math.max(m.score, score);
								}
							}
							if(!known) {
								result.add(new Match(fontHandle, score));
							}
						}
					}					
				}
			}
		}
		
		if(result.size() == 0) {
			return Matches.NO_MATCHES;
		}
		
		return result.toArray(new Match[result.size()]);	}

	protected static int min(final int a, final int b, final int c) {
		return Math.min(a, Math.min(b, c));
	}

	protected int computeDistance(final char[] x, final char[] y,
			final int threshold) {
		// The full matrix is kept so the trace message can print it; that is (x+1)*(y+1) ints per
		// index name.
		int[][] distance = new int[x.length + 1][y.length + 1];

		for (int i = 0; i < x.length + 1; i++) {
			distance[i][0] = i;
		}
		for (int j = 0; j < y.length + 1; j++) {
			distance[0][j] = j;
		}

		for (int i = 1; i < x.length + 1; i++) {
			// here's the tricky/fast part:
			// keep track of the lowest value of the current
			// row, that means, the lowest distance we calculated so far. if the
			// lowest value is higher than threshold, we can safely skip the
			// rest of this
			int rowLowestValue = 900;
			
			for (int j = 1; j < y.length + 1; j++) {
				int cost = 0;
				if (x[i - 1] != y[j - 1]) {
					cost = 1;
				}
				
				final int minimum = min(distance[i - 1][j] + 1, //deletion
						distance[i][j - 1] + 1,//insertion
						distance[i - 1][j - 1] + cost);//substitution
				distance[i][j] = minimum;
				rowLowestValue = Math.min(rowLowestValue, minimum);
			}
			
			// check if we can determine a mismatch
			if(rowLowestValue > threshold) {
				return -1;
			}
		}

		final int result = distance[x.length][y.length];
		// Built only when tracing, since it formats the whole matrix.
		if(LOG.isTraceEnabled()) {
			LOG.trace(createLevenshteinTraceMessage(x, y, distance, result));
		}
		// The last cell can still exceed the threshold when no row did; -1 means no match.
		return (result > threshold ? -1 : result);
	
	}

	private String createLevenshteinTraceMessage(final char[] x, final char[] y, final int[][] distance,
			final int result) {
		final StringBuilder sb = new StringBuilder();
		sb.append("Levenshtein Distance calculation:\n");
		sb.append(String.format("%20s -> %20s: %d", new String(x), new String(y), result));
		sb.append("\n");
		sb.append("      ");
		for (int i = 0; i < y.length; i++) {
			sb.append(y[i] + "  ");
		}
		sb.append("\n");
		for (int i = 0; i < distance.length; i++) {
			if(i != 0) {
				sb.append(x[i-1] + " ");
			} else {
				sb.append("  ");
			}
			for (int j = 0; j < distance[i].length; j++) {
				sb.append(String.format("%2d ", distance[i][j]));
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "SimilarFontNameQuery " //
				+ "[name=" + name //
				+ (fontNameType != null ? ", fontNameType=" + fontNameType : "")//
				+ "]";
	}
}
