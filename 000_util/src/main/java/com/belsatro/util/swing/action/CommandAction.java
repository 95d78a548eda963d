package com.belsatro.util.swing.action;

import com.belsatro.util.swing.menu.MenuBuilder;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * An action that runs its commands on a {@link Context}. It is enabled while one of its commands
 * can execute and selected ({@link #SELECTED_KEY}) while one of them is selected; both are updated
 * whenever the context changes and after each run.
 */
public class CommandAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	private static AWTEvent lastTriggerEvent;

	private final Context context;
	private final List<Command> commands;
	private final String name;

	/**
	 * @param context the context the commands run on; may be <code>null</code>
	 * @param name the action's name, e.g. its key in a factory
	 * @param label the text ({@link #NAME})
	 * @param longDescription may be <code>null</code>, like all values below
	 * @param itemType how menus show the action
	 * @param mnemonic a key code, or {@link KeyEvent#VK_UNDEFINED}
	 */
	public CommandAction(Context context, List<Command> commands, String name, String label, String toolTip,
			String longDescription, Icon smallIcon, Icon largeIcon, String actionCommand, MenuBuilder.ItemType itemType,
			int mnemonic, KeyStroke accelerator) {
		super(label, smallIcon);
		this.context = context;
		this.commands = commands;
		this.name = name;
		putValue(SHORT_DESCRIPTION, toolTip);
		putValue(LONG_DESCRIPTION, longDescription);
		putValue(LARGE_ICON_KEY, largeIcon);
		putValue(ACTION_COMMAND_KEY, actionCommand);
		putValue("ItemType", itemType);
		if (mnemonic != KeyEvent.VK_UNDEFINED) {
			putValue(MNEMONIC_KEY, mnemonic);
		}
		putValue(ACCELERATOR_KEY, accelerator);
		if (context != null) {
			context.addContextChangeListener(new Updater(this, context));
		}
		update();
	}

	/**
	 * Listens weakly, so the context does not keep actions alive, e.g. those of closed menus.
	 */
	private static class Updater implements ContextListener {
		private final WeakReference<CommandAction> action;
		private final Context context;

		Updater(CommandAction action, Context context) {
			this.action = new WeakReference<CommandAction>(action);
			this.context = context;
		}

		@Override
		public void contextChanged(Context source) {
			CommandAction a = action.get();
			if (a != null) {
				a.update();
			} else {
				context.removeContextChangeListener(this);
			}
		}
	}

	private Collection<?> commandContext() {
		return context != null ? context : Collections.emptyList();
	}

	private void update() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::update);
			return;
		}
		boolean enabled = false;
		boolean selected = false;
		for (Command command : commands) {
			enabled |= command.canExecute(commandContext());
			selected |= command.isSelected(commandContext());
		}
		setEnabled(enabled);
		putValue(SELECTED_KEY, selected);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		lastTriggerEvent = EventQueue.getCurrentEvent();
		try {
			for (Command command : commands) {
				command.execute(commandContext());
			}
		} finally {
			lastTriggerEvent = null;
		}
		update();
	}

	/**
	 * The AWT event that triggered the action now running, e.g. a mouse click; <code>null</code>
	 * outside of a run.
	 */
	public static AWTEvent getLastTriggerEvent() {
		return lastTriggerEvent;
	}

	/**
	 * The text, so lists and combo boxes show the action's label.
	 */
	@Override
	public String toString() {
		Object label = getValue(NAME);
		return label != null ? label.toString() : name;
	}
}
