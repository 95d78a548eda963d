package com.belsatro.util.swing.menu;

import com.belsatro.util.swing.action.ActionFactory;

import javax.swing.Action;

/**
 * Contributes named actions of an {@link ActionFactory}, bound to the menu's context, to one group
 * (the default group unless set).
 */
public class ActionFactoryMenuContributor implements MenuContributor {
	private final ActionFactory factory;
	private final String[] names;
	private String group = BasicMenuBuilder.DEFAULT_GROUP;

	public ActionFactoryMenuContributor(ActionFactory factory, String... names) {
		this.factory = factory;
		this.names = names;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	@Override
	public void contribute(ContributionContext context, MenuBuilder builder) {
		for (String name : names) {
			Action action = factory.getAction(context.getContext(), name);
			if (action != null) {
				builder.installAction(group, action);
			}
		}
	}
}
