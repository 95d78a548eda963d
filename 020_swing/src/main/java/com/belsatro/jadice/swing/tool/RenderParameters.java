package com.belsatro.jadice.swing.tool;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.BasicRenderParameters;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.swing.ViewComponent;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Wraps various parameters that define the context to allow a Tool
 * to render content into the view component. 
 * 
 */
public class RenderParameters extends BasicRenderParameters {

	/**
	 * Adds the view component to the base parameters, so tools can reach the component being
	 * painted.
	 */
	private final ViewComponent viewComponent;

	/**
	 * @param source
	 *            The ViewComponent being rendered
	 * @param page
	 *            The page being rendered
	 * @param pageIndex
	 *            The index of the page for later reference
	 * @param pageBounds
	 *            The coordinates of the page on the screen
	 */
	public RenderParameters(final ViewComponent source, final Page page, final int pageIndex, final Rectangle pageBounds, final Graphics2D graphics, final RenderControls pageRenderControls) {
		// All other values go unchanged to BasicRenderParameters. DecorationTool rebuilds this
		// object to swap only the graphics.
		super(page, pageIndex, pageBounds, graphics, pageRenderControls);

		this.viewComponent = source;
	}

	/**
	 * @return the {@link ViewComponent} being rendered
	 */
	public ViewComponent getViewComponent() {
		return this.viewComponent;
	}

}
