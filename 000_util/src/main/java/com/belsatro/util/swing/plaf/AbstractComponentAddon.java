package com.belsatro.util.swing.plaf;

import java.awt.Color;
import java.awt.Font;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.InputMapUIResource;
import javax.swing.plaf.UIResource;

import com.belsatro.util.base.Colors;
import com.belsatro.util.swing.IconManager;

/**
 * Puts a component's defaults into the {@link UIManager} when it is
 * {@link LookAndFeelAddons#contribute(AbstractComponentAddon) contributed}, and again after each
 * change of the look and feel. A subclass adds them in {@link #initBasicDefaults(LookAndFeelAddons)}
 * under keys relative to the addon's name: "x" is put as "&lt;name&gt;.x", while ".x" is put as "x"
 * (for UI class IDs such as "PageViewUI", whose value is the UI class name). Colors, fonts and
 * borders are put as UI resources, so components tell them from values set by the application; an
 * array of borders becomes one compound border, the first outermost. Other values, icons among
 * them, are put as they are.
 */
public abstract class AbstractComponentAddon {
	private final String name;

	protected AbstractComponentAddon(String name) {
		this.name = name;
	}

	/**
	 * Adds the defaults; this one adds none.
	 * 
	 * @param addons the addons contributing this one
	 */
	protected void initBasicDefaults(LookAndFeelAddons addons) {
	}

	/**
	 * Puts one default; a <code>null</code> value removes it.
	 */
	protected void add(String key, Object value) {
		final String fullKey = key.startsWith(".") ? key.substring(1) : name + "." + key;
		UIManager.put(fullKey, toResource(value));
		if (key.startsWith(".") && value instanceof String) {
			// The UI class itself, so UIManager.getUI finds it whatever class loader it asks.
			try {
				UIManager.put(value, Class.forName((String) value, false, getClass().getClassLoader()));
			} catch (ClassNotFoundException e) {
				// left to UIManager's own lookup of the name
			}
		}
	}

	/**
	 * Puts a color with the given alpha (0-255).
	 */
	protected void add(String key, Color color, int alpha) {
		add(key, Colors.alpha(color, alpha));
	}

	/**
	 * Puts every icon of the set as "&lt;prefix&gt;.&lt;icon key&gt;".
	 * 
	 * @param size the size step of the icons, see {@link IconManager#getIcon(String, int)}
	 */
	protected void add(IconManager icons, String prefix, int size) {
		for (final String key : icons.getAllKeys()) {
			add(prefix + "." + key, icons.getIcon(key, size));
		}
	}

	/**
	 * Puts an input map as "&lt;name&gt;.focusInputMap" (for
	 * {@link JComponent#WHEN_FOCUSED}), "&lt;name&gt;.ancestorInputMap" or
	 * "&lt;name&gt;.windowInputMap".
	 * 
	 * @param baseKey the key of an input map whose bindings come first, may be <code>null</code>
	 * @param bindings key stroke and action name, alternating
	 */
	protected void addInputMap(int condition, String baseKey, String[] bindings) {
		final InputMap map = new InputMapUIResource();
		final Object base = baseKey != null ? UIManager.get(baseKey) : null;
		if (base instanceof InputMap && ((InputMap) base).allKeys() != null) {
			for (final KeyStroke k : ((InputMap) base).allKeys()) {
				map.put(k, ((InputMap) base).get(k));
			}
		}
		for (int i = 0; i + 1 < bindings.length; i += 2) {
			map.put(KeyStroke.getKeyStroke(bindings[i]), bindings[i + 1]);
		}
		add(condition == JComponent.WHEN_FOCUSED
				? "focusInputMap"
				: condition == JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ? "ancestorInputMap" : "windowInputMap", map);
	}

	/**
	 * @return the color default of the full key
	 */
	protected Color getColor(String key) {
		return UIManager.getColor(key);
	}

	/**
	 * @return the font default of the full key
	 */
	protected Font getFont(String key) {
		return UIManager.getFont(key);
	}

	/**
	 * @return the first color default of the full keys, else the fallback
	 */
	protected Color lookupColor(Color fallback, String[] keys) {
		for (final String key : keys) {
			final Color c = UIManager.getColor(key);
			if (c != null) {
				return c;
			}
		}
		return fallback;
	}

	private static Object toResource(Object value) {
		if (value instanceof UIResource) {
			return value;
		}
		if (value instanceof Border[]) {
			final Border[] borders = (Border[]) value;
			Border b = borders.length > 0 ? borders[borders.length - 1] : null;
			for (int i = borders.length - 2; i >= 0; i--) {
				b = new BorderUIResource.CompoundBorderUIResource(borders[i], b);
			}
			return b != null ? toResource(b) : null;
		}
		if (value instanceof Color) {
			return new ColorUIResource((Color) value);
		}
		if (value instanceof Font) {
			return new FontUIResource((Font) value);
		}
		if (value instanceof Border) {
			return new BorderUIResource((Border) value);
		}
		return value;
	}
}
