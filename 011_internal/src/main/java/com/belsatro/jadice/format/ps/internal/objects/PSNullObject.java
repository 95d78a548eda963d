/*
 * Provides two shared PostScript nulls, one literal and one executable, each created on the first
 * call to its getter and reused after that. Executing the literal null pushes it onto the operand
 * stack, while executing the executable null does nothing. equals accepts any PSNullObject, so the
 * two instances compare equal.
 */
package com.belsatro.jadice.format.ps.internal.objects;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;

public class PSNullObject extends PSObject {
  
  private static PSNullObject NULL = null;
  
  private static PSNullObject EXEC_NULL = null;
  
  private static final PSStringObject NULLSTRING;
  
  static {
    NULLSTRING = PSUtils.getPSStringFromString("null");
  }
  
  /**
   * Built on first use and reused by every later call.
   */
  public static final PSNullObject getInstance() {
    if (NULL == null) {
      NULL = new PSNullObject(false);
    }
    
    return NULL;
  }
  
  public static final PSNullObject getExecutableInstance() {
    if (EXEC_NULL == null) {
      EXEC_NULL = new PSNullObject(true);
    }
    
    return EXEC_NULL;
  }
  
  private PSNullObject(boolean executable) {
    type = TYPE_NULL;
    
    if (executable) {
      super.makeExecutable();
    }
  }
  
  public boolean equals(PSObject arg) {
    if ((arg == null) || !(arg instanceof PSNullObject)) {
      return false;
    }
    
    return true;
  }
  
  /**
   * Only the literal instance has an effect; the executable null runs as a no-op.
   */
  public void execute(IPostscriptInterpreter interpreter) throws PostscriptException {
    if (isLiteral()) {
      interpreter.operandStackPush(this);
    }
  }
  
  public int length() {
    return 1;
  }
  
  public int maxLength() {
    return 1;
  }
  
  public PSStringObject syntacticRepresentation() {
    return NULLSTRING;
  }
  
  public PSStringObject textRepesentation() {
    return PSStringObject.NOSTRINGVAL;
  }
  
  public PSStringObject typeName() {
    return PSStringObject.NULLTYPE;
  }
  
  public PSObject clone() {
    return this;
  }
  
  public String toString() {
    return "null";
  }
}
