/*
 * Handles any Number as a number element, and is also reached by Number subclasses that have no
 * exact converter.
 */
package com.belsatro.jadice.format.annotation.converters;

public class NumberConverter extends AbstractNumberConverter<Number> {

  public Class<Number> getValueType() {
    return Number.class;
  }


  public String[] getElementNames() {
    return new String[] {"number"};
  }


  protected Number parse(String text) {
    // Reading always yields a Double, whatever subclass was written. For example, the text "3"
    // comes back as 3.0.
    return Double.parseDouble(text);
  }
}
