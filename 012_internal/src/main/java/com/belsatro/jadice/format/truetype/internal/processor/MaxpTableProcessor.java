package com.belsatro.jadice.format.truetype.internal.processor;

import com.belsatro.jadice.format.truetype.internal.structure.FpgmTable;
import com.belsatro.jadice.format.truetype.internal.structure.Glyf;
import com.belsatro.jadice.format.truetype.internal.structure.GlyfCompound;
import com.belsatro.jadice.format.truetype.internal.structure.GlyfSimple;
import com.belsatro.jadice.format.truetype.internal.structure.GlyfTable;
import com.belsatro.jadice.format.truetype.internal.structure.MaxpTable;
import com.belsatro.jadice.format.truetype.internal.structure.PrepTable;
import com.belsatro.jadice.format.truetype.internal.structure.TrueTypeStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class MaxpTableProcessor implements	TrueTypeTableInitializer,
																						TrueTypeTableRepairAgent,
																						TrueTypeTableFinisher
{
	@Override
	public void init(TrueTypeStructure source, TrueTypeStructure target)
	{
		// Precondition: source holds a maxp table. Only the copied fields are kept from the
		// source; the glyph-based limits are recomputed in performFinish.
		final MaxpTable in = source.getTable(MaxpTable.class);
		final MaxpTable out = new MaxpTable();
		out.setVersion(in.getVersion());
		out.setMaxZones(in.getMaxZones());
		out.setMaxTwilightPoints(in.getMaxTwilightPoints());
		out.setMaxStorage(in.getMaxStorage());
		out.setMaxStackElements(in.getMaxStackElements());
		target.addTable(out);
	}

	@Override
	public void performFixes(TrueTypeStructure structure)
	{
		// Intentionally left as is.
		// There is nothing to do here for now.
	}

	@Override
	public void performFinish(TrueTypeStructure structure)
	{
		final FpgmTable fpgmTable = structure.getTable(FpgmTable.class);
		final GlyfTable glyphTable = structure.getTable(GlyfTable.class);
		final MaxpTable maxpTable = structure.getTable(MaxpTable.class);
		final PrepTable prepTable = structure.getTable(PrepTable.class);

		{
			// Everything starts at 0, so an empty glyf table yields zero for all limits.
			int maxPoints = 0;
			int maxContours = 0;
			int maxComponentPoints = 0;
			int maxComponentContours = 0;
			int maxStorage = 0; // instr 0x42
			int maxFunctionDefs = 0; // instr 0x2C
			int maxInstructionDefs = 0; // instr 0x89
			int maxStackElements = 0; // push instructions minus pops
			int maxSizeOfInstructions = 0; // max length instr lists
			int maxComponentElements = 0; // len of ref to pieces used per compound reference
			int maxComponentDepth = 0; // num levels compound glyphs reference to compound glyphs

			for (final Glyf g : glyphTable.getGlyphs())
			{
				if (g instanceof GlyfSimple)
				{
					final GlyfSimple glyfSimple = (GlyfSimple) g;
					maxPoints = Math.max(maxPoints, glyfSimple.getNumPoints());
					maxContours = Math.max(maxContours, glyfSimple.getNumContours());
					maxSizeOfInstructions = Math.max(maxSizeOfInstructions, glyfSimple.getNumInstructions());
				}
				else if (g instanceof GlyfCompound)
				{
					final GlyfCompound glyfCompound = (GlyfCompound) g;

					// The seeds 0, 0 start the sum; r[0] holds the points and r[1] the contours of
					// all simple glyphs reached through this compound.
					final int[] r = calcComPointsAndContours(glyphTable, glyfCompound, 0, 0);
					maxComponentPoints = Math.max(maxComponentPoints, r[0]);
					maxComponentContours = Math.max(maxComponentContours, r[1]);

					// This counts only the direct components of the compound, not nested ones.
					maxComponentElements = Math.max(maxComponentElements, glyfCompound.getNumComponents());

					maxComponentDepth = Math.max(maxComponentDepth, getDepthForGlyfCompound(glyphTable, glyfCompound));
				}
			}

			{
				// The fpgm, prep and glyph programs are merged into one list. Counts below are
				// over all of them together, not per program.
				final List<Short> allInstructions = new ArrayList<>();

				{
					// pick fpgmTable instr
					if (fpgmTable != null)
					{
						for (final short s : fpgmTable.getInstructions())
						{
							allInstructions.add(s);
						}
					}

					// pick prepTable instr
					if (prepTable != null)
					{
						for (final short s : prepTable.getControlValuePrograms())
						{
							allInstructions.add(s);
						}
					}

					// pick glyphs instr
					{
						for (final Glyf g : glyphTable.getGlyphs())
						{
							if (g instanceof GlyfSimple)
							{
								for (int glyphInstrIndex = 0; glyphInstrIndex < ((GlyfSimple) g).getNumInstructions(); glyphInstrIndex++)
								{
									allInstructions.add(((GlyfSimple) g).getInstruction(glyphInstrIndex));
								}
							}
							else if (g instanceof GlyfCompound)
							{
								for (int glyphInstrIndex = 0; glyphInstrIndex < ((GlyfCompound) g)
										.getNumInstructions(); glyphInstrIndex++)
								{
									allInstructions.add(((GlyfCompound) g).getInstruction(glyphInstrIndex));
								}
							}
						}
					}
				}

				// Each entry equal to one of these values is counted wherever it sits in the
				// stream; the stream is not decoded.
				for (short instr : allInstructions)
				{
					if (instr == 0x42)
					{
						maxStorage++;
					}

					if (instr == 0x2C)
					{
						maxFunctionDefs++;
					}

					if (instr == 0x89)
					{
						maxInstructionDefs++;
					}

					// push instructions increase the stack count, POP decreases it
					if (instr == 0x40 || instr == 0x41 || (instr >= 0xB0 && instr <= 0xBF))
					{
						maxStackElements++;
					}

					if (instr == 0x21)
					{
						maxStackElements--;
					}
				}
			}

			// Null glyph slots are counted too, so numGlyphs always matches the length of the
			// glyph array and the loca index range.
			maxpTable.setNumGlyphs(glyphTable.getGlyphs().length);
			maxpTable.setMaxPoints(maxPoints);
			maxpTable.setMaxContours(maxContours);
			maxpTable.setMaxComponentPoints(maxComponentPoints);
			maxpTable.setMaxComponentContours(maxComponentContours);
			maxpTable.setMaxFunctionDefs(maxFunctionDefs);
			maxpTable.setMaxInstructionDefs(maxInstructionDefs);
			maxpTable.setMaxSizeOfInstructions(maxSizeOfInstructions);
			maxpTable.setMaxComponentElements(maxComponentElements);
			maxpTable.setMaxComponentDepth(maxComponentDepth);
		}
	}

	/**
	 * Internal method. Calculates the number of points and contours (xy) contained within a compound glyf. Repeats
	 * through sub-glyfs too while counting.
	 * 
	 * @param a_compound the surrounding compound glyf
	 * @param a_xy array with length of 2 containing maxPoints [0] and maxContours [1]
	 * @return in-/decreased xy
	 */
	private int[] calcComPointsAndContours(final GlyfTable a_glyfTable, final GlyfCompound a_compound, int... a_xy)
	{
		// Expects exactly two seed values: points, then contours.
		if (a_xy.length > 2)
		{
			throw new IllegalArgumentException("expected only 2 values - compoundPoints and compoundContours");
		}

		// The identity set holds the compounds on the current recursion path. It is compared by
		// reference, so equal but distinct glyph objects are not mistaken for each other.
		return sumComPointsAndContours(a_glyfTable, a_compound,
				Collections.newSetFromMap(new IdentityHashMap<Glyf, Boolean>()), a_xy[0], a_xy[1]);
	}

	private int[] sumComPointsAndContours(final GlyfTable a_glyfTable, final GlyfCompound a_compound,
			final Set<Glyf> a_path, final int a_points, final int a_contours)
	{
		int maxPoints = a_points;
		int maxContours = a_contours;

		// A compound already on the path is skipped below, which stops reference cycles from
		// recursing forever.
		a_path.add(a_compound);
		for (int i = 0; i < a_compound.getNumComponents(); i++)
		{
			final Glyf g = a_glyfTable.getGlyph(a_compound.getGlyphIndex(i));
			if (g != null)
			{
				if (g instanceof GlyfSimple)
				{
					final GlyfSimple s = (GlyfSimple) g;
					// A glyph referenced twice adds its points twice. E.g. two references to a
					// 10-point, 2-contour glyph give 20 and 4.
					maxPoints += s.getNumPoints();
					maxContours += s.getNumContours();
				}
				else if (g instanceof GlyfCompound && !a_path.contains(g))
				{
					final int[] nested = sumComPointsAndContours(a_glyfTable, (GlyfCompound) g, a_path, maxPoints,
							maxContours);
					maxPoints = nested[0];
					maxContours = nested[1];
				}
			}
		}
		// Removed again on return so a sibling branch may reach the same compound and count it.
		a_path.remove(a_compound);

		return new int[] { maxPoints, maxContours };
	}

	/**
	 * Internal method. Calculates the depth for a compound glyf. Repeats through sub-glyfs too while counting.
	 * 
	 * @param a_compound the surrounding compound glyf
	 * @return the depth
	 */
	private int getDepthForGlyfCompound(final GlyfTable a_glyfTable, final GlyfCompound a_compound)
	{
		// A compound with only simple components has depth 1.
		return getDepthForGlyfCompound(a_glyfTable, a_compound, 1);
	}

	/**
	 * Internal method. Calculates the depth for a compound glyf. Repeats through sub-glyfs too while counting.
	 * 
	 * @param a_compound the surrounding compound glyf
	 * @param a_depth the current depth increase (by one) if there are sub-glyfs
	 * @return the depth
	 */
	private int getDepthForGlyfCompound(final GlyfTable a_glyfTable, final GlyfCompound a_compound, final int a_depth)
	{
		return getDepthForGlyfCompound(a_glyfTable, a_compound, a_depth,
				Collections.newSetFromMap(new IdentityHashMap<Glyf, Boolean>()));
	}

	private int getDepthForGlyfCompound(final GlyfTable a_glyfTable, final GlyfCompound a_compound, final int a_depth,
			final Set<Glyf> a_path)
	{
		int depth = a_depth;
		a_path.add(a_compound);
		for (int i = 0; i < a_compound.getNumComponents(); i++)
		{
			final Glyf g = a_glyfTable.getGlyph(a_compound.getGlyphIndex(i));
			// Any non-simple component is treated as a compound and adds one level. Compounds
			// already on the path are ignored.
			if (g != null && !(g instanceof GlyfSimple) && !a_path.contains(g))
			{
				// Depth is passed down as a_depth + 1, not depth + 1, so sibling results do not
				// accumulate.
				depth = Math.max(depth, getDepthForGlyfCompound(a_glyfTable, (GlyfCompound) g, a_depth + 1, a_path));
			}
		}
		a_path.remove(a_compound);

		return depth;
	}
}
