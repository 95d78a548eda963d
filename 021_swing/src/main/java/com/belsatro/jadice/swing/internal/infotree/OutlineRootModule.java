/*
 * Shows each OldOutline as a tree node whose children are the children of its root OldOutlineNode,
 * so the root itself never appears as a node. The label is the root's description, or a localized
 * bookmark text when that is empty, followed by the outline type in brackets. registerTreeCallback
 * attaches an outline listener that, on a node change, asks the tree to refresh that node's
 * children. Additions and removals are not forwarded.
 */
package com.belsatro.jadice.swing.internal.infotree;

import com.belsatro.jadice.document.internal.outline.OldOutline;
import com.belsatro.jadice.document.internal.outline.OldOutlineNode;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.swing.infotree.OutlineModule;
import com.belsatro.util.base.Disposable;
import ca.odell.glazedlists.EventList;
import com.belsatro.util.swing.flextree.DynamicTreeModule;
import com.belsatro.util.swing.flextree.TreeContentProvider;
import com.belsatro.util.swing.flextree.TreeIconProvider;
import com.belsatro.util.swing.flextree.TreeLabelProvider;

import java.util.Collections;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;

/**
 * This module adds a root node for a given {@link OldOutline}. Below the outline root node its
 * {@link OldOutlineNode}s will be shown.
 */
public class OutlineRootModule implements TreeContentProvider, TreeLabelProvider, TreeIconProvider, DynamicTreeModule {

	/**
	 * The keys are looked up in OutlineModule's bundle, not in one for this class.
	 */
	private static final ResourceBundle bundle = I18N.getBundle(OutlineModule.class);

	@Override
	public void updateLabel(final TreePath path, final StyledDocument document) throws BadLocationException {
		if (path.getLastPathComponent() instanceof OldOutline) {
			final OldOutline outline = (OldOutline) path.getLastPathComponent();
			final OldOutlineNode root = outline.getRoot();

			// A null or empty description falls back to the bundle's bookmark text, or to a
			// literal default.
			String name = root.getDescription();
			if (name == null || name.isEmpty()) {
				name = bundle.containsKey("infotree.module.outline.bookmark") ? bundle.getString("infotree.module.outline.bookmark") : "Lesezeichen"; 
			}

			// The blank and both brackets are localizable, each with a literal default. With the
			// defaults, a root described as "Chapters" with type X reads "Chapters (X)".
			document.insertString(document.getLength(), name + 
					(bundle.containsKey("infotree.module.outline.blank") ? bundle.getString("infotree.module.outline.blank") : " ") +
					(bundle.containsKey("infotree.module.outline.bracket.open") ? bundle.getString("infotree.module.outline.bracket.open") : "(")+ outline.getType() +
					(bundle.containsKey("infotree.module.outline.bracket.close") ? bundle.getString("infotree.module.outline.bracket.close") : ")"), null);
		}
	}

	@Override
	public EventList<? extends Object> getChildren(final TreePath path) {
		if (path.getLastPathComponent() instanceof OldOutline) {
			final OldOutline outline = (OldOutline) path.getLastPathComponent();
			final OldOutlineNode root = outline.getRoot();

			// Returns the root's children, which skips the root node itself.
			return root.getChildren();
		}

		return null;
	}

	@Override
	public boolean hasChildren(final TreePath path) {
		if (path.getLastPathComponent() instanceof OldOutline) {
			// Always expandable, even when the root has no children.
			return true;
		}

		return false;
	}

	@Override
	public Icon getIcon(final TreePath path) {
		return (path.getLastPathComponent() instanceof OldOutline) ? UIManager.getIcon("Jadice.icons.INFO_BOOKMARK")
				: null;
	}

	@Override
	public Disposable registerTreeCallback(final TreePath path, final TreeCallback callback) {
		if (path.getLastPathComponent() instanceof OldOutline) {
			OldOutline outline = (OldOutline) path.getLastPathComponent();
			DisposableOutlineListener listener = new DisposableOutlineListener(outline, callback);
			// The listener stays attached until the returned Disposable is disposed.
			outline.addOutlineListener(listener);
			return listener;
		}
		return null;
	}

	private final class DisposableOutlineListener implements OldOutline.OutlineListener, Disposable {
		private final TreeCallback callback;

		private final OldOutline outline;

		public DisposableOutlineListener(final OldOutline outline, final TreeCallback callback) {
			this.outline = outline;
			this.callback = callback;
		}

		@Override
		public void dispose() {
			outline.removeOutlineListener(this);
		}

		/**
		 * Additions are not passed to the tree callback.
		 */
		@Override
		public void nodeAdded(final OldOutlineNode parent, final OldOutlineNode node) {
			// do nothing
		}

		@Override
		public void nodeChanged(final OldOutlineNode node, final String property, final Object oldValue, final Object newValue) {
			// Passes the changed node itself, as a one-element list, for its children to be
			// refreshed.
			callback.childrenRefreshRequired(Collections.singletonList(node));
		}

		/**
		 * Removals are not passed to the tree callback either.
		 */
		@Override
		public void nodeRemoved(final OldOutlineNode parent, final OldOutlineNode node) {
			// do nothing
		}

	}
}
