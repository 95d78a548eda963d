package com.belsatro.jadice.format.modca.internal.resource.parameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Parameter holding a file system location: a file, a directory, or directories separated by ';'.
 * Equality and hash depend only on the location text.
 */
public class ParameterFileLocation implements Parameter {
	private final String location;

	public ParameterFileLocation(String location) {
		if (location == null) {
			throw new IllegalArgumentException("location == null");
		}
		this.location = location;
	}

	public String getLocation() {
		return location;
	}

	/**
	 * @return a new stream reading the file at the location
	 */
	public InputStream getFileInputStream() throws IOException {
		return new FileInputStream(location);
	}

	@Override
	public String toString() {
		return getClass().getName() + "[Location='" + location + "']";
	}

	@Override
	public int hashCode() {
		return location.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return location.equals(((ParameterFileLocation) obj).location);
	}
}
