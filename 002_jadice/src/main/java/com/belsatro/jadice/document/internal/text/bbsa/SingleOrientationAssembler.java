package com.belsatro.jadice.document.internal.text.bbsa;

import com.belsatro.jadice.document.internal.text.Block;
import com.belsatro.jadice.document.internal.text.Glyph;
import com.belsatro.jadice.document.internal.text.LayoutAssembler;
import com.belsatro.util.base.AffineTransforms;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This assembler collects {@link Glyph}s and creates {@link Block}s out of them with a unified orientation.
 * </p>
 * 
 */
class SingleOrientationAssembler implements LayoutAssembler {

	/**
	 * Our clusterizer
	 */
	private final ManhattenClusterizer clusterizer;

	/**
	 * The resulting blocks (with unified orientation)
	 */
	private final List<Block> blocks = new ArrayList<Block>();

	/**
	 * <p>
	 * Base transformation ({@link AffineTransforms#getXAxisRotation(AffineTransform)}) that determines the base
	 * orientation this assembler uses to create its {@link Block}s.
	 * </p>
	 */
	private final AffineTransform baseTransform;

	/**
	 * Inverse of the {@link #baseTransform} from the constructor.
	 */
	private AffineTransform inverseTransform;

	/**
	 * <p>
	 * Default constructor for a {@link LayoutAssembler} accumulating {@link Glyph}s and composing {@link Block}s of
	 * them.
	 * </p>
	 * 
	 * <p>
	 * Note that for consistency potentially different orientations added via
	 * {@link #consumeGlyphs(java.util.List, AffineTransform)} will be translated to the normalized orientation of this
	 * {@link SingleOrientationAssembler} (based on the {@code transform} given in the constructor). Therefore it might
	 * happen that "upside down" letters will be turned in order to be used when building the output {@link Block}s.
	 * </p>
	 * 
	 * <p>
	 * <strong>This behavior must not be compared to the manual rotation of letters in the original document.</strong>
	 * <br/>
	 * The process of normalization is only used to create an internal view of the input document.
	 * 
	 * @param transform
	 *          The "main orientation" of this {@link LayoutAssembler}. All {@link Glyph}s added later via
	 *          {@link #consumeGlyphs(List, AffineTransform)} are treaded relative to <em>this</em> orientation by
	 *          converting the orientation of the transform given there to the normalized one.
	 * @param expansionFactor
	 *          Expansion factor handed to the clusterizer.
	 */
	public SingleOrientationAssembler(AffineTransform transform, float expansionFactor) {
		/*
		 * The base transform is always the orientation referenced via the X-Axis rotation.
		 */
		baseTransform = AffineTransform.getRotateInstance(AffineTransforms.getXAxisRotation(transform));
		// The base transform keeps only the X-axis rotation and drops scale, shear and
		// translation. A pure rotation always has an inverse.
		try {
			inverseTransform = baseTransform.createInverse();
		} catch (NoninvertibleTransformException e) {
			// should never ever happen
			throw new RuntimeException("Encountered non-invertible transform");
		}
		clusterizer = new ManhattenClusterizer(expansionFactor);
	}

	@Override
	public List<Block> assembleBlocks() {
		final List<Block> result = makeTextBlocks(clusterizer.clusterize());
		// Blocks are handed to sortBlocks together with the blocks field. The method always
		// returns that field instance.
		if (result.size() > 0)
			AssemblerUtils.sortBlocks(result, blocks);
		return blocks;
	}

	@Override
	public void consumeGlyphs(List<Glyph> glyphs, AffineTransform transform) {
		// Concatenation order matters: points go through the glyph's transform first, then through
		// the inverse base rotation into this assembler's orientation.
		final AffineTransform extraTransform = new AffineTransform(inverseTransform);
		extraTransform.concatenate(transform);

		for (final Glyph g : glyphs) {
			// Glyphs with zero, negative or NaN width or height are skipped; a NaN fails the > 0
			// test.
			if (!(g.getWidth() > 0 && g.getHeight() > 0))
				continue;

			g.transform(extraTransform);
			clusterizer.add(g);
		}
	}

	/**
	 * <p>
	 * Internal helper that creates {@link Block}s as it knows the orientation.
	 * </p>
	 * 
	 * @param input
	 *          Input clusters (final clusters)
	 * @return The resulting {@link Block}s that were accumulated for the given base orientation.
	 */
	private List<Block> makeTextBlocks(List<Cluster> input) {
		final List<Block> output = new ArrayList<Block>(input.size());

		for (final Cluster c : input) {
			// Each cluster gets its own BlockAssembler built with the base rotation. Clusters that
			// yield no block are dropped.
			final Block block = new BlockAssembler(baseTransform).assembleBlock(c.getGlyphs());
			if (null != block) {
				output.add(block);
			}
		}

		return output;
	}

	@Override
	public boolean hasContent() {
		return clusterizer.hasContent();
	}

}
