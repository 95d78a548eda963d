/*
 * Turns the text commands of one object into glyphs and rule rectangles on an orientation-aware
 * text cursor, a PtocaInfoHolder. The constructor hands over to createContent. That method
 * collects the object's position and text children, seeds the cursor from the optional pocData
 * commands, then merges all text bytes and runs them through processSequence. Text commands go to
 * createText, which splits the characters by character mapping and asks each font to build glyphs.
 * Rule commands go to createRule. The mappings cache is only usable during construction, because
 * createContent sets it to null when it finishes.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.AWTShape;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.document.internal.model.Shape;
import com.belsatro.jadice.document.io.ByteArrayBuffer;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.ptoca.PTOCA_Command;
import com.belsatro.jadice.format.modca.internal.ptoca.PTOCA_CommandCode;
import com.belsatro.jadice.format.modca.internal.ptoca.PTOCA_Parameter;
import com.belsatro.jadice.format.modca.internal.ptoca.PTOCA_Parser;
import com.belsatro.jadice.format.modca.internal.ptoca.PTOCA_Sequence;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This Container represents a PTOCA object.<br>
 * In this Container all {@link PTOCA_Command}s containing the content of the object are parsed and turned into
 * text glyphs and rule shapes.
 */
class ModcaContainerPTOCA extends ModcaContainer implements PtocaConstants {

	private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(ModcaContainerPTOCA.class);

	/**
	 * Cache of character mappings keyed by character set id (or mapped font name), so each
	 * character set builds its mapping once per object; it is set to null after createContent, so
	 * getCharacterMapping must not be called afterwards.
	 */
	private HashMap<String, ModcaCharacterMapping> mappings = new HashMap<String, ModcaCharacterMapping>();

	/**
	 * The super constructor runs before doInitialize, so page size and resolution are in place
	 * when content is built.
	 */
	ModcaContainerPTOCA(ModcaStruct poc, Dimension pageSize, Dimension pageResolution, ModcaFontFactory fontFactory, ModcaStruct pocData) throws JadiceException {
		super(poc, pageSize, pageResolution);
		doInitialize(poc, pocData, fontFactory);
	}

	@Override
	public String toString() {
		return "ModcaElementPTOCA[" + getName() + "]";
	}

	/**
	 * Order matters: initial state from pocData is applied before the main command sequence, and
	 * info.flush() runs last so pending output is emitted before the cache is released.
	 */
	private void createContent(ModcaStruct poc, ModcaStruct pocData, ModcaFontFactory fontFactory) throws JadiceException {
		final List<ModcaStruct> ptocaData = new ArrayList<ModcaStruct>();

		// for getting the start information
		final Point offset = new Point();
		// Collects the position into offset and copies of the text children into ptocaData; a null
		// poc leaves both empty.
		init(poc, offset, ptocaData);

		final PtocaInfoHolder info = new PtocaInfoHolder(this, fontFactory.getDefaultFont());
		info.setFontRenderMode(fontFactory.getFontRenderMode());
		if (pocData != null) {
			// Only data longer than 14 bytes is parsed; the first 14 bytes are skipped and the
			// rest is treated as a command stream that sets the initial cursor, font, color and
			// orientation.
			if (pocData.getData().length > 14) {
				byte[] extPubData = new byte[pocData.getData().length - 14];
				System.arraycopy(pocData.getData(), 14, extPubData, 0, extPubData.length);
				for (PTOCA_Command c : PTOCA_Parser.parse(extPubData)) {
					if (c.getCode() == PTOCA_CommandCode.SBI) {
						// Here the increment is divided by 6 with integer division, e.g. 240
						// becomes 40; the same command inside processSequence stores the value
						// undivided.
						info.setBaselineIncrement(((Integer)c.get(PTOCA_Parameter.INCRMENT)).intValue() / 6);
					} else if (c.getCode() == PTOCA_CommandCode.SCFL) {
						applyFontId(info, c, fontFactory);
					} else if (c.getCode() == PTOCA_CommandCode.SEC) {
						applyExtendedTextColor(info, c);
					} else if (c.getCode() == PTOCA_CommandCode.AMB) {
						info.setBaselinePosition(((Integer)c.get(PTOCA_Parameter.DSPLCMNT)).intValue());
					} else if (c.getCode() == PTOCA_CommandCode.AMI) {
						info.setInlinePosition(((Integer)c.get(PTOCA_Parameter.DSPLCMNT)).intValue());
					} else if (c.getCode() == PTOCA_CommandCode.SIA) {
						applyIntercharacterAdjustment(info, c);
					} else if (c.getCode() == PTOCA_CommandCode.SIM) {
						info.setInlineMargin(((Integer)c.get(PTOCA_Parameter.DSPLCMNT)).intValue());
					} else if (c.getCode() == PTOCA_CommandCode.STC) {
						applyTextColor(info, c);
					} else if (c.getCode() == PTOCA_CommandCode.STO) {
						applyTextOrientation(info, c);
					}
				}
			}
		}

		// merge the ptoca data for to get more performance on the parsing
		final ByteArrayBuffer ptocaBytes = new ByteArrayBuffer();
		// The text children are concatenated into one buffer so the parser runs once; a command
		// split across two children is therefore still parsed whole.
		for (ModcaStruct childData : ptocaData) {
			ptocaBytes.append(childData.getData());
		}
		// The copied structs are no longer needed once their bytes sit in ptocaBytes.
		ptocaData.clear();

		final List<PTOCA_Command> commands = PTOCA_Parser.parse(ptocaBytes.toByteArray());
		processSequence(info, new PTOCA_Sequence(commands), fontFactory);
		info.flush();

		mappings.clear();
		mappings = null;
	}

	/**
	 * Scans only the direct children of poc: a position child sets offset from two signed 3-byte
	 * fields at bytes 13 and 16, and each text child is added as a copy; other codes are ignored.
	 */
	private void init(ModcaStruct poc, Point offset, List<ModcaStruct> ptocaData) {
		if (poc == null) {
			return;
		}

		for (ModcaStruct c : poc.getChildren()) {
			switch (c.getCode()) {
				case MODCAConstants.OBP:
					offset.x = c.getSInt(13, 3);
					offset.y = c.getSInt(16, 3);
					break;
				case MODCAConstants.PTX: {
					ptocaData.add(c.copy());
					break;
				}
			}
		}
	}

	/**
	 * Picks the cache key: a MappedFont that has triplet 84 is keyed by its mapped font name,
	 * every other font by its character set name; a missing key creates and stores a new mapping
	 * built from the current info.
	 */
	private ModcaCharacterMapping getCharacterMapping(PtocaInfoHolder info) {
		ModcaCharacterMapping result = null;
		final String charSetId;
		if (info.getFont().isHasTriplet84()) {
			if (info.getFont() instanceof MappedFont) {
				charSetId = ((MappedFont)info.getFont()).getMappedFontName();
			} else {
				charSetId = info.getFont().getCharacterSetName();
			}
		} else {
			charSetId = info.getFont().getCharacterSetName();
		}

		result = mappings.get(charSetId);
		if (result == null) {
			result = new ModcaCharacterMapping(info);
			mappings.put(charSetId, result);
		}

		return result;
	}

	// start statistic fields ----------------------------------------------------------------------------------------------

	int countRotaton000 = 0;

	/**
	 * These counters are incremented once per createText call whose inline orientation is exactly
	 * 0, 90, 180 or 270.
	 */
	int countRotaton090 = 0;

	int countRotaton180 = 0;

	int countRotaton270 = 0;

	// end statistic fields ----------------------------------------------------------------------------------------------

	static final String DESC_GLYPH_CONTAINER_AWT = "AWTGlyphContainer";

	static final String DESC_GLYPH_CONTAINER_RASTER = "RasterGlyphContainer";

	/**
	 * Null or empty bytes, or no current font, produce nothing.
	 */
	private void createText(PtocaInfoHolder info, byte[] bs) throws JadiceException {
		if (bs == null || (bs.length == 0) || info.getFont() == null) {
			return;
		}

		// statistic code -----------------------------------------
		final int orientation = info.getIOrientation();
		if (orientation == 0) {
			countRotaton000++;
		} else if (orientation == 90) {
			countRotaton090++;
		} else if (orientation == 180) {
			countRotaton180++;
		} else if (orientation == 270) {
			countRotaton270++;
		}
		// eof statistic code -------------------------------------

		final PtocaFont currentFont = info.getFont();
		char[] texts = null;
		// 0: single byte code points, 1: double byte code points
		if (info.getCodepointEncoding() == 0) {
			// Single-byte mode: each byte becomes one char in 0..255, e.g. 0xC1 becomes char 193.
			texts = new char[bs.length];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = (char)(bs[i + 0] & 0xFF);
			}
		} else if (info.getCodepointEncoding() == 1) {
			// Double-byte mode pairs big-endian bytes, e.g. 0x30 0x42 gives char 0x3042; an odd
			// trailing byte is dropped by the division.
			texts = new char[bs.length / 2];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = (char)((bs[(i * 2) + 0] << 8) | (bs[((i * 2) + 1)] & 0xFF));
			}
		}

		List<Object[]> charParts = null;
		final ModcaCharacterMapping mapping = getCharacterMapping(info);

		// With mappings, the text may be split into parts, each an Object[] of {PtocaFont,
		// char[]}; without them the whole text becomes one part in the current font.
		if (mapping.hasMappings()) {
			charParts = mapping.prepareText(info, texts);
		} else {
			charParts = new ArrayList<Object[]>();
			charParts.add(new Object[] { info.getFont(), texts });
		}

		// Each part temporarily becomes the current font so glyph creation uses it.
		for (Object[] subTexts : charParts) {
			info.setFont((PtocaFont)subTexts[0]);
			final char[] chars = (char[])subTexts[1];
			info.getFont().createGlyphVector(info, chars);
		}

		// Restores the font that was current before the split, so later commands are not affected
		// by the mapped fonts.
		info.setFont(currentFont);
	}

	/**
	 * Draws a filled rectangle from the current baseline point; the caller decides which length
	 * goes to the width and which to the height.
	 */
	private void createRule(PtocaInfoHolder info, float ruleWidth, float ruleLength) throws JadiceException {
		// Direction rules

		float baseX = info.baselineX;
		float baseY = info.baselineY;

		// fix the rotated and reversed rule rectangle
		// - check for negative width and or height values
		// - correct them by replacing the basepoint
		// - correct them by negating the width
		if (ruleWidth < 0) {
			// A negative extent is normalised by moving the start point and making the size
			// positive, e.g. baseX 100 with width -10 becomes baseX 90 with width 10.
			baseX += ruleWidth;
			ruleWidth *= -1;
		}

		if (ruleLength < 0) {
			baseY += ruleLength;
			ruleLength *= -1;
		}

		// first calculate the start point with the given orientations

		final Point2D pBase = new Point2D.Float(baseX, baseY);

		// Only the start point is rotated by the current orientation; the rectangle sides stay
		// axis-aligned in page space.
		info.applyOrientation(pBase, 0f);

		final float pX = (float)pBase.getX();
		final float pY = (float)pBase.getY();
		final Rectangle2D rect = new Rectangle2D.Float(pX, pY, ruleWidth, ruleLength);

		info.addRenderElement(new AWTShape(rect, Shape.RenderMode.DRAW_AND_FILL_PATH));
	}

	/**
	 * Without a font factory no content is created and the container stays empty.
	 */
	private void doInitialize(ModcaStruct poc, ModcaStruct pocData, ModcaFontFactory fontFactory) throws JadiceException {
		if (fontFactory == null) {
			return;
		}

		createContent(poc, pocData, fontFactory);
	}

	@Override
	public int getDataSize() {
		// Sums ModcaUtils.getDataSize over every child element in iteration order.
		int result = 0;
		Iterator<?> it = iterator();
		while (it.hasNext()) {
			ModelElement elem = (ModelElement)it.next();
			result += ModcaUtils.getDataSize(elem);
		}
		return result;
	}

	/**
	 * Walks the sequence once, updating cursor state or emitting text and rules per command;
	 * unknown codes and BSU, ESU and NOP change nothing, and seq.next() is reached for every
	 * command.
	 */
	private void processSequence(PtocaInfoHolder info, PTOCA_Sequence seq, ModcaFontFactory fontFactory) throws JadiceException {
		info.setSequence(seq);
		while (!seq.finished()) {
			PTOCA_Command c = seq.currentCommand();
			if (c.getCode() == PTOCA_CommandCode.AMB) {
				info.setBaselinePosition(((Integer)c.get(PTOCA_Parameter.DSPLCMNT)).intValue());
			} else if (c.getCode() == PTOCA_CommandCode.AMI) {
				info.setInlinePosition(((Integer)c.get(PTOCA_Parameter.DSPLCMNT)).intValue());
			} else if (c.getCode() == PTOCA_CommandCode.BLN) {
				// A new line returns the inline position to the inline margin and advances the
				// baseline by the baseline increment.
				info.setInlinePosition((int)info.getInlineMargin());
				info.moveBaselinePosition(info.getBaselineIncrement());
			} else if (c.getCode() == PTOCA_CommandCode.BSU) {
			} else if (c.getCode() == PTOCA_CommandCode.DBR) {
				float rLength = ((Integer)c.get(PTOCA_Parameter.RLENGTH)).intValue();
				float rWidth = ((Integer)c.get(PTOCA_Parameter.RWIDTH)).intValue();
				createRule(info, rWidth, rLength);
			} else if (c.getCode() == PTOCA_CommandCode.DIR) {
				float rLength = ((Integer)c.get(PTOCA_Parameter.RLENGTH)).intValue();
				float rWidth = ((Integer)c.get(PTOCA_Parameter.RWIDTH)).intValue();
				// This branch passes the length and width in the opposite argument order from the
				// DBR branch above.
				createRule(info, rLength, rWidth);
			} else if (c.getCode() == PTOCA_CommandCode.ESU) {
			} else if (c.getCode() == PTOCA_CommandCode.NOP) {
			} else if (c.getCode() == PTOCA_CommandCode.RMB) {
				info.moveBaselinePosition(((Integer)c.get(PTOCA_Parameter.INCRMENT)).intValue());
			} else if (c.getCode() == PTOCA_CommandCode.RMI) {
				info.moveInlinePosition(((Integer)c.get(PTOCA_Parameter.INCRMENT)).intValue());
			} else if (c.getCode() == PTOCA_CommandCode.RPS) {
				int rLength = ((Integer)c.get(PTOCA_Parameter.RLENGTH)).intValue();
				byte[] rPtData = (byte[])c.get(PTOCA_Parameter.RPTDATA);
				// Repeats the pattern until rLength bytes are filled, e.g. rLength 5 with pattern
				// {A,B} gives A,B,A,B,A; a zero length or empty pattern emits nothing.
				if (rLength > 0 && rPtData != null && rPtData.length > 0) {
					byte[] unrolledData = new byte[rLength];

					int u = 0;
					while (u < rLength) {
						for (int i = 0; i < rPtData.length; i++) {
							if (u >= rLength) {
								break;
							}

							unrolledData[u++] = rPtData[i];
						}
					}

					createText(info, unrolledData);
				}
			} else if (c.getCode() == PTOCA_CommandCode.SBI) {
				info.setBaselineIncrement(((Integer)c.get(PTOCA_Parameter.INCRMENT)).intValue());
			} else if (c.getCode() == PTOCA_CommandCode.SCFL) {
				applyFontId(info, c, fontFactory);
			} else if (c.getCode() == PTOCA_CommandCode.SEC) {
				applyExtendedTextColor(info, c);
			} else if (c.getCode() == PTOCA_CommandCode.SIA) {
				applyIntercharacterAdjustment(info, c);
			} else if (c.getCode() == PTOCA_CommandCode.STC) {
				applyTextColor(info, c);
			} else if (c.getCode() == PTOCA_CommandCode.STO) {
				applyTextOrientation(info, c);
			} else if (c.getCode() == PTOCA_CommandCode.SIM) {
				info.setInlineMargin(((Integer)c.get(PTOCA_Parameter.DSPLCMNT)).intValue());
			} else if (c.getCode() == PTOCA_CommandCode.SVI) {
				info.setSpaceIncrement(((Integer)c.get(PTOCA_Parameter.INCRMENT)).intValue());
			} else if (c.getCode() == PTOCA_CommandCode.TXT) {
				byte[] text = (byte[])c.get(PTOCA_Parameter.TEXT);
				createText(info, text);
			} else if (c.getCode() == PTOCA_CommandCode.TRN) {
				byte[] text = (byte[])c.get(PTOCA_Parameter.TRNDATA);
				createText(info, text);
			} else if (c.getCode() == PTOCA_CommandCode.USC) {
				// Underscore is turned on only when the parameter equals 1; any other value turns
				// it off.
				info.setUseUnderscore(((Integer)c.get(PTOCA_Parameter.BYPSIDEN)).intValue() == 1);
			}

			seq.next();
		}
	}

	/**
	 * An unknown font id is only logged at debug level and the current font stays.
	 */
	private void applyFontId(PtocaInfoHolder info, PTOCA_Command c, ModcaFontFactory fontFactory) throws JadiceException {
		final int fontId = ((Integer)c.get(PTOCA_Parameter.LID)).intValue();
		final PtocaFont newFont = fontFactory.getFont(fontId);

		if (newFont != null) {
			info.setFont(newFont);

			// TrueType fonts use double byte code points, all others single byte
			if (newFont instanceof TrueTypeFont) {
				// Sets how createText splits bytes into characters: mode 1 for TrueTypeFont, mode
				// 0 for all other fonts.
				info.setCodepointEncoding(1);
			} else {
				info.setCodepointEncoding(0);
			}

			// set the baseline increment automatically
			if (info.getBaselineIncrement() == 0.0f) {
				// Only when no increment is set yet (0.0f) is it taken from the font, divided by
				// 6, e.g. 72 gives 12.0.
				info.setBaselineIncrement(newFont.getBaselineIncrement(info) / 6.0f);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("SCFL: Font ID\"" + fontId + "\" not found.");
			}
		}
	}

	/**
	 * Packs the command parameters into a 14-byte block at fixed offsets (space at 1, component
	 * sizes at 6..9, values from 10) for ModcaColor.getExtendedColor.
	 */
	private void applyExtendedTextColor(PtocaInfoHolder info, PTOCA_Command c) throws JadiceException {
		int colorSpace = ((Integer)c.get(PTOCA_Parameter.COLSPCE)).intValue();
		int colorSize1 = ((Integer)c.get(PTOCA_Parameter.COLSIZE1)).intValue();
		int colorSize2 = ((Integer)c.get(PTOCA_Parameter.COLSIZE2)).intValue();
		int colorSize3 = ((Integer)c.get(PTOCA_Parameter.COLSIZE3)).intValue();
		int colorSize4 = ((Integer)c.get(PTOCA_Parameter.COLSIZE4)).intValue();
		byte[] colorValue = (byte[])c.get(PTOCA_Parameter.COLVALUE);

		byte[] data = new byte[14];
		data[1] = (byte)(0xFF & colorSpace);
		data[6] = (byte)(0xFF & colorSize1);
		data[7] = (byte)(0xFF & colorSize2);
		data[8] = (byte)(0xFF & colorSize3);
		data[9] = (byte)(0xFF & colorSize4);
		System.arraycopy(colorValue, 0, data, 10, colorValue.length);
		info.setColor(ModcaColor.getExtendedColor(data));
	}

	private void applyIntercharacterAdjustment(PtocaInfoHolder info, PTOCA_Command c) {
		int sia = ((Integer)c.get(PTOCA_Parameter.ADJSTMNT)).intValue();
		// Adjustments outside 0..32767 are reset to 0.
		if (sia > 32767 || sia < 0) {
			sia = 0;
		}

		int direction = 0;
		if (c.get(PTOCA_Parameter.DIRCTION) != null) {
			direction = ((Integer)c.get(PTOCA_Parameter.DIRCTION)).intValue();
		}

		// Direction 0 keeps the adjustment positive and direction 1 negates it; any other
		// direction leaves the previous setting unchanged.
		if (direction == 0) {
			info.setSIA(sia);
		} else if (direction == 1) {
			info.setSIA(-sia);
		}
	}

	/**
	 * Maps the foreground color parameter through ModcaColor.getOcaColor.
	 */
	private void applyTextColor(PtocaInfoHolder info, PTOCA_Command c) throws JadiceException {
		int stc = ((Integer)c.get(PTOCA_Parameter.FRGCOLOR)).intValue();
		info.setColor(ModcaColor.getOcaColor(stc));
	}

	/**
	 * Applies a Set Text Orientation command. Only the following combinations
	 * of baseline (BOR) and inline (IOR) orientation are accepted; any other
	 * combination is logged and ignored.
	 * 
	 * <pre>
	 * BOR=11520 and IOR=0
	 * BOR=23040 and IOR=11520
	 * BOR=34560 and IOR=23040
	 * BOR=0 and IOR=34560
	 * BOR=0 and IOR=11520
	 * BOR=11520 and IOR=23040
	 * BOR=23040 and IOR=34560
	 * BOR=34560 and IOR=0
	 * </pre>
	 */
	private void applyTextOrientation(PtocaInfoHolder info, PTOCA_Command c) throws JadiceException {
		final int ior = ((Integer)c.get(PTOCA_Parameter.IORNTION)).intValue();
		final int bor = ((Integer)c.get(PTOCA_Parameter.BORNTION)).intValue();

		boolean correct = false;

		if ((ior == 0) && (bor == MODCAConstants.ROTATION_090)) {
			correct = true;
		} else if ((ior == MODCAConstants.ROTATION_090) && (bor == MODCAConstants.ROTATION_180)) {
			correct = true;
		} else if ((ior == MODCAConstants.ROTATION_180) && (bor == MODCAConstants.ROTATION_270)) {
			correct = true;
		} else if ((ior == MODCAConstants.ROTATION_270) && (bor == 0)) {
			correct = true;
		} else if ((ior == MODCAConstants.ROTATION_090) && (bor == 0)) {
			correct = true;
		} else if ((ior == MODCAConstants.ROTATION_180) && (bor == MODCAConstants.ROTATION_090)) {
			correct = true;
		} else if ((ior == MODCAConstants.ROTATION_270) && (bor == MODCAConstants.ROTATION_180)) {
			correct = true;
		} else if ((ior == 0) && (bor == MODCAConstants.ROTATION_270)) {
			correct = true;
		}

		if (!correct) {
			log.debug("Invalid STO values: " + "ior=0x" + Integer.toHexString(ior) + " bor=0x" + Integer.toHexString(bor));
			return;
		}

		// set the correct orientation values
		info.setBOrientation(bor >>> 7);
		info.setIOrientation(ior >>> 7);

		// A valid orientation change resets the space increment to 0.
		info.setSpaceIncrement(0);
	}
}
