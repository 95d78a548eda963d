/*
 * Holds one named string value read from XML, taken either from a value attribute or from trimmed
 * element text, but not both. getValue prefers the attribute and falls back to the text. Each
 * setter refuses to run once the other field holds a non-null value.
 */
package com.belsatro.jadice.annotation.profiles;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlType
public class Parameter {

  private String name;
  private String value;
  private String content;

  /** @return the parameter name */
  public String getName() {
    return this.name;
  }

  /**
   * Sets the name of the parameter.
   * 
   * @param name
   */
  @XmlAttribute
  public void setName(final String name) {
    this.name = name;
  }

  /** @return the value of the parameter */
  public String getValue() {
    // Returns null when neither the attribute nor the content has been set.
    return (this.value != null ? this.value : this.content);
  }

  /**
   * Sets the value of the parameter.
   * 
   * @param value
   */
  @XmlAttribute
  public void setValue(final String value) {
    // Whichever of value or content first receives a non-null string wins. Setting either one to
    // null never blocks the other.
    if (null != this.content) {
      throw new IllegalArgumentException(
          "Either 'value' attribute or the element content may be set, but not both.");
    }
    this.value = value;
  }

  /** @return the content */
  public String getContent() {
    return this.content;
  }

  /**
   * @param text the content to set
   */
  @XmlValue
  public void setContent(final String text) {
    if (null != this.value) {
      throw new IllegalArgumentException(
          "Either 'value' attribute or the element content may be set, but not both.");
    }
    // Trimming turns whitespace-only text into an empty string. That string is non-null, so a
    // later setValue call still throws.
    this.content = text != null ? text.trim() : null;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // All three fields take part, so a parameter with value "x" and one with content "x" are
    // unequal even though both return "x" from getValue.
    result = prime * result + ((this.content == null) ? 0 : this.content.hashCode());
    result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
    result = prime * result + ((this.value == null) ? 0 : this.value.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Parameter other = (Parameter)obj;
    if (this.content == null) {
      if (other.content != null) {
        return false;
      }
    }
    else if (!this.content.equals(other.content)) {
      return false;
    }
    if (this.name == null) {
      if (other.name != null) {
        return false;
      }
    }
    else if (!this.name.equals(other.name)) {
      return false;
    }
    if (this.value == null) {
      if (other.value != null) {
        return false;
      }
    }
    else if (!this.value.equals(other.value)) {
      return false;
    }
    return true;
  }
}
