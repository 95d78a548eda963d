/*
 * Prints a document page tree through GraphicsContextRenderer with two print-specific changes.
 * Images go through PrintImageHandler, which draws a rendered image tile by tile and can redraw
 * binary tiles as gray ones. createProcessor builds the chain: two PrintRenderProcessor layers
 * wrap the parent's processor, filters from render settings wrap that, and the render strategy
 * decorates the result. In DEFAULT print mode those processors treat the page's root transparency
 * group as a plain container on entry and on exit.
 */
package com.belsatro.jadice.printer.internal.render;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.DocTreeFilterFactory;
import com.belsatro.jadice.document.internal.model.DocTreeProcessor;
import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.model.TransparencyGroupContainer;
import com.belsatro.jadice.document.internal.render.GraphicsContext;
import com.belsatro.jadice.document.internal.render.GraphicsContextRenderer;
import com.belsatro.jadice.document.internal.render.strategies.RenderStrategy;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.render.RenderSettings;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Collection;

/**
 * A renderer draws a printer Page to an output device.
 */
public class PrintGraphicsContextRenderer extends GraphicsContextRenderer {

	private static final QualifiedLogger log = LoggerFactory
			.getQualifiedLogger(PrintGraphicsContextRenderer.class);

	static class PrintImageHandler extends ImageHandler {
		/**
		 * Draws only the tiles that touch boundsToFill. Each tile's bounds are computed in image
		 * coordinates and narrowed by clipTo, then cut out as a child raster with its origin moved
		 * to (0,0) because BufferedImage requires a raster starting at zero. Each tile is drawn
		 * back at its image position; tile width 256, grid offset 0 and column 1 give x = 256.
		 */
		protected void drawRenderedImage(GraphicsContext gc, RenderedImage image,
				Rectangle boundsToFill, RenderControls renderControls) {
			int tileOffsetX = image.getTileGridXOffset();
			int tileOffsetY = image.getTileGridYOffset();
			int tileWidth = image.getTileWidth();
			int tileHeight = image.getTileHeight();
			int leftTile = getTileIndex(boundsToFill.x, tileOffsetX, tileWidth);
			int topTile = getTileIndex(boundsToFill.y, tileOffsetY, tileHeight);
			int rightTile = getTileIndex(boundsToFill.x + boundsToFill.width
					- 1, tileOffsetX, tileWidth);
			int bottomTile = getTileIndex(boundsToFill.y + boundsToFill.height
					- 1, tileOffsetY, tileHeight);

			if (log.isDebugEnabled())
				log.debug("Rendering " + image + " at " + boundsToFill
						+ ", tiles " + leftTile + '/' + topTile + "..."
						+ rightTile + '/' + bottomTile);
			final ColorModel cm = image.getColorModel();
			final Rectangle tileBounds = new Rectangle();
			for (int ty = topTile; ty <= bottomTile; ++ty)
				for (int tx = leftTile; tx <= rightTile; ++tx) {
					final Raster tile = image.getTile(tx, ty);
					// A missing tile is skipped, leaving its area undrawn.
					if (null == tile)
						continue;

					tileBounds.x = tx * tileWidth + tileOffsetX;
					tileBounds.y = ty * tileHeight + tileOffsetY;
					tileBounds.width = tileWidth;
					tileBounds.height = tileHeight;
					clipTo(tileBounds, boundsToFill);

					final WritableRaster r;
					// A read-only tile is wrapped as a WritableRaster over the same data buffer
					// and origin, because createWritableChild exists only on WritableRaster.
					if (tile instanceof WritableRaster)
						r = (WritableRaster) tile;
					else
						r = Raster.createWritableRaster(tile.getSampleModel(),
								tile.getDataBuffer(), new Point(tile
										.getMinX(), tile.getMinY()));

					final WritableRaster t = r.createWritableChild(
							tileBounds.x, tileBounds.y, tileBounds.width,
							tileBounds.height, 0, 0, null);
					BufferedImage bi = new BufferedImage(cm, t, cm
							.isAlphaPremultiplied(), null);
					final Collection<RenderSettings> settings = renderControls
							.getSettings();
					// Only the first PrintRenderSettings found decides; the break leaves the loop
					// after it whether or not the gray conversion ran.
					for (RenderSettings rs : settings) {
						if (!(rs instanceof PrintRenderSettings))
							continue;

						PrintRenderSettings prs = (PrintRenderSettings) rs;
						if (prs.useTypeByteBinaryWorkaround()) {
							if (bi.getType() == BufferedImage.TYPE_BYTE_BINARY
									&& !bi.getColorModel().hasAlpha()
									&& !renderControls
											.getImageRenderSettings()
											.isUseUpscalingFilter()) {
								// Byte packed images without alpha are redrawn
								// into a gray scale image before printing. This
								// is skipped when an upscaling filter is used.
								if (log.isDebugEnabled())
									log
											.debug("Using workaround for printing unscaled byte packed raster without alpha component in color model.");
								BufferedImage bi2 = new BufferedImage(bi
										.getWidth(), bi.getHeight(),
										BufferedImage.TYPE_BYTE_GRAY);

								Graphics2D g2 = bi2.createGraphics();
								g2.drawImage(bi, 0, 0, null);
								g2.dispose();
								bi = bi2;
							}
						}

						break;
					}
					gc.drawImage(bi, tileBounds.x, tileBounds.y, null);
				}
		}
	}

	/**
	 * Read by PrintRenderProcessor; only DEFAULT changes how the root transparency group is
	 * entered.
	 */
	private PrintRenderMode printRenderMode;

	/**
	 * Creates a new {@link PrintGraphicsContextRenderer}.
	 * 
	 * @param renderStrategy
	 *          the {@link RenderStrategy} to use in this renderer, not
	 *          <code>null</code>
	 * 
	 * @see GraphicsContextRenderer#GraphicsContextRenderer(RenderStrategy)
	 */
	public PrintGraphicsContextRenderer(RenderStrategy renderStrategy,
			PrintRenderMode printRenderMode) {
		super(renderStrategy);

		this.printRenderMode = printRenderMode;
	}

	/**
	 * Initializes the internal data structures for document model element
	 * rendering.
	 */
	@Override
	protected void initRenderHandlers() {
		// The parent's handlers are set up first and only the Image entry is overwritten, so the
		// other element types keep the parent's handlers.
		super.initRenderHandlers();

		/**
		 * Use own {@link ImageHandler} to circumvent problem during image
		 * printing.
		 */
		renderHandlers.put(Image.class, new PrintImageHandler());
	}

	/**
	 * Creates the stack of {@link DocTreeProcessor} instances to use for
	 * rendering.
	 * 
	 * @param gc
	 *          the {@link GraphicsContext} to render to
	 * @param renderControls
	 *          the {@link RenderControls} to use
	 * @param clip
	 *          the clip used to initialize the processing context
	 * 
	 * @return the constructed {@link DocTreeProcessor} instance, not
	 *         <code>null</code>
	 */
	protected DocTreeProcessor createProcessor(GraphicsContext gc,
			RenderControls renderControls, Rectangle2D clip) {
		// Handlers are set up again on each call, so a new PrintImageHandler is registered before
		// every processing run.
		initRenderHandlers();

		RenderProcessingContext context = new PrintRenderProcessingContext(gc,
				renderStrategy, renderControls, clip);

		// Both PrintRenderProcessor layers share one context, and each keeps its own
		// rootContainer.
		DocTreeProcessor stack = new PrintRenderProcessor(new PrintRenderProcessor(
				super.createProcessor(context), context), context);

		// Add processors from RenderSettings, if required
		for (RenderSettings settings : renderControls.getSettings()) {
			// Each settings object that is also a DocTreeFilterFactory wraps the current stack, so
			// later factories wrap earlier ones.
			if (settings instanceof DocTreeFilterFactory)
				stack = ((DocTreeFilterFactory) settings).filter(stack,
						renderControls);
		}

		return renderStrategy.decorateProcessor(stack, context);
	}

	/**
	 * Initializes itself with the clip right after construction, so processors built on it start
	 * from that clip.
	 */
	private class PrintRenderProcessingContext extends RenderProcessingContext {

		public PrintRenderProcessingContext(GraphicsContext gc,
				RenderStrategy renderStrategy, RenderControls renderControls,
				Rectangle2D clipRect) {
			super(gc, renderStrategy,
					renderControls);

			init(clipRect);
		}
	}

	private class PrintRenderProcessor extends RenderProcessor {
		private TransparencyGroupContainer rootContainer;

		public PrintRenderProcessor(DocTreeProcessor child,
				RenderProcessingContext context) {
			super(child, context);
		}

		@Override
		public boolean enter(TransparencyGroupContainer container)
				throws JadiceException {
			// Only a group without a parent in DEFAULT mode is redirected to the plain Container
			// entry and remembered so leave can match it; nested groups and other modes get
			// RenderProcessor's group handling.
			if (printRenderMode != null && printRenderMode == PrintRenderMode.DEFAULT
					&& container.getParent() == null) {
				this.rootContainer = container;
				return enter((Container) container);
			}

			return super.enter(container);
		}

		@Override
		public void leave(TransparencyGroupContainer container)
				throws JadiceException {
			// Matches the remembered root by identity so the exit takes the same Container path as
			// the entry; rootContainer is not cleared afterwards.
			if (null != rootContainer && container == rootContainer) {
				leave((Container) container);
			} else {
				super.leave(container);
			}
		}
	}
}
