package com.belsatro.jadice.swing.internal.infotree;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentAdapter;
import com.belsatro.jadice.document.internal.outline.OldOutline;
import com.belsatro.util.base.Disposable;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;
import com.belsatro.util.swing.flextree.DynamicTreeModule;
import com.belsatro.util.swing.flextree.TreeContentProvider;

import java.beans.PropertyChangeEvent;
import java.util.Map;
import java.util.WeakHashMap;
import ca.odell.glazedlists.util.concurrent.Lock;
import ca.odell.glazedlists.util.concurrent.ReadWriteLock;

import javax.swing.tree.TreePath;

/**
 * The {@link DocumentOutlineModule} shows the {@link OldOutline}'s associated with a given {@link Document}
 * in the tree of an {@link InfoTree}.
 * 
 * @privatable
 */
public class DocumentOutlineModule implements TreeContentProvider, DynamicTreeModule {
	
	/**
	 * Weak keys let a cached list vanish once its document is no longer strongly reachable; while
	 * cached, the same list is returned for every call.
	 */
	private final Map<Document, EventList<OldOutline>> outlinesByDocument = new WeakHashMap<Document, EventList<OldOutline>>();
	
	private final String[] outlineKeys;
	
	/**
	 * Constructs a {@link DocumentOutlineModule} listening to changes in document properties using the given
	 * keys. Whenever {@link #getChildren(TreePath)} is being called with a document as argument this module
	 * will read the corresponding document properties. If and only if this property is of type
	 * {@link OldOutline} it will be displayed as a child of the document.
	 * <p>
	 * Additionally an observer is installed to keep all outlines consistent with the document state. Whenever
	 * such a property is changed the corresponding outlines are updated afterwards.
	 * <p>
	 * 
	 * @param outlineKeys
	 *        a list of properties keys, which should be treated as outlines.
	 */
	public DocumentOutlineModule(String... outlineKeys) {
		// An empty array (no arguments) collects no outlines; a null array makes propertyChange
		// throw when it loops over the keys.
		this.outlineKeys = outlineKeys;
	}

	@Override
	public EventList<? extends Object> getChildren(TreePath path) {
		if (path.getLastPathComponent() instanceof Document) {
			return getOutlineListForDocument((Document) path.getLastPathComponent());
		} else {
			return null;
		}
	}

	@Override
	public Disposable registerTreeCallback(TreePath path, TreeCallback callback) {
		if (path.getLastPathComponent() instanceof Document) {
			Document doc = (Document) path.getLastPathComponent();
			DocumentOutlineListener listener = new DocumentOutlineListener(doc);
			doc.addDocumentListener(listener);
			return listener;
		}
		return null;
	}

	@Override
	public boolean hasChildren(TreePath path) {
		// True for every document, even one without outlines, which then expands to an empty list.
		return path.getLastPathComponent() instanceof Document;
	}

	private EventList<OldOutline> getOutlineListForDocument(Document doc) {
		EventList<OldOutline> result = outlinesByDocument.get(doc);
		
		if (null == result) {
			result = GlazedLists.<OldOutline> eventListOf();
			outlinesByDocument.put(doc, result);

			// Only the first lookup reads the document's properties; later changes arrive through
			// DocumentOutlineListener.
			if (outlineKeys != null && outlineKeys.length > 0) {
				Lock writeLock = result.getReadWriteLock().writeLock();
				writeLock.lock();
				try {
					for (String key : outlineKeys) {
						Object property = doc.getProperties().get(key);
						if (property instanceof OldOutline) {
							result.add((OldOutline) property);
						}
					}
				} finally {
					writeLock.unlock();
				}
			}
		}

		return result;
	}

	private final class DocumentOutlineListener extends DocumentAdapter implements Disposable {
		
		private final Document document;

		public DocumentOutlineListener(Document document) {
			this.document = document;
		}

		@Override
		public void dispose() {
			document.removeDocumentListener(this);
			// Dropping the cached list makes the next lookup rebuild it from the current
			// properties.
			outlinesByDocument.remove(document);
		}
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Property events are named "property." plus the key, e.g. key "toc" matches
			// "property.toc".
			if (evt.getPropertyName().startsWith("property.")) {
				for (String propKey : outlineKeys) {
					if (evt.getPropertyName().equals("property." + propKey)) {
						Object newValue = evt.getNewValue();
						Object oldValue = evt.getOldValue();
						
						// This can create and fill the list from current properties that already
						// hold newValue, hence the contains check below.
						EventList<OldOutline> outlines = getOutlineListForDocument(document);
						ReadWriteLock readWriteLock = outlines.getReadWriteLock();
						readWriteLock.writeLock().lock();
						try {
							// Removing the old value first means replacing an outline with itself
							// leaves it listed once.
							if (oldValue instanceof OldOutline) 
								outlines.remove((OldOutline) oldValue); 
							if (newValue instanceof OldOutline) {
								OldOutline outline = (OldOutline) newValue;
								if (!outlines.contains(outline)) 
									outlines.add(outline);
							}
						} finally {
							readWriteLock.writeLock().unlock();
						}
					}
				}
			}
		}
	}
}
