/*
 * Describes a triplet kind by name, numeric ID and model class.
 */
package com.belsatro.jadice.format.modca.internal.codec.modca;

public interface TripletType {
  String name();

  int getId();

  Class<? extends BaseTriplet> getModelClass();
}
