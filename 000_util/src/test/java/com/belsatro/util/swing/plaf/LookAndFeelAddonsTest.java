/*
 * Checks that an AbstractComponentAddon contributed to LookAndFeelAddons puts its defaults into
 * the UIManager under its prefix. These are a UI class for a UI class ID, a colour with alpha, a
 * compound border built from an array, and a focused input map. The addon counts its
 * initBasicDefaults calls. The count shows it runs once on contribution and again after the look
 * and feel changes.
 */
package com.belsatro.util.swing.plaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;

import org.junit.Test;

public class LookAndFeelAddonsTest {

	public static class TestUI extends ComponentUI {
		/**
		 * UIManager calls this static factory by reflection on the class named in the defaults.
		 */
		public static ComponentUI createUI(JComponent c) {
			return new TestUI();
		}
	}

	static class TestComponent extends JComponent {
		private static final long serialVersionUID = 1L;

		@Override
		public String getUIClassID() {
			return "LafAddonsTestUI";
		}
	}

	static class TestAddon extends AbstractComponentAddon {
		int initCount;

		TestAddon() {
			super("LafAddonsTest");
		}

		@Override
		protected void initBasicDefaults(LookAndFeelAddons addons) {
			initCount++;
			// The leading dot keeps this key free of the prefix, so it maps the ID LafAddonsTestUI
			// that TestComponent returns.
			add(".LafAddonsTestUI", TestUI.class.getName());
			// Stored as LafAddonsTest.color with the third argument as alpha, and read back as red
			// with alpha 100.
			add("color", Color.RED, 100);
			// The two borders become one CompoundBorder whose left inset is 2 from the empty
			// border plus 1 from the line border, giving 3.
			add("border", new Border[] {new EmptyBorder(1, 2, 3, 4), new LineBorder(Color.BLACK, 1)});
			// Stored as LafAddonsTest.focusInputMap, binding ENTER to search.
			addInputMap(JComponent.WHEN_FOCUSED, null, new String[] {"ENTER", "search"});
		}
	}

	@Test
	public void contributedDefaultsReachTheUIManager() {
		final TestAddon addon = new TestAddon();
		LookAndFeelAddons.contribute(addon);
		LookAndFeelAddons.contribute(new TestAddon());

		assertEquals(1, addon.initCount);
		assertTrue(UIManager.getUI(new TestComponent()) instanceof TestUI);
		assertTrue(LookAndFeelAddons.getUI(new JComponent() {
			private static final long serialVersionUID = 1L;
		}, "LafAddonsTestUI") instanceof TestUI);
		assertEquals(new Color(255, 0, 0, 100), UIManager.getColor("LafAddonsTest.color"));
		final Border border = UIManager.getBorder("LafAddonsTest.border");
		assertTrue(border instanceof CompoundBorder && border instanceof UIResource);
		assertEquals(3, border.getBorderInsets(null).left);
		final InputMap map = (InputMap) UIManager.get("LafAddonsTest.focusInputMap");
		assertEquals("search", map.get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)));
		assertNull(LookAndFeelAddons.getUI(new TestComponent(), "NoSuchUI"));
	}

	@Test
	public void lookAndFeelChangeAddsTheDefaultsAgain() throws Exception {
		final TestAddon addon = new TestAddon() {
		};
		LookAndFeelAddons.contribute(addon);
		// The colour is removed so the assertion below can pass only if the look and feel change
		// adds it again.
		UIManager.put("LafAddonsTest.color", null);

		UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());

		assertEquals(2, addon.initCount);
		assertEquals(new Color(255, 0, 0, 100), UIManager.getColor("LafAddonsTest.color"));
	}
}
