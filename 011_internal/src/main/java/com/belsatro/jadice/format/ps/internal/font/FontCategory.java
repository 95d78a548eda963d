/*
 * Accepts a font resource only when it is a PostScript dictionary object; null and every other
 * object type are rejected.
 */
package com.belsatro.jadice.format.ps.internal.font;

import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.resource.AbstractCategory;

/**
 * The category for font resources.
 */
public class FontCategory extends AbstractCategory {

  @Override
  public boolean isValidResourceType(PSObject obj) {
    return (null != obj && obj instanceof PSDictionaryObject);
  }
}
