/*
 * Turns glyph outlines from a font's glyf table into AWT shapes scaled to em units and caches them
 * per glyph index. getOutline checks the cache map, renders a simple glyph by walking its contour
 * points through a small point state machine or a compound glyph by recursively rendering and
 * transforming its components, then scales the result by 1/unitsPerEm and stores it. The renderer
 * holds the cache map only weakly after registering it with the CacheManager; once it has been
 * cleared, the next access creates and registers a fresh one.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

import com.belsatro.jadice.format.truetype.internal.msg.TTFMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;
import com.belsatro.util.mm.CacheManager;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TrueTypeFontRenderer {

	private static final QualifiedLogger LOG               = LoggerFactory.getQualifiedLogger(TrueTypeFontRenderer.class);

	private static final Object          KEY_OUTLINE_CACHE = "OutlineCache";

	private final TrueTypeStructure      font;
	private final float                  unitsPerEm;
	private WeakReference<Map<Integer, Shape>> outlineCacheRef;
	/**
	 * Maps font units to em units: with unitsPerEm 2048, a point at x=1024 becomes 0.5.
	 */
	protected final AffineTransform      txToUnitScale;

	public TrueTypeFontRenderer(TrueTypeStructure font) {
		this.font = font;
		if (this.font == null)
			throw new IllegalArgumentException("font may not be null");
		this.unitsPerEm = font.getTable(HeadTable.class).getUnitsPerEm();
		this.txToUnitScale = AffineTransform.getScaleInstance(1.0f / unitsPerEm, 1.0f / unitsPerEm);

		createAndRegisterOutlineCache();
	}

	protected Map<Integer, Shape> createAndRegisterOutlineCache() {
		Map<Integer, Shape> newCache = new HashMap<>();
		outlineCacheRef = new WeakReference<>(newCache);
		this.put(KEY_OUTLINE_CACHE, newCache, 3000);

		return newCache;
	}

	protected Map<Integer, Shape> getOutlineCache() {
		Map<Integer, Shape> cacheMapWeakRef = outlineCacheRef.get();
		if (cacheMapWeakRef == null) {
			cacheMapWeakRef = createAndRegisterOutlineCache();
		}
		return cacheMapWeakRef;
	}

	/**
	 * Synchronization keeps the plain HashMap cache from concurrent access; the shape returned is
	 * the cached instance, so callers asking for the same index share one object.
	 */
	public synchronized Shape getOutline(int glyphIndex) {
		// Entry in Outline Cache?
		Shape s = getOutlineCache().get(glyphIndex);
		if (s != null) {
			return s;
		}
		// Noch nicht berechnet -> Berechne die Shape
		GlyfTable glyfTab = font.getTable(GlyfTable.class);

		// Check if there is a GlyphTable?
		if (glyfTab == null) {
			LOG.fatal(TTFMessages.TT_GLYF_MISSING);
			// This result is not cached, so the missing table is logged again on every call.
			return new GeneralPath();
		}

		Glyf glyph = glyfTab.getGlyph(glyphIndex);

		GeneralPath shape = null;
		if (glyph instanceof GlyfSimple) {
			shape = renderSimpleGlyph((GlyfSimple) glyph);
		} else if (glyph instanceof GlyfCompound) {
			shape = renderCompoundGlyph(glyfTab, (GlyfCompound) glyph, glyphIndex);
		} else {
			// A glyph that is neither simple nor compound, including a null one, yields an empty
			// path that is cached like any other.
			shape = new GeneralPath();
		}

		// Scaling happens once here, after compound components have been combined in font units.
		shape.transform(txToUnitScale);
		// Neue Outline im Cache aufnehmen
		getOutlineCache().put(glyphIndex, shape);

		return shape;
	}

	/**
	 * A contour closes when the point index reaches its end point; any off-curve point seen before
	 * the first on-curve point is replayed then, and the path returns to the first on-curve point,
	 * so a contour starting off-curve still closes with the right curve.
	 */
	protected GeneralPath renderSimpleGlyph(GlyfSimple glyph) {
		int contour = 0;
		RenderState state = new RenderState();
		state.gp = new GeneralPath();
		for (int pointIndex = 0; pointIndex < glyph.getNumPoints(); pointIndex++) {
			PointRec pt = new PointRec(glyph, pointIndex);
			if (pt.onCurve)
				addOnCurvePoint(pt, state);
			else
				addOffCurvePoint(pt, state);

			if (pointIndex == glyph.getContourEndPoint(contour)) {
				contour++;

				if (state.firstOff != null) {
					addOffCurvePoint(state.firstOff, state);
				}

				if (state.firstOn != null) {
					addOnCurvePoint(state.firstOn, state);
				}

				// Clearing the state makes the next point start a new contour with moveTo.
				state.firstOn = null;
				state.firstOff = null;
				state.prevOff = null;
				state.gp.closePath();
			}
		}

		return state.gp;
	}

	protected GeneralPath renderCompoundGlyph(GlyfTable glyfTab, GlyfCompound glyph, int compoundIndex) {
		return renderCompoundGlyph(glyfTab, glyph, compoundIndex, new HashSet<Integer>());
	}

	private GeneralPath renderCompoundGlyph(GlyfTable glyfTab, GlyfCompound glyph, int compoundIndex, Set<Integer> activeGlyphs) {
		GeneralPath result = new GeneralPath();
		// A compound glyph referring back to itself (directly or indirectly) contributes nothing
		if (!activeGlyphs.add(compoundIndex)) {
			return result;
		}
		// activeGlyphs holds the compound indices on the current recursion path; an index already
		// there got the empty path above, which breaks cycles, and the finally block removes it so
		// the same glyph can still appear in sibling branches.
		try {
			for (int idx = 0; idx < glyph.getNumComponents(); idx++) {
				int glyphIdx = glyph.getGlyphIndex(idx);
				final Glyf subGlyph = glyfTab.getGlyph(glyphIdx);
				if (subGlyph == null) {
					LOG.warn(TTFMessages.COMPOUND_GLYF_MISSING_NESTED, compoundIndex, idx, glyphIdx);
					continue;
				}
				// Compound glyphs are resolved recursively
				GeneralPath sub = null;
				if(subGlyph instanceof GlyfCompound) {
					sub = renderCompoundGlyph(glyfTab, (GlyfCompound)subGlyph, glyphIdx, activeGlyphs);
				} else {
					// Sub glyphs stay in font units; each component's transform is applied before
					// it is appended without connecting to earlier segments.
					sub = renderSimpleGlyph((GlyfSimple)subGlyph);
				}
				double[] trans = glyph.getTransform(idx);
				AffineTransform transform = new AffineTransform(trans);
				sub.transform(transform);
				result.append(sub, false);
			}
		} finally {
			activeGlyphs.remove(compoundIndex);
		}
		return result;
	}

	/**
	 * The first on-curve point of a contour starts it with moveTo; later ones end a quadratic
	 * segment when a control point is pending, otherwise a straight line.
	 */
	private void addOnCurvePoint(PointRec firstOn, RenderState state) {
		if (state.firstOn == null) {
			// Start of a new contour
			state.firstOn = firstOn;
			state.prevOff = null;
			state.gp.moveTo(firstOn.x, firstOn.y);
		} else {
			if (state.prevOff != null) {
				state.gp.quadTo(state.prevOff.x, state.prevOff.y, firstOn.x, firstOn.y);
				state.prevOff = null;
			} else {
				state.gp.lineTo(firstOn.x, firstOn.y);
			}
		}
	}

	private void addOffCurvePoint(PointRec firstOff, RenderState state) {
		// Two off-curve points in a row imply an on-curve point midway, using integer division:
		// (0,0) and (101,50) give (50,25). Off-curve points met before any on-curve point are kept
		// in firstOff for replay when the contour closes.
		if (state.prevOff != null) {
			// Two prev offCurve -> create new 'virtual' onCurve
			addOnCurvePoint(new PointRec((firstOff.x + state.prevOff.x) / 2, (firstOff.y + state.prevOff.y) / 2, true), state);
		} else {
			// Save first OffCurve
			if (state.firstOn == null)
				state.firstOff = firstOff;
		}

		state.prevOff = firstOff;
	}

	protected void put(Object key, Object value, int minimalWeight) {
		// The entry is keyed by this renderer together with the key, with the given minimal
		// weight.
		CacheManager.get().put(this, key, value, minimalWeight);
	}

	/**
	 * Per-contour drawing state: firstOn is the contour's first on-curve point, real or implied,
	 * firstOff an off-curve point seen before it, prevOff the pending control point.
	 */
	class RenderState {

		GeneralPath	gp;
		PointRec		firstOn;
		PointRec		firstOff;
		PointRec		prevOff;
	}

	class PointRec {
		int				x;
		int				y;
		boolean		onCurve;

		public PointRec(int x, int y, boolean onCurve) {
			super();
			this.x = x;
			this.y = y;
			this.onCurve = onCurve;
		}

		public PointRec(GlyfSimple glyph, int pointIndex) {
			super();
			this.x = glyph.getXCoord(pointIndex);
			this.y = glyph.getYCoord(pointIndex);
			this.onCurve = glyph.onCurve(pointIndex);
		}

	}

}
