/*
 * Shows the store's results in a single-selection list, filtered by the matcher editor taken from
 * the buttons panel. Selecting an entry sends that result to the ResultPanel; clearing the
 * selection shows no result. Glazed Lists keeps both the list model and the selection model in
 * step with the filtered list.
 */
package com.belsatro.jadice.document.internal.render.debug.gui;

import com.belsatro.jadice.document.internal.render.debug.DebugResult;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.matchers.MatcherEditor;
import ca.odell.glazedlists.swing.EventListModel;
import ca.odell.glazedlists.swing.EventSelectionModel;

import java.awt.BorderLayout;
import ca.odell.glazedlists.util.concurrent.Lock;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ListPanel extends JPanel {
  private static final long serialVersionUID = 1L;

  public ListPanel(final ResultPanel resultPanel, ResultStore store, MatcherEditor<? super DebugResult> listFilterMatcherEditor) {
    final EventList unfilteredResultList = store.getResultsList();

    final Lock unfilteredReadLock = unfilteredResultList.getReadWriteLock().readLock();

    FilterList filterList = null;
    
    // The filtered view is built while holding the source list's read lock, so no other thread can
    // add or clear results while it copies the current contents.
    unfilteredReadLock.lock();
    try {
      filterList = new FilterList(store.getResultsList(), listFilterMatcherEditor);
    } finally {
      unfilteredReadLock.unlock();
    }
    
    final EventListModel model;
    final Lock readLock = filterList.getReadWriteLock().readLock();
    readLock.lock();
    try {
      model = new EventListModel(filterList);
    } finally {
      readLock.unlock();
    }
    final JList jList = new JList(model);
    
    // The selection model works on the filtered list, so a selected index always refers to a
    // visible entry.
    final EventSelectionModel debugResultsSelectionModel = new EventSelectionModel(filterList);
    debugResultsSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    debugResultsSelectionModel.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        // With single selection, the selected list holds at most one element, so element 0 is the
        // chosen result.
        if (debugResultsSelectionModel.isSelectionEmpty()) {
          resultPanel.showResult(null);
        } else {
          resultPanel.showResult((DebugResult) debugResultsSelectionModel.getSelected().get(0));
        }
      }
    });

    jList.setSelectionModel(debugResultsSelectionModel);
    setLayout(new BorderLayout());
    add(jList, BorderLayout.CENTER);
  }
}
