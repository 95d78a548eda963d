/*
 * Checks that LeporelloList splits a source EventList into folds of three elements and, once the
 * source holds ten, into folds of nine built from folds of three. Consistency listeners on the
 * outer list and on its folds fail the test on any malformed change event. A fold fetched early is
 * read again later to show it keeps following the source.
 */
package com.belsatro.util.base.internal.glazedlists;

import static org.junit.Assert.assertEquals;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.impl.testing.ListConsistencyListener;

import java.util.Arrays;

import org.junit.Test;

public class LeporelloListTest {
	private static void check(Object list) {
		ListConsistencyListener.install((EventList<?>) list).setPreviousElementTracked(false);
	}

	/**
	 * Renders a fold as its start and end index followed by its own toString, for example 3-5[c,
	 * d, e].
	 */
	private static String fold(Object fold) {
		final LeporelloList.Fold<?, ?> f = (LeporelloList.Fold<?, ?>) fold;
		return f.getStartIndex() + "-" + f.getEndIndex() + f;
	}

	@Test
	public void foldsFollowTheSource() {
		final EventList<String> source = new BasicEventList<String>();
		final LeporelloList<String> leporello = new LeporelloList<String>(3, source);
		check(leporello);

		source.add("a");
		source.add("b");
		source.add("c");
		assertEquals("[a, b, c]", leporello.toString());

		source.add("d"); // one more than a fold holds: folded
		assertEquals(2, leporello.size());
		final Object second = leporello.get(1);
		check(leporello.get(0));
		check(leporello.get(1));

		source.add("e");
		source.add(0, "z"); // shifts c from the first fold into the second
		assertEquals("0-2[z, a, b]", fold(leporello.get(0)));
		assertEquals("3-5[c, d, e]", fold(leporello.get(1)));
		// Removing a and renaming z to y leaves y, b, c, d, e, so the fold kept from before the
		// insert now spans indices 3 to 4.
		source.remove(1);
		source.set(0, "y");
		assertEquals("3-4[d, e]", fold(second));

		source.addAll(Arrays.asList("f", "g", "h", "i", "j"));
		// ten elements: folds of nine, made of folds of three
		assertEquals("0-8[[y, b, c], [d, e, f], [g, h, i]]", fold(leporello.get(0)));
		assertEquals("9-9[[j]]", fold(leporello.get(1)));
		check(leporello.get(1));
		source.add("k");
		assertEquals("9-10[[j, k]]", fold(leporello.get(1)));
	}
}
