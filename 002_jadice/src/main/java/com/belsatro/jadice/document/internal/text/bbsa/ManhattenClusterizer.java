package com.belsatro.jadice.document.internal.text.bbsa;

import com.belsatro.jadice.document.internal.text.Glyph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Use this class to incrementally (via {@link #add(Glyph)}) cluster letters (with rectangular bounds registered in a
 * {@link IntervalTree}) together. This class is aware of original glyph locations and can reproduce them to aggregate
 * them into {@link Cluster}s.
 * </p>
 * 
 */
class ManhattenClusterizer {

	/**
	 * <p>
	 * This is a special implementation of {@link IntervalTree.Interval} used to perform lookups into the
	 * {@link IntervalTree}. This class snapshots the initial values provided by the given {@link IntervalTree.Interval}
	 * so it does not suffer from changes; if the used {@link IntervalTree.Interval} changes its values for min/max the
	 * given object can be reused.
	 * </p>
	 * 
	 * @see ManhattenClusterizer#mergeCuster(Cluster, Cluster, boolean)
	 * @see Cluster
	 */
	private static class SpanSnapshot implements IntervalTree.Interval<Float> {

		/**
		 * Captured once at construction, so a later merge that grows the source interval leaves
		 * this key unchanged.
		 */
		private final float min;
		private final float max;

		public SpanSnapshot(IntervalTree.Interval<Float> interval) {
			min = interval.getMin().floatValue();
			max = interval.getMax().floatValue();
		}

		@Override
		public Float getMin() {
			return Float.valueOf(min);
		}

		@Override
		public Float getMax() {
			return Float.valueOf(max);
		}

		/**
		 * <p>
		 * Compare, as {@link #equals(Object)} does not receive a typed
		 * parameter. Checks the given {@code interval}'s min and max to be equal to this object's min and max.
		 * </p>
		 * 
		 * @param interval
		 *          Object to compare
		 * @return {@code true} if both minimums and both maximums are equal
		 */
		public boolean equals(IntervalTree.Interval<Float> interval) {
			// This overloads equals rather than overriding equals(Object). It is chosen only when
			// the argument's static type is an Interval.
			final float rightMin = interval.getMin().floatValue();
			final float rightMax = interval.getMax().floatValue();

			return ((rightMin == min) && (rightMax == max));
		}

		@Override
		public String toString() {
			return "[" + min + "..." + max + "]";
		}
	}

	/**
	 * The known clusters, grouped by their interval.
	 */
	private final IntervalTree<Float, List<Cluster>> clusters = new IntervalTree<>();

	/**
	 * This expansion factor is used to perform lookups in the {@code clusters} instance. To account for white space
	 * between letters, we perform it on an expanded interval rather than a direct lookup.
	 */
	private final float expansionFactor;

	/**
	 * <p>
	 * Creates a new, empty {@link ManhattenClusterizer}
	 * </p>
	 * 
	 * @param factor
	 *          Expansion factor to use on this {@link ManhattenClusterizer} instance.
	 */
	public ManhattenClusterizer(float factor) {
		expansionFactor = factor;
	}

	/**
	 * <p>
	 * Convenience method to search for {@link Cluster}s in the intervals added and returns the {@link Cluster}s and not
	 * lists.
	 * </p>
	 * 
	 * @param interval
	 *          The interval the lookup looks up. Beware that not because there's a list in this class' interval that
	 *          every list will have a {@link Cluster} somewhere in this range! The list is always treaded as a whole,
	 *          not honoring the search condition inside the list.
	 * @return A list (may be empty, never {@code null}) of {@link Cluster}s
	 * @see IntervalTree#search(com.belsatro.jadice.document.internal.text.bbsa.IntervalTree.Interval)
	 */
	private Collection<Cluster> search(IntervalTree.Interval<Float> interval) {
		final ArrayList<Cluster> list = new ArrayList<>();
		// Every list whose interval overlaps is added whole, so callers must still test each
		// cluster themselves.
		for (List<Cluster> set : clusters.search(interval)) {
			list.addAll(set);
		}

		return list;
	}

	/**
	 * <p>
	 * Removes the given cluster. Uses the {@link ManhattenClusterizer#clusters} map's equals method (from
	 * {@link Cluster}).
	 * </p>
	 * 
	 * @param cluster
	 *          The {@link Cluster} to remove, ({@link Cluster#equals(Object)}.
	 * @return {@code true} if at least one element got removed, {@code false} otherwise.
	 */
	private boolean remove(Cluster cluster) {
		// The cluster is used as its own key, so this must run before its interval changes.
		// Otherwise its list is not found.
		final List<Cluster> set = clusters.get(cluster);
		if ((null != set) && set.remove(cluster)) {
			if (set.isEmpty()) {
				// Empty lists are dropped so that hasContent reports only real clusters.
				clusters.remove(cluster);
			}

			return true;
		}

		return false;
	}

	/**
	 * <p>
	 * Add a cluster to the set of known clusters inside this clusterizer
	 * </p>
	 * 
	 * @param cluster
	 *          The cluster to add
	 */
	private void add(Cluster cluster) {
		// Clusters with identical intervals share one list under a single key.
		List<Cluster> set = clusters.get(cluster);
		if (null == set) {
			set = new ArrayList<>();
			clusters.put(cluster, set);
		}

		set.add(cluster);
	}

	/**
	 * <p>
	 * This method uses the given {@link Glyph} to create a new {@link Cluster} and to accumulate these together if
	 * possible.
	 * </p>
	 * 
	 * <p>
	 * The basic idea that this method is based on is:
	 * </p>
	 * 
	 * <p>
	 * Check if any of the clusters (and which of them) tread this new cluster as part of themselves. In other words, the
	 * question is: Are the bounds intersecting regarding the height of all letters (and their x-height/baseline)?
	 * </p>
	 * 
	 * <p>
	 * The quality of the "match" is subject to: 1. Thickness of the intersecting rectangle - 2. Difference between
	 * height/bottom and height/top (allowing letters of a smaller portion to match pretty well)
	 * </p>
	 * 
	 * @param glyph
	 *          The glyph to add to existing clusters.
	 */
	public void add(Glyph glyph) {
		final Cluster newCluster = new Cluster(glyph, expansionFactor);
		Cluster bestCandidate = null;
		// Starting at 0 means a candidate with zero or negative quality is never chosen. The glyph
		// then forms its own cluster.
		float bestQuality = 0.0f;

		for (Cluster candidate : search(newCluster)) {
			// The interval search only narrows the candidates by range. xIntersects is the test
			// that actually decides.
			if (candidate.xIntersects(newCluster)) {
				final float quality = determineMatchQuality(candidate, newCluster);

				if (quality > bestQuality) {
					bestCandidate = candidate;
					bestQuality = quality;
				}
			}
		}

		if (null != bestCandidate) {
			// No pre-removal is needed, because newCluster was never registered.
			mergeCuster(newCluster, bestCandidate, false);
		} else {
			// if I got a new entry, just add it to the sparse arrays
			add(newCluster);
		}
	}

	/**
	 * <p>
	 * Determines the quality of a "match" if two clusters would merge. The basic idea for this is to check the "height"
	 * of the x-height (yes, that's not correct, but it works pretty fine) of two clusters, added to the
	 * intersecting height of both clusters.
	 * </p>
	 * 
	 * <p>
	 * Basically the figure returned by this method contains:
	 * </p>
	 * 
	 * <ul>
	 * <li>A factor for the x-height difference, 1.0 for equal x-heights and lower the more they differ</li>
	 * 
	 * <li>A factor of at most 1.0 for the vertical intersection</li>
	 * 
	 * <li>No factor for x-location, as that's basically covered by the interval tree's
	 * {@link IntervalTree#search(com.belsatro.jadice.document.internal.text.bbsa.IntervalTree.Interval)} method</li>
	 * </ul>
	 * 
	 * @param left
	 *          A {@link Cluster}
	 * @param right
	 *          Another {@link Cluster}
	 * @return The resulting "quality" value (may be negative)
	 */
	private float determineMatchQuality(Cluster left, Cluster right) {
		final float xTop = left.getXTop();
		final float xBottom = left.getXBottom();
		final float thatxTop = right.getXTop();
		final float thatxBottom = right.getXBottom();

		final float max = Math.max(thatxBottom, xBottom);
		final float min = Math.min(thatxTop, xTop);

		// raw is the overlap of the two x-bands and is negative when they are disjoint. Example:
		// bands 0..10 and 4..12 give raw = 10 - 4 = 6.
		final float raw = min - max;
		final float xHeight = Math.min(left.getXHeight(), right.getXHeight());

		final float bottomTopWeight = Math.min(raw, xHeight) / xHeight;
		// This divides by the right cluster's x-height, so the result is not symmetric. Example:
		// x-heights 10 and 8 with raw 6 give 6/8 + (1 - 2/8) = 1.5.
		final float heightWeight = 1.0f - (Math.abs(left.getXHeight() - right.getXHeight()) / right.getXHeight());

		return bottomTopWeight + heightWeight;
	}

	/**
	 * <p>
	 * Merges two clusters together. The given best cluster stays in the map and grows; if its interval changes it is
	 * re-registered under the new interval.
	 * </p>
	 * 
	 * @param that
	 *          The cluster to merge into the best known previous candidate, may get removed (see below).
	 * @param best
	 *          The best match for the given cluster. The {@code best} cluster stays in the cluster map while
	 *          {@code that} might be removed.
	 * @param preRemove
	 *          {@code true} if {@code that} cluster should be removed from the map before merging.
	 */
	private void mergeCuster(Cluster that, Cluster best, boolean preRemove) {
		if (preRemove) {
			remove(that);
		}

		// The old interval must be snapshotted before merge. Merging may grow best, and the old
		// key is the only way to find the list that holds it.
		final SpanSnapshot range = new SpanSnapshot(best);
		best.merge(that);

		// If the interval is unchanged, best stays registered where it is.
		if (!range.equals(best)) {
			final List<Cluster> set = clusters.get(range);
			if (null != set) {
				// Only the old entry is unregistered here; best is then re-added under its new
				// interval.
				if (set.remove(best) && set.isEmpty()) {
					clusters.remove(range);
				}
			}

			add(best);
		}
	}

	/**
	 * <p>
	 * Checks all added clusters for on/overlapping areas to merge them together.
	 * </p>
	 * <p>
	 * <strong>Attention</strong>: This operation may change the contents of this {@link ManhattenClusterizer} as it
	 * might merge existing {@link Cluster}s.
	 * </p>
	 * 
	 * @return A list of {@link Cluster}s that contain the {@link Glyph}s in it.
	 */
	public List<Cluster> clusterize() {
		boolean restartLoop;
		do {
			restartLoop = false;

			// mergeCuster changes the map during iteration, so every merge restarts the full scan.
			// Each merge removes one cluster, so the loop ends once a pass finds no intersecting
			// pair.
			for (Map.Entry<IntervalTree.Interval<Float>, List<Cluster>> entry : clusters.entrySet()) {
				final IntervalTree.Interval<Float> interval = entry.getKey();
				final List<Cluster> list = entry.getValue();

				for (List<Cluster> candidates : clusters.search(interval)) {
					for (Cluster candidate : candidates) {
						for (Cluster that : list) {
							// The identity check is needed because a cluster's own interval search
							// also returns that cluster.
							if ((candidate != that) && candidate.xIntersects(that)) {
								mergeCuster(that, candidate, true);

								// restart all loops as we just modified the underlying collection
								restartLoop = true;
								// break candidate loop
								break;
							}
						}
						if (restartLoop) {
							// break underlying loop as well.
							break;
						}
					}
					if (restartLoop) {
						// break outer loop as well
						break;
					}
				}
				if (restartLoop) {
					// break outermost loop as well
					break;
				}
			}
		} while (restartLoop); // restart all loops from top to bottom

		// The initial capacity is the number of distinct intervals, which can be below the number
		// of clusters.
		final ArrayList<Cluster> list = new ArrayList<>(clusters.size());
		for (List<Cluster> set : clusters.values()) {
			list.addAll(set);
		}
		list.trimToSize();
		return list;
	}

	/**
	 * <p>
	 * Check if any content is inside the clusters collected during {@link #add(Glyph)}
	 * </p>
	 * 
	 * @return {@code true} if {@link #clusters} is not empty, {@code false} otherwise.
	 */
	public boolean hasContent() {
		return !clusters.isEmpty();
	}
}
