/*
 * Checks IntervalTree, here keyed by intervals of floats: its views, removal through an iterator,
 * and polling an empty tree.
 */
package com.belsatro.jadice.document.internal.text.bbsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Iterator;

import org.junit.Test;

public class IntervalTreeTest {
	private static IntervalTree.Interval<Float> span(final float min, final float max) {
		return new IntervalTree.Interval<Float>() {
			public Float getMin() { return min; }
			public Float getMax() { return max; }
		};
	}

	@Test
	public void iteratorRemovesTheReturnedEntryAndEmptyTreesIterate() {
		final IntervalTree<Float, String> tree = new IntervalTree<Float, String>();
		// All three views of an empty tree print as [].
		assertEquals("[][][]", "" + tree.keySet() + tree.entrySet() + tree.values());
		for (int i = 0; i < 3; i++)
			tree.put(span(i, i + 1), "v" + i);
		final Iterator<String> it = tree.values().iterator();
		assertEquals("v0", it.next());
		// remove drops the element last returned by next, so after v0 and v2 are removed only v1
		// is left.
		it.remove();
		assertEquals("v1", it.next());
		assertEquals("v2", it.next());
		it.remove();
		assertEquals("[v1]", tree.values().toString());
	}

	@Test
	public void pollingAnEmptyTreeGivesNull() {
		final IntervalTree<Float, String> tree = new IntervalTree<Float, String>();
		tree.put(span(0, 1), "v0");
		assertEquals("v0", tree.pollFirstEntry().getValue());
		// Polling an emptied tree, or its key set, gives null instead of throwing.
		assertNull(tree.pollFirstEntry());
		assertNull(tree.navigableKeySet().pollLast());
	}
}
