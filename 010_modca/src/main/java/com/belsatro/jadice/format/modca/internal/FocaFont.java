/*
 * Loads a font for a MO:DCA page segment from its FOCA resources: a coded font, a code page and a
 * character set. It then derives the font's size, rotation, style, face and resolutions, and picks
 * one of three shared rendering adapters. init() must run before any other accessor, because it
 * first resolves names through an optional triplet mapping and the coded font, then loads the code
 * page and the character set, and only then computes resolutions and the adapter. The instance
 * fields focaCodePage and focaCharSet hold the loaded resources, and the package-level glyph and
 * metric accessors read from them.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.LogMessages;
import com.belsatro.jadice.document.internal.codec.modca.CpConvert;
import com.belsatro.jadice.document.internal.model.font.FontDescriptor;
import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.modca.MODCAReaderSettings;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.jadice.format.modca.internal.resource.ReferencedResource;
import com.belsatro.jadice.format.modca.internal.resource.ReferencedResources;
import com.belsatro.jadice.format.modca.internal.resource.ResourceObject;
import com.belsatro.jadice.format.modca.internal.resource.ResourceRequest;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;
import com.belsatro.util.base.Strings;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class FocaFont
		extends PtocaFont {
	
	private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger( FocaFont.class );

	
	/**
	 * Adapters are created once in the static block and shared by every FocaFont; init() only
	 * points fontAdapter at one of them.
	 */
	private static final FocaFontAdapter focaRasterFontAdapter;
	private static final FocaFontAdapter focaType1FontAdapter;
	private static final FocaFontAdapter focaOutlineFontAdapter;
	
	/**
	 * Stays null until init() picks an adapter.
	 */
	private FocaFontAdapter fontAdapter;

	
	FocaFont( ModcaPageSegment mps ) {
		super( mps );
	}

	protected PtocaFontAdapter getFontAdapter() {
		return this.fontAdapter;
	}

	
	/**
	 * Used as the code page id when the code page config has no "Default" entry.
	 */
	private static final int DEFAULT_CODEPAGE_ID = 273;
	/**
	 * Set when the character-set or coded-font name matches a FOCA char-map wildcard whose value
	 * is "RASTER".
	 */
	private boolean isRasterRenderingForced = false;
	/**
	 * Font face taken from the character set, cut at its first character that is not a letter,
	 * digit or space, before upper-casing; getFontInfo() reports it.
	 */
	private String originCharSetName = null;

	/**
	 * Rejects the font if the trimmed, upper-cased character-set or coded-font name matches a
	 * char-map wildcard whose value is "MAPPED". The match ignores case.
	 */
	private void checkForceMapped() throws JadiceException {
		String s = getCharacterSetName();
		if ( s != null ) {
			String m = Config.getFocaCharMap().getWildcardValue(s.toUpperCase().trim(), null);
			if ( m != null && m.trim().equalsIgnoreCase( "MAPPED" ) )
				throw new JadiceException(ModcaLogMessages.FOCA_ILLEGAL_MAP,  new Object[]{});
		}
		s = getCodedFontName();
		if ( s != null ) {
			String m = Config.getFocaCharMap().getWildcardValue(s.toUpperCase().trim(), null);
			if ( m != null && m.trim().equalsIgnoreCase( "MAPPED" ) )
				throw new JadiceException(ModcaLogMessages.FOCA_ILLEGAL_MAP,  new Object[]{});
		}
	}

	
	private FocaCodePage focaCodePage = null;
	private FocaCharacterSet focaCharSet = null;
	private boolean isOutlineFont = false;
	private boolean isRasterFont = false;
	
	public void init() throws JadiceException {
		// Runs first, so rejected fonts fail before any resource is loaded.
		checkForceMapped();

		// extract data (Coded font / Cha Set / Code Page ) from triplet
		if ( isHasTriplet84() )
			parseTripletId0x84Font();

		// parse Coded font
		if ( getCodedFontName() != null && !parseCodedFont() ) {
			String res = "CodedFont '"+getCodedFontName()+"'"; 
			throw new JadiceException(ModcaLogMessages.RESOURCE_NOT_FOUND,  new Object[] { res });
		}

		// parse Code Page
		String res = "";
		boolean err = false;
		// Both the code page and the character set are tried before throwing, so one exception can
		// name every missing resource, e.g. "Codepage 'X' Characterset 'Y'".
		if ( !parseCodePage() ) {
			res += "Codepage '"+getCodepageName()+"'";
			err = true;
		}
		if ( !parseCharSet() ) {
			if ( res.length() > 0 )
				res += " ";
			res += "Characterset '"+getCharacterSetName()+"'";
			err = true;
		}
		if ( err )
			throw new JadiceException(ModcaLogMessages.RESOURCE_NOT_FOUND,  new Object[] { res });

		// Needs focaCharSet, which a successful parseCharSet() guarantees at this point.
		initResolution();

		{ // check for Raster Rendering
			String s = getCharacterSetName();
			if ( s != null ) {
				String m = Config.getFocaCharMap().getWildcardValue(s.toUpperCase().trim(), null);
				if ( m != null && m.trim().equalsIgnoreCase( "RASTER" ) )
					isRasterRenderingForced  = true;
			}
			s = getCodedFontName();
			if ( s != null ) {
				String m = Config.getFocaCharMap().getWildcardValue(s.toUpperCase().trim(), null);
				if ( m != null && m.trim().equalsIgnoreCase( "RASTER" ) )
					isRasterRenderingForced  = true;
			}
		}
		// The raster adapter is used only for a raster-only character set and only when the reader
		// mode is FOCA_RASTER or raster rendering is forced. A set with only outline data uses the
		// Type1 adapter, and any other combination renders with the outline adapter.
		if ( (isRasterFont && !isOutlineFont && mps.getFontRenderMode() == MODCAReaderSettings.FontMode.FOCA_RASTER) ||
				(isRasterFont && !isOutlineFont && isRasterRenderingForced) )
			fontAdapter = focaRasterFontAdapter;
		else if ( isOutlineFont && !isRasterFont ) // no raster font available. So internally use Type1
			fontAdapter = focaType1FontAdapter;
		else // all other cases -> render character based (OUTLINE FOCA)
			fontAdapter = focaOutlineFontAdapter;

		// The adapter must be set before super.init(), which may rely on getFontAdapter().
		super.init();
		validate();

	}

	/**
	 * Resolution of glyph shapes, which can differ from the metric resolution when the character
	 * set has a separate FR resolution.
	 */
	private float glyphResolution;
	private float metricResolution;

	/**
	 * Chooses resolutions from the character set's unit bases. With both bases 0, both values are
	 * XFTUnits/10, e.g. 2400 gives 240. With both bases 2, zero resolution bases and no FR units,
	 * both are XFTUnits as is. With FR units present, the glyph resolution is XFRUnits/10 (3000
	 * gives 300) and the metric resolution stays XFTUnits. Any other mix throws
	 * IllegalArgumentException, not JadiceException.
	 */
	private void initResolution() {
		if (focaCharSet.getXUnitBase() == 0 && focaCharSet.getYUnitBase() == 0) {
			glyphResolution = focaCharSet.getXFTUnits() / 10f;
			metricResolution = focaCharSet.getXFTUnits() / 10f;
		} else if (focaCharSet.getXUnitBase() == 2 && focaCharSet.getYUnitBase() == 2 && focaCharSet.getResXUBase() == 0 && focaCharSet.getResYUBase() == 0
				&& focaCharSet.getXFRUnits() == 0 && focaCharSet.getYFRUnits() == 0) { // no FR resolution
			glyphResolution = focaCharSet.getXFTUnits();
			metricResolution = focaCharSet.getXFTUnits();
		} else if (focaCharSet.getXUnitBase() == 2 && focaCharSet.getYUnitBase() == 2 && focaCharSet.getResXUBase() == 0 && focaCharSet.getResYUBase() == 0
				&& focaCharSet.getXFRUnits() > 0 && focaCharSet.getYFRUnits() > 0) { // FR resolution
			glyphResolution = focaCharSet.getXFRUnits() / 10f;
			metricResolution = focaCharSet.getXFTUnits();
		} else {
			throw new IllegalArgumentException("Unknown resolution configuration");
		}
	}

	
	/**
	 * A missing character set is reported only when the code page is missing as well. Otherwise
	 * only a missing code page fails here.
	 */
	protected void validate() throws JadiceException {
		if ( getCharacterSetName() == null && getCodepageName() == null )
			throw new JadiceException(ModcaLogMessages.FOCA_MISSING_CHARSET,  new Object[]{});
		if ( getCodepageName() == null )
			throw new JadiceException(ModcaLogMessages.FOCA_MISSING_CODEPAGE,  new Object[]{});
		super.validate();
	}

	/**
	 * Depends only on the char-map setting and raster data, not on the reader's render mode.
	 */
	protected boolean useRasterRendering() {
		return isRasterRenderingForced && isRasterFont;
	}

	/**
	 * Maps the character-set name plus the font size in hex to a font, e.g. name "ABC" at size 12
	 * looks up "ABC,c". A value without a comma becomes the coded font name. Otherwise its first
	 * two comma-separated tokens become the character-set and code-page names.
	 */
	private void parseTripletId0x84Font() throws JadiceException {
		String s = getCharacterSetName();
		String hs = Integer.toHexString((int)getFontSize());
		String m = Config.getFocaMappedFont().getStringValue(s + "," + hs, null);
		if (m == null)
			throw new JadiceException(ModcaLogMessages.NO_MAPPING, new Object[] { s });

		try {
			if (m.indexOf(",") == -1) // it's not a charset
				setCodedFontName(m.trim());
			else {
				StringTokenizer st = new StringTokenizer(m, ",", false);
				setCharacterSetName(st.nextElement().toString().trim());
				setCodepageName(st.nextElement().toString().trim());
			}
		} catch (NoSuchElementException e) {
			// Reached when a comma-containing value has fewer than two tokens, e.g. "ABC,".
			throw new JadiceException(ModcaLogMessages.CANT_PARSE_RESOURCE, new Object[]{"Mapped Font", s});
		}
	}

	/**
	 * Returns false only when no coded-font resource is found. On success it overwrites the
	 * character-set and code-page names with those the coded font names, so later parsing loads
	 * those resources.
	 */
	private boolean parseCodedFont() throws JadiceException {
		String s = getCodedFontName();
		try {
			FocaCodedFont cFont = null;
			if ( cFont == null ) {
				ModcaStruct ms = locateFontResource(s,ResourceLoader.Type.CodedFont);
				if (ms == null)
					return false;
				cFont = new FocaCodedFont(ms);
			}

			setCharacterSetName(cFont.getCharacterSetName());
			setCodepageName(cFont.getCodePageName());
			// Sizes come from the first index entry in 1/1440 inch and become points, e.g. svSize
			// 240 gives 72*240/1440 = 12. Sizes already set from the data stream (not -1) are
			// kept.
			if (getVerticalFontSize() == -1) {// vertical font size not available from the Data Stream
				CodedFontIndex cfi = cFont.getCodedFontIndex().get(0);
				if (cfi != null)
					setVerticalFontSize((72f * cfi.svSize) / 1440.0f);
			}
			if (getHorizontalFontSize() == -1) {// horizontal font size not available from the Data Stream
				CodedFontIndex cfi = cFont.getCodedFontIndex().get(0);
				if (cfi != null)
					setHorizontalFontSize((72f * cfi.shScale) / 1440.0f);
			}

			if ( LOG.isDebugEnabled() )
				LOG.debug("Coded Font " + s + " modca structure found");
			return true;
		} catch (UnsupportedEncodingException e) {
			throw new JadiceException(ModcaLogMessages.CANT_PARSE_RESOURCE, new Object[]{"Coded Font", s});
		}
	}

	/**
	 * Loads the code page once per instance, then derives the numeric code page id from the name
	 * through parseCodePageID().
	 */
	private boolean parseCodePage() throws JadiceException {
		String s = getCodepageName();
		try {
			if ( focaCodePage == null ) {
				ModcaStruct ms = locateFontResource(s,ResourceLoader.Type.CodePage);
				if (ms == null)
					return false;
				focaCodePage = new FocaCodePage(ms);
			}
			if ( LOG.isDebugEnabled() )
				LOG.debug("Codepage " + s + " modca structure found");
			setCodePage( parseCodePageID( s ) );
		} catch (IOException e) {
			throw new JadiceException(LogMessages.IO_EXCEPTION,  e, new Object[]{});
		}
		return true;
	}

	/**
	 * The second character of the character-set name encodes rotation: 0–4 give 0°, 5–8 give 90°,
	 * 9/A–C give 180° and D–G give 270°. Any other character leaves 0. The name needs at least two
	 * characters.
	 */
	private void parseCharsetRotation(final String s) {
		if ( getRotation() != -1 ) // rotation already set by set attributes
			return;
		int rot = 0;
		switch (s.charAt(1)) {
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
			rot = 0;
			break;
		case '5':
		case '6':
		case '7':
		case '8':
			rot = MODCAConstants.ROTATION_090;
			break;
		case '9':
		case 'a':
		case 'b':
		case 'c':
		case 'A':
		case 'B':
		case 'C':
			rot = MODCAConstants.ROTATION_180;
			break;
		case 'd':
		case 'e':
		case 'f':
		case 'g':
		case 'D':
		case 'E':
		case 'F':
		case 'G':
			rot = MODCAConstants.ROTATION_270;
			break;
		}
		setRotation( rot );
	}

	/**
	 * Rotation is fixed first because the character set is built for a specific rotation. The
	 * outline/raster flags are set before parseFontFace(), which reads isOutlineFont.
	 */
	private boolean parseCharSet() throws JadiceException {
		String s = getCharacterSetName();
		try {
			parseCharsetRotation(s);
			int rot = getRotation();
			if (focaCharSet == null ) {
				ModcaStruct ms = locateFontResource(s,ResourceLoader.Type.CharacterSet);
				if (ms == null)
					return false;
				focaCharSet = new FocaCharacterSet(ms, rot);
			}
			spaceIncrement = focaCharSet.getSpaceIncrement();
			isOutlineFont = focaCharSet.isOutlineFont();
			isRasterFont = focaCharSet.isRasterFont();

			// A size of 0 in the character set keeps the size already known.
			if (focaCharSet.getFontSize() != 0)
				setVerticalFontSize(focaCharSet.getFontSize());
			setFontStyle( parseFocaFontStyle() );
			setFontFace( parseFontFace( focaCharSet.getTypeFaceDesc()) );

			if ( LOG.isDebugEnabled() )
				LOG.debug("Character Set " + s + " modca structure found");

			return true;
		} catch (IOException e) {
			throw new JadiceException(LogMessages.IO_EXCEPTION,  e, new Object[]{});
		}
	}

	/**
	 * For outline fonts the embedded Type1 data is wrapped in a stream cached under the class and
	 * character-set name. Its cache cost is the data length plus 1000.
	 */
	@Override
	protected void initFontStream() {
		if ( isOutlineFont ) { // use the embedded Type1 font data, cached per character set
			String key = getClass().getName() + "_TYPE1_Stream[" + getCharacterSetName() + "]";
			SeekableInputStream fontStream = (SeekableInputStream) getCache(mps, key);
			if ( fontStream == null ) {
				fontStream = new MemoryInputStream( focaCharSet.getOutlineFontData() );
				putCache( mps, fontStream, key, focaCharSet.getOutlineFontData().length +1000 );
			}
			setFontStream( fontStream );
		} else
			super.initFontStream();
	}

	/**
	 * Requests the named resource. If it is missing, retries once with the second character of the
	 * name replaced by '0', or by '1' when it already was '0', e.g. "C4X" becomes "C0X". The
	 * attempt whose result is kept, found or not, is recorded in referencedResources.
	 */
	private ModcaStruct locateFontResource(String charSet, ResourceLoader.Type fontType)
			throws JadiceException {

		if (null == fontType) {
			throw new JadiceException(ModcaLogMessages.FOCA_UNEXPECTED_RESOURCE_NAME, new Object[]{charSet});
		}
		ResourceRequest request = ModcaUtils.createResourceRequest(charSet, fontType);
		ResourceObject obj = getResource( request );
		ModcaStruct res = obj.getResource(); 

		if ( res == null ) {
			String s = null;
			if ( !charSet.substring(1,2).equalsIgnoreCase("0") )
				s = charSet.substring(0,1)+"0"+charSet.substring(2);
			else if ( !charSet.substring(1,2).equalsIgnoreCase("1") )
				s = charSet.substring(0,1)+"1"+charSet.substring(2);
			if ( s != null ) {
				request = ModcaUtils.createResourceRequest(s, fontType);
				ResourceObject newobj = getResource( request );
				res = newobj.getResource();
				if ( res != null ) {
					obj = newobj;
					if (LOG.isDebugEnabled())
						LOG.debug(fontType + " " + charSet + " not found. Use " + s + " instead.");
				}
			}
		}

		// An unnamed or blank-named resource takes the originally requested name, even when the
		// fallback name found it.
		if ( res != null && 
			(res.getName() == null ||
			 (res.getName() != null && res.getName().trim().equalsIgnoreCase("")) ) )
			res.setName( charSet );

		ReferencedResource ref = new ReferencedResource(obj.getRequest(), res != null);

		ReferencedResources.apply(referencedResources, ref);
		
		return res;
	}

	/**
	 * Resolves the code page id in this order: a wildcard match in the code page config, then the
	 * last four characters of the name as a number (e.g. "...0273" gives 273), then the first
	 * known code page name contained in it. Finally it uses the config's "Default" or 273. A
	 * candidate counts only if CpConvert can encode a space with it; any exception moves on to the
	 * next step.
	 */
	private int parseCodePageID(String name) {
		// first try to get the ID from the config file
		int r = -1;
		try {
			// treat a wildcardValue of "-1" (which indicates that there was no matching wildcard)
			// as non-existing so that the final return statement provides a default
			r = Integer.parseInt(Config.getFocaCodePage().getWildcardValue(name, "-1"));
			if (r != -1) {
				CpConvert.getConv(r).encode(" ");
				return r;
			}
		} catch (Exception ee) {}

		// next try to get the codepage id out of the last 4 characters
		try {
			r = Integer.parseInt(name.substring(name.length() - 4));
			CpConvert.getConv(r).encode(" ");
			return r;
		} catch (Exception ee) {
			// now try to get codepage out of known codepage names
			try {
				for (int i = 0; i < defaultCodepages.length; i++) {
					if (name.toUpperCase().indexOf(defaultCodepages[i].toUpperCase().trim()) != -1) {
						r = Config.getFocaCodePage().getIntValue("*" + defaultCodepages[i].trim() + "*", 0);
						CpConvert.getConv(r).encode(" ");
						return r;
					}
				}
			} catch (Exception e) {}

			// return a default value
			return Config.getFocaCodePage().getIntValue("Default", DEFAULT_CODEPAGE_ID);
		}
	}

	/**
	 * Cuts the face at the first byte that is not an ASCII digit, letter or space, e.g.
	 * "Times-Bold" becomes "Times". For non-outline fonts it maps the upper-cased face through the
	 * font-face config. It first tries the exact key with spaces as underscores, then the first
	 * contained wildcard face, then "Default", and finally "SANS SERIF".
	 */
	private String parseFontFace( String fontFace ) {
		byte[] ba = Strings.utf8Bytes( fontFace );
	    for (int i = 0; i < ba.length; i++) {
	        byte b = ba[i];
			// cut at the first character which is no digit, letter or space
			if ( !( ( b >= 48 && b <= 57)
				   ||( b >= 65 && b <= 90)
				   ||( b >= 97 && b <= 122)
					|| b == 32 ) ){
	        	fontFace = fontFace.substring( 0, i );
	        	break;
	        }
		}
		originCharSetName = fontFace;
		fontFace = fontFace.toUpperCase();

		// for embedded fonts just return the FontFaceDescription
		if ( isOutlineFont )
			return fontFace;

		
		// check the config 
		String s = Config.getFocaFontFace().getStringValue(Strings.replaceAll(fontFace, " ", "_"), null);
		if (s == null) {// not found
			// Scanning the ascending sorted list from the end tries a longer face before a shorter
			// prefix of it, e.g. "TIMES NEW" before "TIMES".
			for (int i = defaultFontFaces.length - 1; i >= 0; i--)
				if (fontFace.indexOf(defaultFontFaces[i].toUpperCase().trim()) != -1) {
					s = Config.getFocaFontFace().getStringValue("*" + Strings.replaceAll(defaultFontFaces[i].trim(), " ", "_") + "*", null);
					break;
				}
		}

		if ( s == null )
			s = Config.getFocaFontFace().getStringValue("Default", "SANS SERIF");

		return s;
	}

	/**
	 * Weight classes 1–5 give plain or italic, and 6–9 give bold or bold italic. Any other weight
	 * gives PLAIN, even for italic sets.
	 */
	private FontDescriptor.Style parseFocaFontStyle() {	
		int style = focaCharSet.getWeigthClass();
		FontDescriptor.Style res = FontDescriptor.Style.PLAIN;
		switch (style) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			if (focaCharSet.isItalic())
				res = FontDescriptor.Style.ITALIC;
			else
				res = FontDescriptor.Style.PLAIN;
			break;

		case 6:
		case 7:
		case 8:
		case 9:
			if (focaCharSet.isItalic())
				res = FontDescriptor.Style.BOLD_ITALIC;
			else
				res = FontDescriptor.Style.BOLD;
			break;
		}
		return res;
	}


	
	float getFontHeight() {
		// A nominal size of 120 gives 12.0. A size of 0 falls back to the stream's font size.
		float h = (float) focaCharSet.getNomPtSize() / 10.0f;// nominal size is given in 1/10 points
		if ( h == 0 )// no font size available
			h = getFontSize();
		return h;
	}

	FontIndex getCharacterMetrics(String glyphName) {
		return focaCharSet.getCharacterMetric(glyphName);
	}

	String getOutlineCharacterID(String glyphName) {
		return focaCharSet.getGCGID2CharacterNameMapping(glyphName);
	}

	String getCharacterID(int codepoint) {
		return focaCodePage.getCharacterID(codepoint);
	}

	FocaCharacterRaster getCharacterRaster(String characterID) {
		return focaCharSet.getCharacterRaster(characterID);
	}


	protected int getSpaceIncrement() {
		return spaceIncrement;
	}

	/**
	 * Filled from the character set in parseCharSet(); stays 0 until then.
	 */
	private int spaceIncrement = 0;


	float getGlyphResolution() {
		return this.glyphResolution;
	}

	float getMetricResolution() {
		return this.metricResolution;
	}

	protected boolean isOutlineFont() {
		return isOutlineFont;
	}

	protected boolean isRasterFont() {
		return isRasterFont;
	}

	/**
	 * Names may be null before init() completes, and then print as "null".
	 */
	public String toString() {
		return "FocaFont[" + getCodedFontName() + " " +getCharacterSetName() + " " + getCodepageName() + "]";
	}

	protected String getFontInfo() {
		StringBuilder buf = new StringBuilder();
		buf.append( toString() )
		.append("[" )
		.append( "TripletId0x84=" )
		.append( isHasTriplet84() )
		.append("]" )
		.append("[" )
		.append( "CodedFontName=" )
		.append( getCodedFontName() )
		.append( " " )
		.append( "CodepageName=" )
		.append( getCodepageName() )
		.append( " " )
		.append( "CharsetName=" )
		.append( getCharacterSetName() )
		.append( " " )
		.append( "CharsetFontFace=" )
		.append( originCharSetName )
		.append("]" )
		.append("[" )
		.append( "Rotation=0x" )
		.append( Integer.toHexString( getRotation() ) )
		.append("]" )
		.append("[" )
		.append( "FontFace=" )
		.append( getFontFace() )
		.append( " " )
		.append( "FontSize=" )
		.append( getFontSize() )
		.append( " " )
		.append( "FontStyle=" )
		.append( getFontStyleDescription())
		.append( " " )
		.append( "Codepage=" )
		.append( getCodePage() )
		.append("]" )
		;
		return buf.toString();
	}

	protected float getBaselineIncrement( PtocaInfoHolder ptih) {
		// Scales the font height by 7200 over the page resolution, e.g. height 12 at 1440 gives
		// 60.
		return (float) ( getFontHeight() * ( 7200.0 / ptih.getPageResolution() ) );
	}

	
	/**
	 * Computed on first use and cached for the instance's lifetime.
	 */
	private Character spaceCharacterCodepoint = null;
	protected char getSpaceCharacterCodepoint() {
		if ( spaceCharacterCodepoint == null ) {
			char c = 0;
			if (focaCodePage.isEncodingSingleByte())// single-byte code page
				c = (char) focaCodePage.getVSChar();
			else if (focaCodePage.isEncodingDoubleByte())// double-byte code page
				c =  (char) ((focaCodePage.getVSCharSN() << 8) | focaCodePage.getVSChar());
			spaceCharacterCodepoint = new Character( c );
		}
		return spaceCharacterCodepoint.charValue();
	}

	String getDefaultCharacterID() {
		return focaCodePage.getDefCharID();
	}

	public int getUnderscorePosition() {
		return focaCharSet.getFontPosition().uscorePos;
	}

	public float getUnderscoreWidth() {
		return focaCharSet.getFontPosition().uscoreWd;
	}

	/**
	 * Null checks keep this usable for a font whose init() failed before both resources were
	 * loaded.
	 */
	public int getDataSize() {
		int size = 0;
		size += focaCharSet != null ? focaCharSet.getSize() : 0;
		size += focaCodePage != null ? focaCodePage.getSize() : 0;
		return super.getDataSize() + size;
	}

	/**
	 * sorted wildcard font faces from FocaFontFace.properties
	 */
	private static String[] defaultFontFaces = null;
	
	/**
	 * Wildcard code page names from FocaCodepage.properties with the '*' replaced by spaces.
	 * Callers trim them.
	 */
	private static String[] defaultCodepages = null;


	static {
		focaOutlineFontAdapter = new FocaOutlineFontAdapter();
		focaRasterFontAdapter = new FocaRasterFontAdapter();
		focaType1FontAdapter = new FocaType1FontAdapter();

		final Class<FocaFont> c = FocaFont.class;


		{ // load Default Fontfaces
			// The resource is tried by this path and then with an extra leading '/'. A security
			// failure is only logged.
			String d = "/com/belsatro/jadice/format/modca/resources/FocaFontFace.properties";
			InputStream is = null;
			try {
				is = c.getResourceAsStream( d );
			} catch (SecurityException e) {
				LOG.error(ModcaLogMessages.ERROR_LOADING, e, d );
			}
			if ( is == null ) {
				try {
					is = c.getResourceAsStream( "/" + d );
				} catch (SecurityException e) {
					LOG.error(ModcaLogMessages.ERROR_LOADING, e, d );
				}
			}

			try {
				Properties p = new Properties();
				p.load( is );
				Iterator<Object> it = p.keySet().iterator();
				Vector<String> v = new Vector<String>();
				while (it.hasNext()) {
					String key = (String) it.next();
					key = key.trim();
					// Only keys wrapped in '*' count. Underscores become spaces, so "*TIMES_NEW*"
					// becomes " TIMES NEW " before callers trim it.
					if ( key.startsWith("*") && key.endsWith("*") )
						v.add( Strings.replaceAll(Strings.replaceAll( key, "_", " "), "*", " ") );
				}
				String[] r = new String[ v.size() ];
				v.copyInto( r );
				// simple bubble sort of the wildcard font faces
				int N = r.length;
				// Sorts ascending, so parseFontFace() can scan backwards to prefer longer faces.
				for (int i = 1; i < N; i++) {
					for (int j = N-1; i<=j;j--) {
						if( r[j].compareTo(r[j-1]) < 0 ) {
							String X = r[j];
							r[j] = r[j-1];
							r[j-1] = X;
						}
					}
				}
				defaultFontFaces = r;
			} catch (IOException e) {
				LOG.error(ModcaLogMessages.ERROR_LOADING, e, d );
			} finally {
				if ( is != null ) {
					try {
						is.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}


		{ // load Default Codepages	
			String d = "/com/belsatro/jadice/format/modca/resources/FocaCodepage.properties";
			InputStream is = null;
			try {
				is = c.getResourceAsStream( d );
			} catch (SecurityException e) {
				LOG.error(ModcaLogMessages.ERROR_LOADING, e, d );
			}
			if ( is == null ) {
				try {
					is = c.getResourceAsStream( "/" + d );
				} catch (SecurityException e) {
					LOG.error(ModcaLogMessages.ERROR_LOADING, e, d );
				}
			}

			try {
				Properties p = new Properties();
				p.load( is );
				Iterator<Object> i = p.keySet().iterator();
				Vector<String> v = new Vector<String>();
				while (i.hasNext()) {
					String key = (String) i.next();
					key = key.trim();
					// Codepage keys keep underscores. Only the stars become spaces.
					if ( key.startsWith("*") && key.endsWith("*") )
						v.add( Strings.replaceAll( key, "*", " ") );
				}
				String[] r = new String[ v.size() ];
				v.copyInto( r );
				defaultCodepages = r;
			} catch (IOException e) {
				LOG.error(ModcaLogMessages.ERROR_LOADING, e, d );
			} finally {
				if ( is != null ) {
					try {
						is.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}
	}

}
