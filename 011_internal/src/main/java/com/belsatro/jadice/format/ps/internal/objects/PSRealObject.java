/*
 * Wraps a fixed double as a PostScript real; the numeric getters narrow it by Java casts, and the
 * text, syntactic and toString forms all print it the way Double.toString does.
 */
package com.belsatro.jadice.format.ps.internal.objects;

import com.belsatro.jadice.format.ps.internal.PSUtils;

/**
 * Class for saving real number values.
 * 
 * 
 */
public class PSRealObject extends PSNumberObject
{
  private final double value;

  public PSRealObject(final double v)
  {
    super();
    // TYPE_REAL is TYPE_NUMBER plus 64 (80), so isNumber and isReal hold, while isInteger fails
    // because 80 & 48 gives 16.
    type = TYPE_REAL;
    value = v;
  }

  public double getValue()
  {
    return value;
  }

  @Override
  public boolean equals(final PSObject obj)
  {
    if (obj instanceof PSRealObject)
    {
      // Only another real matches, so 2.0 never equals an integer 2 here, and NaN never equals
      // itself.
      return ((PSRealObject) obj).getDouble() == value;
    }
    return false;
  }

  @Override
  public String toString()
  {
    return "" + getValue();
  }

  @Override
  public double getDouble()
  {
    return getValue();
  }

  @Override
  public int getInteger()
  {
    // The cast truncates toward zero (-2.7 gives -2), clamps to the int limits and maps NaN to 0.
    return (int) getValue();
  }

  @Override
  public long getLong()
  {
    return (long) getValue();
  }

  @Override
  public float getFloat()
  {
    return (float) getValue();
  }

  @Override
  public PSStringObject textRepesentation()
  {
    return PSUtils.getPSStringFromString(Double.toString(getDouble()));
  }

  @Override
  public PSStringObject syntacticRepresentation()
  {
    return textRepesentation();
  }

  @Override
  public PSStringObject typeName()
  {
    return PSStringObject.REALTYPE;
  }
}
