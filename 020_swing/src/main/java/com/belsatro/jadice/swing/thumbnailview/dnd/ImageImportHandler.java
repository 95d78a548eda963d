/*
 * Turns an AWT image received as DataFlavor.imageFlavor into a new single-segment page and inserts
 * it into the target document at the target index. getImportActionForFlavor is the gate for both
 * isDataFlavorSupported and importData. It accepts only flavors whose primary and sub type match
 * imageFlavor, excluding JadiceRasteredImageDataFlavor, and only when the document grants both
 * import and add-pages permission. ImagePageSegment builds its BufferedImage-backed renderable and
 * its rendering container once, in the constructor.
 */
package com.belsatro.jadice.swing.thumbnailview.dnd;

import com.belsatro.jadice.document.AbstractPageSegment;
import com.belsatro.jadice.document.BasicPage;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.auth.AddPagesIntent;
import com.belsatro.jadice.document.auth.ImportIntent;
import com.belsatro.jadice.document.flavor.JadiceRasteredImageDataFlavor;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.jadice.document.internal.model.renderable.Rable;
import com.belsatro.jadice.document.internal.model.renderable.RenderedImageRable;
import com.belsatro.jadice.swing.dnd.ImportHandler;
import com.belsatro.jadice.swing.dnd.ImportParameters;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JPanel;

/**
 * An import handler for rasterized images ({@link DataFlavor#imageFlavor}).
 */
public class ImageImportHandler implements ImportHandler {

	/**
	 * A page segment for image data.
	 * 
	 */
	static class ImagePageSegment extends AbstractPageSegment {

		/**
		 * Pixel width and height of this renderable drive both the rendering transform and
		 * getSize.
		 */
		private final Rable rable;
		private final Container rendering;

		public ImagePageSegment(Page page, Image image) {

			// A BufferedImage is wrapped directly; any other Image is first waited for with a
			// MediaTracker so its width and height are known before it is copied.
			if (image instanceof BufferedImage) {
				rable = new RenderedImageRable((BufferedImage) image);
			} else {
				// convert to a buffered image first
				JPanel p = new JPanel();
				// MediaTracker requires a Component; the panel serves only that purpose.
				MediaTracker t = new MediaTracker(p);
				t.addImage(image, 0);
				try {
					t.waitForAll();
				} catch (InterruptedException e) {
					// Restores the interrupt status so callers can still see it; the copy below
					// then proceeds with whatever the image reports.
					Thread.currentThread().interrupt();
				}

				// The copy uses a 3-byte BGR raster, which has no alpha channel.
				BufferedImage bi = new BufferedImage(image.getWidth(null), image.getHeight(null),
						BufferedImage.TYPE_3BYTE_BGR);
				Graphics2D gr = bi.createGraphics();
				gr.drawImage(image, 0, 0, null);
				gr.dispose();

				rable = new RenderedImageRable(bi);
			}

			rendering = new Container();

			// 7200/72 gives 100 units per pixel, so a 200x100 pixel image scales the unit square
			// to 20000x10000 units.
			AffineTransform at = AffineTransform.getScaleInstance(7200f * rable.getWidth() / 72.0,
					7200f * rable.getHeight() / 72.0);

			// With the translate below, a point (x, y) becomes (x, 1 - y) before scaling, so (0,
			// 1) lands at (0, 0) and (0, 0) at (0, 100 * height).
			at.scale(1, -1);
			at.translate(0, -1);

			rendering.setTransformation(at);

			rendering.add(new com.belsatro.jadice.document.internal.model.Image(rable));

		}

		/**
		 * Always true once the constructor has finished, because rendering is final and assigned
		 * there.
		 */
		public boolean isInitialized() {

			return rendering != null;
		}

		/**
		 * Returns the same container on every call; it is never rebuilt.
		 */
		public RenderElement createRendering() {

			return rendering;
		}

		public Dimension2D getSize() {

			// Uses the same 100 units per pixel as the transform, rounded up; 201x99 pixels give
			// 20100x9900.
			return new Dimension((int) Math.ceil(rable.getWidth() * 7200f / 72f), (int) Math
					.ceil(rable.getHeight() * 7200f / 72f));
		}

	}

	private static final Logger logger = LoggerFactory.getLogger(ImageImportHandler.class);

	/**
	 * Imports rasterized images into the {@link ImportParameters#getTargetDocument() target document}.
	 * 
	 */
	public boolean importData(Transferable transferable, int action, ImportParameters importParameters)
			throws UnsupportedFlavorException, IOException {

		// Both conditions are needed: the transferable must offer imageFlavor, and the permitted
		// action bits must overlap the requested action.
		if (transferable.isDataFlavorSupported(DataFlavor.imageFlavor)
				&& ((getImportActionForFlavor(DataFlavor.imageFlavor, importParameters)) & action) != 0) {
			logger.debug("Importing rasterized image");

			// imageFlavor's representation class is java.awt.Image, which makes this cast valid.
			Image image = (Image) transferable.getTransferData(DataFlavor.imageFlavor);

			Page page = new BasicPage();
			// The segment receives the page before that page is inserted into any document.
			page.add(DocumentLayer.DEFAULT, new ImagePageSegment(page, image));

			// Later pages move up by one position.
			importParameters.getTargetDocument().getPages().add(importParameters.getTargetIndex(), page);
			return true;
		}

		return false;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor, ImportParameters importParameters) {

		return 0 != getImportActionForFlavor(flavor, importParameters);
	}

	public int getImportActionForFlavor(DataFlavor flavor, ImportParameters importParameters) {

		// A return of 0 means unsupported; isDataFlavorSupported and importData both treat it that
		// way.
		if (null == flavor || null == importParameters.getTargetDocument()) {
			logger.debug("No flavor or document provided");
			return 0;
		}

		// Type and subtype are compared instead of using equals, so any variant of imageFlavor's
		// MIME type matches, except the jadice rastered-image flavor.
		if (DataFlavor.imageFlavor.getPrimaryType().equals(flavor.getPrimaryType())
				&& DataFlavor.imageFlavor.getSubType().equals(flavor.getSubType())
				&& !JadiceRasteredImageDataFlavor.isJadiceRasteredImageDataFlavor(flavor)) {
			Document targetDocument = importParameters.getTargetDocument();

			// Import permission is checked before add-pages permission; refusal of either yields
			// 0.
			if (!targetDocument.getPermissions().isPermissionGranted(targetDocument,
					new ImportIntent(importParameters.getTargetIndex(), flavor))) {
				logger.debug("Permisson to import is not granted");
				return 0;
			}

			if (!targetDocument.getPermissions().isPermissionGranted(targetDocument,
					new AddPagesIntent(importParameters.getTargetIndex()))) {
				logger.debug("Permisson to add pages is not granted");
				return 0;
			}

			// This fixed mask is ANDed with the requested action in importData.
			return 3;
		}

		return 0;
	}
}
