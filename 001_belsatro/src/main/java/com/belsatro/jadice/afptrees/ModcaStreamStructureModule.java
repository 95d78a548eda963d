package com.belsatro.jadice.afptrees;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentAdapter;
import com.belsatro.jadice.document.DocumentListener;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.PageSegmentEvent;
import com.belsatro.jadice.document.internal.sparse.VirtualPage;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.format.modca.internal.ModcaPageSegment;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.model.BeginDocument;
import com.belsatro.jadice.format.modca.internal.model.BeginNamedPageGroup;
import com.belsatro.jadice.format.modca.internal.model.BeginPage;
import com.belsatro.jadice.format.modca.internal.sparse.ContainerInfo;
import com.belsatro.jadice.format.modca.internal.sparse.ContainmentInfo;
import com.belsatro.jadice.format.modca.internal.sparse.ModcaIndex;
import com.belsatro.jadice.format.modca.internal.sparse.PageInfo;
import com.belsatro.util.base.Disposable;
import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.event.ListEvent;
import com.belsatro.util.base.internal.glazedlists.LeporelloList;
import com.belsatro.util.swing.flextree.DynamicTreeModule;
import com.belsatro.util.swing.flextree.FlexTreeUtils;
import com.belsatro.util.swing.flextree.TreeContentProvider;
import com.belsatro.util.swing.flextree.TreeLabelProvider;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;

/**
 * Visualizes the logical structure of the MODCA stream.
 * 
 *
 */
public class ModcaStreamStructureModule implements TreeLabelProvider, TreeContentProvider, DynamicTreeModule {

    private static final String LABEL_LOGICAL_STRUCTURE = "afpTrees.logicalStructure";

    private static final String LABEL_PAGE_NUMBER = "afpTrees.pageNumbering.PageNumber";

    private static final String LABEL_DOCUMENT_NUMBER = "afpTrees.documentNumbering.DocumentNumber";

    private static final String LABEL_PAGEGROUP_NUMBER = "afpTrees.pageGroupNumbering.pageGroupNumber";

    private static final String LABEL_OTHERELEMENT_NUMBER = "afpTrees.otherElement.otherElementNumber";

    /**
     * Formatted with a fold's start and end index; see updateLabel.
     */
    private static final String LABEL_ELEMENTS = "afpTrees.elementsFromTo";

    /*
     * Cache for the child lists per document
     */
    private final Map<Document, EventList<Object>> childListCache = new WeakHashMap<Document, EventList<Object>>();

    /**
     * the implementation children are:<br>
     * {@link Document} &rarr; {@link ModcaIndex}<br />
     * {@link ModcaIndex} &rarr; {@link ContainmentInfo}<br />
     * {@link ContainmentInfo} &rarr; {@link ContainmentInfo} or
     * {@link Page}<br />
     * {@link Page} &rarr; none<br />
     */
    public EventList<? extends Object> getChildren(final TreePath treePath) {
        // Document nodes get one list per document from the cache. Returning the same instance
        // lets registerTreeCallback refresh the list the tree already shows. Weak keys keep the
        // cache from holding documents alive.
        if (treePath.getLastPathComponent() instanceof Document) {
            final Document doc = (Document) treePath.getLastPathComponent();
            EventList<Object> list = childListCache.get(doc);

            if (null == list) {
                list = GlazedLists.eventListOf();
                childListCache.put(doc, list);
            }

            // Refreshed on every call, so a document that became READY since the last call now
            // shows its index.
            updateNodeList(doc, list);
            return list;
        } else if (treePath.getLastPathComponent() instanceof ModcaIndex) {
            final ModcaIndex idx = (ModcaIndex) treePath.getLastPathComponent();
            // The index node's children are the entries of container 0.
            int containerID = 0;
            final Document doc = FlexTreeUtils.locateLast(treePath, Document.class);
            return createContainerChildList(idx, containerID, doc);
        } else if (treePath.getLastPathComponent() instanceof ContainmentInfo) {
            final ContainmentInfo i = (ContainmentInfo) treePath.getLastPathComponent();
            final ModcaIndex idx = FlexTreeUtils.locateLast(treePath, ModcaIndex.class);
            final Document doc = FlexTreeUtils.locateLast(treePath, Document.class);

            // Non-page entries open their own container; page entries resolve to the document page
            // whose index is the child ID.
            if (!i.isPage()) {
                return createContainerChildList(idx, i.getChildID(), doc);
            } else {
                return GlazedLists.eventListOf(doc.getPage(i.getChildID()));
            }
        } else if (treePath.getLastPathComponent() instanceof LeporelloList.Fold) {
            // Folds are handled only below a ModcaIndex, so folds produced by other modules get no
            // children here. A fold is itself the list of its children.
            if (isStructureFold(treePath)) {
                return (EventList<?>) treePath.getLastPathComponent();
            }
        }

        return null;
    }

	/**
	 * Walks up through nested folds. Returns true only if the first non-fold ancestor is a
	 * ModcaIndex; false at the root.
	 */
	private boolean isStructureFold(TreePath treePath) {
		while(treePath != null && treePath.getLastPathComponent() instanceof LeporelloList.Fold) {
			treePath = treePath.getParentPath();
		}
		return treePath != null && treePath.getLastPathComponent() instanceof ModcaIndex;
	}

    private EventList<? extends Object> createContainerChildList(final ModcaIndex idx, final int containerID,
            final Document doc) {
        // The returned list starts empty and is filled on a background thread, so the tree shows
        // entries as they arrive. Page entries become Page objects when a document is known; all
        // others stay ContainmentInfo.
        final Iterable<ContainmentInfo> ci = idx.getContainmentInfo(containerID);
        final BasicEventList<Object> result = new BasicEventList<Object>();

        final Thread nodeListInitializer = new Thread() {

            @Override
            public void run() {
                final ArrayList<Object> tmp = new ArrayList<Object>(100);

                for (final ContainmentInfo containmentInfo : ci) {
                    if (containmentInfo.isPage() && null != doc) {
                        tmp.add(doc.getPage(containmentInfo.getChildID()));
                    } else {
                        tmp.add(containmentInfo);
                    }

                    // Entries are published in batches of 100 under the list's write lock, so
                    // readers never see a half-added batch and fewer change events fire.
                    if (tmp.size() >= 100) {
                        result.getReadWriteLock().writeLock().lock();
                        try {
                            result.addAll(tmp);
                        } finally {
                            result.getReadWriteLock().writeLock().unlock();
                        }

                        tmp.clear();
                    }
                }

                // add the rest
                result.getReadWriteLock().writeLock().lock();
                // Adds the remaining fewer-than-100 entries. This also runs when the iterable is
                // empty and then adds nothing.
                try {
                    result.addAll(tmp);
                } finally {
                    result.getReadWriteLock().writeLock().unlock();
                }

                tmp.clear();
            }
        };

        // Minimum priority so filling long lists competes less with the UI.
        nodeListInitializer.setPriority(Thread.MIN_PRIORITY);
        nodeListInitializer.start();

        // Wraps the growing list so the tree shows LeporelloList.Fold nodes; getChildren,
        // hasChildren and updateLabel accept those only below a ModcaIndex.
        return new LeporelloList<Object>(100, result);
    }

    /**
     * determine, if the given node has children. @see {@link #getChildren}
     */
    public boolean hasChildren(TreePath treePath) {
    	Object lpc = treePath.getLastPathComponent();
        // Must agree with getChildren: Page nodes return false, so pages are always leaves.
        return lpc instanceof Document || treePath.getLastPathComponent() instanceof ModcaIndex
                || treePath.getLastPathComponent() instanceof ContainmentInfo
                || treePath.getLastPathComponent() instanceof LeporelloList.Fold && isStructureFold(treePath) ;
    }

    /**
     * Label provider for the tree nodes.
     * @param treePath the path to the current component
     * @param doc the document to write to
     * @throws BadLocationException if inserting into the document fails.
     */
    public void updateLabel(final TreePath treePath, final StyledDocument doc) throws BadLocationException {
        if (treePath.getLastPathComponent() instanceof ModcaIndex) {
            doc.insertString(doc.getLength(), getLabel(LABEL_LOGICAL_STRUCTURE), null);
        } else if (treePath.getLastPathComponent() instanceof ContainmentInfo) {
            final ContainmentInfo i = (ContainmentInfo) treePath.getLastPathComponent();
            if (i.isPage()) {
                // Shown 1-based: child ID 0 is labelled page 1. Other kinds use the sequence
                // number + 1.
                doc.insertString(doc.getLength(), getLabel(LABEL_PAGE_NUMBER, i.getChildID() + 1), null);
            } else if (i.isDocument()) {
                doc.insertString(doc.getLength(), getLabel(LABEL_DOCUMENT_NUMBER, i.getSequenceNumber() + 1), null);
            } else if (i.isNamedGroup()) {
                doc.insertString(doc.getLength(), getLabel(LABEL_PAGEGROUP_NUMBER, i.getSequenceNumber() + 1), null);
            } else {
                doc.insertString(doc.getLength(), getLabel(LABEL_OTHERELEMENT_NUMBER, i.getSequenceNumber() + 1), null);
            }

            String name = determineElementName(treePath, i);

            // The name follows ": " in italics. The attributes are copied from the character
            // element at the end of the document, so italic is added to the existing style rather
            // than replacing it.
            if (name.length() > 0) {
                doc.insertString(doc.getLength(), ": ", null);
                final SimpleAttributeSet sas = new SimpleAttributeSet(
                        doc.getCharacterElement(doc.getLength()).getAttributes());
                StyleConstants.setItalic(sas, true);
                doc.insertString(doc.getLength(), name, sas);
            }
        } else if (treePath.getLastPathComponent() instanceof Page) { // label for "normal" pages
            String name = determinePageName(treePath);
            if (null != name && name.length() > 0) {
                doc.insertString(doc.getLength(), ": ", null);
                final SimpleAttributeSet sas = new SimpleAttributeSet(
                        doc.getCharacterElement(doc.getLength()).getAttributes());
                StyleConstants.setItalic(sas, true);
                doc.insertString(doc.getLength(), name, sas);
            }
        } else if (treePath.getLastPathComponent() instanceof LeporelloList.Fold) {
        	if (isStructureFold(treePath)) {
	            final LeporelloList.Fold f = (LeporelloList.Fold) treePath.getLastPathComponent();
	            doc.insertString(doc.getLength(), getLabel(LABEL_ELEMENTS, f.getStartIndex(), f.getEndIndex()), null);
        	}
        }
    }

    /**
     * Determines the page name. If the node is a virtual page then the name is
     * loaded from the modca stream. Otherwise the name is taken from the BPG
     * structure of the page's ModcaPageSegment.
     * 
     * @param treePath
     *            the current tree path
     * @return the page name or an empty string, if the page doesn't have a name
     */
    private String determinePageName(final TreePath treePath) {
        String name = "";
        // Non-virtual pages take the name from the BPG structure of their first ModcaPageSegment
        // only. Virtual pages read it from the stream at the page's start offset.
        if (!(treePath.getLastPathComponent() instanceof VirtualPage)) {
            final ModcaPageSegment mps;
            final Page p = (Page) treePath.getLastPathComponent();
            for (final PageSegment ps : p.getPageSegments()) {
                if (ps instanceof ModcaPageSegment) {
                    mps = (ModcaPageSegment) ps;
                    final ModcaStruct bpgStruct = mps.getNodeSpecifierBPG().loadStructure();
                    if (null != bpgStruct) {
                        name = bpgStruct.getName();
                    }
                    break;
                }
            }
        } else {
            final SeekableInputStream modcaStream = getModcaStream(treePath);
            final ModcaIndex idx = FlexTreeUtils.locateLast(treePath, ModcaIndex.class);
            if (null != modcaStream && null != idx) {
                final PageInfo pi = idx.getPageInfo(((VirtualPage) treePath.getLastPathComponent()).getIndex());

                if (null != pi) {
                    /*
                     * synchronize on the shared stream while seeking and
                     * reading the structure
                     */
                    synchronized (modcaStream) {
                        try {
                            modcaStream.seek(pi.getStartOffset());
                            final ModcaStruct bpgStruct = ModcaStruct.loadStruct(null, modcaStream);
                            if (null != bpgStruct) {
                                name = bpgStruct.getName() != null ? bpgStruct.getName().trim() : name;
                                name = attachNameByType(name, bpgStruct);
                            }
                        } catch (final IOException e) {
                            // Read errors appear as label text instead of propagating out of label
                            // rendering.
                            name = "<Can't determine page name: " + e.getMessage() + ">";
                        }
                    }
                }
            }
        }

        // getName on the BPG structure can yield null; the result is never null.
        if (null == name) {
            return "";
        } else {
            return name.trim();
        }
    }

    /**
     * Determines the element name. The name is taken from the structure field.
     * 
     * @param treePath
     *            the current tree path
     * @param info
     *            the current containment info
     * @return the element name or an empty string, if the element doesn't have a
     *         name
     */
    private String determineElementName(final TreePath treePath, final ContainmentInfo info) {
        final ModcaIndex idx = FlexTreeUtils.locateLast(treePath, ModcaIndex.class);
        final SeekableInputStream modcaStream = getModcaStream(treePath);

        String name = "";

        if (null != modcaStream) {
            final ContainerInfo container = idx.getContainerInfo(info.getChildID());
            if (null != container) {
                synchronized (modcaStream) {
                    try {
                        modcaStream.seek(container.getStartOffset());
                        final ModcaStruct struct = ModcaStruct.loadStruct(null, modcaStream);
                        // A null structure name leaves the empty default, so attachNameByType may
                        // still supply a name.
                        name = struct.getName() != null ? struct.getName().trim() : name;
                        name = attachNameByType(name, struct);
                    } catch (final IOException e) {
                        name = "<Can't determine element name: " + e.getMessage() + ">";
                    }
                }
            }
        }
        return name;
    }

    /**
     * Attaches the name field of a named page group, document or page
     * structure to the given name.
     * 
     * @param nameToBeExtended
     *            the structure name
     * @param struct
     *            the struct where the type is taken from
     * @return the name of the given structure by type
     */
    private String attachNameByType(final String nameToBeExtended, final ModcaStruct struct) {
        String name = nameToBeExtended;
        String structNameFieldContent = null;
        // Structures without data keep the given name unchanged.
        if (null != struct.getData()) {

            if ((Object) struct instanceof BeginNamedPageGroup) {
                structNameFieldContent = ((BeginNamedPageGroup) (Object) struct).getPGrpName();
            }

            if ((Object) struct instanceof BeginDocument) {
                structNameFieldContent = ((BeginDocument) (Object) struct).getDocName();
            }

            if ((Object) struct instanceof BeginPage) {
                structNameFieldContent = ((BeginPage) (Object) struct).getPageName();
            }

            if (structNameFieldContent != null) {
                structNameFieldContent = structNameFieldContent.trim();

                // Appends the field only when it is non-empty and differs from the name. Example:
                // name "PG1" with field "Invoice" gives "PG1 (Invoice)"; field "PG1" leaves "PG1".
                if (!structNameFieldContent.isEmpty() && !structNameFieldContent.trim().equals(name)) {
                    StringBuilder builder = new StringBuilder(name);
                    builder.append(" (");
                    builder.append(structNameFieldContent.trim());
                    builder.append(")");
                    name = builder.toString();
                }
            }

        }
        return name;
    }

    /**
     * Determines the MODCA stream for the given current tree path.
     * 
     * @param treePath
     *            the current tree path
     * @return result the determined SeekableInputStream or null, if the
     *         document doesn't have a page or a ModcaPageSegment
     */
    private SeekableInputStream getModcaStream(final TreePath treePath) {
        SeekableInputStream modcaStream = null;
        final Document jadiceDocument = FlexTreeUtils.locateLast(treePath, Document.class);
        // Only page 0 is consulted. Returns null if the document has no pages or page 0 has no
        // ModcaPageSegment.
        if (null != jadiceDocument && jadiceDocument.getPageCount() > 0) {
            final Page p = jadiceDocument.getPage(0);
            ModcaPageSegment mps = null;
            for (final PageSegment ps : p.getPageSegments()) {
                if (ps instanceof ModcaPageSegment) {
                    mps = (ModcaPageSegment) ps;
                    modcaStream = mps.getSource().getStream();
                    break;
                }
            }
        }
        return modcaStream;
    }

    /**
     * Registers a listener on a jadice document which updates the cached child
     * list if the document state, its pages or its page segments change.
     * 
     * @param treePath
     *            the current tree path
     * @param listener
     *            a TreeCallback object
     * @return The Disposable to undo this registration, or <tt>null</tt> if the
     *         node is not a document
     */
    public Disposable registerTreeCallback(final TreePath treePath, final TreeCallback listener) {
        if (treePath.getLastPathComponent() instanceof Document) {
            final Document doc = (Document) treePath.getLastPathComponent();

            // Each event refreshes the cached list only if getChildren already created one for
            // this document.
            final DocumentListener docListener = new DocumentAdapter() {

                /**
                 * Updates the cached child list if the Document state
                 * changed
                 */
                public void propertyChange(final PropertyChangeEvent e) {
                    if (e.getPropertyName().equals("state")) {
                        final EventList<Object> list = childListCache.get(doc);

                        if (null != list) {
                            updateNodeList(doc, list);
                        }
                    }
                }

                public void listChanged(final ListEvent<Page> listEvent) {
                    final EventList<Object> list = childListCache.get(doc);

                    if (null != list) {
                        updateNodeList(doc, list);
                    }
                }

                public void pageSegmentAdded(final PageSegmentEvent evt) {
                    final EventList<Object> list = childListCache.get(doc);

                    if (null != list) {
                        updateNodeList(doc, list);
                    }
                }
            };

            // The returned Disposable is the only way to remove this listener again.
            doc.addDocumentListener(docListener);

            /*
             * removes the listener from the document again.
             */
            return new Disposable() {
                public void dispose() {
                    doc.removeDocumentListener(docListener);
                }
            };
        } else {
            return null;
        }
    }

    /**
     * If the given <code>doc</code> is READY and has pages, the modcaIndex is
     * taken from the first ModcaPageSegment of the first page that carries
     * one. The modcaIndex is added to the <code>list</code> if the list is
     * empty. Otherwise the list gets cleared.
     * 
     * @param doc
     *            the document to take the modcaIndex from
     * @param list
     *            the event list to be filled
     */
    protected void updateNodeList(final Document doc, final EventList<Object> list) {
        // The index is shown only for READY documents with pages. Any other state clears the list,
        // so the structure node disappears.
        if (doc.getState() == Document.BasicState.READY && doc.getPageCount() > 0) {
            final Page firstPage = doc.getPage(0);
            ModcaIndex idx = null;
            for (final PageSegment ps : firstPage.getPageSegments()) {
                // The property is read before the type check. A segment carrying an index but not
                // a ModcaPageSegment is skipped, and the loop goes on.
                idx = (ModcaIndex) ps.getProperties().get(ModcaIndex.class.getName());
                if (ps instanceof ModcaPageSegment && null != idx) {
                    // Added only into an empty list, so repeated updates keep one index entry
                    // instead of duplicating it.
                    if (list.isEmpty()) {
                        list.add(idx);
                    }
                    return;
                }
            }
        }
        list.clear();
    }

    /**
     * Gets a formatted string from the resource bundle.
     * 
     * @param key
     *            the key for looking up the pattern
     * @param params
     *            the parameters for formatting the pattern
     * @return the formatted string
     */
    private static String getLabel(final String key, final Object... params) {
        // The bundle is looked up on every call; params are formatted into the pattern stored
        // under key.
        return I18N.getBundle(ModcaStreamStructureModule.class).getString(key, params);
    }
}
