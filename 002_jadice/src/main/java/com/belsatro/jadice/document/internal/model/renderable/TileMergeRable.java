package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.render.j2d.rendered.SourceSettable;
import com.belsatro.jadice.document.internal.render.j2d.rendered.TileMergeImage;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.awt.Dimension;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;

/**
 * A Rable that merges tiled image data from several streams into one
 * {@link TileMergeImage}. The tiles are decoded by a sub-pipeline whose
 * {@link SourceSettable} head is fed with each tile's data.
 */
public class TileMergeRable extends BaseRable {

	/**
	 * One row per tile; each row holds the stream or streams for that tile.
	 */
	private final SeekableInputStream[][] streams;
	private final Dimension size;
	private final Dimension tileSize;

	private final Rable subPipeline;
	private final boolean paddedBoundaryTiles;

	/**
	 * Each stream becomes a one-element row, so tile i is read from srcStreams[i] alone.
	 */
	public TileMergeRable(Rable subPipeline, SeekableInputStream[] srcStreams, Dimension size,
	    Dimension imageTileSize, boolean paddedBoundaryTiles) {
		this(subPipeline, wrapStreams(srcStreams), size, imageTileSize, paddedBoundaryTiles);
	}

	/**
	 * {@link TileMergeRable} constructor
	 * 
	 * @param subPipeline
	 *          the sub pipeline used to render the tiles. Its rendering must
	 *          contain a {@link SourceSettable} image.
	 * @param srcStreams
	 *          the streams providing the input data for the tiles.
	 * @param size
	 *          the size of the merged image.
	 * @param imageTileSize
	 *          the size of a single tile.
	 * @param paddedBoundaryTiles
	 *          whether the tiles at the image boundary are padded to the full
	 *          tile size.
	 */
	public TileMergeRable(Rable subPipeline, SeekableInputStream[][] srcStreams, Dimension size,
	    Dimension imageTileSize, boolean paddedBoundaryTiles) {
		this.size = size;
		this.subPipeline = subPipeline;
		this.streams = srcStreams;
		this.tileSize = imageTileSize;
		this.paddedBoundaryTiles = paddedBoundaryTiles;
	}

	@Override
	public Rable createSnapshot() {
		// The sub-pipeline is snapshotted, but the stream arrays and dimensions are shared with
		// the snapshot.
		return new TileMergeRable(this.subPipeline.createSnapshot(), this.streams, this.size,
		    this.tileSize, this.paddedBoundaryTiles);
	}

	@Override
	public RenderedImage createRendering(RenderContext renderContext) {
		// The sub-pipeline is rendered with the same context as the merged image.
		final RenderedImage subRenderedImage = this.subPipeline.createRendering(renderContext);
		final SourceSettable sourceSettableImage = findSourceSettableHead(subRenderedImage);
		// Without a SourceSettable somewhere in the sub-rendering, there is no way to feed tile
		// data into it.
		if(null == sourceSettableImage) throw new IllegalArgumentException("Sub-pipeline doesn't have a SourceSettable head");
		return new TileMergeImage(this.size, this.streams, this.tileSize, sourceSettableImage,
		    subRenderedImage, this.paddedBoundaryTiles);
	}

	/**
	 * Example: streams {a, b, c} become {{a}, {b}, {c}}.
	 */
	private static SeekableInputStream[][] wrapStreams(SeekableInputStream[] srcStreams) {
		final SeekableInputStream[][] streams = new SeekableInputStream[srcStreams.length][];
		for(int i = 0; i < srcStreams.length; i++)
			streams[i] = new SeekableInputStream[] { srcStreams[i] };
		return streams;
	}
	
	/**
	 * Depth-first and sources before the image itself, so the deepest SourceSettable along the
	 * first matching branch wins; returns null if none exists.
	 */
	private SourceSettable findSourceSettableHead(RenderedImage subRenderedImage) {
		if (subRenderedImage.getSources() != null) {
			for (final RenderedImage renderedImage : subRenderedImage.getSources()) {
				final SourceSettable sourceSettable = findSourceSettableHead(renderedImage);
				if (null != sourceSettable) return sourceSettable;
			}
		}
		if (subRenderedImage instanceof SourceSettable) return (SourceSettable) subRenderedImage;
		return null;
	}

	@Override
	public float getWidth() {
		// The merged size is reported, not the tile-sized extent of the sub-pipeline.
		return size.width;
	}

	@Override
	public float getHeight() {
		return size.height;
	}
}
