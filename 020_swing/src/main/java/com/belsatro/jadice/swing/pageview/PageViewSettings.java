package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.document.ProcessingSettings;
import com.belsatro.jadice.document.render.AbstractListenableRenderSettings;
import com.belsatro.jadice.document.render.RenderSettings;

/**
 * Implementation of {@link RenderSettings} for {@link PageView} usage.
 * <p>
 * Currently only the dynamic zoom mode for that will cause PageView to adjust
 * the zoom factor automatically based on the size of the view port is supported.
 * <p>
 * Valid values for the dynamic zoom mode are:
 * <ul>
 * <li>{@link PageViewSettings#ZOOM_MODE_NONE}: base scale = set size</li>
 * <li>{@link PageViewSettings#ZOOM_MODE_FIT_WIDTH}: base scale set so that a
 * page will always be displayed at view port width</li>
 * <li>{@link PageViewSettings#ZOOM_MODE_FIT_HEIGHT}: base scale set so that a
 * page will always be displayed at view port height</li>
 * <li>{@link PageViewSettings#ZOOM_MODE_FIT_BOTH}: base scale set so that a
 * page will always be displayed as large as possible in the view port</li>
 * <li>{@link PageViewSettings#START_OF_USER_ZOOM_MODES}: Let's you start your
 * own custom values</li>
 * </ul>
 *
 * 
 */
public class PageViewSettings extends AbstractListenableRenderSettings {

	/**
	 * Only the dynamic zoom mode is declared as serial state here.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Name of the property changed by {@link #setDynamicZoomMode}
	 */
	public static final String DYNAMIC_ZOOM_MODE = "dynamicZoomMode";

	/**
	 * Turn off dynamic zooming.
	 */
	public static final int ZOOM_MODE_NONE = 0;

	/**
	 * Fits the page to the view port width.
	 */
	public static final int ZOOM_MODE_FIT_WIDTH = 1;

	/**
	 * Fits the page to the view port height.
	 */
	public static final int ZOOM_MODE_FIT_HEIGHT = 2;

	/**
	 * Fits the page to the view port as much as possible.
	 */
	public static final int ZOOM_MODE_FIT_BOTH = 3;

	/**
	 * If you want your own custom dynamic zoom modes start with the value below,
	 * so that you don't conflict with possible future extensions of this class.
	 */
	public static final int START_OF_USER_ZOOM_MODES = 100;

	// State
	private int dynamicZoomMode = ZOOM_MODE_NONE;

	/**
	 * Creates a new PageViewSettings instance.
	 */
	public PageViewSettings() {
	// nothing to do
	}

	/**
	 * Copy constructor.
	 * 
	 * @param other
	 *          the PageViewSettings to copy
	 */
	private PageViewSettings(PageViewSettings other) {
		// Copies only the dynamic zoom mode.
		this.dynamicZoomMode = other.dynamicZoomMode;
	}

	/** {@inheritDoc} */
	public void update(String property, RenderSettings source, Object... extra) {
		// Only this property is taken over; the source must be a PageViewSettings, or the cast
		// fails.
		if (DYNAMIC_ZOOM_MODE.equals(property)) {
			this.dynamicZoomMode = ((PageViewSettings)source).dynamicZoomMode;
		}
	}

	public ProcessingSettings createSnapshot() {
		// The snapshot is a separate instance, so later mode changes do not affect it.
		return new PageViewSettings(this);
	}

	/**
	 * Returns the dynamic zoom mode
	 * 
	 * @return the dynamic zooming mode
	 */
	public int getDynamicZoomMode() {
		return dynamicZoomMode;
	}

	/**
	 * Sets the dynamic zooming mode and fires a change event.
	 * 
	 * @param dynamicZoomMode
	 *          the new dynamic zooming mode
	 */
	public void setDynamicZoomMode(int dynamicZoomMode) {
		// Captured before assignment so listeners receive both the old and the new value.
		Integer oldDynamicZoomMode = this.dynamicZoomMode;
		this.dynamicZoomMode = dynamicZoomMode;

		fireChanged(DYNAMIC_ZOOM_MODE, oldDynamicZoomMode, dynamicZoomMode);
	}

	/**
	 * Sets the dynamic zoom mode to {@link #ZOOM_MODE_FIT_WIDTH}.
	 */
	public void fitWidth() {
		setDynamicZoomMode(ZOOM_MODE_FIT_WIDTH);
	}

	/**
	 * Sets the dynamic zoom mode to {@link #ZOOM_MODE_FIT_HEIGHT}.
	 */
	public void fitHeight() {
		setDynamicZoomMode(ZOOM_MODE_FIT_HEIGHT);
	}

	/**
	 * Sets the dynamic zoom mode to {@link #ZOOM_MODE_FIT_BOTH}.
	 */
	public void fitBoth() {
		setDynamicZoomMode(ZOOM_MODE_FIT_BOTH);
	}

	/**
	 * @return a hashcode based on the dynamic zoom mode
	 */
	@Override
	public int hashCode() {
		// Mode 0 always hashes to 0. Equal modes give equal hashes, which is consistent with
		// equals.
		return PageViewSettings.class.hashCode() * dynamicZoomMode;
	}

	/**
	 * PageViewSettings are equal if the share their values between each other,
	 * that is the current dynamic zoom mode value.
	 * 
	 * @param o
	 *          Object to test against this
	 * @return true, if o represents the same PageViewSettings values
	 */
	@Override
	public boolean equals(Object o) {
		// Requires the exact same class, so a subclass instance never equals a PageViewSettings.
		// Only the mode is compared.
		return o != null && o.getClass().equals(getClass()) && ((PageViewSettings)o).dynamicZoomMode == dynamicZoomMode;
	}
}
