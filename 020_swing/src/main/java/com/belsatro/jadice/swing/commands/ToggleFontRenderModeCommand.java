package com.belsatro.jadice.swing.commands;

import com.belsatro.jadice.document.render.TextRenderSettings;
import com.belsatro.jadice.swing.pageview.PageView;

/**
 * Switches the font render mode between {@link TextRenderSettings.FontRenderMode#SHAPE} and
 * {@link TextRenderSettings.FontRenderMode#GLYPH} mode.
 * <p>
 * If no PageView is bound to this command, it is not selected.
 */
public class ToggleFontRenderModeCommand extends AbstractDocumentCommand {
	@Override
	protected void execute() {
		// Always acts on the document controls, whatever the scope.
		TextRenderSettings trs = getPageView().getDocumentControls().getTextRenderSettings();
		// Only GLYPH and SHAPE are swapped; any other mode is left unchanged.
		switch (trs.getRenderMode()) {
		case GLYPH:
			trs.setRenderMode(TextRenderSettings.FontRenderMode.SHAPE);
			break;
		case SHAPE:
			trs.setRenderMode(TextRenderSettings.FontRenderMode.GLYPH);
			break;
		}
		getPageView().repaint();
	}

	@Override
	protected boolean isSelected() {
		PageView pageView = getPageView();
		if (pageView == null)
			return false;
		else {
			// Selected means SHAPE mode; without a bound view the command is never selected.
			return pageView.getDocumentControls().getTextRenderSettings().getRenderMode() == TextRenderSettings.FontRenderMode.SHAPE;
		}
	}
}
