/*
 * Provides a toolbar toggle that makes the fill and stroke colors of all selected shape
 * annotations either translucent or fully opaque. Turning it on sets each enabled color's alpha
 * from that color's own override, or from the shared alpha when no override is set. Turning it off
 * restores alpha 255. The initial button state shows whether the first selected annotation already
 * has a non-opaque enabled color.
 */
package com.belsatro.jadice.swing.internal.annotation.editors;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.ShapeBasedAnnotation;
import com.belsatro.jadice.annotation.profiles.AnnotationPropertyEditor;
import com.belsatro.jadice.annotation.profiles.PropertyProfile;
import com.belsatro.jadice.swing.internal.gui.HoverToggleButton;
import com.belsatro.util.base.Colors;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

public class TransparencyEditor implements AnnotationPropertyEditor<Boolean, JComponent, SwingAnnotationEditor>
{
	private String iconName;
	/**
	 * Multiplied by 255 to give the alpha channel for any color without an override. If it is
	 * never set it stays 0, which makes colors fully transparent when toggled on.
	 */
	private float alpha;
	
	/**
	 * Per-color overrides of the shared alpha; null means the shared alpha is used.
	 */
	private Float alphaFillColor = null;
	private Float alphaStrokeColor = null;
	
	private boolean enableFillColor = true;
	private boolean enableStrokeColor = true;

	@Override
	public List<? extends JComponent> createContextToolbarSnapIns (final SwingAnnotationEditor editor,
																	final PropertyProfile<Boolean> profile)
	{
		final Icon icon = AnnotationHoverEditor.EDITOR_ICONS.getIcon(iconName);

		AbstractAction action = new AbstractAction(profile.getLabel(), icon)
		{
			private static final long	serialVersionUID	= 1L;

			@Override
			public void actionPerformed (ActionEvent e)
			{
				for (Annotation a : editor.getSelection ())
				{
					boolean isSelected = ((JToggleButton) e.getSource ()).getModel ().isSelected ();
					// Every selected annotation must be a ShapeBasedAnnotation, or this cast
					// fails.
					ShapeBasedAnnotation annotation = (ShapeBasedAnnotation) a;

					if (TransparencyEditor.this.enableFillColor)
					{
						if (alphaFillColor != null)
						{
							// Overrides are rounded, while the shared alpha is truncated: a value
							// of 0.5 gives 128 here but 127 in the branch below.
							annotation.setFillColor(Colors.alpha(annotation.getFillColor(), (isSelected ? Math.round (alphaFillColor * 255f) : 255)));
						}
						else
						{
							annotation.setFillColor(Colors.alpha(annotation.getFillColor(), (isSelected ? (int) (alpha * 255f) : 255)));
						}
					}
					if (TransparencyEditor.this.enableStrokeColor)
					{
						if (alphaStrokeColor != null)
						{
							annotation.setStrokeColor (Colors.alpha (annotation.getStrokeColor (), (isSelected ? Math.round (alphaStrokeColor * 255f) : 255)));
						}
						else
						{
							annotation.setStrokeColor (Colors.alpha (annotation.getStrokeColor (), (isSelected ? (int) (alpha * 255f) : 255)));
						}
					}
				}
			}

		};

		final HoverToggleButton button = new HoverToggleButton(action);
		button.setToolTipText(profile.getLabel());

		// Starts selected if any enabled color of the first annotation has an alpha other than
		// 255. With both colors disabled it stays off.
		boolean isSelected = false;
		if (enableFillColor)
		{
			isSelected |= ((ShapeBasedAnnotation) editor.getSelection().get(0)).getFillColor().getAlpha() != 255;			
		}
		if (enableStrokeColor)
		{
			isSelected |= ((ShapeBasedAnnotation) editor.getSelection().get(0)).getStrokeColor().getAlpha() != 255;
		}
		
		button.setSelected(isSelected);

		return Collections.singletonList(button);
	}

	public void setIconName(final String iconName)
	{
		this.iconName = iconName;
	}

	public void setAlpha(float alpha)
	{
		this.alpha = alpha;
	}

	
	/**
	 * When false, clicks leave the fill color unchanged and the initial button state ignores it.
	 */
	public void setEnableFillColor(boolean enableFillColor)
	{
		this.enableFillColor = enableFillColor;
	}

	public void setEnableStrokeColor(boolean enableStrokeColor)
	{
		this.enableStrokeColor = enableStrokeColor;
	}
	
	/**
	 * If set, this value is used instead of the common alpha value for the fill color.
	 */
	public Float getAlphaFillColor()
	{
		return alphaFillColor;
	}

	public void setAlphaFillColor(Float alphaFillColor)
	{
		this.alphaFillColor = alphaFillColor;
	}

	public Float getAlphaStrokeColor()
	{
		return alphaStrokeColor;
	}

	public void setAlphaStrokeColor(Float alphaStrokeColor)
	{
		this.alphaStrokeColor = alphaStrokeColor;
	}
}
