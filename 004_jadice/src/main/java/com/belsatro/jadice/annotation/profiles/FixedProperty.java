package com.belsatro.jadice.annotation.profiles;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FixedProperty<T> extends PropertyProfile<T> {

  /**
   * Returns false for every input, the default itself included.
   */
  @Override
  boolean isAcceptableValue(final T value) {
    // fixed properties only ever hold their default value
    return false;
  }

  @Override
  public String toString() {
    return "Fixed: " + getPropertyName() + ", default=" + getDefaultValue();
  }
}
