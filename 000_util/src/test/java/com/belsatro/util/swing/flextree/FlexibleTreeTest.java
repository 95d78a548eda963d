/*
 * Builds a FlexibleTree from a module that is both content and label provider, and checks the
 * resulting TreeModel. The input becomes the root and its children come from an EventList. Other
 * nodes are leaves, and labels come from the label provider. The second test changes that list off
 * the event dispatch thread and expects the model to show the new child and report one insertion
 * at its index.
 */
package com.belsatro.util.swing.flextree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.Test;

public class FlexibleTreeTest {
	/**
	 * JUnit creates a new test instance for each test, so each test starts from a list holding a
	 * and b.
	 */
	private final EventList<Object> rootChildren = GlazedLists.eventListOf((Object) "a", "b");

	/**
	 * Children for "root" only; every node labelled in brackets.
	 */
	private class Module implements TreeContentProvider, TreeLabelProvider {
		public boolean hasChildren(TreePath path) {
			// True only for the node root, which is why b is a leaf.
			return "root".equals(path.getLastPathComponent());
		}

		public EventList<? extends Object> getChildren(TreePath path) {
			return rootChildren;
		}

		public void updateLabel(TreePath path, StyledDocument doc) throws BadLocationException {
			doc.insertString(doc.getLength(), "[" + path.getLastPathComponent() + "]", null);
		}
	}

	/**
	 * Set in one event dispatch thread task and read in a later one.
	 */
	private FlexibleTree tree;

	private void onEDT(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	@Test
	public void showsTheNodesItsContentProviderGives() throws Exception {
		onEDT(new Runnable() {
			public void run() {
				tree = new FlexibleTree();
				tree.addModule(new Module());
				tree.setInput("root");
				TreeModel m = tree.getModel();
				assertEquals("root", m.getRoot());
				assertEquals(2, m.getChildCount("root"));
				assertEquals("b", m.getChild("root", 1));
				assertFalse(m.isLeaf("root"));
				assertTrue(m.isLeaf("b"));
				// The label provider appends b in brackets to an empty document, giving [b].
				assertEquals("[b]", tree.convertValueToText("b", false, false, true, 2, false));
				assertEquals(new TreePath("root"), tree.getRootPath());
			}
		});
	}

	@Test
	public void followsChangesOfTheChildrenList() throws Exception {
		final List<TreeModelEvent> inserted = new ArrayList<TreeModelEvent>();
		onEDT(new Runnable() {
			public void run() {
				tree = new FlexibleTree();
				tree.addModule(new Module());
				tree.setInput("root");
				// Reads the root's children once before the listener is added.
				tree.getModel().getChildCount("root");
				tree.getModel().addTreeModelListener(new TreeModelListener() {
					public void treeNodesInserted(TreeModelEvent e) {
						inserted.add(e);
					}

					public void treeNodesChanged(TreeModelEvent e) {
					}

					public void treeNodesRemoved(TreeModelEvent e) {
					}

					public void treeStructureChanged(TreeModelEvent e) {
					}
				});
			}
		});
		// changed off the event dispatch thread, as background loaders do
		rootChildren.add(1, "c");
		// Runs after the off-thread insert of c at index 1. By then the model reports three
		// children with c second, plus one insertion event for child index 1.
		onEDT(new Runnable() {
			public void run() {
				assertEquals(3, tree.getModel().getChildCount("root"));
				assertEquals("c", tree.getModel().getChild("root", 1));
				assertEquals(1, inserted.size());
				assertArrayEquals(new int[]{1}, inserted.get(0).getChildIndices());
			}
		});
	}
}
