package com.belsatro.jadice.document.internal.model.ls.attrib;

/**
 * Definition of an attribute: its namespace, name and characteristics.
 */
public interface AttributeDefinition {

  Namespace getNamespace();

  /**
   * 
   * @return The name of the labeled value
   */
  String name();

  /**
   * Tells whether this definition carries the given characteristic.
   */
  boolean is(Characteristic characteristic);

  int hashCode();

  boolean equals(Object o);

}
