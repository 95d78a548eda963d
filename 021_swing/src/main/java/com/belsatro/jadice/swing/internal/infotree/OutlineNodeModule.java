/*
 * Shows OldOutlineNode objects in a flexible tree and runs their instructions when the user
 * selects one. The label is the node's description, and the children come from the node itself. On
 * a user selection, pathSelected builds a new Context from the optional constructor context, the
 * page view given to setPageView, the node's instructions and any Document on the path. It then
 * hands that context to an InstructionExecutorCommand. registerTreeCallback attaches a listener
 * that asks the tree to refresh the node on every property change, until the returned Disposable
 * is disposed.
 */
package com.belsatro.jadice.swing.internal.infotree;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.internal.outline.OldOutlineNode;
import com.belsatro.jadice.swing.infotree.PageViewModule;
import com.belsatro.jadice.swing.internal.executor.InstructionExecutorCommand;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.base.Disposable;
import ca.odell.glazedlists.EventList;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.flextree.DynamicTreeModule;
import com.belsatro.util.swing.flextree.FlexTreeUtils;
import com.belsatro.util.swing.flextree.FlexibleTree;
import com.belsatro.util.swing.flextree.TreeContentProvider;
import com.belsatro.util.swing.flextree.TreeIconProvider;
import com.belsatro.util.swing.flextree.TreeLabelProvider;
import com.belsatro.util.swing.flextree.TreeSelectionHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;

/**
 * A module for adding nodes representing {@link OldOutlineNode}s and executing {@link InstructionList}s when a node is
 * selected.
 * 
 * @see DocumentOutlineModule
 * @see OldOutline
 * @see OldOutlineNode
 */
public class OutlineNodeModule
		implements
		TreeContentProvider, TreeLabelProvider, TreeIconProvider, TreeSelectionHandler, DynamicTreeModule, PageViewModule {

	/**
	 * Null until setPageView is called, and pathSelected then leaves it out of the context.
	 */
	private PageView pageView;
	
	/**
	 * Optional base context, set only by the second constructor.
	 */
	private Context context;
	
	public OutlineNodeModule() {
	};
	
	public OutlineNodeModule(Context context) {
		this.context = context;
	}

	@Override
	public void updateLabel(final TreePath path, final StyledDocument document) throws BadLocationException {
		if (path.getLastPathComponent() instanceof OldOutlineNode) {
			final OldOutlineNode outlineNode = (OldOutlineNode) path.getLastPathComponent();

			document.insertString(document.getLength(), outlineNode.getDescription(), null);
		}
	}

	@Override
	public EventList<? extends Object> getChildren(final TreePath path) {
		if (path.getLastPathComponent() instanceof OldOutlineNode) {
			final OldOutlineNode outlineNode = (OldOutlineNode) path.getLastPathComponent();
			return outlineNode.getChildren();
		}

		return null;
	}

	@Override
	public boolean hasChildren(final TreePath path) {
		// True for every outline node, without looking at its children list.
		return (path.getLastPathComponent() instanceof OldOutlineNode);
	}

	@Override
	public Icon getIcon(final TreePath path) {
		// UIManager returns null when the current look and feel defines no icon under this key.
		return (path.getLastPathComponent() instanceof OldOutlineNode) ? UIManager.getIcon("Jadice.icons.INFO_BOOKMARK")
				: null;
	}

	@Override
	public void setPageView(final PageView pageView) {
		this.pageView = pageView;
	}

	public PageView getPageView() {
		return pageView;
	}

	@Override
	public void pathSelected(final TreePath path, final FlexibleTree tree, final boolean user) {
		// Only user-driven selections run instructions; programmatic selections do nothing.
		if (user && path.getLastPathComponent() instanceof OldOutlineNode) {
			// A new context is made per selection, so nothing from an earlier selection carries
			// over. Entries from the constructor context are copied in first.
			final Context context = Context.create(Context.Children.NONE, Context.Ancestors.NONE);
			if(this.context != null) {
				context.addAll(this.context);
			}
			if(pageView != null) {
				context.add(pageView);
			}
			context.add(((OldOutlineNode) path.getLastPathComponent()).getInstructions());
			
			// Adds the Document found on the path, if there is one; otherwise the instructions run
			// without a document.
			Document document = FlexTreeUtils.locateLast(path, Document.class);
			if(document != null)
				context.add(document);

			final InstructionExecutorCommand command = new InstructionExecutorCommand();
			// Nothing runs when the command rejects the assembled context.
			if (command.canExecute(context)) {
				command.execute(context);
			}
		}
	}

	@Override
	public void pathDeselected(final TreePath path, final FlexibleTree tree, final boolean user) {
		/* Nothing, since we need not to undo our selection. */
	}

	@Override
	public Disposable registerTreeCallback(final TreePath path, final TreeCallback callback) {
		// Only outline nodes get a listener, and it stays attached until the tree disposes the
		// returned object.
		if (path.getLastPathComponent() instanceof OldOutlineNode) {
			final OldOutlineNode node = (OldOutlineNode) path.getLastPathComponent();
			final OutlineNodeChangeListener listener = new OutlineNodeChangeListener(node, callback);
			node.addPropertyChangeListener(listener);
			return listener;
		}

		return null;
	}


	private final class OutlineNodeChangeListener implements PropertyChangeListener, Disposable {

		private final OldOutlineNode node;

		private final TreeCallback callback;

		public OutlineNodeChangeListener(final OldOutlineNode node, final TreeCallback callback) {
			this.node = node;
			this.callback = callback;
		}

		@Override
		public void dispose() {
			node.removePropertyChangeListener(this);
		}

		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			// Any property change, whatever its name, refreshes just this one node.
			callback.nodeRefreshRequired();
		}
	}
}
