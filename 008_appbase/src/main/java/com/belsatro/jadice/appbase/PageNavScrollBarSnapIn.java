/*
 * Builds a vertical strip of two icon-only buttons, Previous and Next. Their actions come from a
 * properties-based action factory under the key ScrollBarPageSnapIn_ plus the name, resolved
 * against a Context installed on this box. Icons are looked up separately under
 * ScrollBarPageSnapIn. plus the name.
 */
package com.belsatro.jadice.appbase;

import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.action.ActionFactory;
import com.belsatro.util.swing.action.CommandAction;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.action.DefaultActionFactory;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class PageNavScrollBarSnapIn extends Box
{

	private static final long serialVersionUID = 1L;

	private final Context ctx;

	public PageNavScrollBarSnapIn()
	{
		super(BoxLayout.Y_AXIS);

		// The context must exist before makeButton runs, because every action is fetched against
		// it.
		ctx = Context.install( this, Context.Children.ALL, Context.Ancestors.ALL);

		IconManager im = IconManager.getInstance(this.getClass(),
				"/com/belsatro/jadice/swing/resources/jadice-viewer16");
		DefaultActionFactory af = DefaultActionFactory.getInstance("/com/belsatro/jadice/swing/resources/actions.properties");

		add(makeButton("Previous", im, af));
		add(makeButton("Next", im, af));
	}

	private JButton makeButton(String name, IconManager im, ActionFactory af)
	{
		CommandAction action = af
				.getAction(ctx, "ScrollBarPageSnapIn_" + name);

		JButton b = new JButton(action);
		b.setFocusable(false);
		// Cleared after the action is attached so only the icon shows, even when the action
		// supplies a name.
		b.setText(null);
		b.setRolloverEnabled(false);
		b.setBorderPainted(true);
		b.setBorder(UIManager.getBorder("Button.border"));
		b.setHorizontalAlignment(SwingConstants.CENTER);
		b.setIcon(im.getIcon(String.format("ScrollBarPageSnapIn.%s", name),
				1));

		return b;
	}
}
