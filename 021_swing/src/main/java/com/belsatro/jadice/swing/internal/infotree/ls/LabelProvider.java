/*
 * Contract for producing the tree label text of one structure element.
 */
package com.belsatro.jadice.swing.internal.infotree.ls;

import com.belsatro.jadice.document.internal.model.ls.tree.StructElement;

public interface LabelProvider {

  public String getText(StructElement structElement);

}
