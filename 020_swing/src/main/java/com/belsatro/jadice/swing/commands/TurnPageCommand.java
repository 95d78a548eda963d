package com.belsatro.jadice.swing.commands;

import com.belsatro.util.swing.action.injection.Parameter;

import javax.swing.text.Position;

/**
 * Turns to another page of the document (first, previous, next, or last)
 */
public class TurnPageCommand extends AbstractDocumentCommand {
	public enum Mode {
		/**
		 * Navigates to the first page of a document.
		 */
		FIRST,

		/**
		 * Navigates to the previous page of a document. If the current page is the first page of a
		 * document, the navigation is vetoed.
		 */
		PREVIOUS,

		/**
		 * Navigates to the next page of a document. If the current page is the last page of a document,
		 * the navigation is vetoed.
		 */
		NEXT,

		/**
		 * Navigates to the last page of a document.
		 */
		LAST;
	}

	/**
	 * Defaults to FIRST.
	 */
	private Mode mode = Mode.FIRST;

	@Override
	protected void execute() {
		switch (mode) {
		case FIRST:
			getPageView().setCurrentPageIndex(0);
			break;
		case PREVIOUS:
			// The view supplies the adjacent index for the backward or forward direction.
			getPageView()
					.setCurrentPageIndex(
							getPageView().getAdjacentNavigationIndex(Position.Bias.Backward));
			break;
		case NEXT:
			getPageView()
					.setCurrentPageIndex(
							getPageView().getAdjacentNavigationIndex(Position.Bias.Forward));
			break;
		case LAST:
			// The last index is the page count minus one.
			getPageView().setCurrentPageIndex((getPageView().getPageCount() - 1));
			break;
		}
	}

	@Override
	protected boolean canExecute() {
		if (!super.canExecute()) {
			return false;
		}

		switch (mode) {
		case FIRST:
		case PREVIOUS:
			// FIRST and PREVIOUS are enabled only off the first page, and NEXT and LAST only
			// before the last. With 5 pages, NEXT is enabled at indexes 0 to 3.
			return getPageView().getCurrentPageIndex() > 0;
		case NEXT:
		case LAST:
			return getPageView().getCurrentPageIndex() < (getPageView().getPageCount() - 1);
		default:
			return false;
		}
	}

	/**
	 * Sets the navigation mode.
	 * 
	 * @param mode the mode to use
	 */
	@Parameter
	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public Mode getMode() {
		return mode;
	}
}
