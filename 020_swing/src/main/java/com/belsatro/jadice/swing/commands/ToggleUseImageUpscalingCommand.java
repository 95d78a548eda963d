/*
 * Flips the document-wide image upscaling filter of the bound page view and repaints the view. The
 * command shows as selected when the filter is on, and as unselected when no view is bound.
 */
package com.belsatro.jadice.swing.commands;

import com.belsatro.jadice.document.render.ImageRenderSettings;

public class ToggleUseImageUpscalingCommand extends AbstractDocumentCommand {

	public ToggleUseImageUpscalingCommand() {
		super();
	}
	
	@Override
	protected void execute() {
		final ImageRenderSettings irs = getPageView().getDocumentControls().getImageRenderSettings();
		boolean inverted = !irs.isUseUpscalingFilter();
		irs.setUseUpscalingFilter(inverted);
		getPageView().repaint();
	}
	
	@Override
	protected boolean isSelected() {
		if (getPageView() == null) {
			return false;
		}
		return getPageView().getDocumentControls().getImageRenderSettings().isUseUpscalingFilter();
	}
}
