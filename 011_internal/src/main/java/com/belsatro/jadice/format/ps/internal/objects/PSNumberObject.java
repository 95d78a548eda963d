/*
 * Base class for numeric objects. Subclasses supply the value as float, int, double and long, and
 * compareTo compares through getDouble, so integer and real values compare numerically.
 */
package com.belsatro.jadice.format.ps.internal.objects;

import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;

public abstract class PSNumberObject extends PSObject implements Comparable<PSObject> {
  
  public abstract float getFloat();
  
  public abstract int getInteger();
  
  public abstract double getDouble();

  public abstract long getLong();

  public int length() {
    return 1;
  }
  
  public int maxLength() {
    return 1;
  }
  
  public int compareTo(PSObject comp) {
    
    if (!(comp instanceof PSNumberObject)) {
      throw new PostscriptException(PostscriptException.Type.TYPECHECK, "PSNumber expected");
    }
    
    // Compares as doubles, so 2 against 2.5 gives -1; a non-number argument raises typecheck
    // first.
    return Double.compare(getDouble(), ((PSNumberObject) comp).getDouble());
  }
  
  public abstract boolean equals(PSObject arg);
}
