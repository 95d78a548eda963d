package com.belsatro.jadice.format.ps.internal.objects;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;

/**
 * Base class for all postscript objects.
 * 
 */
public abstract class PSObject implements Cloneable
{

  /**
   * A string
   */
  public static final int TYPE_STRING = (1 << 0);

  /**
   * A name.
   */
  public static final int TYPE_NAME = (1 << 1);

  /**
   * An array.
   */
  public static final int TYPE_ARRAY = (1 << 2);

  /**
   * A Boolean value.
   */
  public static final int TYPE_BOOL = (1 << 3);

  /**
   * A number (either an integer or a real number).
   */
  public static final int TYPE_NUMBER = (1 << 4);

  /**
   * An integer (a difference from TYPE_NUMBER has to be made).
   */
  public static final int TYPE_INTEGER = TYPE_NUMBER + 32;

  /**
   * A real number (a difference from TYPE_NUMBER has to be made).
   */
  public static final int TYPE_REAL = TYPE_NUMBER + 64;

  /**
   * A mark object.
   */
  public static final int TYPE_MARK = (1 << 7);

  /**
   * A dictionary.
   */
  public static final int TYPE_DICTIONARY = (1 << 8);

  /**
   * Bits 9 to 11 stay clear of bits 5 and 6, which TYPE_INTEGER and TYPE_REAL use on top of
   * TYPE_NUMBER.
   */
  public static final int TYPE_FILE = (1 << 9);

  public static final int TYPE_NULL = (1 << 10);

  public static final int TYPE_FONTID = (1 << 11);

  // ////////////////////////////////
  // Access mode (constants)
  // ////////////////////////////////

  /**
   * A literal object.
   */
  protected static final int LITERAL = (1 << 0);

  /**
   * An executable object.
   */
  protected static final int EXECUTABLE = (1 << 1);

  /**
   * Readonly access for the object (elements can be accessed only)
   */
  protected static final int ACCESS_READ = (1 << 2);

  /**
   * Write access for the objects.
   */
  protected static final int ACCESS_WRITE = (1 << 3);

  /**
   * Execute access for the objects.
   */
  protected static final int ACCESS_EXECUTE = (1 << 4);

  /**
   * the type of the object (one of TYPE_STRING, TYPE_NAME, TYPE_NUMBER...)
   */
  protected int type = 0;

  /**
   * the access mode of the object (a combination of ACCESS_READ, ACCESS_WRITE
   * and ACCESS_EXECUTE)
   */
  protected int mode = LITERAL | ACCESS_EXECUTE | ACCESS_READ | ACCESS_WRITE;

  /**
   * This flag can be used to mark objects as "mutable".
   */
  protected boolean isTypeMutable = true;

  @Override
  public boolean equals(final Object o)
  {
    if (o instanceof PSObject)
    {
      return equals((PSObject) o);
    }
    return false;
  }

  /**
   * Returns <code>true</code> iff <code>obj</code> is identical with this object.
   */
  public abstract boolean equals(PSObject obj);

  /**
   * Is the object a number?
   */
  public boolean isNumber()
  {
    // Both TYPE_INTEGER (48) and TYPE_REAL (80) include the TYPE_NUMBER bit (16), so integers and
    // reals are both numbers here.
    return (type & TYPE_NUMBER) != 0;
  }

  /**
   * Is the object a number and is an integer?
   */
  public boolean isInteger()
  {
    // This compares against the full mask, so a bare TYPE_NUMBER (16) gives 16 & 48 = 16, not 48,
    // and is not an integer.
    return (type & TYPE_INTEGER) == TYPE_INTEGER;
  }

  /**
   * Is the object a number and is a real number?
   */
  public boolean isReal()
  {
    // A bare TYPE_NUMBER gives 16 & 80 = 16, not 80, so it is not a real; only a type carrying
    // both bits 16 and 64 passes.
    return (type & TYPE_REAL) == TYPE_REAL;
  }

  /**
   * Returns <code>true</code> iff the object is an array.
   */
  public boolean isArray()
  {
    return (type & TYPE_ARRAY) != 0;
  }

  /**
   * Returns <code>true</code> iff the object is a null.
   */
  public boolean isNull()
  {
    return (type & TYPE_NULL) != 0;
  }

  /**
   * Returns <code>true</code> iff the object is a dictionary.
   */
  public boolean isDictionary()
  {
    return (type & TYPE_DICTIONARY) != 0;
  }

  /**
   * Returns <code>true</code> iff the object is a file.
   */
  public boolean isFile()
  {
    return (type & TYPE_FILE) != 0;
  }

  /**
   * Is the object a name?
   */
  public boolean isName()
  {
    return (type & TYPE_NAME) != 0;
  }

  /**
   * Is the object a string?
   */
  public boolean isString()
  {
    return (type & TYPE_STRING) != 0;
  }

  /**
   * Returns <code>true</code> if the object is a boolean.
   */
  public boolean isBoolean()
  {
    return (type & TYPE_BOOL) != 0;
  }

  /**
   * Does the object support ordering?
   */
  public boolean isComparable()
  {
    // Only subclasses that implement Comparable, such as PSStringObject, report true.
    return this instanceof Comparable<?>;
  }

  /**
   * Make the object readonly
   */
  public void makeReadonly()
  {
    // Every mode change first calls ensureMutable, so an object with setMutable(false) throws
    // INVALIDACCESS instead of changing its mode.
    ensureMutable();
    mode &= ~ACCESS_WRITE;
  }

  /**
   * Make an object executable.
   */
  public void makeExecutable()
  {
    ensureMutable();
    // Executable means only that LITERAL is cleared; the EXECUTABLE bit is never set here, and
    // isLiteral reads only LITERAL.
    mode = mode & ~LITERAL;
  }

  /**
   * Make the object literal.
   */
  public void makeLiteral()
  {
    ensureMutable();
    mode |= LITERAL;
  }

  /**
   * Enable write access for the object.
   */
  public void makeWriteable()
  {
    ensureMutable();
    mode |= ACCESS_WRITE;
  }

  /**
   * Returns <code>true</code> if the object is a literal.
   */
  public boolean isLiteral()
  {
    return (mode & LITERAL) == LITERAL;
  }

  public boolean isReadonly()
  {
    // The default mode includes ACCESS_WRITE, so an object is writable until makeReadonly clears
    // that bit.
    return (mode & ACCESS_WRITE) == 0;
  }

  /**
   * Set the mutable state of this object.
   * 
   * @param b
   */
  protected void setMutable(boolean b)
  {
    isTypeMutable = b;
  }

  /**
   * Returns <code>true</code> if this object is mutable.
   */
  protected boolean isMutable()
  {
    return isTypeMutable;
  }

  // /////////////////////////
  // utilities
  // /////////////////////////

  protected void ensureMutable()
  {
    // Only the mode setters call this; isTypeMutable does not affect the object's contents.
    if (!isTypeMutable)
    {
      throw new PostscriptException(PostscriptException.Type.INVALIDACCESS, "not mutable");
    }
  }

  /**
   * Returns the type of the object.
   */
  public int getType()
  {
    return type;
  }

  /**
   * Execute this object in the interpreter (offer it to the operand stack in its
   * default implementation).
   */
  public void execute(IPostscriptInterpreter interpreter) throws PostscriptException
  {
    // Literal behaviour by default: the object pushes itself onto the operand stack.
    interpreter.operandStackPush(this);
  }

  // /////////////////////////
  // abstract methods
  // /////////////////////////

  /**
   * Returns the current length of this object.
   */
  public abstract int length();

  /**
   * Returns the maximum length of this object (can differ from <code>length</code> e.g. in case of
   * a string.
   */
  public abstract int maxLength();

  /**
   * Returns a representation of this object in text form.
   */
  public abstract PSStringObject textRepesentation();

  /**
   * Returns a representation of this object in syntactic form.
   */
  public abstract PSStringObject syntacticRepresentation();

  /**
   * Returns the name of the type of this object as an PSStringObject.
   */
  public abstract PSStringObject typeName();

  @Override
  public PSObject clone()
  {
    try
    {
      // Object.clone is shallow, so reference fields such as a backing array are shared with the
      // copy.
      return (PSObject) super.clone();
    }
    catch (final CloneNotSupportedException e)
    {
      // Wont happen
      throw new InternalError();
    }
  }
}
