/*
 * Stores a name as string bytes. A leading slash makes the name literal and is removed before
 * storage; otherwise the name becomes executable. syntacticRepresentation adds the slash back for
 * literals.
 */
package com.belsatro.jadice.format.ps.internal.objects;

import com.belsatro.jadice.format.ps.internal.PSUtils;

public class PSNameObject extends PSStringObject {
  
  public PSNameObject(byte[] valData) {
    type = TYPE_NAME;
    
    if (valData == null) {
      throw new IllegalArgumentException("data must not be null");
    }
    
    // For example, /foo is stored literal as foo, and add is stored executable as add. An empty
    // byte array fails here with ArrayIndexOutOfBoundsException.
    if (valData[0] != '/') {
      makeExecutable();
    }
    else {
      byte[] tmp = new byte[valData.length - 1];
      System.arraycopy(valData, 1, tmp, 0, tmp.length);
      valData = tmp;
    }
    
    setData(valData);
  }
  
  public PSStringObject textRepesentation() {
    return this;
  }
  
  public PSStringObject syntacticRepresentation() {
    if (isLiteral()) {
      return PSUtils.getConcatString(new PSStringObject[] {
          new PSStringObject(new byte[] { '/' }), this });
    }
    else {
      return textRepesentation();
    }
  }
  
  public String getName() {
    return toString();
  }
  
  public PSStringObject typeName() {
    return NAMETYPE;
  }
  
}
