package com.belsatro.util.swing.internal.image.compositing.pdf;

import com.belsatro.util.swing.internal.image.compositing.TransparencyMode;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * What the composites of one transparency group (PDF 32000-1, 11.4) work with, besides the group
 * image: whether it is isolated or knockout, the backdrop of a non-isolated group, the alpha
 * accumulated with it, the group's shape and the constant alphas.
 * <p>
 * Rasters are read and written at the group image's pixel positions, offset by their own minimum
 * x and y.
 */
public class TransparencyGroupCompositingState {
	private boolean isolated = true;
	private boolean knockout;
	private Raster backdropAlpha;
	private BufferedImage backdrop;
	private WritableRaster accumulatedAlpha;
	private WritableRaster groupShape;
	private Raster sourceShape;
	private TransparencyMode transparencyMode = TransparencyMode.ALPHA;
	private float constantStrokingAlpha = 1;
	private float constantNonStrokingAlpha = 1;

	public void setIsolatedKnockout() {
		set(true, true, null, null, null);
	}

	public void setIsolatedNonKnockout() {
		set(true, false, null, null, null);
	}

	/**
	 * @param backdropAlpha the alpha of the backdrop
	 * @param backdrop the backdrop's colours, which the group's elements knock out
	 * @param accumulatedAlpha the backdrop alpha to start with; receives the group's alpha
	 *          accumulated with it
	 */
	public void setNonIsolatedKnockout(Raster backdropAlpha, BufferedImage backdrop, WritableRaster accumulatedAlpha) {
		set(false, true, backdropAlpha, backdrop, accumulatedAlpha);
	}

	public void setNonIsolatedNonKnockout(Raster backdropAlpha, WritableRaster accumulatedAlpha) {
		set(false, false, backdropAlpha, null, accumulatedAlpha);
	}

	private void set(boolean isolated, boolean knockout, Raster backdropAlpha, BufferedImage backdrop,
			WritableRaster accumulatedAlpha) {
		this.isolated = isolated;
		this.knockout = knockout;
		this.backdropAlpha = backdropAlpha;
		this.backdrop = backdrop;
		this.accumulatedAlpha = accumulatedAlpha;
	}

	public boolean isIsolated() {
		return isolated;
	}

	public boolean isKnockout() {
		return knockout;
	}

	Raster getBackdropAlphaRaster() {
		return backdropAlpha;
	}

	BufferedImage getBackdrop() {
		return backdrop;
	}

	/**
	 * The backdrop alpha united with the group's alpha so far; <code>null</code> for an isolated
	 * group.
	 */
	public WritableRaster getAccumulatedAlphaRaster() {
		return accumulatedAlpha;
	}

	/**
	 * Makes the group collect its shape (the union of its elements' shapes) into the given raster.
	 */
	public void setDoComputeShapeValues(WritableRaster groupShape) {
		this.groupShape = groupShape;
	}

	public boolean isComputeGroupShapeValues() {
		return groupShape != null;
	}

	public WritableRaster getGroupShapeValuesRaster() {
		return groupShape;
	}

	/**
	 * Makes the composites take the source's shape from the given raster (the shape of a nested
	 * group being drawn) instead of from the source itself.
	 */
	public void setDoUseSourceShapeValuesRaster(Raster sourceShape) {
		this.sourceShape = sourceShape;
	}

	public void setDoNotUseSourceShapeValuesRaster() {
		this.sourceShape = null;
	}

	Raster getSourceShapeValuesRaster() {
		return sourceShape;
	}

	public TransparencyMode getTransparencyMode() {
		return transparencyMode;
	}

	public void setTransparencyMode(TransparencyMode transparencyMode) {
		this.transparencyMode = transparencyMode;
	}

	public float getConstantStrokingAlpha() {
		return constantStrokingAlpha;
	}

	public void setConstantStrokingAlpha(float alpha) {
		this.constantStrokingAlpha = alpha;
	}

	public float getConstantNonStrokingAlpha() {
		return constantNonStrokingAlpha;
	}

	public void setConstantNonStrokingAlpha(float alpha) {
		this.constantNonStrokingAlpha = alpha;
	}
}
