/*
 * A single shared fontid object. The constructor is private and FONTID is the only instance,
 * equals accepts any PSFontIdObject, and both the textual and syntactic forms are the cached
 * string fontid.
 */
package com.belsatro.jadice.format.ps.internal.objects;

import com.belsatro.jadice.format.ps.internal.PSUtils;

public class PSFontIdObject extends PSObject {
  
  public static final PSFontIdObject FONTID;
  
  private static final PSStringObject FONTIDSTRING;
  
  static {
    FONTID = new PSFontIdObject();
    
    FONTIDSTRING = PSUtils.getPSStringFromString("fontid");
  }
  
  private PSFontIdObject() {
    type = TYPE_FONTID;
  }
  
  public boolean equals(PSObject arg) {
    if (arg != null && arg instanceof PSFontIdObject)
      return true;
    else
      return false;
  }
  
  public int length() {
    return 1;
  }
  
  public int maxLength() {
    return 1;
  }
  
  public PSStringObject syntacticRepresentation() {
    return FONTIDSTRING;
  }
  
  public PSStringObject textRepesentation() {
    return syntacticRepresentation();
  }
  
  public PSStringObject typeName() {
    return PSStringObject.FONTID;
  }
}
