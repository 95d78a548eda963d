package com.belsatro.jadice.document.internal.model.ls.marked;

import com.belsatro.jadice.document.internal.model.ModelElement;

/**
 * A {@linkplain MarkedContentElement} is a model element specific to PDF which indicates that a marked-content sequence or a single point
 * marked-content section has started or ended.
 * <p>
 * For this, a {@linkplain MarkedContentElement marked-content element} usually wraps the rendering model elements comprising the marked
 * content, providing a means to refer to the marked-content when processing the logical structure tree.
 */
public interface MarkedContentElement extends ModelElement {
}
