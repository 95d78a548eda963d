/*
 * Applies a gradation curve to the rendering of one source Rable through per-band byte lookup
 * tables. Index color images get one table per color component inside an IndexColorLookupImage.
 * Other images get one table per sample band inside a LookupImage, as long as every considered
 * band holds at most 8 bits. Snapshots rebuild the filter with the same curve over a snapshot of
 * the source.
 */
package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.render.RenderLogMessages;
import com.belsatro.jadice.document.internal.render.j2d.rendered.IndexColorLookupImage;
import com.belsatro.jadice.document.internal.render.j2d.rendered.LookupImage;
import com.belsatro.jadice.document.util.GradationCurve;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.image.ByteLookupTable;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;

/**
 * A Rable filter that applies a {@link GradationCurve} to image data (index
 * color images, or images whose samples fit into 8 bits).
 */
public class TransferCurveRable extends OpRable {
	private static final QualifiedLogger log = LoggerFactory
	    .getQualifiedLogger(TransferCurveRable.class);

	private final GradationCurve gc;

	public TransferCurveRable(Rable c, GradationCurve gc) {
		super(c);
		this.gc = gc;
	}

	@Override
	public Rable createSnapshot() {
		return new TransferCurveRable(getFirstSource().createSnapshot(), this.gc);
	}

	@Override
	public RenderedImage createRendering(RenderContext renderContext) {
		final RenderedImage sri = getFirstSource().createRendering(renderContext);
		final ColorModel cm = sri.getColorModel();
		final int bands = cm.getNumColorComponents();
		if (cm instanceof IndexColorModel) {
			final byte[][] table = new byte[bands][];
			for (int i = 0; i < table.length; i++) {
				// Each table has one entry per possible component value, so 8-bit components give
				// 1 << 8 = 256 entries.
				table[i] = this.gc.getLookupTable(1 << cm.getComponentSize(i));
			}
			return new IndexColorLookupImage(sri, new ByteLookupTable(0, table),
			    renderContext.getRenderingHints(), cm.getColorSpace(), false);
		}

		final int[] sampleSizes = sri.getSampleModel().getSampleSize();
		// Only bands counted both as color components and as samples get tables; with three color
		// components and four samples, b is 3.
		final int b = Math.min(bands, sampleSizes.length);
		// check sample sizes (we currently only can take care of all bands at the
		// same time if they fit into a byte)
		for (int i = 0; i < b; i++) {
			if (sampleSizes[i] > 8) {
				log
				    .warn(RenderLogMessages.TRANSFER_CURVE_UNSUPPORTED_SIZE, new Object[] { Integer.valueOf(sampleSizes[i]) });
				// A sample wider than 8 bits leaves the image unfiltered: the warning is logged
				// and the source rendering is returned as is.
				return sri;
			}
		}

		final byte[][] table = new byte[b][];
		for (int i = 0; i < table.length; i++)
			table[i] = this.gc.getLookupTable(1 << sampleSizes[i]);
		return new LookupImage(sri, new ByteLookupTable(0, table),
		    renderContext.getRenderingHints());
	}

}
