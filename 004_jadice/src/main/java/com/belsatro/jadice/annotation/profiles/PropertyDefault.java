/*
 * Holds a property name and its default value as plain strings, bound to XML by JAXB so that the
 * name is a required attribute and the default is the element's text content. Equality and hashing
 * use both strings plus the exact runtime class.
 */
package com.belsatro.jadice.annotation.profiles;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlType
public class PropertyDefault<T> {
	@XmlAttribute(name = "name", required = true)
	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	@XmlValue
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	private String propertyName;

	private String defaultValue;

	@Override
	public int hashCode() {
		// A null default contributes a fixed constant instead of its hash; propertyName is
		// dereferenced directly, so it must be set before hashing.
		return getClass().hashCode()
		        ^ (defaultValue != null ? defaultValue.hashCode() : 92982173)
		        ^ ((propertyName.hashCode()));
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if (other == null) {
			return false;
		} else if (!other.getClass().equals(getClass())) {
			return false;
		}
		PropertyDefault<T> pd = (PropertyDefault<T>) other;
		return com.belsatro.util.base.Objects.equals(propertyName,
		        pd.propertyName)
		        && com.belsatro.util.base.Objects.equals(defaultValue,
		                pd.defaultValue);
	}
}
