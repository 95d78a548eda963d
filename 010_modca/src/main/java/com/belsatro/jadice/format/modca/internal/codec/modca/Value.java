/*
 * Annotation pairing a name with an int value, with default class-file retention.
 */
package com.belsatro.jadice.format.modca.internal.codec.modca;

public @interface Value {
  String name();

  int value();
}
