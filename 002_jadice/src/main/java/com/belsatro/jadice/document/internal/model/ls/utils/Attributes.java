/*
 * Static helpers for searching attribute collections; the private constructor keeps the class from
 * being instantiated.
 */
package com.belsatro.jadice.document.internal.model.ls.utils;

import com.belsatro.jadice.document.internal.model.ls.attrib.Attribute;

import java.util.Collection;

/**
 * Utility methods for {@linkplain Attribute}s
 */
public class Attributes {
	private Attributes() {
	}

	/**
	 * Returns the first attribute, in iteration order, whose namespace identifier equals namespace
	 * and whose name equals name, or null if none matches or the collection is empty.
	 */
	public static Attribute getFirst(final Collection<Attribute> attributes, final String namespace, final String name) {
		for (Attribute attribute : attributes) {
			if (namespace.equals(attribute.getDefinition().getNamespace().getIdentifier())) {
					if (name.equals(attribute.getDefinition().name()))
						return attribute;
			}
		}

		return null;
	}
}
