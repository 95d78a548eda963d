package com.belsatro.jadice.swing.commands;

import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.swing.pageview.SelectionProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for all selection based commands.
 * 
 * @see Selection
 * @see SelectionProvider
 */
public abstract class AbstractSelectionCommand extends AbstractPageViewCommand {

	public AbstractSelectionCommand() {
		super();
	}

	/**
	 * Returns true if there is a Selection and false otherwise.
	 */
	@Override
	protected boolean canExecute() {
		if (!super.canExecute()) {
			return false;
		}

		// Executable only while some SelectionProvider holds a valid selection.
		return getFirstSelection() != null;
	}

	/**
	 * Returns the first valid Selection on the PageView of this command. That
	 * is the first valid selection of the SelectionProviders registered with
	 * the pageviews ToolManager.
	 * 
	 * @return The first valid Selection of the PageView currently being worked
	 *         with or null.
	 */
	@SuppressWarnings("unchecked")
	protected Selection getFirstSelection() {
		// Providers are scanned in the order the tool manager returns them, and within each the
		// first selection that reports isValid wins.
		Iterator<SelectionProvider> iterator = getPageView().getToolManager()
				.getCompatibleTools(SelectionProvider.class).iterator();

		while (iterator.hasNext()) {
			SelectionProvider provider = iterator.next();
			for (Selection selection : provider.getSelections()) {
				if (selection.isValid()) {
					return selection;
				}
			}
		}
		return null;
	}

	/**
	 * Clears every provider that holds any selection, not only the provider that supplied the
	 * first one.
	 */
	protected void clearFirstSelection() {
		for (SelectionProvider selectionProvider : getPageView().getToolManager()
				.getCompatibleTools(SelectionProvider.class)) {
			if (selectionProvider.getSelections().size() > 0) {
				selectionProvider.clearSelection();
			}
		}
	}

	/**
	 * Returns the Selections of all SelectionProviders of the PageView.
	 */
	protected List<Selection> getSelections() {
		// Collects the selections of all providers into a new list, invalid ones included, in
		// provider order.
		final ArrayList<Selection> allSelections = new ArrayList<Selection>();

		for (SelectionProvider selectionProvider : getPageView().getToolManager()
				.getCompatibleTools(SelectionProvider.class)) {
			allSelections.addAll(selectionProvider.getSelections());
		}
		return allSelections;
	}

}
