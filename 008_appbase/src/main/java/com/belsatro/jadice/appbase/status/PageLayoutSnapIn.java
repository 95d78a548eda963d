/*
 * Builds a horizontal row of borderless, unfocusable toggle buttons, one per layout from
 * getLayouts. Each button is driven by the action "SelectPageLayout_" plus the layout name, looked
 * up against the context from installContext. Both hooks are overridable and run inside the
 * constructor, so overrides run before any subclass fields are initialised.
 */
package com.belsatro.jadice.appbase.status;

import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.status.SnapIn;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.action.CommandAction;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.action.DefaultActionFactory;
import com.belsatro.util.swing.action.NonUglyActionJToggleButton;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Displays a set of {@link PageView.Layout} buttons.
 */
public class PageLayoutSnapIn extends JPanel implements SnapIn {

	private static final long	serialVersionUID	= 1L;

	/**
	 * The {@link PageView} whose information this SnapIn shows
	 */
	protected PageView	pageView;

	/**
	 * Constructs a new PageLayoutSnapIn
	 */
	public PageLayoutSnapIn() {
		super();

		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

		final DefaultActionFactory aFact = DefaultActionFactory
				.getInstance("/com/belsatro/jadice/swing/resources/actions.properties");
		final IconManager iconManager = IconManager.getInstance(PageLayoutSnapIn.this.getClass(),
				"/com/belsatro/jadice/swing/resources/jadice-viewer16");

		// The context must exist before the loop because every action is created against it.
		final Context ctx = installContext();

		for(final PageView.Layout item : getLayouts()) {
			final CommandAction action = aFact.getAction(ctx, "SelectPageLayout_" + item.name());
			final JToggleButton button = new NonUglyActionJToggleButton(action);

			button.setBorder(null);
			button.setFocusable(false);
			// Text is cleared so only the icon shows, even if the action supplies a name.
			button.setText(null);
			button.setRolloverEnabled(true);
			button.setBorderPainted(false);
			button.setContentAreaFilled(false);

			// Icons use the key "LAYOUT." plus the layout name; the normal icon uses the overload
			// with an extra argument, while the rollover and selected icons use the plain lookup.
			button.setIcon(iconManager.getIcon("LAYOUT." + item.name(), 72));
			button.setRolloverIcon(iconManager.getIcon("LAYOUT." + item.name()));
			button.setSelectedIcon(iconManager.getIcon("LAYOUT." + item.name()));

			add(button);
		}
	}

	/**
	 * Install a context derived from the current's hierarchy context
	 */
	protected Context installContext() {
		return Context.install(this, Context.Children.ALL, Context.Ancestors.ALL);
	}

	/**
	 * Gets the layouts.
	 *
	 * @return the layouts
	 */
	protected PageView.Layout[] getLayouts() {
		// Every enum constant, in declaration order, so there is one button per layout.
		return PageView.Layout.values();
	}
}
