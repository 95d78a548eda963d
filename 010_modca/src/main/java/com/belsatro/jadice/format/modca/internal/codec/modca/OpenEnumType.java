/*
 * Contract for enum-like values that expose a numeric code and a name.
 */
package com.belsatro.jadice.format.modca.internal.codec.modca;

public interface OpenEnumType {
  int code();

  String name();
}
