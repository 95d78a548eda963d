/*
 * Structure-tree node that points at marked content through the id returned by getTarget.
 */
package com.belsatro.jadice.document.internal.model.ls.tree;

import com.belsatro.jadice.document.internal.model.ls.marked.MarkedContentId;

public interface MarkedContentReference extends StructNode {
    MarkedContentId getTarget();
}
