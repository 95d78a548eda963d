/*
 * Represents a PostScript array or procedure as a window (offset, length) onto a backing PSObject
 * array. Subarrays made by the three-argument constructor share that backing array, so a write
 * through one is visible through the other. getObject and setObject check indexes against the
 * window, while bind and add write without checks. Executing a literal array pushes it onto the
 * operand stack. Executing an executable array runs its elements in order and stops early once the
 * top loop context on the exec stack changes.
 */
package com.belsatro.jadice.format.ps.internal.objects;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.operators.LoopContext;

import java.util.Iterator;

public class PSArrayObject extends PSObject {
  
  /**
   * Backing storage shared by all subarrays; its size is what maxLength reports.
   */
  private final PSObject[] objects;
  
  final private int offset;
  
  /**
   * Number of visible elements starting at offset; add and setLength change it.
   */
  private int length;
  
  private boolean packedArray;
  
  /**
   * Copies offset and length when created, so elements added later with add are not included in an
   * iteration that has already begun.
   */
  private static final class SubArrayIterator implements Iterator<PSObject> {
    
    private final PSObject[] objects;
    
    final private int offset;
    
    private int index;
    
    private final int length;
    
    public SubArrayIterator(PSArrayObject sub) {
      objects = sub.objects;
      offset = sub.offset;
      length = sub.length;
      index = offset;
    }
    
    public boolean hasNext() {
      return index < (offset + length);
    }
    
    public PSObject next() {
      return objects[index++];
    }
    
    public void remove() {
      throw new UnsupportedOperationException("Nee du das machen wir net!");
    }
    
  }
  
  public PSArrayObject(int maxLength, boolean packedArray) {
    type = TYPE_ARRAY;
    objects = new PSObject[maxLength];
    offset = 0;
    length = 0;
    this.packedArray = packedArray;
  }
  
  public PSArrayObject(int maxLength) {
    this(maxLength, false);
  }
  
  /**
   * Offsets add up across nested subarrays: a window of offset 3 over an array whose own offset is
   * 2 starts at backing index 5. Neither offset nor len is checked against the backing size here.
   */
  public PSArrayObject(PSArrayObject array, int offset, int len) {
    type = TYPE_ARRAY;
    this.offset = offset + array.offset;
    length = len;
    objects = array.objects;
    packedArray = array.packedArray;
  }
  
  public PSObject getObject(int index) {
    if (index < 0 || index >= length) {
      throw new PostscriptException(PostscriptException.Type.RANGECHECK);
    }
    return objects[index + offset];
  }
  
  /**
   * Writes directly at offset + index with no range or packed check; setObject performs those
   * checks before it delegates here.
   */
  public void bind(int index, PSObject object) {
    objects[index + offset] = object;
  }
  
  public void setObject(int index, PSObject object) {
    if (packedArray) {
      throw new PostscriptException(PostscriptException.Type.INVALIDACCESS,
          "packed arrays are read only");
    }
    
    if (index < 0 || index >= length) {
      throw new PostscriptException(PostscriptException.Type.RANGECHECK);
    }
    
    bind(index, object);
  }
  
  /**
   * Only the backing capacity is checked, so any length up to maxLength is accepted.
   */
  protected void setLength(int length) {
    if (length > objects.length) {
      throw new IllegalArgumentException("The length must be <= maxLength");
    }
    this.length = length;
  }
  
  public Iterator<PSObject> iterator() {
    return new SubArrayIterator(this);
  }
  
  public int length() {
    return length;
  }
  
  /**
   * Appends an object after the current end of the array.
   * 
   * @param object to be added
   */
  public void add(PSObject object) {
    // Stores the object at the first slot past the window and then grows length. With no capacity
    // check, appending to a full backing array fails with ArrayIndexOutOfBoundsException.
    objects[offset + length++] = object;
  }
  
  public int maxLength() {
    return objects.length;
  }
  
  /**
   * Two arrays are equal only when they share the same backing array, offset and length. Separate
   * arrays with identical elements are not equal.
   */
  public boolean equals(PSObject arg) {
    if (arg != null && arg instanceof PSArrayObject) {
      if (this == arg) {
        return true;
      }
      
      PSArrayObject arr = (PSArrayObject) arg;
      if ((objects == arr.objects) && (length == arr.length) && offset == arr.offset) {
        return true;
      }
    }
    
    return false;
  }
  
  public String toString() {
    return syntacticRepresentation().toString();
  }
  
  public PSStringObject syntacticRepresentation() {
    
    PSStringObject ret[];
    int j = 1;
    
    // Slots hold length elements, length - 1 separating spaces and two brackets. For length 3 that
    // is 3 + 2 + 2 = 7 slots; for length 0 it is 2, giving just the bracket pair.
    ret = new PSStringObject[length + Math.max(0, length - 1) + 2];
    
    // Literal arrays print with square brackets and executable procedures with braces.
    if (isLiteral()) {
      ret[0] = new PSStringObject(new byte[] { '[' });
      ret[ret.length - 1] = new PSStringObject(new byte[] { ']' });
    }
    else {
      ret[0] = new PSStringObject(new byte[] { '{' });
      ret[ret.length - 1] = new PSStringObject(new byte[] { '}' });
      
    }
    
    for (int i = 1; i <= length; i++) {
      if (i > 1) {
        ret[j++] = new PSStringObject(new byte[] { ' ' });
      }
      // i counts from 1, so the element sits at backing index offset + i - 1.
      ret[j++] = objects[(i + offset) - 1].syntacticRepresentation();
    }
    
    return PSUtils.getConcatString(ret);
  }
  
  public PSStringObject textRepesentation() {
    return PSStringObject.NOSTRINGVAL;
  }
  
  public PSStringObject typeName() {
    if (packedArray) {
      return PSStringObject.PACKEDARRAYTYPE;
    }
    
    return PSStringObject.ARRAYTYPE;
  }
  
  public void execute(IPostscriptInterpreter interpreter) throws PostscriptException {
    
    if (isLiteral()) {
      interpreter.operandStackPush(this);
    }
    else {
      
      /**
       * arrays = prozeduren, aber in for schleifen darf sich der loop-context zwischen
       * debugging-statements nicht auslösen.. zumindest nicht was arrays damit zu tun haben..
       */
      
      PSObject currentLoopContext;
      
      // Records the innermost loop context at entry so the loop below can detect when that context
      // changes.
      currentLoopContext = getLastLoopContext(interpreter);
      
      Iterator<PSObject> it = this.iterator();
      
      while (it.hasNext()) {
        
        PSObject currentObject = it.next();
        
        // Once the top loop context differs from the one recorded at entry, the remaining elements
        // are skipped. When no loop was active at entry, every element runs.
        if ((currentLoopContext == null)
            || (currentLoopContext == getLastLoopContext(interpreter))) {
          
          // A nested executable array is pushed rather than run, as PostScript does for procedures
          // inside procedures. Every other object, including literal arrays, goes to the
          // interpreter.
          if (!currentObject.isArray() || currentObject.isLiteral()) {
            interpreter.execute(currentObject);
          }
          else {
            interpreter.operandStackPush(currentObject);
          }
          
        }
        else {
          break;
        }
        
      }
    }
  }
  
  /**
   * Gets the last loop-context
   * 
   * @param intp
   * @return the top-most loop-context from the exec stack, null if no loop context is found.
   */
  private PSObject getLastLoopContext(IPostscriptInterpreter intp) {
    // Scans from the top of the exec stack downward. Because the loop condition is i > 0, the
    // entry at index 0 is never examined.
    for (int i = intp.execStackSize() - 1, minIndex = 0; i > minIndex; i--) {
      PSObject object = intp.execStackGet(i);
      if (object != null && object instanceof LoopContext) {
        return object;
      }
    }
    return null;
  }
  
  /**
   * Returns the whole backing array, including slots outside this window.
   */
  public PSObject[] getObjects() {
    return objects;
  }
  
  public boolean isPackedArray() {
    return packedArray;
  }
}
