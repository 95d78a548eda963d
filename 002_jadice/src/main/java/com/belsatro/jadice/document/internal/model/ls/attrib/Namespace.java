package com.belsatro.jadice.document.internal.model.ls.attrib;

/**
 * Represents a namespace the attribute/property belongs to.
 */
public interface Namespace {

  /**
   * The identifier is the key TranslationService uses to look up translators.
   */
  String getIdentifier();

  int hashCode();

  boolean equals(Object o);

}
