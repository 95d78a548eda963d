package com.belsatro.jadice.document.render;

import com.belsatro.jadice.document.util.GradationCurve;

/**
 * This class represents all {@link com.belsatro.jadice.document.render.RenderControls}
 * which are related to image rendering. At the moment this is:
 * <ol>
 * <li>A {@link com.belsatro.jadice.document.util.GradationCurve} which is used
 * to modify the gray- or color values
 * <li>The desaturation flag to indicate whether the image hue should be set to
 * zero or not.
 * <li>A upscaling filter which defines the algorithm to upscale necessary
 * images properly.
 * </ol>
 */
public class ImageRenderSettings extends AbstractListenableRenderSettings {

	private static final long serialVersionUID = 1l;
	
	public static final String GRADATION_CURVE = "GRADATION_CURVE";
	public static final String DESATURATION = "DESATURATION";
	public static final String FILTER = "FILTER";
	public static final String USE_UPSCALING = "useUpscalingFilter";
	
	private GradationCurve gradationCurve;
	private boolean desaturate = false;
	private FilterType filterType;
	private boolean useUpscalingFilter = true;
	
	/** Creates a new instance of <code>ImageRenderSettings</code> class. */ 
	public ImageRenderSettings() {

		this.gradationCurve = new GradationCurve();
		this.filterType = FilterType.getDefaultFilterType();
	}
	
	/** Creates a copy of the given settings. */
	private ImageRenderSettings(final ImageRenderSettings copyFrom) {
		// No change handler is carried over; DefaultRenderControls attaches one after taking
		// snapshots. The filter type reference is shared.
		this.gradationCurve = new GradationCurve(copyFrom.gradationCurve);
		this.desaturate = copyFrom.desaturate;
		this.filterType = copyFrom.filterType;
		this.useUpscalingFilter = copyFrom.useUpscalingFilter;
	}		

	/** @see com.belsatro.jadice.document.render.RenderSettings#createSnapshot() */ 
	@Override
	public ImageRenderSettings createSnapshot() {
		return new ImageRenderSettings(this); 
	}

	/** see {@link Object#hashCode} */
	@Override
	public int hashCode() {
		
		// Combines the same four fields that equals compares, so equal settings hash alike. A null
		// filter type contributes 0.
		return 0x60c65a ^ (this.desaturate ? 1 : 0) ^ this.gradationCurve.hashCode() ^ (this.filterType != null ? this.filterType.hashCode() : 0) ^ (this.useUpscalingFilter ? 923874234 : 0);
	}

	/** see {@link Object#equals} */
	@Override
	public boolean equals(final Object obj) {
		
		// Only objects whose runtime class is exactly ImageRenderSettings can be equal; subclass
		// instances never match.
		if (obj == null || !obj.getClass().equals(ImageRenderSettings.class)) {
			return false;
		}
		
		final ImageRenderSettings other = (ImageRenderSettings) obj;
		return (this.desaturate == other.desaturate)
				&& (this.filterType == null
						? other.filterType == null
						: this.filterType.equals(other.filterType))
				&& this.gradationCurve.equals(other.gradationCurve) 
				&& this.useUpscalingFilter == other.useUpscalingFilter;
	}

	/**
	 * Returns the {@link com.belsatro.jadice.document.util.GradationCurve} in use
	 * 
	 * @return the {@link com.belsatro.jadice.document.util.GradationCurve} in use
	 */
	public GradationCurve getGradationCurve() {
		return gradationCurve;
	}

	/**
	 * Sets the given {@link com.belsatro.jadice.document.util.GradationCurve} as the one
	 * in use. The GradationCurve must not be null.
	 * 
	 * @param gradationCurve
	 *            a {@link com.belsatro.jadice.document.util.GradationCurve}
	 */
	public void setGradationCurve(final GradationCurve gradationCurve) {
		
		if (gradationCurve == null) {
			throw new IllegalArgumentException("gradationCurve must not be null.");
		}
		
		// Equal curves fire no event. The given curve is stored by reference, not copied.
		if (!this.gradationCurve.equals(gradationCurve)) {
			
			final GradationCurve old = this.gradationCurve;
			this.gradationCurve = gradationCurve;
			this.fireChanged(GRADATION_CURVE, old, gradationCurve);
		}
	}

	/** returns true iff images should be displayed by assuming gray-values only */
	public boolean isDesaturate() {
		return desaturate;
	}

	/** Image should be desaturated. */	
	public void setDesaturate(final boolean desaturate) {
		
		if (this.desaturate != desaturate) {
			this.desaturate = desaturate;
			// Reached only on a real change, so the old value is the negation of the new one.
			this.fireChanged(DESATURATION, !desaturate, desaturate);
		}
	}

	/**
	 * Returns the {@link FilterType} which stores which {@link RenderingHints}
	 * must be set for effectively scaling an image.
	 * 
	 * @return the RenderingHints that should be used to scale a rendered image.
	 */
	public FilterType getFilterType() {
		return this.filterType;
	}

	/**
	 * Sets the {@link FilterType}.
	 * 
	 * @param filterType The {@link FilterType} thta will be used for scaling.
	 */
	public void setFilterType(final FilterType filterType) {
		
		if (filterType == null) {
			throw new IllegalArgumentException("filterType may not be null.");
		}
		// Compares against the current value, which must be non-null here.
		if (!this.filterType.equals(filterType)) {
			final FilterType old = this.filterType;
			this.filterType = filterType;
			this.fireChanged(FILTER, old, filterType);
		}
	}

	@Override
	public void update(final String propertyName, final RenderSettings otherSetting, final Object... params) {
		
		// Copies the one property named by the key from otherSetting without firing an event. An
		// unknown key changes nothing. The gradation curve is shared, not copied.
		if (propertyName == null) {
			throw new IllegalArgumentException("propertyName must not be null.");
		}
		if (otherSetting == null) {
			throw new IllegalArgumentException("other setting must not be null.");
		}
		if (!(otherSetting instanceof ImageRenderSettings)) {
			throw new IllegalArgumentException("other setting is not of the same type of this class.");
		} else {
			final ImageRenderSettings ims = (ImageRenderSettings) otherSetting;
			if (DESATURATION.equals(propertyName)) {
				this.desaturate = ims.desaturate;
			} else if (FILTER.equals(propertyName)) {
				this.filterType = ims.filterType;
			} else if (GRADATION_CURVE.equals(propertyName)) {
				this.gradationCurve = ims.gradationCurve;
			} else if (USE_UPSCALING.equals(propertyName)) {
				useUpscalingFilter = ims.useUpscalingFilter;
			}
		}
	}

	/**
	 * if set to <code>true</code> the JavaPixelCodec will use a custom upsacling
	 * (sub-sampling) filter, instead of the default filter, as pixelReadParam
	 * 
	 * @param useUpscalingFilter
	 *          <code>true</code> if a custom upscaling filter should be set to
	 *          pixelReadParam.setSourceSubsampling();
	 * 
	 * @see #isUseUpscalingFilter()
	 */
	public void setUseUpscalingFilter(final boolean useUpscalingFilter) {
		// The event fires only on a real change.
		if (useUpscalingFilter != this.useUpscalingFilter) {
			final boolean old = this.useUpscalingFilter;
			this.useUpscalingFilter = useUpscalingFilter;
			this.fireChanged(USE_UPSCALING, old, useUpscalingFilter);
		}
		
		this.useUpscalingFilter = useUpscalingFilter;
	}

	/**
	 * Return value indicates whether a certain upscaling filter should be used by
	 * the JavaPixelCodec.
	 * 
	 * @return <code>true</code> iff a custom upscaling filter is used
	 * 
	 * @see #setUseUpscalingFilter(boolean)
	 */
	public boolean isUseUpscalingFilter() {
		return useUpscalingFilter;
	}

}
