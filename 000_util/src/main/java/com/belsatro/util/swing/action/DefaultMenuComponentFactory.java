package com.belsatro.util.swing.action;

import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.menu.BasicMenuBuilder;
import com.belsatro.util.swing.menu.SwingMenus;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JPopupMenu;

/**
 * Creates menus from a resource in the format of {@link DefaultActionFactory} (whose actions, and
 * usually a "link" to an action file, it uses) with per menu name <i>M</i>:
 * 
 * <pre>
 * M.menu = action names in order, separated by commas; "-" starts a new group after a separator
 * </pre>
 */
public class DefaultMenuComponentFactory extends DefaultActionFactory implements NamedMenuComponentFactory {
	private static final Logger log = LoggerFactory.getLogger(DefaultMenuComponentFactory.class);

	private static final Map<String, DefaultMenuComponentFactory> INSTANCES = new HashMap<String, DefaultMenuComponentFactory>();

	protected DefaultMenuComponentFactory(String resource) {
		super(resource);
	}

	/**
	 * Returns the factory reading the given resource, loaded once.
	 */
	public static DefaultMenuComponentFactory getInstance(String resource) {
		return getInstance(INSTANCES, resource, DefaultMenuComponentFactory::new);
	}

	@Override
	public JPopupMenu getContextMenu(String name, Context context) {
		BasicMenuBuilder.Menu menu = new BasicMenuBuilder.Menu(name, null, null);
		String entries = definitions.getProperty(name + ".menu");
		if (entries == null) {
			log.error("No menu \"" + name + "\" in " + resource);
		} else {
			BasicMenuBuilder builder = new BasicMenuBuilder(null, menu);
			int group = 0;
			for (String entry : entries.trim().split("\\s*,\\s*")) {
				if (entry.equals("-")) {
					group++;
				} else {
					CommandAction action = getAction(context, entry);
					if (action != null) {
						builder.installAction("group" + group, action);
					}
				}
			}
		}
		return SwingMenus.createPopupMenu(menu);
	}
}
