/*
 * Names the four rendering intents, in a fixed constant order.
 */
package com.belsatro.jadice.document.internal.cms.icc;

public enum RenderingIntent {

	Perceptual,
	RelativeColorimetric,
	Saturation,
	AbsoluteColorimetric
}
