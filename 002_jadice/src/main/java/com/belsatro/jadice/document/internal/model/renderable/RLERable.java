/*
 * Describes an image compressed with CCITT or run-length schemes, held as one or more strips of
 * rows. It renders by building an RLERenderedImage and passing it the target pixel size. A pure
 * scaling transform is therefore handled by that image alone, while any other transform adds a
 * TransformedImage on top. Decoder options (bit order, row byte alignment, end-of-line policy) and
 * the min and max colors are kept here and passed to each rendering and snapshot.
 */
package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.codec.ccitt.T4Decompressor;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.render.j2d.rendered.RLERenderedImage;
import com.belsatro.jadice.document.internal.render.j2d.rendered.TransformedImage;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;

public class RLERable extends BaseFactoryRable {
    public enum CompressionType {
        CCITT_T4, CCITT_T4_2D, CCITT_T6, MMR_INFOPRINT, HUFFMAN_RLE;
    }

    /**
     * Colors passed to the decoder for the two ends of the value range; the strip constructor
     * defaults them to black and white.
     */
    private Color min, max;

    private final CompressionType compression;
    /**
     * Strip streams, shared by reference with snapshots.
     */
    private final SeekableInputStream[] streams;
    private final int rowsPerStrip;
    private final boolean reverseBitOrder;

    private boolean rowsByteAligned = false;
    /**
     * Defaults to always resynchronizing; setEOLPolicy accepts a change only for the T4
     * compression types.
     */
    private T4Decompressor.EOLPolicy eolPolicy = T4Decompressor.EOLPolicy.RESYNC_ALWAYS;

    public RLERable(CompressionType compression, Dimension size, SeekableInputStream[] streams, int rowsPerStrip, boolean reverseBitOrder) {
        this(compression, size, streams, rowsPerStrip, reverseBitOrder, Color.BLACK, Color.WHITE);
    }

    public RLERable(CompressionType compression, Dimension size, SeekableInputStream stream, boolean reverseBitOrder, Color min, Color max) {
        // A single stream becomes one strip spanning the whole height.
        this(compression, size, new SeekableInputStream[]{stream}, size.height, reverseBitOrder, min, max);
    }

    public RLERable(CompressionType compression, Dimension size, SeekableInputStream[] streams, int rowsPerStrip, boolean reverseBitOrder, Color min, Color max) {
        super(size);
        this.compression = compression;
        this.streams = streams;
        this.rowsPerStrip = rowsPerStrip;
        this.reverseBitOrder = reverseBitOrder;
        this.min = min;
        this.max = max;
        // Advertised to consumers of the properties map; createRendering does pass scaled target
        // dimensions to the decoder.
        getProperties().put("CAN_RESCALE_EFFICIENTLY", Boolean.TRUE);
    }

    public Rable createSnapshot() {
        RLERable clone = new RLERable(compression, size, streams, rowsPerStrip, reverseBitOrder, min, max);
        clone.setRowsByteAligned(rowsByteAligned);
        // Assigned directly rather than through setEOLPolicy, so copying never runs that method's
        // compression check.
        clone.eolPolicy = eolPolicy;

        return clone;
    }

    public RenderedImage createRendering(RenderContext rc) {
        AffineTransform at = rc.getTransform();

        // The target pixel size is the stored size times the transform's scale, rounded; e.g. 1728
        // wide at scaleX 0.5 gives 864.
        RLERenderedImage rleRenderedImage =
                new RLERenderedImage(compression, streams, rowsPerStrip, reverseBitOrder, rc.getRenderingHints(), size.width, size.height, (int) Math.round(at.getScaleX() * size.width), (int) Math.round(at.getScaleY() * size.height), min, max);
        rleRenderedImage.setEOLPolicy(eolPolicy);
        rleRenderedImage.setRowsByteAligned(rowsByteAligned);
        // True only for an identity or pure scale; translation, flip, rotation or shear set other
        // type bits and take the TransformedImage path.
        if ((at.getType() & ~AffineTransform.TYPE_MASK_SCALE) == 0) {
            return rleRenderedImage;
        } else {
            return new TransformedImage(rleRenderedImage, at, rc.getRenderingHints());
        }
    }

    public void setEOLPolicy(T4Decompressor.EOLPolicy eolPolicy) {
        // Other compressions have no T4 decoder to apply the policy, so setting one is refused.
        if (compression != CompressionType.CCITT_T4 && compression != CompressionType.CCITT_T4_2D) {
            throw new IllegalArgumentException("The EOLPolicy can only be used with a T4Decompressor");
        }
        this.eolPolicy = eolPolicy;
    }

    public com.belsatro.jadice.document.internal.model.Color getMin() {
        return min;
    }

    public com.belsatro.jadice.document.internal.model.Color getMax() {
        return max;
    }

    public void setMin(com.belsatro.jadice.document.internal.model.Color min) {
        this.min = min;
    }

    public void setMax(com.belsatro.jadice.document.internal.model.Color max) {
        this.max = max;
    }

    public CompressionType getCompression() {
        return compression;
    }

    /**
     * Copied to renderings and snapshots created after the call; existing renderings keep their
     * value.
     */
    public void setRowsByteAligned(boolean rowsByteAligned) {
        this.rowsByteAligned = rowsByteAligned;
    }

    public boolean isRowsByteAligned() {
        return rowsByteAligned;
    }

    /**
     * Returns the shared array itself, not a copy.
     */
    public SeekableInputStream[] getStreams() {
        return streams;
    }
}
