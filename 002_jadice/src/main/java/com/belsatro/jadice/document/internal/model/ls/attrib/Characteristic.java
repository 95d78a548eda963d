/*
 * Flags that AttributeDefinition.is can test a definition for.
 */
package com.belsatro.jadice.document.internal.model.ls.attrib;

public enum Characteristic {
  Inheritable,

  Hidden;
}
