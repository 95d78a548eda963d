/*
 * Presents its source under a fixed tile grid. Region requests pass straight to the source's
 * getData, and the tile size and tile counts come from the constructor arguments.
 */
package com.belsatro.jadice.document.internal.render.j2d.rendered;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

public class TileSliceImage extends FilteredImage {
    private final int tileWidth;
    private final int tileHeight;

    private final int numXTiles;
    private final int numYTiles;

    public TileSliceImage(RenderedImage rh, int tileWidth, int tileHeight) {
        super(rh);
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        // Tile counts round up so that a partial tile at the edge still counts; for example, width
        // 1000 with tileWidth 256 gives (1000 + 255) / 256 = 4.
        this.numXTiles = (rh.getWidth() + tileWidth - 1) / tileWidth;
        this.numYTiles = (rh.getHeight() + tileHeight - 1) / tileHeight;
    }

    @Override
    protected Raster computeRect(Rectangle bounds) {
        return getFirstSource().getData(bounds);
    }

    @Override
    public int getTileWidth() {
        return tileWidth;
    }

    @Override
    public int getTileHeight() {
        return tileHeight;
    }

    @Override
    public int getNumXTiles() {
        return numXTiles;
    }

    @Override
    public int getNumYTiles() {
        return numYTiles;
    }
}
