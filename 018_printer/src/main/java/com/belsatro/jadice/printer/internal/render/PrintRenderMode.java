/*
 * Draws one print page onto a printer Graphics2D in one of three ways: straight onto the target,
 * fully rasterized into tiles, or rasterized without text with the text then drawn on top. Both
 * tiled modes scale points to device pixels by resolution/72, cut the page into square tiles of
 * TILESIZE pixels, keep each tile in the default CacheManager cache under the page, and skip tiles
 * that stay white. Every mode ends in renderRequest. It clips to the imageable area, rotates and
 * scales the page, renders with the given strategy, turns exceptions into ERROR print events and
 * restores the stroke and transform.
 */
package com.belsatro.jadice.printer.internal.render;

import com.belsatro.jadice.document.Pages;
import com.belsatro.jadice.document.internal.render.GraphicsContextRenderer;
import com.belsatro.jadice.document.internal.render.j2d.Graphics2DBridge;
import com.belsatro.jadice.document.internal.render.strategies.BasicRenderStrategy;
import com.belsatro.jadice.document.internal.render.strategies.RenderStrategy;
import com.belsatro.jadice.document.render.ImageRenderSettings;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.printer.PrintJobConfiguration;
import com.belsatro.jadice.printer.PrinterLogMessages;
import com.belsatro.jadice.printer.event.PrintEvent;
import com.belsatro.jadice.printer.event.PrintEventBroadcaster;
import com.belsatro.jadice.printer.internal.PrinterUtilities;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;
import com.belsatro.util.mm.Cache;
import com.belsatro.util.mm.CacheManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.print.PageFormat;

/**
 * This enum defines the different render modes, used by the non-default printer
 * fix strategies for the java printing mechanism.
 * 
 */
public enum PrintRenderMode {
		
	/**
	 * Renders a page directly to the reference context.
	 *  
	 */
	DEFAULT {
		@Override
		public void renderPage(PrintRendererRequest request, Graphics2D target) {
			PrintRenderSettings printRenderSettings = request.getRenderControls().getSettings(PrintRenderSettings.class);
			// The byte-binary flag is on only when WORKAROUND_PRINT_BYTE_BINARY is set, and it is
			// forced back to false right after the render. The shared settings object therefore
			// never keeps it for other modes or later pages. renderRequest catches render
			// exceptions, so the reset still runs.
			printRenderSettings.setUseTypeByteBinaryWorkaround(WORKAROUND_PRINT_BYTE_BINARY);
			renderRequest(request, target, new BasicRenderStrategy());
			printRenderSettings.setUseTypeByteBinaryWorkaround(false);
		}
	},
	
	/**
	 * This mode completely rasterizes the page before it is printed (without font optimization)
	 */
	RASTERIZE_ALL {
		@Override
		public void renderPage(PrintRendererRequest request, Graphics2D target) {
			if (LOG.isInfoEnabled()) {
				LOG.info("Using transparency fix optimizing raster graphics");
			}
			
			RenderControls renderControls = request.getRenderControls();			
			// This is device pixels per point. At 300 dpi the factor is 300/72 ≈ 4.167, so a 595 x
			// 842 pt page becomes a tileable area of about 2479 x 3508 pixels.
			double resolutionToPrinterScaleFactor = renderControls.getBaseRenderSettings().getDeviceResolution() / 72.0;			
			final AffineTransform resolutionTranform = AffineTransform.getScaleInstance(resolutionToPrinterScaleFactor, resolutionToPrinterScaleFactor);

			final AffineTransform inverseResolutionTransform;
			try {
				inverseResolutionTransform = resolutionTranform.createInverse();
			} catch (NoninvertibleTransformException e) {
				throw new RuntimeException("can't happen");
			}
			
			PageExaminerResult examinerResult = request.getExaminerResult();
			// Colour pages get 3-byte BGR tiles, grey pages with blend modes get 8-bit grey, and
			// all other pages get 1-bit binary tiles. The cache weight below depends on this
			// choice.
			final int imageType = examinerResult.isColored() ? 
					BufferedImage.TYPE_3BYTE_BGR : 
						(examinerResult.hasBlendModes() ? 
								BufferedImage.TYPE_BYTE_GRAY : 
									BufferedImage.TYPE_BYTE_BINARY);

			final AffineTransform targetTransform = target.getTransform();
			final PageFormat pageFormat = request.getPageFormat();
			final Rectangle2D tileableArea = AffineTransforms.createTransformedBounds2D(resolutionTranform, 
					new Rectangle2D.Double(0d, 0d, pageFormat.getWidth(), pageFormat.getHeight()));
			
			// The clip is set before switching to pixel space, so it is read in the target's
			// original units. After the inverse transform the tiles can be drawn at plain pixel
			// offsets.
			target.setClip(tileableArea);
			target.transform(inverseResolutionTransform);
			
			// This is ceiling division. For a height of 3508 pixels, (3508 + 1999) / 2000 = 2 tile
			// rows, and columns work the same way.
			final int rows = ((int) tileableArea.getHeight() + TILESIZE - 1) / TILESIZE;
			final int cols = ((int) tileableArea.getWidth() + TILESIZE - 1) / TILESIZE;
			
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < cols; x++) {
					int tx = x * TILESIZE + (int) tileableArea.getX();
					int ty = y * TILESIZE + (int) tileableArea.getY(); 
					Cache bufferCache = CacheManager.getDefault();
					
					// The key holds the tile column, the tile row and the request timestamp, and
					// it is stored under the page. A repeated render of the same request reuses
					// tiles, while a request with another timestamp misses.
					String cacheId = CACHE_KEY_BASE_BUFFER + "_(" + x + "," + y + ")_" + request.getTimestamp();
					BufferedImage tileBuffer = (BufferedImage)bufferCache.get(request.getPage(), cacheId);
					if (tileBuffer != null && LOG.isDebugEnabled()) {
						LOG.debug("Composition buffer cache hit (key=" + cacheId + ")");
					}
					
					int bufWidth = TILESIZE;
					// Only the last column is narrowed. For a width of 2479 and x = 1, 4000 >
					// 2479, so bufWidth = 2479 % 2000 = 479.
					if ((x+1)*TILESIZE > (int)(tileableArea.getWidth() + 0.5)) {
						bufWidth = ((int)(tileableArea.getWidth() + 0.5)) % TILESIZE;
					}
					int bufHeight = TILESIZE;
					if ((y+1)*TILESIZE > (int)(tileableArea.getHeight() + 0.5)) {
						bufHeight = ((int)(tileableArea.getHeight() + 0.5)) % TILESIZE;
					}
					
					if (tileBuffer == null) {
						tileBuffer = new BufferedImage(bufWidth, bufHeight, imageType);
						
						// Configure Graphics2D of buffer.
						Graphics2D bg = (Graphics2D)tileBuffer.getGraphics();					
						bg.setClip(0, 0, bufWidth, bufHeight);						
						bg.setColor(Color.WHITE);
						bg.fillRect(0, 0, bufWidth, bufHeight);
						// Shifting by the tile origin after the resolution scale means each tile
						// receives only its own window of the page in pixel space, on a white
						// background.
						bg.translate(-tx, -ty);
						bg.transform(resolutionTranform);
						
						request.setPageFormat(pageFormat);
						request.setRenderControls(renderControls);
						
						renderRequest(request, bg, new BasicRenderStrategy());
						
						// Cache weight: colour tiles use three bytes per pixel
						bufferCache.put(request.getPage(), cacheId, tileBuffer, 4000000*((imageType == BufferedImage.TYPE_3BYTE_BGR)?3:1));
						bg.dispose();
					}
					
					// Only paint if tile is not empty
					if (PrintRenderMode.isTileNotEmpty(tileBuffer)) {
						target.drawImage(tileBuffer, null, tx, ty);
					} else if (LOG.isInfoEnabled()) {
						LOG.info("Not painting empty tile");
					}
				}
			}
			// Puts back the transform captured before the inverse scale, so the caller's later
			// drawing is again in its own units.
			target.setTransform(targetTransform);			
		}
	},
	
	/**
	 * This mode rasterizes the page before any text rendering is done, thereby 
	 * allowing fonts to be rendered within the print context. This approach has the 
	 * disadvantage of yielding a higher output stream for the print job, but the 
	 * advantage of blending, even if the implementing printer driver does not support 
	 * blending
	 */
	RASTERIZE_BEFORE_FONT_RENDERING {
		@Override
		public void renderPage(PrintRendererRequest request, Graphics2D target) {
			if (LOG.isInfoEnabled()) {
				LOG.info("Using transparency fix optimizing fonts.");
			}
			
			RenderControls renderControls = request.getRenderControls();
			final AffineTransform resolutionTranform = AffineTransform.getScaleInstance( 
					renderControls.getBaseRenderSettings().getDeviceResolution() / 72.0,
					renderControls.getBaseRenderSettings().getDeviceResolution() / 72.0);

			final AffineTransform inverseResolutionTransform;
			try {
				inverseResolutionTransform = resolutionTranform.createInverse();
			} catch (NoninvertibleTransformException e) {
				throw new RuntimeException("can't happen");
			}
			
			PageExaminerResult examinerResult = request.getExaminerResult();
			final int imageType = examinerResult.isColored() ? 
					BufferedImage.TYPE_3BYTE_BGR : 
						(examinerResult.hasBlendModes() ? 
								BufferedImage.TYPE_BYTE_GRAY : 
									BufferedImage.TYPE_BYTE_BINARY);

			final AffineTransform targetTransform = target.getTransform();
			final PageFormat pageFormat = request.getPageFormat();
			final Rectangle2D tileableArea = AffineTransforms.createTransformedBounds2D(resolutionTranform, 
					new Rectangle2D.Double(0d, 0d, pageFormat.getWidth(), pageFormat.getHeight()));
			
			target.setClip(tileableArea);
			target.transform(inverseResolutionTransform);
						
			if (LOG.isInfoEnabled()) {
				LOG.info("Printing with Font-Fix");
			}
			
			// First rasterize everything except the text into tiles on the printing surface
			final int rows = ((int) tileableArea.getHeight() + TILESIZE - 1) / TILESIZE;
			final int cols = ((int) tileableArea.getWidth() + TILESIZE - 1) / TILESIZE;
			
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < cols; x++) {
					int tx = x * TILESIZE + (int) tileableArea.getX();
					int ty = y * TILESIZE + (int) tileableArea.getY(); 
					Cache bufferCache = CacheManager.getDefault();
					String cacheId = CACHE_KEY_BASE_BUFFER + "_(" + x + "," + y + ")_" + request.getTimestamp();
					BufferedImage tileBuffer = (BufferedImage)bufferCache.get(request.getPage(), cacheId);
					if (tileBuffer != null && LOG.isInfoEnabled()) {
						LOG.info("Cache HIT! " + cacheId);
					}
					
					int bufWidth = TILESIZE;
					if ((x+1)*TILESIZE > (int)(tileableArea.getWidth() + 0.5)) {
						bufWidth = ((int)(tileableArea.getWidth() + 0.5)) % TILESIZE;
					}
					int bufHeight = TILESIZE;
					if ((y+1)*TILESIZE > (int)(tileableArea.getHeight() + 0.5)) {
						bufHeight = ((int)(tileableArea.getHeight() + 0.5)) % TILESIZE;
					}
					
					if (tileBuffer == null) {
						tileBuffer = new BufferedImage(bufWidth, bufHeight, imageType);

						// Configure Graphics2D of buffer.
						Graphics2D bg = (Graphics2D)tileBuffer.getGraphics();					
						bg.setClip(0, 0, bufWidth, bufHeight);						
						bg.setColor(Color.WHITE);
						bg.fillRect(0, 0, bufWidth, bufHeight);
						bg.translate(-tx, -ty);
						bg.transform(resolutionTranform);
						
						request.setRenderControls(renderControls);
						// The tile pass uses RasterPrintRenderStrategy, which per the comment
						// above leaves the text out. The text is drawn later in a separate pass on
						// the real target.
						renderRequest(request, bg, new RasterPrintRenderStrategy());
						
						// Cache weight: colour tiles use three bytes per pixel
						bufferCache.put(request.getPage(), cacheId, tileBuffer, 4000000*((imageType == BufferedImage.TYPE_3BYTE_BGR)?3:1));
						bg.dispose();
					}
					
					// Only paint if tile is not empty
					if (PrintRenderMode.isTileNotEmpty(tileBuffer)) {
						target.drawImage(tileBuffer, null, tx, ty);
					} else if (LOG.isInfoEnabled()) {
						LOG.info("Not painting empty tile");
					}
				}
			}
			
			// restore the original transform of the target
			target.setTransform(targetTransform);			
			// The text pass draws directly on the printer context at its original transform.
			// renderRequest ends by restoring a transform that still holds its imageable-area
			// translation, so the target is reset to targetTransform once more afterwards.
			request.setRenderControls(renderControls);
			
			// Now print the text on top of the rasterized tiles
			renderRequest(request, target, new FontPrintRenderStrategy());
			
			// the following code restores the correct transform
			target.setTransform(targetTransform);
		}		
	};
	
	private final static QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(PrintRenderMode.class);
	/**
	 * This is the prefix of every tile cache key built in the tiled modes.
	 */
	private final static String CACHE_KEY_BASE_BUFFER = "buffer-cache-key";
	/**
	 * Tile edge length in device pixels. A full tile holds 2000 x 2000 = 4,000,000 pixels, the
	 * base of the cache weight given to each tile.
	 */
	private final static int TILESIZE = 2000;
	private static final boolean	WORKAROUND_PRINT_BYTE_BINARY;
	
	static {
		String property = System.getProperty("java.version");
		// The flag is true only when the java.version system property contains "1.6.". It is read
		// once when the class loads.
		WORKAROUND_PRINT_BYTE_BINARY = property.contains("1.6.");
		
		LOG.info("Workaround for printing unscaled byte packed raster installed.");
	}
	
	/**
	 * In this method the printer specific render mode needs to be implemented.
	 * 
	 * @param renderRequest the request holding all print specific information
	 * @param g2d an instance of {@link Graphics2D}, which is used for drawing on the printer output
	 */
	public abstract void renderPage(final PrintRendererRequest renderRequest, final Graphics2D g2d);

	/**
	 * Shared by all modes, this draws the request's page into g2d with the given strategy. The
	 * caller sets the page, page format, render controls, print job configuration and examiner
	 * result on the request beforehand.
	 */
	void renderRequest(final PrintRendererRequest renderRequest, final Graphics2D g2d, final RenderStrategy renderStrategy) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(renderRequest.toString());
		}
				
		PrintJobConfiguration printJobConfiguration = renderRequest.getPrintJobConfiguration();		
		PageFormat pageFormat = renderRequest.getPageFormat();
		RenderControls rc = renderRequest.getRenderControls();
		
		// Apply clip for imageable area and clip to graphics-metrics
		final Rectangle2D imageableArea =
				PrinterUtilities.getImageableArea(pageFormat, printJobConfiguration.getOutputReferenceBase());
		g2d.setClip(imageableArea);
		final Rectangle2D shortenedImageableArea = new Rectangle2D.Double();
		// The imageable area comes from the page format and the job's output reference base. It is
		// intersected with the clip bounds so later steps work on the actual clipped rectangle.
		Rectangle2D.intersect(imageableArea, g2d.getClip().getBounds2D(), shortenedImageableArea);
		
		g2d.setClip(shortenedImageableArea);
		// Moving the origin to the area's top-left corner makes page coordinates start at 0,0. The
		// transform saved next includes this shift, and that is what the method restores at the
		// end.
		g2d.translate(shortenedImageableArea.getX(), shortenedImageableArea.getY());
		AffineTransform originalTransform = g2d.getTransform();
		Stroke originalStroke = g2d.getStroke();
		final Dimension pageSize = Pages.getRenderedSize(renderRequest.getPage(), rc);
		
		boolean isAlreadyRotated = false;
		if (printJobConfiguration.isRotateToFit()) {
			// When rotate-to-fit is on, Renderers decides whether to rotate. A true result
			// triggers the quarter turn applied below.
			isAlreadyRotated = Renderers.applyOptimalRotation(shortenedImageableArea, pageSize, printJobConfiguration);
		}
		
		// The scale is computed from the unrotated area and the page size. The rotation branch
		// below relies on this value for its shift.
		final double scaleFactor = getScaleFactor(shortenedImageableArea, pageSize, rc, printJobConfiguration);
		
		Renderers.applyDefaultRotation(rc.getBaseRenderSettings().getRotation(), g2d, pageSize);
		
		if (isAlreadyRotated) {			
			final double deltaX = shortenedImageableArea.getWidth() / pageSize.width;
			final double deltaY = shortenedImageableArea.getHeight() / pageSize.height;
			double shorteningFactor = 1.0;
			if (deltaX < deltaY) {
				final double h = pageSize.height * scaleFactor;
				shorteningFactor = shortenedImageableArea.getHeight() / h;
			}
			
			// Rotates a quarter turn counterclockwise, then shifts by the scaled page height along
			// x.
			g2d.rotate(-Math.PI / 2);
			g2d.translate(-pageSize.height * scaleFactor, 0);
		}
		
		g2d.scale(scaleFactor, scaleFactor);
		
		// Render the current page, using the supplied strategy
		try {
			PageExaminerResult examinerResult = renderRequest.getExaminerResult();
			GraphicsContextRenderer renderer =
				new PrintGraphicsContextRenderer(renderStrategy, examinerResult.getPrintRenderMode());
			ImageRenderSettings renderSettings = rc.getImageRenderSettings();
			// Upscaling is turned off only for this render and switched back on afterwards.
			renderSettings.setUseUpscalingFilter(false);
			renderer.setClearPageBackground(false);
			renderer.render(renderRequest.getPage(), new Graphics2DBridge(g2d), rc);
			renderSettings.setUseUpscalingFilter(true);
		} catch (Exception e) {
			if (LOG.isErrorEnabled()) {
				LOG.error(PrinterLogMessages.PRINTER_PRINT_PAGE_RENDER_ERROR, e);
			}
			// Exceptions are logged and sent as ERROR events instead of being rethrown. The tile
			// loops and the text pass therefore continue after a failed render.
			fireErrorEvent(e, renderRequest);
		}
		
		g2d.setStroke(originalStroke);
		// Restores the transform and stroke the page render may have changed. The imageable-area
		// translation stays in place.
		g2d.setTransform(originalTransform);
	}
	
	
	/**
	 * A tile counts as empty only if its raster uses byte storage and every byte is 0xFF (-1), as
	 * the white fill leaves it. Any other kind of buffer is always painted.
	 */
	private static boolean isTileNotEmpty(BufferedImage tileBuffer) {
		if (null != tileBuffer && null != tileBuffer.getRaster() &&
			null != tileBuffer.getRaster().getDataBuffer() &&
			tileBuffer.getRaster().getDataBuffer() instanceof DataBufferByte) {
			byte[] data = ((DataBufferByte)tileBuffer.getRaster().getDataBuffer()).getData();
			for (byte tmp : data) {
				if (tmp != -1) return true;
			}
			return false;
		} else {
			return true;
		}
	}
	
	private static double getScaleFactor(final Rectangle2D shortenedImageableArea, final Dimension pageSize,
			RenderControls rc, PrintJobConfiguration pjc) {
		// The base factor maps device pixels back to points, for example 72/300 = 0.24 at 300 dpi.
		double scaleFactor = 72.0 / rc.getBaseRenderSettings().getDeviceResolution();
		
		// Apply scaling if needed for image shrinking and/or enlargement.
		final double zoomToPagesizeFactor = Math.min(
						shortenedImageableArea.getWidth() / pageSize.width, 
						shortenedImageableArea.getHeight() / pageSize.height);
		
		// Example: an area of 451 x 698 and a page of 2480 x 3508 give min(0.182, 0.199) = 0.182.
		// That is below 0.24, so the page is shrunk to 0.182 if the job allows shrinking.
		// Otherwise 0.24 stays.
		final boolean shrinkMode = (zoomToPagesizeFactor < scaleFactor) && pjc.isShrinkPageToPaper();
		final boolean enlargeMode = (zoomToPagesizeFactor > scaleFactor) && pjc.isEnlargePageToPaper();
		
		if (shrinkMode || enlargeMode) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(
								"Applying scaling of "
										+ ((zoomToPagesizeFactor / scaleFactor) * 100) + "% to "
										+ ((zoomToPagesizeFactor < scaleFactor) ? "shrink" : "enlarge")
										+ " the image to fit the printable area.");
			}
			/* scaling factor needed to match imageable area size */
			scaleFactor = zoomToPagesizeFactor;
		}
		return scaleFactor;
	}
	
	/**
	 * The event carries the exception's stack trace as text, the job's document and the page, with
	 * this enum constant as its source.
	 */
	private void fireErrorEvent(Exception e, PrintRendererRequest printRenderer) {
		String message = "Exception while page rendering: " +
			PrintEventBroadcaster.getStacktraceAsString(e);
		PrintEventBroadcaster.firePrintStateChanged(
						new PrintEvent(this, PrintEvent.PrintEventType.ERROR, 
						printRenderer.getPrintJobConfiguration().getDocument(), 
						printRenderer.getPage(), message));		
	}
}
