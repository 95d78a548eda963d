package com.belsatro.jadice.swing.commands;

import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.swing.action.AbstractContextCommand;
import com.belsatro.util.swing.action.injection.Argument;

/**
 * Base for commands bound to one PageView. The view is injected through setPageView and is null
 * until then.
 */
public abstract class AbstractPageViewCommand extends AbstractContextCommand {
	private PageView pageView;

	/**
	 * Constructs an {@link AbstractPageViewCommand}. The PageView is bound
	 * via {@link #setPageView(PageView)}.
	 */
	public AbstractPageViewCommand() {
		super();
	}

	/**
	 * Gets the PageView, this command is bound to.
	 * 
	 * @return The PageView, this command is bound to.
	 */
	protected PageView getPageView() {
		return pageView;
	}

	/**
	 * Binds this command to the provided PageView.
	 * 
	 * @param pageView
	 *            The PageView to bind this command to.
	 */
	@Argument
	public void setPageView(PageView pageView) {
		this.pageView = pageView;
	}

}
