/*
 * Offers a toolbar toggle button that opens a text editing dialog for a single selected text
 * annotation. A click builds a TextEditor and sizes it. It then maps the annotation's bounds from
 * page space to view coordinates, clamps the result into the visible area, and shows the dialog.
 * The button and the open editor are kept in fields shared with the dialog's close handler. That
 * handler deselects and re-enables the button and clears the editor, so a later click can open a
 * new one.
 */
package com.belsatro.jadice.swing.internal.annotation.editors;

import com.belsatro.jadice.annotation.HistoryAnnotation;
import com.belsatro.jadice.annotation.TextAnnotation;
import com.belsatro.jadice.annotation.profiles.AnnotationPropertyEditor;
import com.belsatro.jadice.annotation.profiles.PropertyProfile;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.swing.internal.annotation.wranglers.TextEditor;
import com.belsatro.jadice.swing.internal.gui.HoverToggleButton;
import com.belsatro.util.swing.effect.EffectLayout;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class ToggleTextView implements AnnotationPropertyEditor<Boolean, JComponent, SwingAnnotationEditor>
{	
	private String iconName;
	/**
	 * Replaced on each snap-in creation. The action and the close handler read this field rather
	 * than a local, so they act on the newest button.
	 */
	private HoverToggleButton toggleButton;
	private TextEditor textEditor;

	@Override
	public List<? extends JComponent> createContextToolbarSnapIns(final SwingAnnotationEditor editor, 
			final PropertyProfile<Boolean> profile)
	{
		// With no selection, several selected annotations or no active page, no button is offered.
		if (editor.getSelection() == null || editor.getSelection().size() != 1 || editor.getActivePage() == null )
			return Collections.emptyList();

		final Icon icon = AnnotationHoverEditor.EDITOR_ICONS.getIcon(iconName);
		final AbstractAction action = new AbstractAction(profile.getLabel(), icon)
		{
			private static final long	serialVersionUID	= 1L;

			@Override
			public void actionPerformed (final ActionEvent e)
			{
				// Ignores clicks while a dialog is still open; the field is cleared again in
				// closeDialog.
				if (textEditor != null)
					return;
				toggleButton.setEnabled(false);
				final TextAnnotation ta = (TextAnnotation) editor.getSelection().get(0);
				textEditor = new TextEditor(editor, ta, false)
				{
					private static final long	serialVersionUID	= 1L;
					@Override
					public void closeDialog(boolean canceled)
					{
						super.closeDialog(canceled);
						toggleButton.setSelected(false);
						toggleButton.setEnabled(true);
						textEditor = null;
					}
					
					@Override
					public String getTextFromAnnotation()
					{						
						// History annotations are edited with their entire text instead of the
						// text the base editor would take.
						if (ta instanceof HistoryAnnotation)
							return ((HistoryAnnotation) ta).getEntireText();
						return super.getTextFromAnnotation();
					}
				};

				// Showing is queued on the event thread, so the size and location set below in
				// this same action are applied before the dialog appears.
				SwingUtilities.invokeLater(new Runnable() {
					
					@Override
					public void run() {
						textEditor.show(editor.getViewComponent(), EffectLayout.Constraints.absolute());					
					}
				});				
			
				
				textEditor.setSize(300, 200);

				Rectangle2D bounds = ta.getBounds();
				// Keeps a painted border out of the editing area. Half the pad is cut from each
				// side, so a line width of 0.5 gives a pad of 36 and shrinks both width and height
				// by 36.
				if (ta.isLinePainted())
				{
					float pad = ta.getLineWidth() * 72;
					bounds = new java.awt.geom.Rectangle2D.Double (
							bounds.getX() + pad/2, bounds.getY() + pad/2,
							bounds.getWidth() - pad, bounds.getHeight() - pad);
				}
					
				final Page page = editor.getActivePage();
				final RenderControls rc = editor.getCurrentPageRenderControls ();

				final Rectangle2D screenRectangle = editor.getCurrentPageRenderBounds();
				
				// Maps the page-space bounds through the current base render transform for the
				// page size, and takes their bounding box to get render coordinates.
				Rectangle2D absoluteVisualBounds = rc.getBaseRenderSettings().getAffineTransform(page.getSize ()).createTransformedShape (bounds).getBounds2D();
				int x = (int)Math.round(absoluteVisualBounds.getX ());
				int y = (int)Math.round(absoluteVisualBounds.getY ());
				
				// relative to the page's render bounds
				{
					// Adds the origin of the page's render bounds so the position is in
					// view-component coordinates.
					x = x + (int)screenRectangle.getX();
					y = y + (int)screenRectangle.getY();
				}
				
				// keep the dialog within the visible area
				final Rectangle visible = editor.getViewComponent().getVisibleRect();
				if(x + textEditor.getWidth() > visible.x + visible.width)
				{
					// Shifts left until the right edge meets the visible area's right edge: visible
					// x 0 and width 800, x 600 and width 300 give x 500.
					x = x - (x + textEditor.getWidth() - (visible.x + visible.width));
				}
				if(y + textEditor.getHeight() > visible.y + visible.height)
				{
					// The same shift applies vertically: a visible area with y 0 and height 600,
					// and a dialog at y 500 with height 200, give y 400.
					y = y - (y + textEditor.getHeight() - (visible.y + visible.height));
				}

				textEditor.setLocation(x, y);
				textEditor.setEnabled(true);
				textEditor.setCursor(Cursor.getDefaultCursor());
			}
		};
		toggleButton = new HoverToggleButton(action);
		toggleButton.setToolTipText(profile.getLabel());
		toggleButton.setSelected(false);

		// The guard above leaves exactly one selected annotation here, so the button starts
		// enabled.
		toggleButton.setEnabled(editor.getSelection().size() == 1);

		return Collections.singletonList(toggleButton);
	}

	public void setIconName(final String iconName)
	{
		this.iconName = iconName;
	}
}
