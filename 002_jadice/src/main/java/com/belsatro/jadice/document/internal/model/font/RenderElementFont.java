package com.belsatro.jadice.document.internal.model.font;

import com.belsatro.jadice.document.internal.model.ModelElement;

/**
 * A font whose glyphs are represented by model elements.
 */
public interface RenderElementFont extends IFont {

  /** Returns the glyph represented by the gid as model element */
  public ModelElement getRenderElements(int gid);

}
