/*
 * Reads and writes Float values as a float element, parsed with Float.parseFloat.
 */
package com.belsatro.jadice.format.annotation.converters;

public class FloatConverter extends AbstractNumberConverter<Float> {

  public Class<Float> getValueType() {
    return Float.class;
  }


  public String[] getElementNames() {
    return new String[] {"float"};
  }


  protected Float parse(String text) {
    return Float.parseFloat(text);
  }
}
