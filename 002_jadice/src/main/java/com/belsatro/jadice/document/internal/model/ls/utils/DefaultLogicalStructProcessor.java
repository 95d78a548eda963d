/*
 * Decides for each structure element whether the subclass hook doHandleStructElement runs. The
 * decision combines the element's ActualText attribute, the hit flag shared between calls, and
 * whether MarkedContentReferences.containsMCR matches the element against the start or end id.
 */
package com.belsatro.jadice.document.internal.model.ls.utils;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.internal.model.ls.MarkedContentReferences;
import com.belsatro.jadice.document.internal.model.ls.attrib.Attribute;
import com.belsatro.jadice.document.internal.model.ls.marked.MarkedContentId;
import com.belsatro.jadice.document.internal.model.ls.tree.StructElement;
import com.belsatro.jadice.document.internal.model.ls.tree.StructElementRole;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DefaultLogicalStructProcessor extends LogicalStructProcessor {
	public abstract void doHandleStructElement(MarkedContentId start, MarkedContentId end, StructElement e, StructElementRole role,
			AtomicBoolean hit, List<Page> selectedPages);

	@Override
	public void handleStructureElement(MarkedContentId start, MarkedContentId end, StructElement e, AtomicBoolean hit,
			List<Page> selectedPages) {
		StructElementRole role = e.getRole();
		Attribute atLookUp = Attributes.getFirst(e.getAttributes(), "com.belsatro.jadice.pdf.attributes.accessibility", "ActualText");

		// ActualText provides replacement text for the element's content
		Object actualText = (atLookUp != null)
				? atLookUp.getValue()
				: null;

		boolean e4Hit = false;
		boolean between = true;

		if (hit != null) {
			between = hit.get();
		}

		// While hit is false the element qualifies through the start id, and once hit is true
		// through the end id; a null hit, start or end skips this test.
		if (hit != null && end != null && start != null) {
			if ((!between && MarkedContentReferences.containsMCR(start, e)) || ((between && MarkedContentReferences.containsMCR(end, e)))) {
				e4Hit = true;
			}
		}

		boolean hasActualText = true;
        // if there is an ActualText containing SHY we don't want its children
        // to be processed
		if (actualText != null && actualText.equals(String.valueOf('\u00AD'))) {
			hasActualText = false;
		}

		// Without a boundary match, only elements that have children, lack a soft-hyphen
		// ActualText and lie where between is true are passed on; a null hit leaves between true.
		if (e4Hit || (!e.getChildren().isEmpty() && hasActualText && between)) {
			doHandleStructElement(start, end, e, role, hit, selectedPages);
		}
	}
}
