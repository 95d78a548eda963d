package com.belsatro.util.base.internal.glazedlists;

import ca.odell.glazedlists.AbstractEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.TransformedList;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventAssembler;

import java.util.ArrayList;
import java.util.List;

/**
 * Folds a long list like a leporello: a source of at most <code>foldSize</code> elements is shown
 * as is, a longer one as {@link Fold}s of consecutive source elements, each again holding at most
 * <code>foldSize</code> elements or folds. The list and its folds follow the source's changes and
 * fire list events for them. Read-only.
 * 
 * @param <E> the source's element type
 */
public class LeporelloList<E> extends TransformedList<E, Object> {
	private final int foldSize;
	/** The fold spanning the whole source; its children are this list's elements. */
	private Fold<E, Object> root;

	public LeporelloList(int foldSize, EventList<E> source) {
		super(source);
		this.foldSize = foldSize;
		root = new Fold<E, Object>(this, 0, capacityFor(source.size()));
		source.addListEventListener(this);
	}

	/**
	 * @return the smallest power of the fold size (at least the fold size) holding n elements
	 */
	private int capacityFor(int n) {
		int capacity = foldSize;
		while (capacity < n)
			capacity *= foldSize;
		return capacity;
	}

	@Override
	public int size() {
		return root.size();
	}

	@Override
	public Object get(int index) {
		return root.get(index);
	}

	@Override
	protected boolean isWritable() {
		return false;
	}

	@Override
	public void listChanged(ListEvent<E> listChanges) {
		// the source's size before the change and the first index changed
		int oldSize = source.size();
		int first = Integer.MAX_VALUE;
		while (listChanges.nextBlock()) {
			final int length = listChanges.getBlockEndIndex() - listChanges.getBlockStartIndex() + 1;
			first = Math.min(first, listChanges.getBlockStartIndex());
			if (listChanges.getType() == ListEvent.INSERT)
				oldSize -= length;
			else if (listChanges.getType() == ListEvent.DELETE)
				oldSize += length;
		}
		listChanges.reset();

		updates.beginEvent(true);
		if (capacityFor(source.size()) == root.capacity) {
			root.apply(listChanges, oldSize, first, updates);
		} else {
			// another folding depth: all children are replaced
			final int oldCount = root.count(oldSize);
			if (oldCount > 0)
				updates.addDelete(0, oldCount - 1);
			root.dispose();
			root = new Fold<E, Object>(this, 0, capacityFor(source.size()));
			if (root.size() > 0)
				updates.addInsert(0, root.size() - 1);
		}
		updates.commitEvent();
	}

	@Override
	public void dispose() {
		root.dispose();
		super.dispose();
	}

	/**
	 * A run of consecutive source elements, as a list of these elements or, for long runs, of
	 * folds. A fold covers a fixed range of source indices; its elements are those of the source
	 * present in this range.
	 * 
	 * @param <S> the source's element type
	 * @param <T> the fold's element type: the source's element type or a fold
	 */
	public static class Fold<S, T> extends AbstractEventList<T> {
		private final LeporelloList<S> owner;
		private final int start;
		private final int capacity;
		/** The child folds; <code>null</code> if this fold holds source elements. */
		private final List<Fold<S, Object>> folds;

		Fold(LeporelloList<S> owner, int start, int capacity) {
			super(owner.getPublisher());
			readWriteLock = owner.getReadWriteLock();
			this.owner = owner;
			this.start = start;
			this.capacity = capacity;
			if (capacity > owner.foldSize) {
				folds = new ArrayList<Fold<S, Object>>();
				for (int i = 0; i < count(owner.source.size()); i++)
					folds.add(newChild(i));
			} else {
				folds = null;
			}
		}

		private Fold<S, Object> newChild(int i) {
			final int childCapacity = capacity / owner.foldSize;
			return new Fold<S, Object>(owner, start + i * childCapacity, childCapacity);
		}

		/**
		 * @return the number of source elements in this fold for a source of the given size
		 */
		private int length(int sourceSize) {
			return Math.max(0, Math.min(sourceSize - start, capacity));
		}

		/**
		 * @return the number of this fold's elements for a source of the given size
		 */
		private int count(int sourceSize) {
			final int childCapacity = capacity / owner.foldSize;
			return null == folds ? length(sourceSize) : (length(sourceSize) + childCapacity - 1) / childCapacity;
		}

		/**
		 * @return the source index of this fold's first element
		 */
		public int getStartIndex() {
			return start;
		}

		/**
		 * @return the source index of this fold's last element
		 */
		public int getEndIndex() {
			return start + length(owner.source.size()) - 1;
		}

		@Override
		public int size() {
			return count(owner.source.size());
		}

		@SuppressWarnings("unchecked")
		@Override
		public T get(int index) {
			if (null != folds)
				return (T) folds.get(index);
			if (index < 0 || index >= size())
				throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
			return (T) owner.source.get(start + index);
		}

		/**
		 * Follows a change of the source, reporting this fold's own changes to <code>out</code>.
		 * 
		 * @param oldSize the source's size before the change
		 * @param first the first source index changed
		 */
		void apply(ListEvent<S> listChanges, int oldSize, int first, ListEventAssembler<?> out) {
			if (null == folds) {
				applyToElements(listChanges, oldSize, out);
				return;
			}
			final int oldCount = folds.size();
			final int newCount = size();
			final int kept = Math.min(oldCount, newCount);
			for (int i = 0; i < kept; i++) {
				final Fold<S, Object> fold = folds.get(i);
				if (fold.start + fold.capacity > first) {
					fold.updates.beginEvent(true);
					fold.apply(listChanges, oldSize, first, fold.updates);
					fold.updates.commitEvent();
				}
			}
			// the last kept fold changes its end index if it grew or shrank
			if (kept > 0) {
				final Fold<S, Object> last = folds.get(kept - 1);
				if (last.length(oldSize) != last.length(owner.source.size()))
					out.addUpdate(kept - 1);
			}
			for (int i = oldCount - 1; i >= newCount; i--)
				folds.remove(i).dispose();
			if (oldCount > newCount)
				out.addDelete(newCount, oldCount - 1);
			for (int i = oldCount; i < newCount; i++)
				folds.add(newChild(i));
			if (newCount > oldCount)
				out.addInsert(oldCount, newCount - 1);
		}

		/**
		 * Replays the source's changes one by one on this fold's range: an insert or delete before
		 * the range shifts an element in at one end and out at the other.
		 */
		private void applyToElements(ListEvent<S> listChanges, int oldSize, ListEventAssembler<?> out) {
			int size = oldSize;
			while (listChanges.next()) {
				final int index = listChanges.getIndex();
				final int length = length(size);
				final boolean inRange = index < start + capacity;
				if (listChanges.getType() == ListEvent.INSERT) {
					size++;
					if (inRange && size > start) {
						out.addInsert(Math.max(index - start, 0));
						if (length == capacity)
							out.addDelete(capacity);
					}
				} else if (listChanges.getType() == ListEvent.DELETE) {
					size--;
					if (inRange && length > 0) {
						out.addDelete(Math.max(index - start, 0));
						if (size >= start + capacity)
							out.addInsert(capacity - 1);
					}
				} else if (inRange && index >= start) {
					out.addUpdate(index - start);
				}
			}
			listChanges.reset();
		}

		public void dispose() {
			if (null != folds)
				for (Fold<S, Object> fold : folds)
					fold.dispose();
		}
	}
}
