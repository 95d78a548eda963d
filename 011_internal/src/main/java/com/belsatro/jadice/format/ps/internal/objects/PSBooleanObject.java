/*
 * Represents a PostScript boolean through two shared instances, TRUE and FALSE. The constructor is
 * private, so clone returns the same object and equals compares the stored value. Both the text
 * and the syntactic form are the cached strings true and false.
 */
package com.belsatro.jadice.format.ps.internal.objects;

import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;

public class PSBooleanObject extends PSObject {
  
  public static final PSBooleanObject TRUE = new PSBooleanObject(true);
  
  public static final PSBooleanObject FALSE = new PSBooleanObject(false);
  
  private static final PSStringObject trueString;
  private static final PSStringObject falseString;
  static {
    trueString = PSUtils.getPSStringFromString("true");
    falseString = PSUtils.getPSStringFromString("false");
  }
  
  private final boolean value;
  
  private PSBooleanObject(boolean value) {
    type = TYPE_BOOL;
    this.value = value;
  }
  
  public boolean getValue() {
    return value;
  }
  
  public boolean equals(PSObject arg) {
    return (arg instanceof PSBooleanObject && ((PSBooleanObject) arg).value == value);
  }
  
  public String toString() {
    return getValue() + " (Boolean)";
  }
  
  public int compareTo(PSObject arg) {
    if (!(arg instanceof PSBooleanObject)) {
      throw new PostscriptException(PostscriptException.Type.TYPECHECK, "PSBooleans expected");
    }
    
    // Equal values give 0; otherwise true ranks above false, so TRUE compared with FALSE gives 1.
    // A non-boolean argument raises typecheck.
    return ((PSBooleanObject) arg).getValue() == value ? 0 : value ? 1 : -1;
  }
  
  public int length() {
    return 1;
  }
  
  public int maxLength() {
    return 1;
  }
  
  public PSStringObject syntacticRepresentation() {
    return (value ? trueString : falseString);
  }
  
  public PSStringObject textRepesentation() {
    return syntacticRepresentation();
  }
  
  public PSStringObject typeName() {
    return PSStringObject.BOOLTYPE;
  }
  
  public PSObject clone() {
    return this;
  }
  
}
