/*
 * Shows search results as a vertical stack of boxes, one per page that has hits, each with a
 * 100x100 thumbnail of that page and a single-selection list of the page's results. A GroupingList
 * over the incoming results forms the groups. A listener on that GroupingList inserts, refreshes
 * or removes boxes at the same indexes, so child component i always shows group i. Every group
 * list shares one LeadSelectionTracker, which clears the previously used list when another one is
 * clicked and tells registered SelectionListeners when the selected result changes.
 */
package com.belsatro.jadice.appbase.search.advanced;

import com.belsatro.jadice.search.Result;
import com.belsatro.jadice.swing.thumbnailview.BasicThumbnailRenderer;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GroupingList;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A vertical list of result previews. Results that belong to the same document's page are grouped and only one preview
 * image is shown for these.
 */
public class PreviewResultList extends JComponent {

	/**
	 * {@link PreviewResultList.SelectionListener}s are notified about the last touched result.
	 * The touched result is the (last) selected result or <code>null</code> if all were deselected (e.g. by using
	 * CTRL key combination).
	 */
	public interface SelectionListener extends EventListener {
		void selectionChanged(final Result result);
	}

	/**
	 * Tracks which group list was used last and which result it reported, across all group lists
	 * of this component.
	 */
	private final class LeadSelectionTracker implements ListSelectionListener {
		private JList lastList;
		private Result lastResult;

		@Override
		public void valueChanged(final ListSelectionEvent e) {
			final JList source = (JList)e.getSource();
			// Selection moved into another group's list, so the old list is cleared to keep only
			// one group selected.
			if(lastList != source) {
				if(lastList != null) {
					// clearSelection re-enters valueChanged while lastList still points to the old
					// list, so listeners may first receive null before the newly selected result
					// is reported.
					lastList.clearSelection();
				}
				lastList = source;
			}

			final Result selectedResult;
			if(lastList != null) {
				selectedResult = (Result)lastList.getSelectedValue();
			} else {
				selectedResult = null;
			}

			// Compared by identity: selecting the same result object again, or staying deselected,
			// notifies no one.
			if(lastResult != selectedResult) {
				final Iterator<SelectionListener> iterator = Arrays.asList(listeners.getListeners(SelectionListener.class)).iterator();
				while(iterator.hasNext()) {
					SelectionListener listener = iterator.next();
					listener.selectionChanged(selectedResult);
				}
			}
			lastResult = selectedResult;
		}
	}

	/**
	 * Stripes unselected rows white on even indexes and light blue-grey on odd ones; selected rows
	 * keep the selection colours set by the superclass.
	 */
	private final class AlternatingListCellRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(final JList list, final Object value, final int index,
			final boolean isSelected, final boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			if(!isSelected) {
				if((index % 2) == 0) {
					setBackground(Color.WHITE);
				} else {
					setBackground(new Color(242, 245, 249));
				}
			}
			return this;
		}
	}

	/**
	 * One box per page: the thumbnail of the page shared by all its results, plus a list of those
	 * results.
	 */
	private class Group extends JComponent {
		private static final long serialVersionUID = 1L;

		private final JList	list;

		public Group(final List<Result> results) {
			setBackground(Color.WHITE);
			setLayout(new GridBagLayout());

			final BasicThumbnailRenderer thumbnailRenderer = new BasicThumbnailRenderer(new Dimension(100, 100));
			thumbnailRenderer.setBackground(Color.WHITE);
			// All results of a group share the same page object, so the first one is enough to
			// pick the thumbnail.
			thumbnailRenderer.setPage(results.get(0).getPage());

			GridBagConstraints gbc;
			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.gridwidth = 210;
			gbc.gridheight = 210;
			gbc.anchor = GridBagConstraints.NORTH;

			add(thumbnailRenderer, gbc);

			// Default relative grid position places the list to the right of the thumbnail;
			// weightx 1 with horizontal fill gives it the remaining width.
			gbc = new GridBagConstraints();
			gbc.weightx = 1.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;

			list = new JList(results.toArray());
			list.setCellRenderer(new AlternatingListCellRenderer());
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// The shared tracker is what coordinates selection between boxes.
			list.addListSelectionListener(leadSelectionTracker);
			list.setBackground(Color.WHITE);

			add(list, gbc);
			setBorder(new LineBorder(new Color(223, 223, 223), 1));
		}

		public JList getList() {
			return list;
		}
	}

	private static final long				serialVersionUID		= 1L;
	/**
	 * Groups in the order set by the grouping comparator; child component indexes mirror this
	 * list.
	 */
	private final EventList<List<Result>>	results;

	private final ListSelectionListener	leadSelectionTracker	= new LeadSelectionTracker();

	private final EventListenerList				listeners				= new EventListenerList();

	public PreviewResultList(final EventList<Result> plainResults) {
		// Two results share a group when getPage returns the same object for both. Otherwise they
		// are ordered by the first position of their page in plainResults.
		results = new GroupingList<Result>(plainResults, new Comparator<Result>() {
			@Override
			public int compare(final Result o1, final Result o2) {
				if(o1.getPage() == o2.getPage()) {
					return 0;
				}
				// Groups are ordered by where their page first occurs. For pages [A, B, A, C] the
				// first indexes are A=0, B=1, C=3, giving groups A (2 results), B, C. Each
				// comparison scans plainResults linearly.
				return firstIndexOfPage(plainResults, o1) - firstIndexOfPage(plainResults, o2);
			}
		});

		setBackground(Color.WHITE);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// Initial boxes are added in group order so that component i matches group i before any
		// list events arrive.
		final Iterator<List<Result>> iterator = results.iterator();
		while(iterator.hasNext()) {
			List<Result> resultList = iterator.next();
			add(createGroupComponent(resultList));
		}

		results.addListEventListener(new ListEventListener<List<Result>>() {
			@Override
			public void listChanged(final ListEvent<List<Result>> listChanges) {
				while(listChanges.nextBlock()) {
					switch(listChanges.getType()) {
						case ListEvent.INSERT:
							for (int i = listChanges.getBlockStartIndex(); i <= listChanges.getBlockEndIndex(); i++) {
								// Inserting at i keeps the component order equal to the group
								// order.
								add(createGroupComponent(results.get(i)), i);
							}
							break;
						case ListEvent.UPDATE:
							for (int i = listChanges.getBlockStartIndex(); i <= listChanges.getBlockEndIndex(); i++) {
								final List<Result> list = results.get(i);
								// The list gets a fixed snapshot of the group's results; the
								// thumbnail is left unchanged.
								final Object[] listData = list.toArray();

								final Group group = getGroup(i);
								group.getList().setModel(new AbstractListModel() {
									private static final long serialVersionUID = 1L;

									@Override
									public int getSize() {
										return listData.length;
									}

									@Override
									public Object getElementAt(final int index) {
										return listData[index];
									}
								});
							}
							break;
						case ListEvent.DELETE:
							// Each removal shifts later children down, so the block's start index
							// is removed repeatedly. For a block spanning 2..4, child 2 is removed
							// three times.
							final int index = listChanges.getBlockStartIndex();
							for (int i = index; i <= listChanges.getBlockEndIndex(); i++) {
								remove(index);
							}
							break;
						default:
							break;
					}
				}
				// Re-lays out the stack after boxes were added, replaced or removed.
				validate();
			}
		});
	}

	/**
	 * Assumes every child component is a Group, which holds because only Group boxes are added.
	 */
	private Group getGroup(final int i) {
		return (Group) getComponent(i);
	}

	/**
	 * Returns the index of the first result whose page is the same object as the given result's
	 * page, or -1 if there is none.
	 */
	private static int firstIndexOfPage(final List<Result> list, final Result result) {
		for (int i = 0; i < list.size(); i++) {
			if(list.get(i).getPage() == result.getPage()) {
				return i;
			}
		}
		return -1;
	}

	private Group createGroupComponent(final List<Result> resultList) {
		return new Group(resultList);
	}

	/**
	 * Removes the specified <code>listener</code>.
	 * 
	 * @param listener
	 */
	public void removeSelectionListener(final SelectionListener listener) {
		listeners.remove(SelectionListener.class, listener);
	}

	/**
	 * Adds a {@link PreviewResultList.SelectionListener} that is
	 * notified about the last touched result.
	 * The touched result is the (last) selected result or <code>null</code> if all were deselected (e.g. by using
	 * CTRL key combination).
	 * 
	 * @param listener
	 */
	public void addSelectionListener(final SelectionListener listener) {
		listeners.add(SelectionListener.class, listener);
	}
}
