/*
 * Describes a structured field kind by name, string ID, numeric code and model class.
 */
package com.belsatro.jadice.format.modca.internal.codec.modca;

public interface StructuredFieldType {
  String name();

  String getId();

  int getCode();

  Class<? extends ModcaStruct> getModelClass();
}
