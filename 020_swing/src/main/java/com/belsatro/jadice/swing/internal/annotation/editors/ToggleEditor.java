/*
 * Builds one toolbar toggle button that switches a boolean property on every selected annotation.
 * The profile is resolved to a bean property when the button is built. That property is read from
 * the first selected annotation to set the button's initial state, and is written to all selected
 * annotations on each click.
 */
package com.belsatro.jadice.swing.internal.annotation.editors;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.profiles.AnnotationBeanPropertyCache;
import com.belsatro.jadice.annotation.profiles.AnnotationPropertyEditor;
import com.belsatro.jadice.annotation.profiles.PropertyProfile;
import com.belsatro.jadice.swing.internal.gui.HoverToggleButton;
import com.belsatro.util.base.internal.glazedlists.beans.BeanProperty;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

public class ToggleEditor implements AnnotationPropertyEditor<Boolean, JComponent, SwingAnnotationEditor>
{
	/**
	 * Key looked up in the shared editor icon set when the button is built, so it must be set
	 * before createContextToolbarSnapIns is called.
	 */
	private String iconName;

	@Override
	public List<? extends JComponent> createContextToolbarSnapIns (final SwingAnnotationEditor editor, 
																	final PropertyProfile<Boolean> profile)
	{
		final Icon icon = AnnotationHoverEditor.EDITOR_ICONS.getIcon(iconName);
		final BeanProperty beanProp = AnnotationBeanPropertyCache.get(profile);
		
		AbstractAction action = new AbstractAction(profile.getLabel(), icon)
		{
			private static final long	serialVersionUID	= 1L;

			@Override
			public void actionPerformed (ActionEvent e)
			{
				for (Annotation a : editor.getSelection())
				{
					// Swing toggles the button model before it fires the action, so this reads the
					// new state.
					boolean isSelected = ((JToggleButton) e.getSource()).getModel().isSelected();
					beanProp.set(a, isSelected);
				}
			}

		};
		
		final HoverToggleButton button = new HoverToggleButton(action);
		button.setToolTipText(profile.getLabel());
		
		// Expects a non-empty selection. Only the first annotation decides the initial state, so a
		// mixed selection shows that annotation's value.
		button.setSelected((Boolean) beanProp.get(editor.getSelection().get(0)));

		return Collections.singletonList(button);
	}
	
	public void setIconName(final String iconName)
	{
		this.iconName = iconName;
	}			
	
}
