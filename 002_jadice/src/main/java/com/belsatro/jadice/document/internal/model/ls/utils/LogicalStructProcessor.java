package com.belsatro.jadice.document.internal.model.ls.utils;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.internal.model.ls.marked.MarkedContentId;
import com.belsatro.jadice.document.internal.model.ls.tree.MarkedContentReference;
import com.belsatro.jadice.document.internal.model.ls.tree.StructElement;
import com.belsatro.jadice.document.internal.model.ls.tree.StructNode;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Traverses the logical structure tree and allows the processing of the structure in a processor-specific way.
 * <p>
 * Whenever a certain processor can't process the logical structure and terminate prematurely, the processor may simply throw an exception
 * which has to be handled by the caller of the
 * {@linkplain LogicalStructProcessor#process(MarkedContentId, MarkedContentId, StructElement, AtomicBoolean, List)} method.
 */
public abstract class LogicalStructProcessor {
	/**
	 * Dispatches each child of the given element to the matching handler.
	 * 
	 * @param start
	 *            MarkedContentId (can only be StartMarker because from point analysis, if used for region analysis start and end differ)
	 * @param end
	 *            the end MarkedContentId
	 * @param root
	 *            the element whose children are handled
	 */
	public void process(MarkedContentId start, MarkedContentId end, StructElement root, AtomicBoolean hit, List<Page> selectedPages) {
		// Only direct children are visited; descending further is up to the handlers. Nodes of any
		// other type are ignored.
		for (StructNode node : root.getChildren()) {
			if (node instanceof StructElement) {
				// hit is shared by reference, so a change a handler makes is seen by later
				// siblings.
				this.handleStructureElement(start, end, (StructElement) node, hit, selectedPages);
			} else if (node instanceof MarkedContentReference) {
				// root is passed on as the element that contains the reference.
				this.handleMarkedContentReference((MarkedContentReference) node, root, start, end, hit, selectedPages);
			}
		}
	}

	/**
	 * Handle the given structure element.
	 * 
	 * @param startId
	 *            used just the same as in process
	 * @param endId
	 *            used just the same as in process
	 * @param e
	 *            the element to be handled
	 */
	public abstract void handleStructureElement(MarkedContentId startId, MarkedContentId endId, StructElement e, AtomicBoolean hit,
			List<Page> selectedPages);

	/**
	 * Handle the given marked-content reference found below the current element.
	 */
	public abstract void handleMarkedContentReference(MarkedContentReference mcr, StructElement currentElement, MarkedContentId startMcId,
			MarkedContentId endMcId, AtomicBoolean hit, List<Page> selectedPages);
}
