/*
 * Structure-tree node with a role, attributes and an ordered list of child nodes, which
 * LogicalStructProcessor.process walks one by one.
 */
package com.belsatro.jadice.document.internal.model.ls.tree;

import com.belsatro.jadice.document.internal.model.ls.attrib.Attribute;

import java.util.Collection;
import java.util.List;

public interface StructElement extends StructNode {
    StructElementRole getRole();

    List<StructNode> getChildren();
    
    Collection<Attribute> getAttributes();
}
