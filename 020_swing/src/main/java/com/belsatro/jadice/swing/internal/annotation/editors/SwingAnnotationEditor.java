package com.belsatro.jadice.swing.internal.annotation.editors;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.jadice.swing.internal.tool.Gesture;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.util.swing.effect.EffectContainer;

import java.awt.Rectangle;
import java.util.List;

import javax.swing.JComponent;

/**
 * This provides certain context elements used by editors.
 */
public interface SwingAnnotationEditor
{
	/**
	 * Editors here read element 0 and iterate this list, so they expect it to be non-empty while
	 * their toolbar is built.
	 */
	List<Annotation> getSelection();

	void updateSelection(List<Annotation> annotations, RenderControls rc, Rectangle renderBounds);
	void deactivate();

	boolean isActive();

	/**
	 * Used with the page render bounds to map page coordinates into view coordinates; the bounds'
	 * origin is the page's offset in the view.
	 */
	RenderControls getCurrentPageRenderControls();

	Rectangle getCurrentPageRenderBounds();

	Page getActivePage();

	ViewComponent getViewComponent();

	Gesture getActiveGesture();

	void startGesture(Gesture gesture);

	/**
	 * The flag tells whether the gesture is being cancelled rather than completed.
	 */
	void endGesture(boolean cancel);
	
	/**
	 * Passes on an edit event to allow the editor to pick it up and process it.
	 * 
	 * @param finalEvent
	 *            Whether or not this is the final event for the starting
	 *            event. That is, when this event indicates the release of a
	 *            button or the ending of a drag operations.
	 */
	void handleEditEvent (boolean finalEvent, EditEvent event);

	/**
	 * Retrieves the edit component.
	 * 
	 * @return The component.
	 */
	JComponent getEditorComponent ();
	
	void setAlwaysFullyOpaque(boolean alwaysFullyOpaque);

	EffectContainer getEffectContainer();	
}
