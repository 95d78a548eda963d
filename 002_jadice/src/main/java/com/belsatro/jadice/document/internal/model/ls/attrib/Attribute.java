/*
 * Pairs an attribute's definition with its value; implementations define equality.
 */
package com.belsatro.jadice.document.internal.model.ls.attrib;

public interface Attribute {

  AttributeDefinition getDefinition();

  Object getValue();

  int hashCode();

  boolean equals(Object o);

}
