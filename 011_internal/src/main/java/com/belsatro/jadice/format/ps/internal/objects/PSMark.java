/*
 * The PostScript mark as a singleton operator. Executing it pushes the shared instance onto the
 * operand stack, and equals compares by identity. clone returns the same object.
 */
package com.belsatro.jadice.format.ps.internal.objects;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.operators.PSOperator;

public final class PSMark extends PSOperator {
  
  protected static final PSStringObject markString = PSUtils.getPSStringFromString("-mark-");
  
  private PSMark() {
    type = TYPE_MARK;
  }
  
  public boolean equals(PSObject arg) {
    return arg == this;
  }
  
  private static final PSMark instance = new PSMark();
  
  public static final PSMark getInstance() {
    return instance;
  }
  
  public String toString() {
    return "-mark-";
  }
  
  public PSStringObject syntacticRepresentation() {
    return markString;
  }
  
  public PSStringObject textRepesentation() {
    return PSStringObject.NOSTRINGVAL;
  }
  
  /**
   * Always pushes the shared instance, not this, although both are the same object because the
   * constructor is private.
   */
  public void execute(IPostscriptInterpreter interpreter) throws PostscriptException {
    interpreter.operandStackPush(instance);
  }
  
  public int length() {
    return 1;
  }
  
  public int maxLength() {
    return 1;
  }
  
  public PSNameObject getName() {
    return PSUtils.getNameFromString("mark");
  }
  
  public PSStringObject typeName() {
    return PSStringObject.MARKTYPE;
  }
  
  public PSObject clone() {
    return this;
  }
  
}
