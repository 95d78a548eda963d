package com.belsatro.jadice.swing.internal.tool.ls;

import com.belsatro.jadice.document.internal.model.ls.tree.MarkedContentReference;

import java.util.List;

/**
 * Represents marked content which should be highlighted
 * @deprecated
 */
@Deprecated
public interface MarkedContentHighlighter {

  /**
   * Highlight all provided marked content references in view.
   * 
   * @param markedContentReferences marked content references to highlight
   */
  void setMarkedContentReferences( final List<MarkedContentReference> markedContentReferences );

}
