package com.belsatro.jadice.document.internal.render.j2d.rendered;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/**
 * A {@link RenderedImage} that implements tiling. That is, the image is divided into rectangular parts of arbitrary,
 * but constant size, and only tiles intersecting a requested rectangle are actually rendered.<p> Non existent image
 * areas left by tile being scrolled out of the image bounds will be padded black.
 */
public class TileMergeImage extends BaseRenderedImage {
    /**
     * One entry per tile in row-major order, each holding the stream segments for that tile.
     */
    private final SeekableInputStream[][] streams;

    private final Dimension tileSize;

    private final SourceSettable subPipelineHead;
    private final RenderedImage subPipelineTail;

    private final int numXTiles;
    private final int numYTiles;

    private final boolean paddedBoundaryTiles;

    /**
     * Creates a new {@link TileMergeImage}. The size of the image represented by this image is given with
     * <code>dimension</code>. The image is divided into tiles of <code>tileSize</code> and each tile is loaded
     * from its entry in <code>streams</code>. The
     * <code>subPipelineHead</code> and <code>subPipelineTail</code> are used to create an image processing pipeline,
     * that has at least two segments, <code>subPipelineHead</code> and <code>subPipelineTail</code> which are connected
     * with each other. Filling the head pipeline segment with encoded tiles will then result in the tail pipeline
     * segment having tiles ready for rendering.
     */
    public TileMergeImage(Dimension dimension,
            SeekableInputStream[][] streams,
            Dimension tileSize,
            SourceSettable subPipelineHead,
            RenderedImage subPipelineTail,
            boolean paddedBoundaryTiles) {
        this.streams = streams;
        this.tileSize = tileSize;
        this.subPipelineHead = subPipelineHead;
        this.subPipelineTail = subPipelineTail;
        this.paddedBoundaryTiles = paddedBoundaryTiles;

        // Ceiling division. A width of 1000 with 256-pixel tiles gives 4 tiles, the last one
        // extending past the image.
        this.numXTiles = (dimension.width + tileSize.width - 1) / tileSize.width;
        this.numYTiles = (dimension.height + tileSize.height - 1) / tileSize.height;

        setSize(dimension.width, dimension.height);
    }

    @Override
    protected Raster computeRect(Rectangle bounds) {
        // The tile range covering the request, with the last pixel inclusive.
        int tileXmin = xToTileX(bounds.x);
        int tileYmin = yToTileY(bounds.y);
        int tileXmax = xToTileX(bounds.x + bounds.width - 1);
        int tileYmax = yToTileY(bounds.y + bounds.height - 1);

        WritableRaster targetRaster = null;

        // Tiles are produced by reconfiguring the shared head and reading the tail, so the whole
        // loop holds the head's lock.
        synchronized (subPipelineHead) {
            Point rasterLoc = bounds.getLocation();
            for (int curTileX = tileXmin; curTileX <= tileXmax; curTileX++) {
                for (int curTileY = tileYmin; curTileY <= tileYmax; curTileY++) {
                    Raster sourceTile = getTile(curTileX, curTileY, bounds);

                    // The target layout is taken from the first decoded tile and sized to the
                    // request.
                    if (null == targetRaster) {
                        targetRaster = Raster.createWritableRaster(sourceTile
                                .getSampleModel().createCompatibleSampleModel(
                                        bounds.width, bounds.height), rasterLoc);
                    }
                    // Tiles keep their image coordinates, so offset 0 copies each one into place,
                    // clipped to the target's bounds.
                    targetRaster.setRect(0, 0, sourceTile);
                }
            }
        }

        return targetRaster;
    }

    @Override
    public Raster getTile(int tileX, int tileY) {
        return getTile(tileX, tileY, this.getBounds());
    }

    private Raster getTile(final int tileX, final int tileY, final Rectangle bounds) {
        Rectangle tileRect = new Rectangle(tileXtoX(tileX), tileYtoY(tileY),
                tileSize.width, tileSize.height);
        // Unpadded boundary tiles are clipped to the image: at 1000 pixels with 256-pixel tiles,
        // the 4th tile is 232 wide.
        if (!paddedBoundaryTiles) {
            tileRect = tileRect.intersection(getBounds());
        }
	Raster tile;


        synchronized (subPipelineHead) {
	    	// Flattened index matching the row-major layout of streams.
	    	SeekableInputStream[] tileRange =
	    		streams[tileX + numXTiles * tileY];
	
	            subPipelineHead.setSource(tileRange, tileRect.width, tileRect.height);
	            // The tail's data arrives at its own origin and is moved to the tile's position in
	            // this image.
	            tile = subPipelineTail.getData().createTranslatedChild(tileRect.x, tileRect.y);
	}

        return tile;
    }

    private int xToTileX(final int x) {
        return (x - getTileGridXOffset()) / getTileWidth();
    }

    private int yToTileY(final int y) {
        return (y - getTileGridYOffset()) / getTileHeight();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ColorModel getColorModel() {
        return subPipelineTail.getColorModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SampleModel getSampleModel() {
        return subPipelineTail.getSampleModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTileWidth() {
        return tileSize.width;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTileHeight() {
        return tileSize.height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNumXTiles() {
        return numXTiles;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNumYTiles() {
        return numYTiles;
    }
}
