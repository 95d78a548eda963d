/*
 * Walks a binary tree of styles breadth first, starting at the index's style root node, and scores
 * the font handles held by the DataNode leaves it reaches. At each inner node, a style named in
 * the query follows only the true branch. Any other style always follows the false branch, and
 * under WEAK matching it also follows the true branch, counting one non-matching style on that
 * path. Leaves reached with no non-matching style get the full score, and the others get a share
 * that shrinks as the count grows. A handle reached by several paths keeps its highest score.
 */
package com.belsatro.jadice.document.internal.fontmgr.idx.query;

import com.belsatro.jadice.document.internal.fontmgr.idx.FontIndex;
import com.belsatro.jadice.document.internal.fontmgr.idx.InternalFontIndex;
import com.belsatro.jadice.document.internal.fontmgr.idx.style.DataNode;
import com.belsatro.jadice.document.internal.fontmgr.idx.style.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class FontStyleQuery extends Query {
	public static enum MatchType {
		EXACT, WEAK
	}

	private final FontIndex.Style[] styles;
	private float score = 1.0f;
	/**
	 * The default WEAK lets fonts with extra, unrequested styles through at a reduced score; EXACT
	 * never enters a true branch for an unrequested style.
	 */
	private MatchType matchType = MatchType.WEAK;

	/**
	 * Pairs a tree node with the number of unrequested styles taken on the path that led to it.
	 */
	private static final class NodeEntry {
		private final Node<Integer> node;
		private final int nonMatchingStyleCount;

		public NodeEntry(Node<Integer> node, int nonMatchingStyleCount) {
			this.node = node;
			this.nonMatchingStyleCount = nonMatchingStyleCount;
		}

		public Node<Integer> getNode() {
			return node;
		}

		public int getNonMatchingStyleCount() {
			return nonMatchingStyleCount;
		}

		@Override
		public String toString() {
			return "NodeEntry [node=" + node + ", nonMatchingStyleCount="
					+ nonMatchingStyleCount + "]";
		}
	}

	public FontStyleQuery(FontIndex.Style... styles) {
		if (styles == null) {
			throw new IllegalArgumentException("styles must not be null");
		}
		if (styles.length == 0) {
			throw new IllegalArgumentException(
					"at least one style must be specified");
		}
		for (int i = 0; i < styles.length; i++) {
			if (styles[i] == null) {
				throw new IllegalArgumentException("styles[" + i
						+ "] must not be null");
			}
		}
		this.styles = styles;
	}

	public FontStyleQuery(MatchType matchType, FontIndex.Style... styles) {
		this(styles);
		// The delegated constructor runs first, so the styles are checked before matchType.
		if (matchType == null) {
			throw new IllegalArgumentException("matchType must not be null");
		}
		this.matchType = matchType;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public float getScore() {
		return score;
	}

	public void setMatchType(MatchType matchType) {
		this.matchType = matchType;
	}

	public MatchType getMatchType() {
		return matchType;
	}

	public FontIndex.Style[] getStyles() {
		return styles;
	}

	public boolean hasStyle(final FontIndex.Style style) {
		if (style != null) {
			for (final FontIndex.Style s : styles) {
				if (style.equals(s)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	Match[] find(InternalFontIndex index) {
		final Queue<NodeEntry> queue = new LinkedList<NodeEntry>();
		final Node<Integer> fontStyleIndexNode = index.getFontStyleIndexNode();
		final int indexedCharacteristicsCount = fontStyleIndexNode
				.getIndexedCharacteristicsCount();
		queue.add(new NodeEntry(fontStyleIndexNode, 0));
		final List<Match> result = new ArrayList<Match>();
		NodeEntry nodeEntry;
		while ((nodeEntry = queue.poll()) != null) {
			final Node<Integer> node = nodeEntry.getNode();
			if (node instanceof DataNode) {
				// we've reached a terminal node
				float score;
				if(nodeEntry.getNonMatchingStyleCount() == 0) {
					score = this.score;
				} else {
					// Example: with 4 indexed characteristics, a score of 1.0 and one non-matching
					// style, the result is 1.0 / 4 * 3 = 0.75; the division is done in float
					// because this.score is a float.
					score = this.score / indexedCharacteristicsCount * (indexedCharacteristicsCount - nodeEntry.getNonMatchingStyleCount());
				}
				final Collection<Integer> handles = node.getData();
				// While the result is still empty, the handles are added without a duplicate
				// search; later leaves merge their handles by handle value.
				if (result.size() == 0) {
					// first pass... a more or less direct conversion of the
					// nodes result
					for (Integer i : handles) {
						result.add(new Match(i, score));
					}
				} else {
					// so, this is a font that conforms to the style but also to
					// another style, so we need to add the result to the
					// current one
					for (Integer i : handles) {
						boolean validMatch = false;
						for (Match m : result) {
							if (m.fontHandle == i) {
								validMatch = true;
								// Unlike AndQuery and OrQuery, repeated hits keep the best score
								// rather than adding scores together.
								m.score = Math.max(m.score, score);
							}
						}
						if (!validMatch) {
							result.add(new Match(i, score));
						}
					}
				}
			} else {
				if (isSpecified(node)) {
					// select style
					queue.add(new NodeEntry(node.getTrueNode(), nodeEntry.getNonMatchingStyleCount()));
				} else {
					// unspecified style -> go both ways
					if (matchType == MatchType.WEAK) {
						queue.add(new NodeEntry(node.getTrueNode(), nodeEntry.getNonMatchingStyleCount() + 1));
					}
					queue.add(new NodeEntry(node.getFalseNode(), nodeEntry.getNonMatchingStyleCount()));
				}
			}
		}
		// No leaf with handles gives the shared empty array.
		if (result.size() == 0) {
			return Matches.NO_MATCHES;
		} else {
			return result.toArray(new Match[result.size()]);
		}
	}

	/**
	 * Compares by identity (==) with the node's style, while hasStyle uses equals.
	 */
	protected boolean isSpecified(Node<Integer> node) {
		for (FontIndex.Style s : styles) {
			if (s == node.getStyle()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(" STYLES " + matchType + ":(");
		for (int i = 0; i < styles.length;) {
			sb.append(styles[i]);
			if (++i < styles.length) {
				sb.append(" AND ");
			}
		}
		sb.append(") ");
		return sb.toString();
	}
}
