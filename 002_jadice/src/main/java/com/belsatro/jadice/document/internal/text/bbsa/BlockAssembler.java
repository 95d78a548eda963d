package com.belsatro.jadice.document.internal.text.bbsa;

import com.belsatro.jadice.document.internal.text.Block;
import com.belsatro.jadice.document.internal.text.Glyph;
import com.belsatro.jadice.document.internal.text.Line;
import com.belsatro.jadice.document.internal.text.PositionedBlock;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * For a set of glyphs, finds out whether they share a common base line. When
 * such a common base line has been found, the set will be added to the lines
 * found so far. Otherwise a new line will be created for the glyphs.
 * 
 */
public class BlockAssembler {

	private final AffineTransform baseTransform;

	/**
	 * Percentage of the glyph height.
	 */
	private final int baselineTolerance = 20;

	public BlockAssembler(AffineTransform baseTransform) {
		this.baseTransform = baseTransform;
	}

	public Block assembleBlock(Collection<Glyph> glyphs) {

		final List<Glyph> glyphList = new ArrayList<Glyph>(glyphs);
		// After this sort each line assembler receives its glyphs from left to right.
		Collections.sort(glyphList, new Comparator<Glyph>() {

			@Override
			public int compare(Glyph g1, Glyph g2) {
				return Float.compare(g1.getX(), g2.getX());
			}
		});

		final SortedMap<Float, LineAssembler> lineAssemblers = new TreeMap<Float, LineAssembler>();
		for (Glyph g : glyphList) {
			final float glyphHeight = g.getHeight();
			final float baseline = g.getBaseline();
			LineAssembler lineAssembler = null;

			// An exact baseline match is tried first. Otherwise the nearest line within the
			// tolerance window [baseline - t, baseline + t) is used. Example: height 10 gives t =
			// 2, so baseline 100 joins a line at 101.5 but not one at 102.
			if ((lineAssembler = lineAssemblers.get(baseline)) == null){
				
				// baseline tolerance as a percentage of the glyph height
				final float topheight = Math.abs(glyphHeight / 100f * baselineTolerance);
				
				float minDiff = Float.MAX_VALUE;
				
				final Map<Float, LineAssembler> subMap = 
					lineAssemblers.subMap(baseline - topheight, baseline + topheight);
				
				// pick the assembler with the smallest difference in the baseline
				for (Map.Entry<Float, com.belsatro.jadice.document.internal.text.bbsa.LineAssembler> entry : subMap.entrySet()) {
					
					float diff = Math.abs(entry.getKey() -  baseline);
					if (diff < minDiff) {
						minDiff = diff;
						lineAssembler = entry.getValue();
					}					
				}
			}
			
			if (null == lineAssembler) {
				lineAssembler = new LineAssembler();
				// A line stays keyed by its first glyph's baseline, so later glyphs never move the
				// key.
				lineAssemblers.put(baseline, lineAssembler);
			}
			lineAssembler.addGlyph(g);
		}

		List<Line> lines = new ArrayList<Line>(lineAssemblers.size() + 2);
		// Lines come out in ascending baseline order. Null lines from buildLine are dropped.
		for (LineAssembler lineAssembler : lineAssemblers.values()) {
			Line line = lineAssembler.buildLine();
			if (null != line)
				lines.add(line);
		}
		// Returns null when no line was produced, so callers must check for it.
		if (!lines.isEmpty())
			return new PositionedBlock(baseTransform, lines);
		else
			return null;
	}



}
