package com.belsatro.jadice.swing.commands;

/**
 * This command removes the current bound document from the pageviews controls.
 */
public class RemoveDocumentFromPageViewCommand extends AbstractDocumentCommand {
	public RemoveDocumentFromPageViewCommand() {
	}

	@Override
	protected void execute() {
		// After this, getDocument returns null, so document commands cannot execute until a new
		// document is set.
		getPageView().setDocument(null);
	}

}
