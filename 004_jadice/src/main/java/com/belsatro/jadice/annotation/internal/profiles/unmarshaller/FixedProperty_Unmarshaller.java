/*
 * Reads a 'fixed' property node into a FixedProperty. It supplies only the instance, the bound
 * type and the root element name, and leaves attributes and children to
 * PropertyProfile_Unmarshaller.
 */
package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.annotation.profiles.FixedProperty;

/**
 * Unmarshaller for instances of {@link FixedProperty}.
 */
public class FixedProperty_Unmarshaller extends
    PropertyProfile_Unmarshaller<FixedProperty> {

  /**
   * Creates an unmarshaller instance for {@link FixedProperty}.
   */
  public FixedProperty_Unmarshaller() {
    super(new String[] { "name", "propertyType", "virtual" });
  }

  @Override
  protected FixedProperty createInstance() {
    return new FixedProperty<>();
  }

  @Override
  public Class<FixedProperty> getBoundType() {
    return FixedProperty.class;
  }

  @Override
  public String getRootElementName() {
    return "fixed";
  }

}
