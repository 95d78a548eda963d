package com.belsatro.jadice.document.internal.text.bbsa;

import com.belsatro.jadice.document.internal.text.Block;
import com.belsatro.jadice.document.internal.text.Glyph;
import com.belsatro.jadice.document.internal.text.LayoutAssembler;
import com.belsatro.util.base.AffineTransforms;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Layout assembler that delegates glyphs to one assembler per base-line angle.
 * 
 */
public final class BBSALayoutAssembler implements LayoutAssembler {

	/** The assemblers used for the different base-line angles */
	final SortedMap<Float, LayoutAssembler> assemblers = new TreeMap<Float, LayoutAssembler>();

	private float glyphMergeFactor = 0.7f;

	@Override
	public void consumeGlyphs(List<Glyph> glyphs, final AffineTransform transform) {
		getLayoutAssembler(transform).consumeGlyphs(glyphs, transform);
	}

	private LayoutAssembler getLayoutAssembler(AffineTransform transform) {
		// Rotation is rounded to whole degrees, so 0.4° and -0.3° share the assembler for 0.
		float angle = Math.round((float) (
				AffineTransforms.getXAxisRotation(transform) * 180 / Math.PI));

		LayoutAssembler assembler = assemblers.get(angle);

		if (null == assembler) {
			// The first transform seen for an angle becomes that assembler's base. The merge
			// factor is read only here, so later setter calls affect only angles not seen yet.
			assembler = new SingleOrientationAssembler(transform, getGlyphMergeFactor());
			assemblers.put(angle, assembler);
		}

		return assembler;
	}

	@Override
	public List<Block> assembleBlocks() {
		// There is a very rough guess per layout assembler that
		// describes how many blocks will be created. Of course,
		// allocating five block per angle will not match very well
		// unless there are 5 blocks but it's a rather good
		// guess to space in most cases

		final List<Block> result = new ArrayList<Block>(assemblers.size() * 5);
		for (Map.Entry<Float, LayoutAssembler> entry : assemblers.entrySet()) {
			// Assemblers without content are skipped. The TreeMap returns blocks in ascending
			// angle order.
			if (entry.getValue().hasContent()) {
				result.addAll(entry.getValue().assembleBlocks());
			} 
		}
		return result;
	}

	@Override
	public boolean hasContent() {
		// True after any consumeGlyphs call, even one with an empty list, because that already
		// creates an assembler.
		return !assemblers.isEmpty();
	}

	/**
	 * Sets the glyphMergeFactor.
	 * 
	 * &lt;p&gt;The glyph merge factor. This will be multiplied with the sum of
	 * the glyph heights to decide if two glyphs are close enough to be
	 * considered &quot;on the same lane&quot;.
	 * 
	 * @param glyphMergeFactor
	 *            the new merge factor
	 */
	public void setGlyphMergeFactor(float glyphMergeFactor) {
		this.glyphMergeFactor = glyphMergeFactor;
	}

	/**
	 * Returns the glyphMergeFactor.
	 * 
	 * <p>
	 * The glyph merge factor. This will be multiplied with the sum of the glyph
	 * heights to decide if two glyphs are close enough to be considered &quot;on
	 * the same lane&quot;.
	 * 
	 * @return the glyphMergeFactor
	 */
	public float getGlyphMergeFactor() {
		return glyphMergeFactor;
	}
}
