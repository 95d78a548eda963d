package com.belsatro.jadice.document.internal.model;

/**
 * Any node of the document model tree. Elements that can be drawn implement {@link RenderElement};
 * the others (markers and the like) are only visited by processors.
 */
public interface ModelElement {
}
