/*
 * Wraps one non-null file extension string as a Parameter with value-based equality, so loaders
 * can record and compare which extension they used.
 */
package com.belsatro.jadice.format.modca.internal.resource.parameter;

public class ParameterFileExtension implements Parameter {
	private final String extension;

	/**
	 * Null is refused with an IllegalArgumentException, while an empty string is accepted and
	 * stored as it is.
	 */
	public ParameterFileExtension(String extension) {
		if (extension == null) {
			throw new IllegalArgumentException("extension == null");
		}
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}

	@Override
	public String toString() {
		return getClass().getName() + "[Extension='" + extension + "']";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((extension == null) ? 0 : extension.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		// The classes must match exactly, so an instance never equals a subclass instance even
		// when the extension is the same.
		if (getClass() != obj.getClass()) {
			return false;
		}

		ParameterFileExtension other = (ParameterFileExtension) obj;
		if (extension == null) {
			if (other.extension != null) {
				return false;
			}
		} else if (!extension.equals(other.extension)) {
			return false;
		}

		return true;
	}
}
