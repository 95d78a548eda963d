/*
 * Describes a property whose values must lie between a minimum and a maximum, both kept as typed
 * values and exposed to XML as strings through PrimitiveConverter. Acceptance, equality, hashing
 * and the text form all extend the base profile with the two bounds.
 */
package com.belsatro.jadice.annotation.profiles;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@SuppressWarnings("serial")
@XmlType
public class RangeProperty<T extends Comparable<T>> extends PropertyProfile<T> {

	@XmlTransient
	public T getMaximumValue() {
		return maximumValue;
	}

	@XmlElement(name = "maximum")
	public String getMaximumValueXML() {
		return PrimitiveConverter.toXML(propertyType, maximumValue);
	}

	@XmlTransient
	public T getMinimumValue() {
		return minimumValue;
	}

	@XmlElement(name = "minimum")
	public String getMinimumValueXML() {
		return PrimitiveConverter.toXML(propertyType, minimumValue);
	}

	@Override
	@SuppressWarnings("unchecked")
	boolean isAcceptableValue(T value) {
		// Both bounds are inclusive and must be non-null: with min 1 and max 10, value 10 gives
		// max.compareTo(10) = 0 and min.compareTo(10) < 0, so it is accepted, while 11 makes
		// max.compareTo(11) negative and is rejected.
		if (getMaximumValue().compareTo(value) >= 0
		        && getMinimumValue().compareTo(value) <= 0) {
			return true;
		}
		return false;
	}

	public void setMaximumValue(T maximumValue) {
		this.maximumValue = maximumValue;
	}

	@SuppressWarnings("unchecked")
	public void setMaximumValueXML(String maxValue) {
		// Uses the base propertyType, which therefore has to be set before the bound string is
		// converted.
		this.maximumValue = PrimitiveConverter.fromXML(
		        propertyType, maxValue);
	}

	public void setMinimumValue(T minimumValue) {
		this.minimumValue = minimumValue;
	}

	@SuppressWarnings("unchecked")
	public void setMinimumValueXML(String minimumValue) {
		this.minimumValue = PrimitiveConverter.fromXML(
		        propertyType, minimumValue);
	}

	private T maximumValue;
	private T minimumValue;

	@SuppressWarnings("boxing")
	@Override
	public int hashCode() {
		// A null bound contributes its own fixed constant, so the two bounds affect the hash
		// separately.
		return super.hashCode()
		        ^ (minimumValue != null ? minimumValue.hashCode()
		                : 847594365)
		        ^ (maximumValue != null ? maximumValue.hashCode()
		                : 765345232);
	}

	@SuppressWarnings( { "rawtypes" })
	@Override
	public boolean equals(Object o) {
		// The cast is reached only after super.equals has confirmed the same concrete class.
		return super.equals(o)
		        && com.belsatro.util.base.Objects.equals(
		                this.minimumValue,
		                ((RangeProperty) o).minimumValue)
		        && com.belsatro.util.base.Objects.equals(
		                this.maximumValue,
		                ((RangeProperty) o).maximumValue);
	}

	@Override
	public String toString() {
		// Gives text such as "Range: size, min=1, max=10", printing null for an unset bound.
		StringBuffer buffer = new StringBuffer();

		buffer.append("Range: ");
		buffer.append(getPropertyName());
		buffer.append(", min=");
		buffer.append(minimumValue);
		buffer.append(", max=");
		buffer.append(maximumValue);

		return buffer.toString();
	}

}
