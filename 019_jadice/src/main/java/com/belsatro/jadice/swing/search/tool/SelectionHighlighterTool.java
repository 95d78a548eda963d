package com.belsatro.jadice.swing.search.tool;

import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.swing.tool.ToolManager;

import java.awt.Color;
import java.util.List;

/**
 * A tool that highlights selections, e.g. search results.
 */
public final class SelectionHighlighterTool extends AbstractSelectionRendererTool {

	/**
	 * Same as get(toolManager, true).
	 */
	public static SelectionHighlighterTool get(final ToolManager toolManager) {
		return get(toolManager, true);
	}

	public static SelectionHighlighterTool get(final ToolManager toolManager,
			boolean autoRegister) {

		SelectionHighlighterTool highlightSelectionTool = toolManager
				.getTool(SelectionHighlighterTool.class);

		// When no instance is registered yet and autoRegister is set, one is registered with the
		// manager and returned.
		if (highlightSelectionTool == null && autoRegister) {
			return toolManager.register(
					SelectionHighlighterTool.class, true);
		} else {
			return highlightSelectionTool;
		}
	}
	
	/**
	 * Whether highlighted selections shall be removed on click. Default: true.
	 */
	private boolean removeOnClick = true;

	/**
	 * removes the selections from the tool (and thus no longer showing them).
	 */
	public void clearSelections() {
		// null is stored, which getSelections then reports as an empty list.
		this.setSelections(null);
	}

	protected int getRenderPriority() {
		return 11;
	}

	public String getSelectedText() {
		return super.getSelectedText();
	}

	public Color getSelectionColor() {
		return super.getSelectionColor();
	}

	public boolean hasSelections() {

		// Both null and an empty list count as having no selections.
		final List<? extends Selection> sel = (List<? extends Selection>) super
				.doGetSelections();
		return sel != null && sel.size() > 0;
	}

	/**
	 * @return the removeOnClick
	 * @see #setRemoveOnClick(boolean)
	 */
	public boolean isRemoveOnClick() {
		// Returns this class's flag, which defaults to true. It replaces the superclass field,
		// which is read only through this method.
		return removeOnClick;
	}

	/**
	 * Set the active selection to render
	 * 
	 * @param selection
	 *            the selection to render
	 */
	public void setActiveSelection(final Selection selection) {
		super.doSetActiveSelection(selection);
		// doSetActiveSelection does not notify the context itself, so this is done here.
		updateTextSelection();
	}

	/**
	 * @param removeOnClick
	 *            the removeOnClick to set
	 * @see #isRemoveOnClick()
	 */
	public void setRemoveOnClick(boolean removeOnClick) {
		this.removeOnClick = removeOnClick;
	}

	/**
	 * Set the color that will be drawn as the selection.
	 * 
	 * @param selectionColor
	 *            A Color
	 */

	public void setSelectionColor(Color selectionColor) {
		// Widens the protected setter to public. null is still rejected by the superclass.
		super.setSelectionColor(selectionColor);
	}

	/**
	 * Replace the selection.
	 * 
	 * @param newSelections
	 *            the List of Selections which will be the new selection.
	 */

	public void setSelections(final List<? extends Selection> newSelections) {
		// Notifies the tool manager, so other tools clear their selections when the new list is
		// non-null.
		super.doSetSelections(newSelections);
		updateTextSelection();
	}
}
