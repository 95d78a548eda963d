package com.belsatro.jadice.document;

/**
 * The unit enumeration.
 * 
 * These values are {@link #convertTo(Unit, float) convertibel} into other units.
 * 
 *
 */
public enum Unit {

  /** inch */
  Inch(1.f),

  /** typographical point or postscript point (=1/72 inch) */
  Point(72.f),

  /** 1/144 inch */
  HalfPoint(144.f),

  /** typographical Twips (=1/1440 inch). Twip == "Twentieth of a Point" */
  Twip(1440.f),

  /** English Metric Unit is a unit that is 1/360000th of a centimeter */
  EnglishMetricUnit(36 * 25400.f),

  /** feet (12 inches) */
  Feet(1 / 12.f),

  /** yard (36 inches) */
  Yard(1 / 36.f),

  /** millimeter */
  Millimeter(254.f / 10.f),

  /** centimeter */
  Centimeter(2.54f),

  /** meter */
  Meter(.0254f),

  /** pica (about 1/6th inch) */
  Pica(6.0240965f),

  /** SVG standard */
  TypographicalPoint(72.27f),

  /**
   * The <code>float</code> unit used within a {@link Document} for drawing operations.
   * 
   * <p>
   * The <code>Document</code> API works with this unit by default (e.g. {@link Document#getBounds()}).<br>
   * <em>Technology Preview Warning: the [de.]belsatro products do <strong>NOT</strong> yet work with this
   * internal unit. They will become more toward this default unit in the future, but do yet NOT assume this unit as the
   * default unit in all contexts.</em>
   * </p>
   * <p>
   * Please have a look at the <code>JadiceDocument</code> class documentation.
   * </p>
   * 
   * 100 units = 1 PT
   * 
   */
  JadiceDocumentUnit(72 * 100.f);

  /** the conversion factor (units per inch) */
  private final float factor;

  /**
   * Enum Constructor
   * 
   * @param factor
   *          units per inch
   */
  private Unit(float factor) {
    // The factor is units per inch. For example, Point is 72 and JadiceDocumentUnit is 7200, which
    // makes 100 document units per point.
    this.factor = factor;
  }

  /**
   * Converts the given float value from this unit into the given unit.
   * 
   * @param targetUnit
   *          the unit to convert the value to.
   * @param value
   *          the value to convert, given in this unit.
   * 
   * @return the converted value as a float.
   * 
   * @see #convertTo(Unit, double)
   */
  public float convertTo(final Unit targetUnit, final float value) {
    // Multiplies by the target's units per inch and divides by this unit's. For example,
    // Inch.convertTo(Point, 2) is 2 * 72 / 1 = 144. The identity check returns the value without
    // rounding.
    return this == targetUnit ? value : value * targetUnit.factor / factor;
  }

  /**
   * Converts the given double value from this unit into the given unit.
   * 
   * @param targetUnit
   *          the unit to convert the value to.
   * @param value
   *          the value to convert, given in this unit.
   * 
   * @return the converted value as a double.
   * 
   * @see #convertTo(Unit, float)
   */
  public double convertTo(final Unit targetUnit, final double value) {
    // Same formula as the float variant. The factors are still floats, so values such as 2.54f
    // limit precision.
    return this == targetUnit ? value : value * targetUnit.factor / factor;
  }

  /**
   * Converts the given float value into this unit.
   * 
   * @param srcUnit
   *          the unit the value is given in.
   * @param value
   *          the value to convert.
   * 
   * @return the converted value as a float.
   * @see #convertTo(Unit, double)
   * @see #convertTo(Unit, float)
   */
  public float convertFrom(Unit srcUnit, float value) {
    // This is the reverse direction: it multiplies by this unit's factor and divides by the
    // source's. For example, Inch.convertFrom(Point, 144) is 144 * 1 / 72 = 2.
    return this == srcUnit ? value : value * factor / srcUnit.factor;
  }

  /**
   * Converts the given double value into this unit.
   * 
   * @param srcUnit
   *          the unit the value is given in.
   * @param value
   *          the value to convert.
   * 
   * @return the converted value as a double.
   * @see #convertTo(Unit, double)
   * @see #convertTo(Unit, float)
   */
  public double convertFrom(Unit srcUnit, double value) {
    // Same formula as the float convertFrom, carried out in double with the float factors.
    return this == srcUnit ? value : value * factor / srcUnit.factor;
  }
}
