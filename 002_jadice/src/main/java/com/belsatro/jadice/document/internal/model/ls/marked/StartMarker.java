package com.belsatro.jadice.document.internal.model.ls.marked;

import com.belsatro.jadice.document.internal.model.ls.attrib.Attribute;

import java.util.Collection;

/**
 * PDF-specific marker element indicating that a marked-content sequence or a single point marked-content section has started.
 */
public interface StartMarker extends MarkedContentElement {
    /**
     * Returns the associated MarkedContentId which can be referenced e.g. from the logical structure tree.
     */
    MarkedContentId getMarkedContentID();

    /**
     * Returns the {@linkplain StandardRole role} or <code>null</code> if the marked content doesn't have one.
     */
    MarkedContentRole getRole();

    /**
     * Returns the collection of attributes associated with this marked-content section.
     */
    Collection<Attribute> getAttributes();
}
