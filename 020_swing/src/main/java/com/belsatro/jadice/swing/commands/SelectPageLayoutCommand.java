/*
 * Sets the page view's layout style to the configured layout. The command is shown selected when
 * the view already uses that style, and can run only when the layout's canHandle accepts the view
 * and its document.
 */
package com.belsatro.jadice.swing.commands;

import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.swing.action.injection.Parameter;

/**
 * A command that changes the current layout mode of a pageview.
 */
public class SelectPageLayoutCommand extends AbstractPageViewCommand {

	private PageView.Layout layout;

	public SelectPageLayoutCommand() {
		super();
	}

	@Override
	protected boolean isSelected() {
		// The inherited result is ignored; selection depends only on the layout comparison below.
		super.isSelected();
		return null != getPageView()
				&& getPageView().getPageLayoutStyle() == getLayout();
	}

	@Override
	protected void execute() {
		getPageView().setPageLayoutStyle(getLayout());
	}

	@Parameter
	public void setLayout(PageView.Layout layout) {
		this.layout = layout;
	}

	public PageView.Layout getLayout() {
		return layout;
	}

	@Override
	protected boolean canExecute() {
		return this.layout.canHandle(getPageView(), getPageView().getDocument());
	}
}
