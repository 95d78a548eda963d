package com.belsatro.jadice.netbeans.actions;

import static org.junit.Assert.assertEquals;

import com.belsatro.jadice.netbeans.commands.LensActivationCommand;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;

import org.junit.Test;

public class JadiceCommandActionTest {

	/**
	 * A toolbar entry of the layer: the command gets its parameters from the entry's attributes,
	 * the tooltip falls back to the name and the icon comes from the viewer's icon set.
	 */
	@Test
	public void buildsCommandWithInjectedParameters() throws Exception {
		Map<String, String> attrs = new HashMap<String, String>();
		attrs.put("displayName", "Lens");
		attrs.put("SmallIcon", "jadice-viewer24.Tools.Lens");
		attrs.put("jadiceCommand", LensActivationCommand.class.getName());
		attrs.put("width", "240");
		attrs.put("height", "160");
		attrs.put("shape", "CIRCLE");

		JadiceCommandAction action = JadiceCommandAction.createNewInstance(attrs);

		assertEquals("Lens", action.getValue(Action.SHORT_DESCRIPTION));
		assertEquals(24, ((Icon) action.getValue(Action.SMALL_ICON)).getIconWidth());
		Field field = JadiceCommandAction.class.getDeclaredField("jadiceCommand");
		field.setAccessible(true);
		LensActivationCommand command = (LensActivationCommand) field.get(action);
		assertEquals(240, command.getWidth());
		assertEquals(160, command.getHeight());
		assertEquals("CIRCLE", command.getShape());
	}
}
