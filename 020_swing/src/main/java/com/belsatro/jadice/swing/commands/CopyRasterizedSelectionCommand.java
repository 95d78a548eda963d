package com.belsatro.jadice.swing.commands;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Pages;
import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.document.render.PageImageRenderer;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.util.GraphicsEnvironment;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.action.injection.Argument;
import com.belsatro.util.swing.action.injection.Parameter;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * A command that can rasterize a selection at any resolution to the
 * clipboard.
 */
@Deprecated
public class CopyRasterizedSelectionCommand extends AbstractSelectionCommand {
	/**
	 * Deprecated; the page view is optional here, unlike in the base class.
	 */
	private final static Logger log = LoggerFactory
			.getLogger(CopyRasterizedSelectionCommand.class);

	/**
	 * Device resolution in dpi for the rasterized image; 72 unless configured.
	 */
	private int exportResolution = 72;

	/**
	 * This field is separate from the base class field; the overridden setPageView and getPageView
	 * use only this one.
	 */
	private PageView pageView;

	/**
	 * The default constructor will fill the clipboard with a rasterized image
	 * of the first valid selection in the pageview.
	 * <p>
	 * For configuring this command, attach a {@link PageView} and optionally
	 * the export resolution. The pageview is used for accessing the currently
	 * selected {@link Selection}, while the export resolution declares at which
	 * resolution the rasterized output image should be created (the default is
	 * 72 dpi). If a pageview is attached, its current page render controls
	 * are reflected on the produced image.
	 */
	public CopyRasterizedSelectionCommand() {
		super();
	}

	protected void execute() {
		// Only the selection is captured here. The image is rendered when a clipboard reader
		// requests image data, so it uses the page and settings current at that time.
		final Selection selection = getFirstSelection();
		Transferable imageBuffer = new Transferable() {
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return flavor.equals(DataFlavor.imageFlavor);
			}

			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.imageFlavor };
			}

			public Object getTransferData(DataFlavor flavor)
					throws UnsupportedFlavorException, IOException {

				if (!flavor.equals(DataFlavor.imageFlavor))
					throw new UnsupportedFlavorException(flavor);

				return getRendering(selection.getPage(), selection.getBounds());
			}
		};
		// No clipboard owner is given, so no notice arrives when other content replaces this one.
		Toolkit.getDefaultToolkit().getSystemClipboard()
				.setContents(imageBuffer, null);
	}

	public boolean isAvailable() {
		// Logs a warning and reports the command unavailable when the system clipboard cannot be
		// accessed.
		boolean isAvailableOnClient = GraphicsEnvironment
				.isSystemClipboardAccessible();

		if (!isAvailableOnClient) {
			if (log.isWarnEnabled()) {
				log.warn("Could not instantiate Command. "
						+ getClass().getCanonicalName()
						+ "Security Manager denies access to system clipboard !");
			}
		}

		return isAvailableOnClient;
	}

	/**
	 * Creates a rasterized image of the given area of a page.
	 * 
	 * @param page the page to render
	 * @param bounds the area of the page to render
	 */
	protected BufferedImage getRendering(Page page, Rectangle2D bounds) {
		PageImageRenderer renderer = new PageImageRenderer(page);
		// With a view bound, the view's page controls are used through createSnapshot(), so the
		// image reflects the view's current settings.
		if (null != pageView) // give it a chance to render with current settings
			renderer.setRenderControls(pageView.getPageControls(page).createSnapshot());

		RenderControls controls = renderer.getRenderControls();
		// The resolution is set after the controls are chosen, so it applies whether or not a view
		// is bound.
		controls.getBaseRenderSettings().setDeviceResolution(getExportResolution());
		// The selection bounds are mapped through the page transform into rendered coordinates,
		// then intersected with the rendered page size. This keeps the render area inside the
		// page.
		renderer.setRenderArea(AffineTransforms.createTransformedBounds(
				controls.getBaseRenderSettings().getAffineTransform(page.getSize()), bounds).intersection(
				new Rectangle(Pages.getRenderedSize(page, controls))));
		renderer.setEnableCaching(true);
		return renderer.renderImage();
	}

	/**
	 * Optional here, so the command can be configured without a view.
	 */
	@Override
	@Argument(optional=true)
	public void setPageView(PageView view) {
		this.pageView = view;
	}
	
	@Override
	public PageView getPageView() {
		return pageView;
	}
	
	/**
	 * @param exportResolution the exportResolution to set
	 */
	@Parameter(optional=true)
	public void setExportResolution(int exportResolution) {
		this.exportResolution = exportResolution;
	}
	
	/**
	 * @return the exportResolution
	 */
	public int getExportResolution() {
		return exportResolution;
	}
}
