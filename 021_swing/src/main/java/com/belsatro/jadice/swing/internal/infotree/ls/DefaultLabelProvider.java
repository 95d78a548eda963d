/*
 * Supplies the fallback tree label for a structure element, which is the name() of its role.
 */
package com.belsatro.jadice.swing.internal.infotree.ls;

import com.belsatro.jadice.document.internal.model.ls.tree.StructElement;

public class DefaultLabelProvider implements LabelProvider {

  public String getText(StructElement structElement) {
    return structElement.getRole().name();
  }

}
