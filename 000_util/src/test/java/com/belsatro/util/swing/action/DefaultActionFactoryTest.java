/*
 * Loads actions and menus from test properties files through DefaultActionFactory and
 * DefaultMenuComponentFactory, and checks how a CommandAction follows its Context. The action's
 * CountCommand gets a Counter from the context as argument and a step from the action file as
 * parameter. Enablement and selection follow canExecute and isSelected. They change as soon as an
 * object is added to the context or, for an installed context, to an ancestor's context.
 */
package com.belsatro.util.swing.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belsatro.util.swing.action.injection.Argument;
import com.belsatro.util.swing.action.injection.InjectedCommand;
import com.belsatro.util.swing.action.injection.Parameter;

import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class DefaultActionFactoryTest {
	static final String RESOURCE = "/com/belsatro/util/swing/action/test-actions.properties";

	/** The target the test commands count on; they can execute below the limit. */
	public static class Counter {
		int value;
		final int limit;

		public Counter(int limit) {
			this.limit = limit;
		}
	}

	public static class CountCommand extends InjectedCommand {
		private Counter counter;
		private int step;

		/**
		 * Filled from an object of matching type in the context; while there is none, the action
		 * stays disabled.
		 */
		@Argument
		public void setCounter(Counter counter) {
			this.counter = counter;
		}

		/**
		 * The value comes from the action file; the counts below show it is 2.
		 */
		@Parameter
		public void setStep(int step) {
			this.step = step;
		}

		@Override
		protected void execute() {
			counter.value += step;
		}

		@Override
		protected boolean canExecute() {
			return counter.value < counter.limit;
		}

		@Override
		protected boolean isSelected() {
			return counter.value > 0;
		}
	}

	/** Actions update their state on the event dispatch thread. */
	static void onEdt(Runnable test) throws Throwable {
		try {
			SwingUtilities.invokeAndWait(test);
		} catch (InvocationTargetException e) {
			// Unwraps the exception so a failed assertion on the event dispatch thread fails the
			// test with its own error.
			throw e.getCause();
		}
	}

	@Test
	public void actionRunsItsCommandOnTheContextAndFollowsCanExecute() throws Throwable {
		onEdt(DefaultActionFactoryTest::runsCommand);
	}

	private static void runsCommand() {
		Context context = Context.create(Context.Children.NONE, Context.Ancestors.NONE);
		CommandAction action = DefaultActionFactory.getInstance(RESOURCE).getAction(context, "Count");
		assertEquals("Count", action.getValue(Action.NAME));
		assertEquals(KeyEvent.VK_C, action.getValue(Action.MNEMONIC_KEY));
		assertFalse("no target in the context", action.isEnabled());

		Counter counter = new Counter(3);
		context.add(counter);
		assertTrue(action.isEnabled());
		// Each run adds the step: 0 to 2, then 2 to 4. That is no longer below the limit of 3, so
		// the action is disabled and the third run leaves 4.
		action.actionPerformed(null);
		assertEquals(2, counter.value);
		action.actionPerformed(null);
		assertEquals(4, counter.value);
		assertFalse("limit reached", action.isEnabled());
		action.actionPerformed(null);
		assertEquals(4, counter.value);
		assertEquals(Boolean.TRUE, action.getValue(Action.SELECTED_KEY));
	}

	@Test
	public void unknownNameGivesNoAction() {
		assertNull(DefaultActionFactory.getInstance(RESOURCE).getAction(null, "Missing"));
	}

	@Test
	public void menuFactoryTakesActionsFromItsLinkedFile() {
		DefaultMenuComponentFactory factory = DefaultMenuComponentFactory
				.getInstance("/com/belsatro/util/swing/action/test-menus.properties");
		// The third of the popup's three items is the Count action, taken from the action file the
		// menu file links to, as the description below confirms.
		JPopupMenu popup = factory.getContextMenu("popup", null);
		assertEquals(3, popup.getComponentCount());
		assertEquals("Count", ((JMenuItem) popup.getComponent(2)).getText());
		assertEquals("/com/belsatro/util/swing/action/test-menus.properties -> " + RESOURCE,
				factory.getLinkedFactoryDescription());
	}

	@Test
	public void commandOfALinkedActionComesFromTheLinkedFile() {
		assertTrue(DefaultMenuComponentFactory.getInstance("/com/belsatro/util/swing/action/test-menus.properties")
				.getCommand("Count") instanceof CountCommand);
	}

	@Test
	public void installedContextReadsAncestorsAndHearsTheirChanges() throws Throwable {
		onEdt(DefaultActionFactoryTest::readsAncestors);
	}

	private static void readsAncestors() {
		JPanel parent = new JPanel();
		JPanel child = new JPanel();
		parent.add(child);
		Context outer = Context.install(parent, Context.Children.NONE, Context.Ancestors.NONE);
		Context inner = Context.install(child, Context.Children.NONE, Context.Ancestors.ALL);
		CommandAction action = DefaultActionFactory.getInstance(RESOURCE).getAction(inner, "Count");
		assertFalse(action.isEnabled());

		// Only the child's context reads ancestors, so the Counter added to the parent's context
		// enables the action at once. It is also the one object the inner context reports.
		outer.add(new Counter(1));
		assertTrue("child context sees the parent's object and was told", action.isEnabled());
		assertEquals(1, inner.size());
		assertTrue(Context.get(child) == inner);
	}
}
