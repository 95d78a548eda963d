/*
 * Pairs a required ResourceLocation with an optional TrackableResourceLoaderFactory as a
 * Parameter. Two instances are equal only when both the location and the factory are equal, so the
 * same location paired with a different factory counts as a different parameter.
 */
package com.belsatro.jadice.format.modca.internal.resource.parameter;

import com.belsatro.jadice.format.modca.internal.resource.config.ResourceLocation;
import com.belsatro.jadice.format.modca.internal.resource.trackable.TrackableResourceLoaderFactory;

public class ParameterResourceLocation implements Parameter {
	private final ResourceLocation location;
	private final TrackableResourceLoaderFactory factory;

	/**
	 * Only the location is checked here; the factory may be null, and hashCode and equals treat
	 * null as its own distinct value.
	 */
	public ParameterResourceLocation(ResourceLocation location, TrackableResourceLoaderFactory factory) {
		if (location == null) {
			throw new IllegalArgumentException("location == null");
		}
		this.factory = factory;
		this.location = location;
	}

	public ResourceLocation getLocation() {
		return location;
	}

	public TrackableResourceLoaderFactory getFactory() {
		return factory;
	}

	@Override
	public String toString() {
		// The factory is left out of the text, so two unequal instances that differ only in
		// factory print the same.
		return getClass().getName() + "[" + location + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The factory is hashed first and then the location, so result = 31 * (31 + factoryHash) +
		// locationHash, with 0 standing in for a null factory.
		result = prime * result + ((factory == null) ? 0 : factory.hashCode());
		result = prime * result + ((location == null) ? 0 : location.hashCode());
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

		if (getClass() != obj.getClass()) {
			return false;
		}

		ParameterResourceLocation other = (ParameterResourceLocation) obj;
		if (factory == null) {
			if (other.factory != null) {
				return false;
			}
		} else if (!factory.equals(other.factory)) {
			return false;
		}
		if (location == null) {
			if (other.location != null) {
				return false;
			}
		} else if (!location.equals(other.location)) {
			return false;
		}

		return true;
	}
}
