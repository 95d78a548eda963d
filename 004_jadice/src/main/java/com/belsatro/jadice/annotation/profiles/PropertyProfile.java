/*
 * Base for JAXB-bound descriptions of one annotation property: its name, Java type, default and
 * preferred values, labels and per-toolkit editor factories. Typed values are held as T and reach
 * XML as strings through paired ...XML accessors that pass propertyType to PrimitiveConverter, so
 * the type must be known before string values are converted. Subclasses named in XmlSeeAlso decide
 * through isAcceptableValue whether a value fits. Editor lookup scans editorFactories for a
 * matching toolkit type, and validate checks that the chosen editor class can be loaded, recording
 * a warning otherwise.
 */
package com.belsatro.jadice.annotation.profiles;

import com.belsatro.util.base.Factory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@SuppressWarnings("serial")
@XmlType
@XmlSeeAlso( { FixedProperty.class, UnrestrictedProperty.class,
        RangeProperty.class, DiscreteProperty.class })
public abstract class PropertyProfile<T> {
	@XmlAttribute(name = "name", required = true)
	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	@SuppressWarnings("unchecked")
	@XmlAttribute(required = true)
	public void setPropertyType(Class<?> type) {
		// The unchecked cast only ties the raw XML type to T; nothing checks that T really matches
		// the class given.
		propertyType = (Class<T>) type;
	}

	public Class<?> getPropertyType() {
		return propertyType;
	}

	/**
	 * Returns the default value of the property
	 */
	@XmlTransient
	public T getDefaultValue() {
		return defaultValue;
	}

	@XmlElement(name = "default")
	public String getDefaultValueXML() {
		// XML form of the typed default, converted according to propertyType.
		return PrimitiveConverter.toXML(propertyType, defaultValue);
	}

	public void setDefaultValue(T defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setDefaultValueXML(String defaultValue) {
		// Conversion is driven by propertyType, so the type attribute has to be set before this
		// string is turned into a T.
		this.defaultValue = PrimitiveConverter.fromXML(propertyType,
		        defaultValue);
	}

	public void setPreferredValues(List<T> preferredValues) {
		this.preferredValues = preferredValues;
	}

	@XmlTransient
	public List<T> getPreferredValues() {
		return preferredValues;
	}

	public void setPreferredValuesXML(String[] values) {
		// Replaces any existing list rather than appending, keeping the input order; for example
		// two strings give a new list of two converted values.
		preferredValues = new ArrayList<T>(values.length);
		for (String value : values) {
			preferredValues.add(PrimitiveConverter.fromXML(propertyType,
			        value));
		}
	}

	@XmlElement(name = "preferred")
	public String[] getPreferredValuesXML() {
		// Array length equals the list size and entries keep list order, each converted by
		// propertyType.
		String[] preferredValuesAsXML = new String[preferredValues.size()];
		int i = 0;
		for (T t : preferredValues) {
			preferredValuesAsXML[i++] = PrimitiveConverter
			        .toXML(propertyType, t);
		}
		return preferredValuesAsXML;
	}

	/**
	 * Checks the value against the property profile (e.g. a range profile
	 * will check if the value lies between minimum and maximum).
	 * 
	 * @param value
	 *            the value to be checked
	 * @return true if the value is acceptable, false otherwise
	 */
	@SuppressWarnings("unchecked")
	abstract boolean isAcceptableValue(T value);

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public int hashCode() {
		// Null default and null factory list each contribute a fixed constant; preferredValues,
		// propertyName, propertyType and annotationProfile are dereferenced directly and must be
		// non-null.
		return getClass().hashCode()
		        ^ (defaultValue != null ? defaultValue.hashCode() : 92982173)

		        ^ (editorFactories != null ? editorFactories.hashCode()
		        : 987431) ^ preferredValues.hashCode()
		        ^ ((propertyName.hashCode()))
		        ^ (propertyType.hashCode())
		        ^ (annotationProfile.getAnnotationClass().hashCode());
	}

	@SuppressWarnings( { "rawtypes", "unchecked" })
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if (other == null) {
			return false;
		} else if (!other.getClass().equals(getClass())) {
			return false;
		}
		// Raw cast is allowed because the class check above guarantees the same concrete type.
		PropertyProfile pp = (PropertyProfile) other;
		return com.belsatro.util.base.Objects.equals(propertyName,
		        pp.propertyName)
		        && com.belsatro.util.base.Objects.equals(propertyType,
		                pp.propertyType)
		        && com.belsatro.util.base.Objects.equals(labels,
		                pp.labels)
		        && com.belsatro.util.base.Objects.equals(
		                editorFactories, pp.editorFactories)
		        && com.belsatro.util.base.Objects.equals(
		                defaultValue, pp.defaultValue)
		        && com.belsatro.util.base.Objects.equals(
		                preferredValues, pp.preferredValues)
		        && com.belsatro.util.base.Objects.equals(
		                annotationProfile.getAnnotationClass(), pp
		                        .getAnnotationProfile()
		                        .getAnnotationClass());
	}

	@XmlTransient
	public AnnotationType getAnnotationProfile() {
		return annotationProfile;
	}

	void setAnnotationProfile(AnnotationType annotationProfile) {
		this.annotationProfile = annotationProfile;
	}

	/**
	 * Returns a factory for the editor for the toolkit type as indicated
	 * through {@link AnnotationFactory}.
	 * 
	 * @return a factory for the editor
	 */
	@SuppressWarnings("unchecked")
	public Factory<AnnotationPropertyEditor<T, ?, ?>, RuntimeException> getEditorFactory() {
		// Uses the toolkit type currently reported by AnnotationFactory.
		return getEditorFactory(AnnotationFactory
		        .getToolkitType());
	}

	/**
	 * Returns a factory for the editor for the specified toolkit.
	 * 
	 * @param toolkitType
	 *            the toolkit type
	 * 
	 * @return a factory for the editor or null if no such factory exists
	 */

	public Factory<AnnotationPropertyEditor<T, ?, ?>, RuntimeException> getEditorFactory(
	        String toolkitType) {
		// Returns the first factory whose toolkit type matches, so with duplicates later entries
		// are never chosen; toolkitType must be non-null since equals is called on it.
		for (ToolkitBasedFactory<AnnotationPropertyEditor<T, ?, ?>> factory : editorFactories) {
			if (toolkitType.equals(factory.getToolkitType())) {
				return factory;
			}
		}
		return null;
	}

	@Deprecated
	@XmlElement(name = "editor", required = true)
	public List<ToolkitBasedFactory<AnnotationPropertyEditor<T, ?, ?>>> getEditorFactories() {
		// Returns the live list, so callers that add to it change this profile's editor lookup.
		return editorFactories;
	}

	@XmlElement(name = "labels")
	public void setLabels(Labels lbl) {
		labels = lbl;
	}

	public Labels getLabels() {
		return labels;
	}

	public String getLabel(Locale aLocale) {
		// Label lookup goes through the Labels object keyed by propertyName; a null labels field
		// would fail here.
		return getLabels().getLabel(aLocale, propertyName);
	}

	public String getLabel() {
		return getLabels().getLabel(Locale.getDefault(),
		        propertyName);
	}

	@XmlAttribute(name = "virtual")
	public void setVirtual(boolean isVirtual) {
		virtual = isVirtual;
	}

	public boolean isVirtual() {
		return virtual;
	}

	private boolean virtual;
	private AnnotationType annotationProfile;
	private String propertyName;
	protected Class<T> propertyType;
	private T defaultValue;
	private List<T> preferredValues = new ArrayList<T>();
	// Final and created empty, so lookups over it never meet a null list.
	private final List<ToolkitBasedFactory<AnnotationPropertyEditor<T, ?, ?>>> editorFactories = new ArrayList<ToolkitBasedFactory<AnnotationPropertyEditor<T, ?, ?>>>();
	private Labels labels = new Labels();

	@SuppressWarnings( { "rawtypes", "unchecked" })
	public void validate(List<String> warnings) {
		// Nothing is checked when no factory matches the current toolkit type; a matching factory
		// is assumed to be a NameBasedFactory.
		if (null != getEditorFactory()) {
			try {
				// Passing false loads the class without running its static initializers.
				Class.forName(
				        ((NameBasedFactory) getEditorFactory())
				                .getClassName(),
				        false, getClass().getClassLoader());
			} catch (ClassNotFoundException e_) {
				// Falls back to the thread context class loader, which may see classes the
				// profile's own loader cannot.
				try {
					Class.forName(
					        ((NameBasedFactory) getEditorFactory())
					                .getClassName(),
					        false, Thread.currentThread()
					                .getContextClassLoader());
				} catch (Throwable e) {
					warnings.add("The editor class "
					        + ((NameBasedFactory) getEditorFactory())
					                .getClassName()
					        + " for the property "
					        + propertyName + " cannot be found");
				}
			}
		}
	}

}
