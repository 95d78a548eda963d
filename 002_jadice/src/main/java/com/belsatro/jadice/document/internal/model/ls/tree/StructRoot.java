package com.belsatro.jadice.document.internal.model.ls.tree;

import java.util.List;

/**
 * A StructRoot represents the root of a logical structure tree.
 */
public interface StructRoot {
    /**
     * Top-level nodes; unlike StructElement, the root carries no role or attributes.
     */
    List<StructNode> getChildren();
}
