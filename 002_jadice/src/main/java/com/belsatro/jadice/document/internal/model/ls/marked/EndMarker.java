package com.belsatro.jadice.document.internal.model.ls.marked;

/**
 * PDF-specific marker element which indicates that a previously started marked-content sequence or a single point marked-content section
 * has ended.
 */
public interface EndMarker extends MarkedContentElement {
}
