/*
 * Renders ellipses using only the behaviour inherited from ShapeBasedAnnotationRenderer.
 */
package com.belsatro.jadice.annotation.internal.renderer;

import com.belsatro.jadice.annotation.EllipseAnnotation;

public class EllipseAnnotationRenderer extends ShapeBasedAnnotationRenderer<EllipseAnnotation>
{
}
