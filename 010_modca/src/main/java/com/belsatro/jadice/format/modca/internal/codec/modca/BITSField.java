package com.belsatro.jadice.format.modca.internal.codec.modca;

/**
 * Used by Element.bitFields to describe one bit field inside an element.
 */
public @interface BITSField {
	/**
	 * Length of the field.
	 */
	int length();
	
	/**
	 * Name of the field.
	 */
	String name();
	
	/**
	 * Special values of the field.
	 */
	Value[] values() default {};
}
