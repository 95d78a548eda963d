/*
 * Wraps a PostScript integer as a 64-bit long and answers every number accessor, equality, hashing
 * and both text forms from that single value. equals and hashCode look only at the value, and both
 * representations print it in decimal.
 */
package com.belsatro.jadice.format.ps.internal.objects;

import com.belsatro.jadice.format.ps.internal.PSUtils;

/**
 * Class for saving integer values.
 */
public class PSIntegerObject extends PSNumberObject
{
  private final long value;

  public PSIntegerObject(final long v)
  {
    super();
    type = TYPE_INTEGER;
    value = v;
  }

  @Override
  public boolean equals(final PSObject obj)
  {
    return obj instanceof PSIntegerObject && ((PSIntegerObject) obj).value == value;
  }

  /**
   * Matches equals, so integers work as dictionary keys.
   */
  @Override
  public int hashCode()
  {
    return Long.hashCode(value);
  }

  @Override
  public String toString()
  {
    return Long.toString(value);
  }

  @Override
  public double getDouble()
  {
    return value;
  }

  @Override
  public int getInteger()
  {
    // The cast keeps only the low 32 bits, so a value outside the int range wraps, e.g. 4294967297
    // gives 1.
    return (int) value;
  }

  @Override
  public long getLong()
  {
    return value;
  }

  @Override
  public float getFloat()
  {
    return value;
  }

  @Override
  public PSStringObject textRepesentation()
  {
    return PSUtils.getPSStringFromString(toString());
  }

  @Override
  public PSStringObject syntacticRepresentation()
  {
    return textRepesentation();
  }

  @Override
  public PSStringObject typeName()
  {
    return PSStringObject.INTEGERTYPE;
  }
}
