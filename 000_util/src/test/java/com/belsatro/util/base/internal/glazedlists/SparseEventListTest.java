/*
 * Drives a BasicSparseEventList through an InterceptableSparseEventList whose interceptor lets
 * empty slots be added and filled but refuses other changes. A recording listener on the view
 * captures each change as type, index and old value, together with the event's source list. This
 * shows that refused calls fire nothing and that listeners receive the sparse list itself.
 */
package com.belsatro.util.base.internal.glazedlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class SparseEventListTest {
	/** Records each change as "type@index:old" and the event's source list. */
	private static class Recorder implements ListEventListener<String> {
		final List<String> changes = new ArrayList<String>();
		Object sourceList;

		public void listChanged(ListEvent<String> e) {
			sourceList = e.getSourceList();
			while (e.next())
				changes.add(e.getType() == ListEvent.INSERT ? "insert@" + e.getIndex()
						: (e.getType() == ListEvent.UPDATE ? "update@" : "delete@") + e.getIndex() + ":" + e.getOldValue());
		}
	}

	/** Approves adding empty slots and filling them, refuses everything else. */
	private static class FillOnly implements EventListInterceptor<String> {
		public boolean approveAddElement(int index, String element) {
			return false;
		}

		public boolean approveAddElements(int index, Collection<? extends String> elements) {
			return true;
		}

		public boolean approveSetElement(int index, String oldElement, String newElement) {
			// A set passes only when the slot holds null, so the first set on slot 1 goes through
			// and the second is refused.
			return oldElement == null;
		}

		public boolean approveRemoveElement(int index, String element) {
			return false;
		}

		public boolean approveRemoveElements(Collection<? extends String> elements) {
			return false;
		}
	}

	@Test
	public void emptySlotsFireEventsAndReadAsNullElements() {
		final BasicSparseEventList<String> sparse = new BasicSparseEventList<String>();
		// The override makes the view read each empty slot as "empty" plus its index, while the
		// sparse list underneath still answers null.
		final InterceptableSparseEventList<String> view = new InterceptableSparseEventList<String>(sparse, new FillOnly()) {
			@Override
			public String getNullElement(int index) {
				return "empty" + index;
			}
		};
		final Recorder recorder = new Recorder();
		view.addListEventListener(recorder);

		view.addNulls(0, 2);
		view.set(1, "b");
		view.set(1, "c"); // refused: the slot is filled
		view.clear();     // refused
		// Called on the sparse list directly, so the view's interceptor plays no part. The slot
		// empties and the change is reported as an update whose old value is b.
		sparse.clear(1);

		assertEquals("[insert@0, insert@1, update@1:null, update@1:b]", recorder.changes.toString());
		// listeners see the sparse list itself, with null in empty slots
		assertSame(sparse, recorder.sourceList);
		assertNull(sparse.get(0));
		assertEquals("[empty0, empty1]", view.toString());
	}
}
