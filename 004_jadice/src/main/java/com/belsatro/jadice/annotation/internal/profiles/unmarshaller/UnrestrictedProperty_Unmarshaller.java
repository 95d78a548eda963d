/*
 * Unmarshals UnrestrictedProperty objects from the element named "unrestricted". The attribute
 * handling comes from the superclass, and this class supplies the allowed attribute names, the
 * instance and the bound type.
 */
package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.annotation.profiles.UnrestrictedProperty;

public class UnrestrictedProperty_Unmarshaller extends PropertyProfile_Unmarshaller<UnrestrictedProperty>
{
  public UnrestrictedProperty_Unmarshaller()
  {
    // These names feed the base check: any other attribute, except xmlns:ns2, raises a WARNING
    // validation event.
    super( new String[] { "name", "propertyType", "virtual" } );
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.belsatro.jadice.annotation.internal.profiles.unmarshaller.TypeUnmarshaller
   * #createInstance()
   */
  @SuppressWarnings( "unchecked" )
  @Override
  protected UnrestrictedProperty createInstance()
  {
    // A new, empty instance is created on each call; unmarshal then fills it.
    return new UnrestrictedProperty();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.belsatro.jadice.annotation.internal.profiles.unmarshaller.TypeUnmarshaller
   * #getBoundType()
   */
  @Override
  public Class<UnrestrictedProperty> getBoundType()
  {
    return UnrestrictedProperty.class;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.belsatro.jadice.annotation.internal.profiles.unmarshaller.TypeUnmarshaller
   * #getRootElementName()
   */
  @Override
  public String getRootElementName()
  {
    return "unrestricted";
  }
}
