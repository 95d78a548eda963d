package com.belsatro.jadice.annotation.profiles;

import com.belsatro.util.base.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The text of an element for one locale, given as a string like "de" or "de_DE"; the empty string
 * stands for any locale.
 */
@XmlType(name = "label")
public class Label {

  private String locale;
  private String text;

  public Label() {
    // required for JAXB
  }

  public Label(final String locale, final String text) {
    this.locale = locale;
    this.text = text;
  }

  /** @return the locale of this label */
  @XmlAttribute
  public String getLocale() {
    return this.locale;
  }

  public void setLocale(final String locale) {
    this.locale = locale;
  }

  /** @return the text of this label */
  @XmlValue
  public String getText() {
    return this.text;
  }

  public void setText(final String text) {
    this.text = text;
  }

  @Override
  public int hashCode() {
    return (null != this.locale ? this.locale.hashCode() : 0) ^ (null != this.text ? this.text.hashCode() : 0);
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final Label other = (Label)obj;
    return Objects.equals(this.locale, other.locale) && Objects.equals(this.text, other.text);
  }
}
