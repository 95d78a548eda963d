/*
 * Shows an object graph as a JTree whose TreeModel is built lazily from Node objects. The first
 * time Swing asks for a node's children, the node asks every content provider for an EventList,
 * joins the lists and creates a child Node for each element. Every Node is entered in an identity
 * map from value to Node, and the model methods use that map to find the node for the objects
 * Swing passes in. List changes and dynamic module callbacks are handed to the event dispatch
 * thread. There a node either diffs its children against the current lists or resets them, and
 * fires the matching TreeModelEvents. Disposing a node, which setInput does for the whole old
 * tree, releases its module registrations and list listeners and those of its loaded descendants.
 */
package com.belsatro.util.swing.flextree;

import com.belsatro.util.base.Disposable;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree whose nodes, labels and icons come from its {@link TreeModule}s: starting from the input
 * object as root, the {@link TreeContentProvider}s give each node's children, the
 * {@link TreeLabelProvider}s and {@link TreeIconProvider}s how it looks. Tree paths consist of the
 * objects themselves. The tree follows the changes of the children lists and what the
 * {@link DynamicTreeModule}s report.
 * <p>
 * Nodes are looked up by identity; an object shown at several places is asked about under the
 * path where it was loaded last.
 */
public class FlexibleTree extends JTree {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept in the order added; every per-type lookup filters this list, so earlier modules are
	 * asked first and, for icons, win.
	 */
	private final List<TreeModule> modules = new ArrayList<TreeModule>();

	/**
	 * Keyed by identity, so equal but distinct objects get separate nodes; a value shown twice
	 * maps to the node created last until dispose re-points it.
	 */
	private final Map<Object, Node> nodes = new IdentityHashMap<Object, Node>();

	/**
	 * fire walks these directly, as the anonymous model keeps no listeners itself.
	 */
	private final EventListenerList modelListeners = new EventListenerList();

	/**
	 * null while there is no input; replaced as a whole by setInput.
	 */
	private Node root;

	/**
	 * One shown object: its path, its children once asked for, and the registrations made for it.
	 */
	private final class Node implements DynamicTreeModule.TreeCallback, ListEventListener<Object> {
		final Node parent;
		final Object value;
		final TreePath path;
		final List<Disposable> registrations = new ArrayList<Disposable>();
		/**
		 * null until loadSources runs and again after detachSources.
		 */
		List<EventList<?>> sources;
		/**
		 * null until children() is first called or after reset; while null, list changes cause no
		 * update and getIndexOfChild answers -1.
		 */
		List<Node> children;
		/**
		 * Guarded by the node's monitor, since listChanged may run on any thread; true while an
		 * update waits on the EDT.
		 */
		boolean refreshQueued;
		/**
		 * Set first in dispose, so runnables queued earlier by onEDT are dropped and findNode
		 * skips this subtree.
		 */
		boolean disposed;

		Node(Node parent, Object value) {
			this.parent = parent;
			this.value = value;
			this.path = parent == null ? new TreePath(value) : parent.path.pathByAddingChild(value);
			// Entering the node replaces any earlier node of the same value.
			nodes.put(value, this);
			// Runs for every new node, including those created by update; the returned handles are
			// undone in dispose.
			for (DynamicTreeModule m : getTreeModules(DynamicTreeModule.class)) {
				Disposable d = m.registerTreeCallback(path, this);
				if (d != null)
					registrations.add(d);
			}
		}

		/**
		 * Before loading, a node is a leaf only when no content provider reports children, so the
		 * lists need not be fetched just to draw the expand handle.
		 */
		boolean isLeaf() {
			if (children != null)
				return children.isEmpty();
			for (TreeContentProvider p : getTreeModules(TreeContentProvider.class))
				if (p.hasChildren(path))
					return false;
			return true;
		}

		/**
		 * Reached through getChild and getChildCount; each child registers itself in the map and
		 * with the dynamic modules as it is created.
		 */
		List<Node> children() {
			if (children == null) {
				loadSources();
				children = new ArrayList<Node>();
				for (Object o : snapshot())
					children.add(new Node(this, o));
			}
			return children;
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		private void loadSources() {
			// Only providers reporting children are asked for a list, and a null list is skipped;
			// this node listens to each kept list so listChanged hears its changes.
			sources = new ArrayList<EventList<?>>();
			for (TreeContentProvider p : getTreeModules(TreeContentProvider.class))
				if (p.hasChildren(path)) {
					EventList list = p.getChildren(path);
					if (list != null) {
						list.addListEventListener(this);
						sources.add(list);
					}
				}
		}

		private List<Object> snapshot() {
			// Joins the lists in provider order, reading each under its own read lock; the copy is
			// then used without locks.
			List<Object> all = new ArrayList<Object>();
			for (EventList<?> list : sources) {
				list.getReadWriteLock().readLock().lock();
				try {
					all.addAll(list);
				} finally {
					list.getReadWriteLock().readLock().unlock();
				}
			}
			return all;
		}

		/**
		 * Brings the children in line with the source lists, keeping the nodes of the unchanged
		 * head and tail.
		 */
		void update() {
			// Example: old children a b c d and new values a x d give head 1 and tail 1, so b and
			// c are removed at index 1 and x inserted there. The tail bounds stop head and tail
			// overlapping: old a a and new a give head 1, tail 0.
			List<Object> values = snapshot();
			int head = 0, oldSize = children.size();
			while (head < oldSize && head < values.size() && children.get(head).value == values.get(head))
				head++;
			int tail = 0;
			while (tail < oldSize - head && tail < values.size() - head
					&& children.get(oldSize - 1 - tail).value == values.get(values.size() - 1 - tail))
				tail++;
			// Copied first, as clearing the sublist view would empty it too.
			List<Node> gone = new ArrayList<Node>(children.subList(head, oldSize - tail));
			children.subList(head, oldSize - tail).clear();
			// Removal is fired before insertion, so each event's indices match the list as it
			// stands when sent; removed nodes are disposed only after their event.
			fireChildren(this, head, gone, false);
			for (Node n : gone)
				n.dispose();
			List<Node> added = new ArrayList<Node>();
			for (Object o : values.subList(head, values.size() - tail))
				added.add(new Node(this, o));
			children.addAll(head, added);
			fireChildren(this, head, added, true);
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		private void detachSources() {
			if (sources != null)
				for (EventList list : sources)
					list.removeListEventListener(this);
			sources = null;
		}

		/**
		 * Forgets the children, so that they are asked for anew.
		 */
		void reset() {
			// The node itself stays registered; only its lists and loaded descendants are
			// released.
			detachSources();
			if (children != null)
				for (Node n : children)
					n.dispose();
			children = null;
		}

		void dispose() {
			disposed = true;
			for (Disposable d : registrations)
				d.dispose();
			registrations.clear();
			reset();
			// Removes only if the map still points at this node; then the first live node of the
			// same value, found depth-first from the root, takes over so lookups by value keep
			// working.
			if (nodes.remove(value, this)) {
				Node other = findNode(root, value);
				if (other != null)
					nodes.put(value, other);
			}
		}

		@Override
		public void listChanged(ListEvent<Object> listChanges) {
			// the lists may change on any thread: the snapshot is taken on the EDT
			synchronized (this) {
				// Any number of list events before the EDT runs yield one update; the flag is
				// cleared before updating so later changes queue another.
				if (refreshQueued)
					return;
				refreshQueued = true;
			}
			onEDT(new Runnable() {
				public void run() {
					synchronized (Node.this) {
						refreshQueued = false;
					}
					// When the children were never loaded or were reset, they are read afresh when
					// next asked for.
					if (children != null)
						update();
				}
			});
		}

		@Override
		public void nodeRefreshRequired() {
			onEDT(new Runnable() {
				public void run() {
					fireChanged(Node.this);
				}
			});
		}

		@Override
		public void childrenRefreshRequired() {
			onEDT(new Runnable() {
				public void run() {
					if (children != null) {
						// The lists are fetched again, as a provider may now return different
						// ones, then diffed against the old children.
						detachSources();
						loadSources();
						update();
					}
				}
			});
		}

		@Override
		public void childrenRefreshRequired(final List<?> changed) {
			onEDT(new Runnable() {
				public void run() {
					for (Object o : changed) {
						// The map gives the node last loaded for each object, not necessarily one
						// below this node.
						Node n = nodes.get(o);
						if (n != null)
							fireChanged(n);
					}
				}
			});
		}

		@Override
		public void subtreeRefreshRequired(final List<?> changed) {
			onEDT(new Runnable() {
				public void run() {
					for (Object o : changed) {
						Node n = nodes.get(o);
						if (n != null && !n.disposed) {
							// The node stays but its children are dropped; the structure change at
							// its path makes the tree ask for them anew.
							n.reset();
							fire(new TreeModelEvent(model, n.path), 3);
						}
					}
				}
			});
		}

		private void onEDT(final Runnable r) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Skipped when the node was disposed between the request and the EDT run.
					if (!disposed)
						r.run();
				}
			});
		}
	}

	private final TreeModel model = new TreeModel() {
		public Object getRoot() {
			return root == null ? null : root.value;
		}

		public Object getChild(Object parent, int index) {
			return nodes.get(parent).children().get(index).value;
		}

		public int getChildCount(Object parent) {
			Node n = nodes.get(parent);
			// Values not in the map count as childless leaves.
			return n == null ? 0 : n.children().size();
		}

		public boolean isLeaf(Object node) {
			Node n = nodes.get(node);
			return n == null || n.isLeaf();
		}

		public int getIndexOfChild(Object parent, Object child) {
			Node n = nodes.get(parent);
			// Uses only loaded children and never loads them.
			if (n != null && n.children != null)
				for (int i = 0; i < n.children.size(); i++)
					if (n.children.get(i).value == child)
						return i;
			return -1;
		}

		public void valueForPathChanged(TreePath path, Object newValue) {
			// not editable
		}

		public void addTreeModelListener(TreeModelListener l) {
			modelListeners.add(TreeModelListener.class, l);
		}

		public void removeTreeModelListener(TreeModelListener l) {
			modelListeners.remove(TreeModelListener.class, l);
		}
	};

	public FlexibleTree() {
		// Field initialisers such as model run only after JTree's constructor returns, so the
		// model is set afterwards.
		super((TreeModel) null);
		setModel(model);
		setShowsRootHandles(true);
		setCellRenderer(new DefaultTreeCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
					boolean expanded, boolean leaf, int row, boolean hasFocus) {
				// The superclass sets colours and the default icon; the text is then the module
				// label as HTML so bold and italic show, and the icon comes from the first icon
				// provider with a non-null answer, else the default stays.
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				TreePath path = pathOf(value);
				setText(toText(label(path), true));
				for (TreeIconProvider p : getTreeModules(TreeIconProvider.class)) {
					Icon icon = p.getIcon(path);
					if (icon != null) {
						setIcon(icon);
						break;
					}
				}
				return this;
			}
		});
	}

	public void addModule(TreeModule module) {
		// Going through setInput also clears the selection.
		modules.add(module);
		// the shown nodes are loaded anew, so that the module is asked about them too
		if (root != null)
			setInput(root.value);
	}

	public List<TreeModule> getTreeModules() {
		return Collections.unmodifiableList(modules);
	}

	/**
	 * The modules of the given type, in the order they were added.
	 */
	public <T> List<T> getTreeModules(Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (TreeModule m : modules)
			if (type.isInstance(m))
				result.add(type.cast(m));
		return result;
	}

	/**
	 * Shows the given object as the root; <code>null</code> shows nothing. The selection is
	 * cleared.
	 */
	public void setInput(Object input) {
		clearSelection();
		if (root != null)
			root.dispose();
		// Disposing the old root first releases all its registrations and listeners and empties
		// the map of its nodes.
		root = input == null ? null : new Node(null, input);
		// A structure change at the root path, or with a null path when there is no input.
		fire(new TreeModelEvent(model, root == null ? null : root.path), 3);
	}

	/**
	 * The path of the root, or <code>null</code> if there is no input.
	 */
	public TreePath getRootPath() {
		return root == null ? null : root.path;
	}

	@Override
	public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {
		// Plain text without HTML, for JTree's own uses of this method such as matching typed
		// prefixes.
		return value == null ? "" : toText(label(pathOf(value)), false);
	}

	private TreePath pathOf(Object value) {
		Node n = nodes.get(value);
		// A value not in the map gets a one-element path.
		return n != null ? n.path : new TreePath(value);
	}

	/**
	 * Depth-first through loaded children only.
	 */
	private Node findNode(Node n, Object value) {
		if (n == null || n.disposed)
			return null;
		if (n.value == value)
			return n;
		if (n.children != null)
			for (Node c : n.children) {
				Node f = findNode(c, value);
				if (f != null)
					return f;
			}
		return null;
	}

	private StyledDocument label(TreePath path) {
		StyledDocument doc = new DefaultStyledDocument();
		try {
			// Each label provider edits the same document in turn; if none adds text, the label is
			// String.valueOf of the object.
			for (TreeLabelProvider p : getTreeModules(TreeLabelProvider.class))
				p.updateLabel(path, doc);
			if (doc.getLength() == 0)
				doc.insertString(0, String.valueOf(path.getLastPathComponent()), null);
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
		return doc;
	}

	/**
	 * The document's text; as HTML with its italic and bold runs if asked for and there are any.
	 */
	private static String toText(StyledDocument doc, boolean html) {
		try {
			String plain = doc.getText(0, doc.getLength());
			if (!html)
				return plain;
			StringBuilder sb = new StringBuilder("<html>");
			boolean styled = false;
			for (int pos = 0; pos < doc.getLength();) {
				Element run = doc.getCharacterElement(pos);
				// The last character element ends one past the length, at the document's implied
				// newline, so the end is clamped.
				int end = Math.min(run.getEndOffset(), doc.getLength());
				AttributeSet a = run.getAttributes();
				boolean italic = StyleConstants.isItalic(a), bold = StyleConstants.isBold(a);
				styled |= italic || bold;
				// & is escaped first so the later escapes are not doubled.
				String text = doc.getText(pos, end - pos).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				sb.append(bold ? "<b>" : "").append(italic ? "<i>" : "").append(text)
						.append(italic ? "</i>" : "").append(bold ? "</b>" : "");
				pos = end;
			}
			// Example: "ab" with b bold gives "<html>a<b>b</b></html>"; a label without bold or
			// italic runs is returned as plain, unescaped text.
			return styled ? sb.append("</html>").toString() : plain;
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}

	private void fireChanged(Node n) {
		// The root has no parent index, so its change is reported with just its path.
		if (n.parent == null) {
			fire(new TreeModelEvent(model, n.path), 0);
		} else {
			int index = n.parent.children == null ? -1 : n.parent.children.indexOf(n);
			// A node no longer among its parent's children fires nothing.
			if (index >= 0)
				fire(new TreeModelEvent(model, n.parent.path, new int[]{index}, new Object[]{n.value}), 0);
		}
	}

	private void fireChildren(Node parent, int first, List<Node> changed, boolean inserted) {
		if (changed.isEmpty())
			return;
		int[] indices = new int[changed.size()];
		Object[] values = new Object[changed.size()];
		for (int i = 0; i < indices.length; i++) {
			// Indices run consecutively from first, matching the contiguous block update removes
			// or inserts.
			indices[i] = first + i;
			values[i] = changed.get(i).value;
		}
		fire(new TreeModelEvent(model, parent.path, indices, values), inserted ? 1 : 2);
	}

	/**
	 * @param kind 0 changed, 1 inserted, 2 removed, 3 structure changed
	 */
	private void fire(TreeModelEvent e, int kind) {
		// last to first, as DefaultTreeModel does: the UI's listener before the tree's own
		TreeModelListener[] listeners = modelListeners.getListeners(TreeModelListener.class);
		for (int i = listeners.length - 1; i >= 0; i--) {
			TreeModelListener l = listeners[i];
			switch (kind) {
			case 0:
				l.treeNodesChanged(e);
				break;
			case 1:
				l.treeNodesInserted(e);
				break;
			case 2:
				l.treeNodesRemoved(e);
				break;
			default:
				l.treeStructureChanged(e);
			}
		}
	}
}
