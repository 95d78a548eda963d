package com.belsatro.jadice.document.internal.model.ls.tree;

/**
 * A StructElementRole denotes the role a {@linkplain StructElement} has.
 */
public interface StructElementRole {
    /**
     * Passed to doHandleStructElement together with the element it belongs to.
     */
    String name();
}
