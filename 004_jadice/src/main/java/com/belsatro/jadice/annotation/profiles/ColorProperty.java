package com.belsatro.jadice.annotation.profiles;

import java.awt.Color;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A property holding a single {@link Color}, optionally allowing transparency
 * and defining a default alpha value.
 */
@XmlRootElement
public class ColorProperty extends PropertyProfile<Color> {

  private boolean allowTransparency = false;
  /**
   * New annotations default to half-opaque. Setters do not check the range.
   */
  private float defaultAlphaValue = 0.5f;

  public ColorProperty() {
    // The type is fixed here through the superclass setter, because the override below always
    // throws.
    super.setPropertyType(Color.class);
  }

  @Override
  boolean isAcceptableValue(final Color color) {
    // any color is accepted
    return true;
  }

  @Override
  public Class<?> getPropertyType() {
    return super.getPropertyType();
  }

  @Override
  @XmlAttribute(required = false)
  public void setPropertyType(final Class<?> propertyType) {
    // Rejects any explicit type, including one read from XML, so a color profile that declares a
    // type fails to load.
    throw new IllegalArgumentException(
        "Properties of type 'color' default to a type of java.awt.Color");
  }

  /** @return <code>true</code> iff the selected color may be transparent */
  public boolean isAllowTransparency() {
    return allowTransparency;
  }

  /** @param allowTransparency the allowTransparency to set */
  @XmlAttribute(name = "allow-transparency")
  public void setAllowTransparency(final boolean allowTransparency) {
    this.allowTransparency = allowTransparency;
  }

  /** @return the default alpha value to use for new annotations */
  public float getDefaultAlphaValue() {
    return defaultAlphaValue;
  }

  /** @param defaultAlphaValue the default alpha value to set */
  @XmlAttribute(name = "default-alpha")
  public void setDefaultAlphaValue(final float defaultAlphaValue) {
    this.defaultAlphaValue = defaultAlphaValue;
  }

  @Override
  public String toString() {
    return "Color: " + getPropertyName() + ", allowTransparency=" + this.allowTransparency;
  }
}
