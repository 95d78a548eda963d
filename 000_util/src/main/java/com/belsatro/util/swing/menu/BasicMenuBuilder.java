package com.belsatro.util.swing.menu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

/**
 * A {@link MenuBuilder} that adds one contributor's actions to a {@link Menu} model, which
 * {@link SwingMenus} turns into Swing components.
 */
public class BasicMenuBuilder implements MenuBuilder {
	/**
	 * The group actions without a group name go to.
	 */
	public static final String DEFAULT_GROUP = "default";

	/**
	 * A contributed action.
	 */
	public static class Entry {
		public final MenuContributor contributor;
		public final Action action;

		public Entry(MenuContributor contributor, Action action) {
			this.contributor = contributor;
			this.action = action;
		}
	}

	/**
	 * A (sub-)menu: its groups in the order they were first used; its action gives its label.
	 */
	public static class Menu extends Entry {
		public final String name;
		public final Map<String, Group> groups = new LinkedHashMap<String, Group>();

		public Menu(String name, MenuContributor contributor, Action action) {
			super(contributor, action);
			this.name = name;
		}
	}

	/**
	 * A run of entries.
	 */
	public static class Group {
		public final String name;
		public final List<Entry> entries = new ArrayList<Entry>();

		public Group(String name) {
			this.name = name;
		}
	}

	private final MenuContributor contributor;
	private final Menu menu;

	public BasicMenuBuilder(MenuContributor contributor, Menu menu) {
		this.contributor = contributor;
		this.menu = menu;
	}

	@Override
	public void installAction(Action action) {
		installAction(DEFAULT_GROUP, action);
	}

	@Override
	public void installAction(String group, Action action) {
		menu.groups.computeIfAbsent(group, Group::new).entries.add(new Entry(contributor, action));
	}
}
