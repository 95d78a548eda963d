package com.belsatro.jadice.document.internal.model.ls.tree;

/**
 * StructNodes represent the nodes in a logical structure tree.
 */
public interface StructNode {
}
