package com.belsatro.jadice.swing.commands;

import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.util.swing.action.injection.Parameter;

/**
 * This command rotates the image by ninety degrees
 * either clockwise or counter-clockwise.
 *
 */
public class SpinCommand extends AbstractDocumentCommand {

	private boolean cw = false;

	@Override
	protected void execute() {
		// Steps 90 degrees from the current rotation and wraps into 0..270. For example, 270
		// clockwise gives 360, which becomes 0; 0 counter-clockwise gives -90, which becomes 270.
		int rot = getRenderControls(false).getBaseRenderSettings().getRotation().degrees() + (cw?90:-90);
		if (rot >= 360) {
			rot -= 360;
		}
		if (rot < 0) {
			rot += 360;
		}
		// The current value is read without creating page controls, but the write uses
		// forceCreate, so PAGE scope gets its own controls.
		getRenderControls(true).getBaseRenderSettings().setRotation(BaseRenderSettings.Rotation.valueOf(rot));
	}
	
	/**
	 * 
	 * @param cw indicates whether to spin clockwise or counter-clockwise.
	 */
	@Parameter
	public void setCw(final boolean cw) {
		this.cw = cw;
	}
	
	public boolean isCw() {
		return cw;
	}
}
