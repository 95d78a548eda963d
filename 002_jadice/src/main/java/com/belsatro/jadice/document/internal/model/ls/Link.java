package com.belsatro.jadice.document.internal.model.ls;

/**
 * Interface for objects used as anchors/keys in the logical structure.
 */
public interface Link {

  /**
   * Links serve as keys, so equal links must report equal hash codes.
   */
  int hashCode();

  boolean equals(Object o);

}
