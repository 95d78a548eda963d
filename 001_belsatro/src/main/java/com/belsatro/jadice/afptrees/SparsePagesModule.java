/*
 * Supplies the pages of documents to a tree and labels the nodes with page counts and page ranges.
 * getChildren turns a Document node into a LeporelloList over its pages, whose Fold elements
 * become page folds. A page fold is returned as its own child list, and a SparsePagesNode's pages
 * are wrapped in a new event list. hasChildren and isPageFold decide which nodes expand, and they
 * agree with the cases where getChildren does not return null. registerTreeCallback attaches a
 * PageListChangeBridge to a Document node, and any later change to that document's pages makes the
 * tree refresh the node and its children.
 */
package com.belsatro.jadice.afptrees;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentAdapter;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.swing.SwingUIDocument;
import com.belsatro.util.base.Disposable;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.event.ListEvent;
import com.belsatro.util.base.internal.glazedlists.LeporelloList;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;
import com.belsatro.util.swing.flextree.DynamicTreeModule;
import com.belsatro.util.swing.flextree.TreeContentProvider;
import com.belsatro.util.swing.flextree.TreeLabelProvider;

import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;

public class SparsePagesModule implements TreeContentProvider, TreeLabelProvider,
		DynamicTreeModule {

	private static final QualifiedLogger log = LoggerFactory
			.getQualifiedLogger(SparsePagesModule.class);

	/**
	 * Starts listening in its constructor, so a bridge is live as soon as it is built; dispose
	 * removes this same listener from the SwingUIDocument of the same document.
	 */
	private final class PageListChangeBridge extends DocumentAdapter implements
			Disposable {
		private final Document doc;
		private final TreeCallback callback;

		public PageListChangeBridge(Document doc, TreeCallback callback) {
			this.doc = doc;
			this.callback = callback;
			SwingUIDocument.get(doc).addDocumentListener(this);
		}

		@Override
		public void listChanged(ListEvent<Page> listChanges) {
			if (log.isDebugEnabled()) {
				log.debug("List Changed " + doc.getName());
			}

			// the list deltas are not mirrored; the whole node is refreshed
			callback.nodeRefreshRequired();
			// Both refreshes are needed because a change in the page list changes the node's
			// page-count label (see updateLabel) as well as the folds below it.
			callback.childrenRefreshRequired();
		}

		@Override
		public void dispose() {
			SwingUIDocument.get(doc).removeDocumentListener(this);
		}
	}

	/**
	 * The three checks are separate ifs rather than else-ifs, and each one appends to the end of
	 * descriptionDoc, so the existing label text is kept. For example, a 1-page document gets " ("
	 * plus the OnePage text plus ")"; any other count, 0 included, uses the Pages text with the
	 * count filled in.
	 */
	@Override
	public void updateLabel(TreePath treePath, StyledDocument descriptionDoc)
			throws BadLocationException {
		if (treePath.getLastPathComponent() instanceof Document) {
			int numberOfPages = ((Document) treePath.getLastPathComponent())
					.getPageCount();

			if (log.isDebugEnabled()) {
				log.debug("Update label "
						+ ((Document) treePath.getLastPathComponent()).getName()
						+ "->" + numberOfPages);
			}

			if (numberOfPages == 1) {
				descriptionDoc.insertString(
						descriptionDoc.getLength(),
						" ("
								+ getIndexLabel("afpTrees.pageNumbering.OnePage")
								+ ")", null);
			} else {
				descriptionDoc.insertString(
						descriptionDoc.getLength(),
						" ("
								+ getIndexLabel(
										"afpTrees.pageNumbering.Pages",
										numberOfPages) + ")", null);
			}
		}
		if (treePath.getLastPathComponent() instanceof SparsePagesNode) {
			SparsePagesNode node = (SparsePagesNode) treePath
					.getLastPathComponent();
			descriptionDoc.insertString(
					descriptionDoc.getLength(),
					getIndexLabel("afpTrees.pageNumbering.NumberFroTo", node
							.getPagesFrom(), node.getPagesTo()), null);
		}
		// this page fold delivered by the LeporelloList
		if (treePath.getLastPathComponent() instanceof LeporelloList.Fold<?, ?>
				&& isPageFold(treePath)) {

			// A fold is labelled with the start and end index as the fold reports them; this is
			// guarded by isPageFold, so folds that are not under a document get no range.
			LeporelloList.Fold<?, ?> fold = (LeporelloList.Fold<?, ?>) treePath
					.getLastPathComponent();
			descriptionDoc.insertString(
					descriptionDoc.getLength(),
					getIndexLabel("afpTrees.pageNumbering.NumberFroTo", fold
							.getStartIndex(), fold.getEndIndex()), null);
		}
	}

	/**
	 * Must stay in step with getChildren, which returns null for any node that this method
	 * rejects.
	 */
	@Override
	public boolean hasChildren(TreePath treePath) {
		return treePath.getLastPathComponent() instanceof Document
				|| treePath.getLastPathComponent() instanceof SparsePagesNode
				|| isPageFold(treePath);

	}

	/**
	 * Returns whether the given {@link TreePath} belongs to a page fold
	 */
	private boolean isPageFold(TreePath treePath) {
		// Climbs past every nested fold. Document > Fold > Fold gives true, Structure > Fold gives
		// false, and a path made only of folds runs out to null and gives false. A bare Document
		// path has no folds to skip and also gives true.
		while (treePath != null
				&& treePath.getLastPathComponent() instanceof LeporelloList.Fold<?, ?>) {
			treePath = treePath.getParentPath();
		}
		return (treePath != null)
				&& (treePath.getLastPathComponent() instanceof Document);
	}

	@Override
	public EventList<? extends Object> getChildren(TreePath treePath) {
		if (treePath.getLastPathComponent() instanceof Document) {
			EventList<Page> pages = ((Document) treePath.getLastPathComponent())
					.getPages();

			// Every call wraps the same page list in a new LeporelloList; the raw cast lets it be
			// returned as a list of plain objects.
			@SuppressWarnings("unchecked")
			EventList<Object> sparse = (EventList) new LeporelloList(100, pages);
			return sparse;
		} else if (treePath.getLastPathComponent() instanceof LeporelloList.Fold<?, ?>
				&& isPageFold(treePath)) {
			/*
			 * we need to check whether the path is really a page fold of a
			 * document and not something else like a generic high level
			 * structured field
			 */
			@SuppressWarnings("unchecked")
			EventList<Object> list = (EventList) treePath
					.getLastPathComponent();
			return list;
		} else if (treePath.getLastPathComponent() instanceof SparsePagesNode) {
			return GlazedLists.eventList(((SparsePagesNode) treePath
					.getLastPathComponent()).getRepresentedPages());
		} else {
			// Any other node has no children here.
			return null;
		}
	}

	@Override
	public Disposable registerTreeCallback(final TreePath treePath,
			final TreeCallback callback) {
		// Only Document nodes get a change bridge; for every other node the caller receives null
		// instead of a Disposable.
		if (treePath.getLastPathComponent() instanceof Document) {
			if (log.isDebugEnabled()) {
				log.debug("RegisterChangeListener "
						+ ((Document) treePath.getLastPathComponent()).getName());
			}
			return new PageListChangeBridge(
					(Document) treePath.getLastPathComponent(), callback);
		}
		return null;
	}

	/**
	 * The Integer arguments are substituted into the localized pattern; the bundle is looked up
	 * through PageMetaDataModule, so these keys live in that module's bundle.
	 */
	private static String getIndexLabel(String key, Integer... fromTo) {
		return I18N.getBundle(PageMetaDataModule.class).getString(key, fromTo);
	}
}
