package com.belsatro.jadice.document;

/**
 * An assembly of utility methods dealing with document related tasks, e.g. unit conversion.
 * 
 */
public class Documents
{
  /**
   * Private constructor: the class only holds static helpers.
   */
  private Documents()
  {
    // no instances
  }

  /**
   * Convert an value from document units to another unit.
   * 
   * @param targetUnit the target unit, e.g. {@link Unit#Inch inch}.
   * @param value the value in document units
   * @return the converted value
   */
  public static float convertFromDocumentUnits(Unit targetUnit, float value)
  {
    // The document unit is the source here and targetUnit the destination.
    return Unit.JadiceDocumentUnit.convertTo(targetUnit, value);
  }

  /**
   * Convert an value from an arbitrary {@link Unit} to {@link Unit#JadiceDocumentUnit document units}.
   * 
   * @param sourceUnit the unit to convert from, e.g. millimeters
   * @param value the value to convert
   * @return the converted value
   */
  public static float convertToDocumentUnits(Unit sourceUnit, float value)
  {
    // The reverse direction: sourceUnit is converted into document units.
    return sourceUnit.convertTo(Unit.JadiceDocumentUnit, value);
  }
  
  /**
   * Convert an value from document units to another unit.
   * 
   * @param targetUnit the target unit, e.g. {@link Unit#Inch inch}.
   * @param value the value in document units
   * @return the converted value
   */
  public static double convertFromDocumentUnits(Unit targetUnit, double value)
  {
    // The double overloads mirror the float ones with the same direction of conversion.
    return Unit.JadiceDocumentUnit.convertTo(targetUnit, value);
  }

  /**
   * Convert an value from an arbitrary {@link Unit} to {@link Unit#JadiceDocumentUnit document units}.
   * 
   * @param sourceUnit the unit to convert from, e.g. millimeters
   * @param value the value to convert
   * @return the converted value
   */
  public static double convertToDocumentUnits(Unit sourceUnit, double value)
  {
    return sourceUnit.convertTo(Unit.JadiceDocumentUnit, value);
  }
}
