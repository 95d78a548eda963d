/*
 * Checks that InterceptableList keeps refused elements out of the wrapped list, both for addAll at
 * the end and at an index; both interceptors refuse empty strings.
 */
package com.belsatro.util.base.collections;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class InterceptableListTest {
	@Test
	public void refusedAddsAreNotObservedAndRemovalsFromACopyOnWriteListAre() {
		final List<String> seen = new ArrayList<String>();
		final List<String> list = new InterceptableList<String>(new ObservableList<String>(
				new CopyOnWriteArrayList<String>(), new AbstractListObserver<String>() {
					@Override
					public void elementAdded(int index, String element) {
						seen.add("+" + element + "@" + index);
					}

					@Override
					public void elementRemoved(int index, String element) {
						seen.add("-" + element + "@" + index);
					}
				}), new AbstractListInterceptor<String>() {
			@Override
			public boolean approveAdd(int index, String element) {
				return !element.isEmpty();
			}
		});

		list.addAll(Arrays.asList("a", "", "b", "c"));
		list.remove("b");
		list.removeAll(Arrays.asList("a", "c"));

		// The empty string never reaches the list, so a, b and c are logged at 0, 1 and 2;
		// removing b leaves [a, c], and the expected log has removeAll reporting c at 1 before a
		// at 0.
		assertEquals("[+a@0, +b@1, +c@2, -b@1, -c@1, -a@0]", seen.toString());
		assertEquals(0, list.size());
	}

	@Test
	public void addAllAtIndexSkipsRefusedElements() {
		List<String> list = new InterceptableList<String>(new ArrayList<String>(Arrays.asList("x")),
				new AbstractListInterceptor<String>() {
					@Override
					public boolean approveAdd(int index, String element) {
						return !element.isEmpty();
					}
				});
		// Inserting at 1 into [x] with the empty string refused puts b straight after a, so a
		// refused element leaves no gap.
		list.addAll(1, Arrays.asList("a", "", "b"));
		assertEquals(Arrays.asList("x", "a", "b"), list);
	}
}
