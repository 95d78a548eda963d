/*
 * Fixes the generic annotation property editor to Swing components and to the Swing annotation
 * editor context.
 */
package com.belsatro.jadice.swing.internal.annotation.editors;

import com.belsatro.jadice.annotation.profiles.AnnotationPropertyEditor;

import javax.swing.JComponent;

public interface SwingPropertyEditor<T> extends
        AnnotationPropertyEditor<T, JComponent, SwingAnnotationEditor>
{
	// empty
}
