package com.belsatro.jadice.swing.commands;

import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.util.swing.action.injection.Parameter;

/**
 * Rotate the Document around the defined angle
 */
public class RotateCommand extends AbstractDocumentCommand {

	/**
	 * An absolute target rotation, not a step; ROT_000 unless configured.
	 */
	private BaseRenderSettings.Rotation rotation = BaseRenderSettings.Rotation.ROT_000;

	@Override
	protected void execute() {
		// forceCreate is true, so in PAGE scope missing page controls are created before the
		// rotation is written.
		getRenderControls(true).getBaseRenderSettings().setRotation(rotation);
	}

	@Override
	protected boolean canExecute() {
		if (!super.canExecute()) {
			return false;
		}
		// Reads without creating page controls. The command is disabled when no controls exist or
		// the target rotation is already set.
		RenderControls renderControls = getRenderControls(false);
		if (renderControls == null) {
			return false;
		}
		return renderControls.getBaseRenderSettings().getRotation() != rotation;
	}

	/**
	 * Sets the angle to rotate.
	 * @param rotation the rotation angle. IMPORTANT: must be 0,90,180 or 270,
	 * no other rotation is possible in this implementation.
	 */	
	@Parameter
	public void setRotation(final int rotation) {
		// Per the doc above, only 0, 90, 180 and 270 are accepted.
		this.rotation = BaseRenderSettings.Rotation.valueOf(rotation);
	}

	public int getRotation() {
		return rotation.degrees();
	}
}
