/*
 * Checks that a JButtonGroup keeps the selections its buttons already had when added. Once one
 * button is selected, the group deselects the others and reports that button's model as its
 * selection.
 */
package com.belsatro.util.swing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.swing.JToggleButton;

import org.junit.Test;

public class JButtonGroupTest {

	@Test
	public void selectingOneButtonDeselectsTheOthersAndAddingKeepsSelections() {
		final JToggleButton a = new JToggleButton();
		final JToggleButton b = new JToggleButton();
		a.setSelected(true);
		b.setSelected(true);
		final JButtonGroup group = new JButtonGroup();
		group.add(a);
		group.add(b);
		assertTrue(a.isSelected() && b.isSelected());

		// a was already selected, yet setting it again still makes the group clear b.
		a.setSelected(true);
		assertFalse(b.isSelected());
		b.setSelected(true);

		assertFalse(a.isSelected());
		assertTrue(b.isSelected());
		assertSame(b.getModel(), group.getSelection());
	}
}
