/*
 * Reads a per-font character substitution table from configuration when built for a PTOCA text
 * context, then splits text so that each configured source character becomes its own run with a
 * substitute character and font. The constructor parses the table entry by entry into
 * CharacterNode records. prepareText applies those records one after another to a list of (font,
 * chars) segments, and hasMappings reports whether any entry parsed. The records are fixed after
 * construction and shared by every prepareText call.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.font.FontDescriptor.Style;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

class ModcaCharacterMapping {
	
	private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(ModcaCharacterMapping.class);

	/**
	 * This class represents a mapping for a single character
	 */
	private class CharacterNode {

		/**
		 * Set when the mapped code is above 255 or its code page field is U; prepareText then
		 * leaves the substitute font's code page unset.
		 */
		private boolean isUnicode = false;
		private Character originCharacter = null;
		private Character mappedCharacter = null;
		/**
		 * Stays -1 only when the code page token is present but is not a decimal integer; an
		 * absent token takes the font's code page instead.
		 */
		private int originCodepage = -1;
		private int mappedCodepage = -1;
		private float fontSize = 0;
		private Style fontStyle = Style.PLAIN;
		private String fontFace = null;

	}

	/**
	 * One record per parsed table entry, in table order; prepareText applies them in this order,
	 * so a later record sees the segments an earlier one produced.
	 */
	private final List<CharacterNode> characterNodes =
			new ArrayList<CharacterNode>();
	/**
	 * Lookup key (mapped font name or character set name), kept for log messages.
	 */
	private String fontName = null;

	ModcaCharacterMapping(final PtocaInfoHolder pih) {
		init(pih);
	}

	private void init(final PtocaInfoHolder pih) {
		String mapping = null;
		PtocaFont font = null;
		// Mapped fonts look up their trimmed name in the Modca map, first lower-cased and then
		// upper-cased.
		if (pih.getFont() instanceof MappedFont) {
			final MappedFont mf = (MappedFont)pih.getFont();
			font = mf;
			fontName = mf.getMappedFontName();
			mapping =
					Config.getModcaCharMap().getWildcardValue((mf
							.getMappedFontName().trim().toLowerCase()), null);
			if (mapping == null) {
				mapping =
						Config.getModcaCharMap().getWildcardValue((mf
								.getMappedFontName().trim().toUpperCase()), null);
			}
			// Fallback for fonts with triplet 84: the first two comma-separated parts of the name
			// are left-padded with zeros and cut to their last four characters, e.g. "12,34567"
			// gives the key "0012,4567".
			if (mapping == null && mf.isHasTriplet84()) {
				// Try to map "TrueType" fonts
				final StringTokenizer st =
						new StringTokenizer(mf.getMappedFontName().trim(), ",",
										false);
				final String helpString = "";
				String sq = "0000" + st.nextToken();
				sq = sq.substring(sq.length() - 4, sq.length());
				String snr = "0000" + st.nextToken();
				snr = snr.substring(snr.length() - 4, snr.length());

				final String checkString = sq + "," + snr;
				mapping =
						Config
								.getModcaCharMap().getWildcardValue((checkString
										.toLowerCase()),
												null);
				if (mapping == null) {
					mapping =
							Config
									.getModcaCharMap().getWildcardValue((checkString
											.toUpperCase()),
													null);
				}
			}
		}
		// Foca fonts use their trimmed character set name, with case unchanged, in the separate
		// Foca map; this check runs after the mapped-font one, so a font of both kinds would take
		// this result.
		if (pih.getFont() instanceof FocaFont) {
			final FocaFont mf = (FocaFont)pih.getFont();
			font = mf;
			fontName = mf.getCharacterSetName();
			mapping =
					Config.getFocaCharMap().getWildcardValue((mf
							.getCharacterSetName().trim()), null);
		}
		// A table value containing RASTER in any case yields no records. mapping is non-null only
		// if one of the branches above ran, so font is set wherever it is read below.
		if (mapping != null && !(mapping.toUpperCase().indexOf("RASTER") > -1)) {
			// Mapping found
			// split to single rows
			final StringTokenizer st = new StringTokenizer(mapping, ";");
			while (st.hasMoreElements()) {
				try {
					final String one = st.nextElement().toString().trim();
					final StringTokenizer stelem = new StringTokenizer(one, ",");
					String originCharStr = "";
					String originCodepageStr = "";
					String mappedCharStr = "";
					String mappedCodepageStr = "";
					String fontFaceStr = "";
					String fontStyleStr = "";
					String fontSizeStr = "";
					final CharacterNode cnode = new CharacterNode();
					try {
						originCharStr = stelem.nextToken().trim();
					}
					catch (final Exception e) {
					}
					// The token is stored before parsing, so a non-decimal code page leaves -1
					// instead of taking the font's value.
					try {
						originCodepageStr = stelem.nextToken().trim();
						cnode.originCodepage =
								Integer.parseInt(originCodepageStr);
					}
					catch (final Exception e) {
					}
					if (originCodepageStr.length() == 0) {
						// no code page given: use the font's code page
						cnode.originCodepage = font.getCodePage();
					}

					// origin
					int oc = Integer.decode(originCharStr).intValue();

					// oc comes from Integer.decode, so hex such as 0x5B is accepted; a missing
					// field decodes the empty string, throws NumberFormatException and drops the
					// entry.
					cnode.originCharacter = new Character((char)oc);

					try {
						mappedCharStr = stelem.nextToken().trim();
					}
					catch (final Exception e) {
					}

					// Check for Unicode
					int nr = Integer.decode(mappedCharStr).intValue();
					// For example, 0x20AC sets the Unicode flag even without a U code page field.
					if (nr > 255) {
						cnode.isUnicode = true;
					}
					try {
						mappedCodepageStr = stelem.nextToken().trim();
						// U leaves mappedCodepage at -1; any other non-decimal token also leaves
						// -1 but does not set the flag.
						if (mappedCodepageStr.equalsIgnoreCase("U")) {
							cnode.isUnicode = true;
						}
						else
							cnode.mappedCodepage =
									Integer.parseInt(mappedCodepageStr);
					}
					catch (final Exception e) {
					}
					if (mappedCodepageStr.length() == 0) {
						// no code page given: use the font's code page
						cnode.mappedCodepage = font.getCodePage();
					}

					// mapped
					char c = (char)nr;
					cnode.mappedCharacter = new Character(c);

					try {
						fontFaceStr = stelem.nextToken().trim();
					}
					catch (final Exception e) {
					}
					if (fontFaceStr.length() == 0) {
						fontFaceStr = font.getFontFace();
					}
					cnode.fontFace = fontFaceStr;

					// The style token is read outside a try, so an entry with fewer than six
					// fields throws NoSuchElementException and the outer catch drops it.
					fontStyleStr = stelem.nextToken().trim();
					// An unrecognised style word keeps PLAIN; PLAIN-ITALIC and ITALIC-PLAIN both
					// mean ITALIC.
					if (fontStyleStr.equalsIgnoreCase("PLAIN")) {
						cnode.fontStyle = Style.PLAIN;
					}
					if (fontStyleStr.equalsIgnoreCase("BOLD")) {
						cnode.fontStyle = Style.BOLD;
					}
					if (fontStyleStr.equalsIgnoreCase("ITALIC")) {
						cnode.fontStyle = Style.ITALIC;
					}
					if (fontStyleStr.equalsIgnoreCase("PLAIN-ITALIC")) {
						cnode.fontStyle = Style.ITALIC;
					}
					if (fontStyleStr.equalsIgnoreCase("BOLD-ITALIC")) {
						cnode.fontStyle = Style.BOLD_ITALIC;
					}
					if (fontStyleStr.equalsIgnoreCase("ITALIC-BOLD")) {
						cnode.fontStyle = Style.BOLD_ITALIC;
					}
					if (fontStyleStr.equalsIgnoreCase("ITALIC-PLAIN")) {
						cnode.fontStyle = Style.ITALIC;
					}
					if (fontStyleStr.length() == 0) {
						cnode.fontStyle = font.getFontStyle();
					}

					try {
						fontSizeStr = stelem.nextToken().trim();
						// A non-numeric size keeps 0 rather than the font's size, because
						// fontSizeStr is already non-empty.
						cnode.fontSize = new Float(fontSizeStr).floatValue();
					}
					catch (final Exception e) {
					}
					if (fontSizeStr.length() == 0) {
						cnode.fontSize = font.getFontSize();
					}
					characterNodes.add(cnode);

					// Logged once per parsed entry, each time with the whole table value.
					if (log.isDebugEnabled()) {
						log.debug("Character mapping [" + fontName + "="
								+ mapping + "] created.");
					}
				}
				catch (final NoSuchElementException nsee) {
					// Either failure drops only this entry; the loop goes on with the next one.
					if (log.isErrorEnabled()) {
						log.error(ModcaLogMessages.MODCACHARACTERMAPPING_CHAR_MAPPING_FAILED, nsee,
								new Object[] { fontName, mapping });
					}
				}
				catch (final NumberFormatException nfe) {
					if (log.isErrorEnabled()) {
						log.error(ModcaLogMessages.MODCACHARACTERMAPPING_CHAR_MAPPING_FAILED, nfe,
								new Object[] { fontName, mapping });
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		return "ModcaCharacterMapping";
	}

	/**
	 * Each record's source char is decoded through its own code page, while segment text is
	 * decoded through the context font's code page. Matches compare the decoded values but copy
	 * the undecoded chars. Example: input A x B x, with x the source char, gives A (context font),
	 * x' (substitute), B, x'. No tail is added because the scan ends on a match.
	 */
	List<Object[]> prepareText(final PtocaInfoHolder pih, final char[] data) {
		ArrayList<Object[]> workStrings = new ArrayList<Object[]>();
		workStrings.add(new Object[] { pih.getFont(), data});
		// run through the inner list with all character mappings
		for (final CharacterNode cnode : characterNodes) {
			char c =
					(new ModcaEncoding(cnode.originCodepage)).decode((new char[] { cnode.originCharacter }))[0];
			final ArrayList<Object[]> oldStrings = workStrings;
			workStrings = new ArrayList<Object[]>();
			// run through the output list
			for (final Object[] objects : oldStrings) {
				final PtocaFont ptocaFont = (PtocaFont)objects[0];
				final char[] textOld = (char[])objects[1];
				// check for search character
				final char[] textNewTmp =
						(new ModcaEncoding(pih.getFont().getCodePage()))
								.decode(textOld);
				int counterStart = 0;
				// Segments whose font reports isMappedCharacter are not scanned; with counterStart
				// at 0, the tail copy below passes them through whole.
				if (!ptocaFont.isMappedCharacter()) {
					for (int i = 0; i < textOld.length; i++) {
						if (textNewTmp[i] == c) {
							if ((i - counterStart) != 0) {
								final char[] textNew = new char[i - counterStart];
								System.arraycopy(textOld, counterStart,
												 textNew, 0, textNew.length);
								workStrings.add(new Object[] { ptocaFont,
										textNew });
							}
							// search character found: add it with the mapped font
							final MappedFont mf = new MappedFont(null) {
								@Override
								public void init() throws JadiceException {
									setFontFace(cnode.fontFace);
									if (!cnode.isUnicode) {
										setCodePage(cnode.mappedCodepage);
									}
									setVerticalFontSize(cnode.fontSize);
									setFontStyle(cnode.fontStyle);
									setRotation(ptocaFont.getRotation());
									// copy character set name from parent font
									setCharacterSetName(ptocaFont
											.getCharacterSetName());

									initFont();
									initBaselineIncrement();
									mps = null;
								}
							};
							// init
							try {
								// A failure is only logged at debug level; the substitute segment
								// is still added.
								mf.init();
							}
							catch (final JadiceException ioE) {
								if (log.isDebugEnabled()) {
									log.debug("Error init mapped font", ioE);
								}
							}
							// Create new mapping
							workStrings.add(new Object[] {
									mf,
									new char[] { cnode.mappedCharacter
											.charValue() } });

							log.info("Character mapping applied ["
									+ fontName
									+ "] ["
									+ "0x"
									+ Integer.toHexString(textNewTmp[i])
									+ "] -> ["
									+ "0x"
									+ Integer
											.toHexString((new ModcaEncoding(
													mf.getCodePage())).decode((new char[] { cnode.mappedCharacter
													.charValue() }))[0])
									+ "]");

							// Scanning resumes after the replaced char, so consecutive matches
							// give one substitute segment each and no empty segments.
							counterStart = i + 1;
						}
					}
				}
				// Adds what follows the last match, or the whole segment when nothing matched.
				if (counterStart < textOld.length) {
					final char[] textNew = new char[textOld.length - counterStart];
					System.arraycopy(textOld, counterStart, textNew, 0,
									 textNew.length);
					workStrings.add(new Object[] { ptocaFont, textNew });
				}
			}
		}
		return workStrings;
	}

	/**
	 * False when the font had no table entry, the value contained RASTER, or every entry failed to
	 * parse.
	 */
	boolean hasMappings() {
		return !characterNodes.isEmpty();
	}

}
