/*
 * Reads and writes Integer values as an integer element, parsed with Integer.parseInt.
 */
package com.belsatro.jadice.format.annotation.converters;

public class IntegerConverter extends AbstractNumberConverter<Integer> {

  public Class<Integer> getValueType() {
    return Integer.class;
  }


  public String[] getElementNames() {
    return new String[] {"integer"};
  }


  protected Integer parse(String text) {
    return Integer.parseInt(text);
  }
}
