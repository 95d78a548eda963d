package com.belsatro.jadice.document.internal.render.strategies;

import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.render.ImageTransformation;
import com.belsatro.jadice.document.internal.render.j2d.rendered.TileSliceImage;
import com.belsatro.jadice.document.render.RenderControls;

import java.awt.image.RenderedImage;

/**
 * This strategy slices large images into tiles and only these tiles will be
 * rendered when rendering the image.
 */
public class TileSlicingIRS extends ImageRenderStrategy {

	private int maxTileSize = 1000;
	
	@Override
	public RenderedImage decorateRenderedPipeline(Image image, ImageTransformation transformation, RenderedImage targetChunk, RenderControls renderControls) {
		// if the image has more pixels than a single tile of maxTileSize x maxTileSize
		if(((long)targetChunk.getWidth())*targetChunk.getHeight()>(long)maxTileSize*maxTileSize){
			targetChunk = new TileSliceImage(targetChunk,maxTileSize,maxTileSize);
		}
		return targetChunk;
	}

	public int getMaxTileSize() {
		return maxTileSize;
	}

	/**
	 * Only affects pipelines decorated after the call. Chunks that are already sliced keep their
	 * tile size.
	 */
	public void setMaxTileSize(int maxTileSize) {
		this.maxTileSize = maxTileSize;
	}

}
