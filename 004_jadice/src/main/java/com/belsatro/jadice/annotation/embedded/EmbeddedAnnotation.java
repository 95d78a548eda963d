package com.belsatro.jadice.annotation.embedded;

import java.awt.geom.Rectangle2D;

/**
 * An annotation embedded into a document, described by its bounds.
 */
public interface EmbeddedAnnotation {

	/**
	 * The bounds of the annotation.
	 */
	public Rectangle2D getBounds();

}
