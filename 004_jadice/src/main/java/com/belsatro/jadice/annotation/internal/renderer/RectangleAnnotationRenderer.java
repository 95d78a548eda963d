/*
 * Renders rectangle annotations with the inherited shape-based default, adding no code of its own.
 */
package com.belsatro.jadice.annotation.internal.renderer;

import com.belsatro.jadice.annotation.RectangleAnnotation;

public class RectangleAnnotationRenderer extends ShapeBasedAnnotationRenderer<RectangleAnnotation> {}
