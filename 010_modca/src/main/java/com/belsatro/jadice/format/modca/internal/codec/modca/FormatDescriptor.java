package com.belsatro.jadice.format.modca.internal.codec.modca;

/**
 * The FormatDescriptor is used to describe the content of a
 * {@link ModcaStruct} as a sequence of {@link Element}s.
 */
public @interface FormatDescriptor {
	/**
	 * Named value, so usages can list the Elements without naming the attribute.
	 */
	Element[] value(); 
}
