package com.belsatro.jadice.format.modca.internal.resource.parameter;

/**
 * This is a marker interface that is used by resource loader and resource loader sequence implementations.
 */
public interface Parameter {
	// Marker interface
}
