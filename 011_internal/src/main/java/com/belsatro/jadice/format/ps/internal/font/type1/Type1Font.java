/*
 * Builds a Type 1 outline font from a parsed PostScript font dictionary and serves glyph outlines,
 * metrics and bounds from it. The constructor pulls the FontInfo, Private and CharStrings
 * dictionaries and the Subrs and OtherSubrs arrays out of the font dictionary. It numbers glyphs
 * in CharStrings iteration order and wraps one user dictionary entry so that a /FlxProc can be
 * supplied on demand. A glyph is made by decrypting its charstring with lenIV, running it through
 * a charstring parser and interpreter that use this font's operator tables, and mapping the
 * resulting path and advance through the FontMatrix. Parsed glyphs are cached by name. Glyph IDs
 * taken by the OutlineFont methods index the CharStrings order, not the Encoding.
 */
package com.belsatro.jadice.format.ps.internal.font.type1;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.codec.ZInflaterInputStream;
import com.belsatro.jadice.document.internal.fontmgr.ByteArrayFontStreamReference;
import com.belsatro.jadice.document.internal.fontmgr.FontStreamReference;
import com.belsatro.jadice.document.internal.model.font.FontDescriptor;
import com.belsatro.jadice.document.internal.model.font.FontStyle;
import com.belsatro.jadice.document.internal.model.font.GlyphIDResolver;
import com.belsatro.jadice.document.internal.model.font.OutlineFont;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.ps.internal.GraphicsState;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.cmap.StandardEncoding;
import com.belsatro.jadice.format.ps.internal.font.FontMessages;
import com.belsatro.jadice.format.ps.internal.font.NameBasedGlyphIDResolver;
import com.belsatro.jadice.format.ps.internal.font.type1.msg.Type1FontMessages;
import com.belsatro.jadice.format.ps.internal.objects.PSArrayObject;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNullObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.operators.PSOperator;
import com.belsatro.util.base.Strings;
import com.belsatro.util.base.collections.IntHashtable;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The font implementation for Adobe Type1 fonts.
 */
public class Type1Font implements OutlineFont {

    private static final QualifiedLogger LOGGER = LoggerFactory.getQualifiedLogger(Type1Font.class);

    /**
     * Keys for looking up entries in the PostScript font, FontInfo and Private dictionaries, each
     * created once.
     */
    public static final PSNameObject CHARSTRING_DICT_NAME = PSUtils.getNameFromString("CharStrings");
    public static final PSNameObject FONTINFO_DICT_NAME = PSUtils.getNameFromString("FontInfo");
    public static final PSNameObject PRIVATE_DICT_NAME = PSUtils.getNameFromString("Private");
    public static final PSNameObject METRICS_DICT_NAME = PSUtils.getNameFromString("Metrics");
    public static final PSNameObject FONTBBOX_DICT_NAME = PSUtils.getNameFromString("FontBBox");

    public static final PSNameObject SUBRS_ENTRY_NAME = PSUtils.getNameFromString("Subrs");
    public static final PSNameObject OTHER_SUBRS_ENTRY_NAME = PSUtils.getNameFromString("OtherSubrs");
    public static final PSNameObject LENIV_ENTRY_NAME = PSUtils.getNameFromString("lenIV");
    public static final PSNameObject FONTMATRIX_ENTRY_NAME = PSUtils.getNameFromString("FontMatrix");
    public static final PSNameObject ENCODING_ENTRY_NAME = PSUtils.getNameFromString("Encoding");
    public static final PSNameObject ISFIXEDPITCH_ENTRY_NAME = PSUtils.getNameFromString("isFixedPitch");
    public static final PSNameObject WEIGHT_ENTRY_NAME = PSUtils.getNameFromString("Weight");
    public static final PSNameObject ITALIC_ANGLE_ENTRY_NAME = PSUtils.getNameFromString("ItalicAngle");
    public static final PSNameObject FAMILY_NAME_ENTRY_NAME = PSUtils.getNameFromString("FamilyName");
    public static final PSNameObject FULL_NAME_ENTRY_NAME = PSUtils.getNameFromString("FullName");
    public static final PSNameObject FONT_NAME_ENTRY_NAME = PSUtils.getNameFromString("FontName");
    public static final PSNameObject STDHW_ENTRY_NAME = PSUtils.getNameFromString("StdHW");
    public static final PSNameObject STDVW_ENTRY_NAME = PSUtils.getNameFromString("StdVW");
    /**
     * Key that LazyFlxDictionary compares requested keys against before supplying the supplemented
     * Flex procedure.
     */
    public static final PSNameObject FLXPROC_ENTRY_NAME = PSUtils.getNameFromString("/FlxProc");

    /**
     * Fallback glyph name, used when a charstring is missing or an encoding slot is empty or out
     * of range.
     */
    public static final PSNameObject NOTDEF_CHAR_NAME = PSUtils.getNameFromString(".notdef");

    /**
     * Stays null until setType1SourceProvider is called, and getType1Source dereferences it.
     */
    private Type1SourceProvider sourceProvider;

    /**
     * This is the fonts main dictionary.
     */
    private final PSDictionaryObject fontDictionary;

    /**
     * Dictionary holding all entries * contained in FontInfo.
     */
    private final PSDictionaryObject fontInfoDictionary;

    /**
     * Dictionary holding all charstrings of this font.
     */
    private final PSDictionaryObject charStringsDictionary;

    /**
     * The font's private dictionary.
     */
    private final PSDictionaryObject privateDictionary;

    /**
     * User dicts found in PostScript file.
     */
    private final PSDictionaryObject userDictEntries;

    /**
     * Holds all subroutines of this font.
     */
    private final PSArrayObject subroutinesArray;

    /**
     * Holds all other subroutines found in this font.
     */
    private final PSArrayObject otherSubroutinesArray;

    /**
     * Holds the Type1FontOperations valid for this font, keyed by opCode.
     */
    private final IntHashtable<PSOperator> type1FontSingleByteOperations;

    /**
     * Holds the Type1FontOperations valid for this font, keyed by opCode.
     */
    private final IntHashtable<PSOperator> type1FontDoubleByteOperations;

    /**
     * Holds pre parsed characters as glyph objects. Keyed by name.
     * 
     */
    private final HashMap<String, Type1Glyph> charStringsObjectDictionary;

    // caching
    private AffineTransform fontMatrix;
    /**
     * Volatile so the double-checked locking in getMaximumBounds publishes the fully built union
     * rectangle.
     */
    private volatile Rectangle2D maximumBounds;

    /**
     * The index is the glyph ID, filled in CharStrings iteration order by the constructor, and
     * glyphIDsByName is its exact inverse.
     */
    private final String[] glyphNamesByID;
    private final Map<String, Integer> glyphIDsByName;

    /**
     * Built over the same name array, so the IDs it resolves agree with glyphNamesByID.
     */
    private final GlyphIDResolver glyphIDResolver;

    /**
     * Decodes a type 1 charstring in place and strips the initial random sequence.
     * 
     * @param charstring
     *            the encrypted charstring
     * @param lenIv
     *            the length of the initial random sequence, may be negative (for no encryption)
     * @return the decoded char string (might be the same array)
     */
    public static byte[] decodeCharString(final byte[] charstring, final int lenIv) {
        // When lenIv is negative, the input array is returned untouched.
        byte[] result = charstring;
        if (Type1Font.isCharStringEncrypted(lenIv)) {
            // Decrypts the caller's array in place over its whole length, so the input bytes are
            // overwritten.
            CiphertextDecoder.decode(charstring, 0, charstring.length, CiphertextDecoder.CHARSTRING_INITIAL_SEED);

            // With lenIv 0 the decrypted array itself is returned; with lenIv 4 on a 10-byte
            // charstring, a 6-byte copy of bytes 4 to 9 is returned.
            if (lenIv > 0) {
                result = Arrays.copyOfRange(charstring, lenIv, charstring.length);
            }
        }
        return result;
    }

    /**
     * @param lenIv
     *            length of initial random sequence
     * @return true if the charstring is encrypted
     */
    private static boolean isCharStringEncrypted(final int lenIv) {
        // negative lenIv means no encryption
        return lenIv >= 0;
    }

    /**
     * Constructor.
     * 
     * @param fontDict
     *            the font dictionary of this font
     * @param userDict
     *            a list of user dictionaries of this font
     */
    Type1Font(final PSDictionaryObject fontDict, final PSDictionaryObject userDict) {
        // The casts assume that FontInfo, Private and CharStrings hold dictionaries and that Subrs
        // and OtherSubrs hold arrays.
        this.fontDictionary = fontDict;
        this.fontInfoDictionary = (PSDictionaryObject) fontDict.getValue(Type1Font.FONTINFO_DICT_NAME);
        this.privateDictionary = (PSDictionaryObject) fontDict.getValue(Type1Font.PRIVATE_DICT_NAME);
        this.charStringsDictionary = (PSDictionaryObject) fontDict.getValue(Type1Font.CHARSTRING_DICT_NAME);
        this.subroutinesArray = (PSArrayObject) privateDictionary.getValue(Type1Font.SUBRS_ENTRY_NAME);
        this.otherSubroutinesArray = (PSArrayObject) privateDictionary.getValue(Type1Font.OTHER_SUBRS_ENTRY_NAME);

        // Both operator tables are built for this instance and are later handed to every
        // Type1CharStringParser this font creates.
        this.type1FontSingleByteOperations = Type1FontOperations.getSingleByteOperations(this);
        this.type1FontDoubleByteOperations = Type1FontOperations.getDoubleByteOperations(this);

        this.userDictEntries = userDict;

        // The dictionary stored under this name in the user dictionary is copied into a
        // LazyFlxDictionary, which is put back under the same key. Interpreters given
        // userDictEntries then see the wrapper in place of the original.
        final PSNameObject flxProcDictNameObject = PSUtils.getNameFromString("1183615869");

        PSDictionaryObject flxProcDictDict = (PSDictionaryObject) userDict.getValue(flxProcDictNameObject);

        userDict.addEntry(flxProcDictNameObject, new LazyFlxDictionary(flxProcDictDict));

        this.charStringsObjectDictionary = new HashMap<String, Type1Glyph>();

        // Sized to the number of CharStrings entries. The loop below gives the first name iterated
        // ID 0, the next ID 1, and so on.
        this.glyphNamesByID = new String[charStringsDictionary.length()];
        this.glyphIDsByName = new HashMap<String, Integer>(charStringsDictionary.length());
        int glyphIdx = 0;
        for (Iterator iter = charStringsDictionary.iterator(); iter.hasNext();) {

            final Map.Entry entry = (Map.Entry) iter.next();
            final String charName = ((PSNameObject) entry.getKey()).toString();
            this.glyphNamesByID[glyphIdx] = charName;
            this.glyphIDsByName.put(charName, glyphIdx);
            glyphIdx++;
        }

        this.glyphIDResolver = new NameBasedGlyphIDResolver(this.glyphNamesByID);
    }

    void setType1SourceProvider(Type1SourceProvider sourceProvider) {
        this.sourceProvider = sourceProvider;
    }

    public Type1Source getType1Source() {
        // A JadiceException from the provider is logged and turned into null, which
        // createFontStreamReference treats as having no stream.
        try {
            return sourceProvider.get();
        } catch (JadiceException e) {
            LOGGER.error(Type1FontMessages.FAILED_TO_RETRIEVE_SOURCE, e);
            return null;
        }
    }

    /**
     * This {@link PSDictionaryObject} adds the {@literal /FlxProc} procedure if it was not defined
     *
     * @see Type1Supplements#FLXPROC
     */
    private class LazyFlxDictionary extends PSDictionaryObject {

        /**
         * Copies every entry of the wrapped dictionary, so later additions to the wrapper do not
         * touch the original.
         */
        LazyFlxDictionary(PSDictionaryObject flxDict) {
            Iterator iterator = flxDict.iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                addEntry((PSObject) entry.getKey(), (PSObject) entry.getValue());
            }
        }

        @Override
        public PSObject getValue(PSObject key) {
            PSObject value = super.getValue(key);

            // Only a missing /FlxProc lookup is supplemented. The supplement is stored on first
            // use, so later lookups hit the stored entry. If Type1Supplements has no FLXPROC, null
            // is returned as before.
            if (value == null && FLXPROC_ENTRY_NAME.equals(key) && Type1Supplements.FLXPROC != null) {
                addEntry(FLXPROC_ENTRY_NAME, Type1Supplements.FLXPROC);

                value = Type1Supplements.FLXPROC;
            }

            return value;
        }
    }

    @SuppressWarnings("boxing")
    IntHashtable<PSOperator> getSingleByteFontOperations() {
        return this.type1FontSingleByteOperations;
    }

    @SuppressWarnings("boxing")
    IntHashtable<PSOperator> getDoubleByteFontOperations() {
        return this.type1FontDoubleByteOperations;
    }

    /**
     * @return the value of the lenIV entry of the private dictionary or the default (4) if no value is specified.
     */
    private int getLenIV() {
        // Read on every call, with no caching. A negative value makes decodeCharString skip
        // decryption.
        final PSObject lenIv = privateDictionary.getValue(LENIV_ENTRY_NAME);
        if (lenIv == null) {
            return 4;
        } else {
            return PSUtils.getInteger(lenIv).getInteger();
        }
    }

    /**
     * @return the fonts charstrings dictionary
     */
    public PSDictionaryObject getCharStringsDictionary() {
        return charStringsDictionary;
    }

    /**
     * @param charCode
     *            the encoded character id
     * @return the character by its code
     */
    private Type1Glyph getCharacter(final int charCode) {
        // charCode is a glyph ID, meaning a position in CharStrings order, not an encoding code.
        return getCharacter(this.glyphNamesByID[charCode]);
    }

    /**
     * Maps an encoding code to a glyph name through getEncoding rather than through the
     * CharStrings order.
     */
    public PSNameObject getCharacterName(final int charCode) {
        PSArrayObject encoding = getEncoding();
        // For example, code 300 with a 256-entry encoding gives .notdef.
        if (charCode < 0 || charCode >= encoding.length()) {
            return NOTDEF_CHAR_NAME;
        }

        PSObject charNameObj = encoding.getObject(charCode);

        // A missing or PostScript null slot also gives .notdef. Any other slot is cast as a name.
        if (null == charNameObj || charNameObj instanceof PSNullObject) {
            return NOTDEF_CHAR_NAME;
        } else {
            return (PSNameObject) charNameObj;
        }
    }

    /**
     * @param charName
     *            the decoded character name
     * @return the character (name) as glyph object
     */
    public Type1Glyph getCharacter(final PSNameObject charName) {
        // The name bytes are read as UTF-8 so the key matches the String keys of the glyph cache.
        return getCharacter(Strings.utf8String(charName.getData()));
    }

    /**
     * some simple cache lookup if the character already has been parsed, will be processed.
     * 
     * @param charName
     *            the name of the character to be processed
     * @return the processed glyph object
     */
    public synchronized Type1Glyph getCharacter(final String charName) {
        // Synchronized because the cache is a plain HashMap, and a glyph is interpreted at most
        // once per name.
        Type1Glyph character = charStringsObjectDictionary.get(charName);
        if (character == null) {

            PSNameObject charNameObj = PSUtils.getNameFromString(charName);

            byte[] charData = getCharStringRawData(charNameObj);

            // An unknown name is drawn with the .notdef charstring, but the glyph is cached under
            // the requested name and carries that name.
            if (charData == null) {
                charData = getCharStringRawData(NOTDEF_CHAR_NAME);
            }

            final Type1CharStringParser parser = new Type1CharStringParser(charData, this.getSingleByteFontOperations(),
                    this.getDoubleByteFontOperations());
            final Type1CharStringInterpreter charDataProcessor = new Type1CharStringInterpreter(parser, this.userDictEntries);
            // The font dictionary goes on the interpreter's dictionary stack, so lookups made
            // during interpretation can resolve font entries.
            charDataProcessor.dictStackPush(getFontDictionary());

            charDataProcessor.process();

            final GraphicsState gs = charDataProcessor.getGraphicsState();

            final AffineTransform fontMatrix = getFontMatrixTransform();
            // Converts the path from charstring units to text space. With the default 0.001
            // matrix, an advance of 500 becomes 0.5.
            Shape shape = fontMatrix.createTransformedShape(gs.getPath());
            // Width and height are treated as one advance vector, so a skewed or rotated
            // FontMatrix can give a nonzero height.
            double[] widthAndHeight = { gs.getWidth(), gs.getHeight() };
            // deltaTransform rather than transform, so any FontMatrix translation is not added to
            // the advance vector.
            fontMatrix.deltaTransform(widthAndHeight, 0, widthAndHeight, 0, 1);

            character = new Type1Glyph(charName, shape, (float) widthAndHeight[0], (float) widthAndHeight[1]);

            charStringsObjectDictionary.put(charName, character);
        }
        return character;
    }

    /**
     * Same interpretation as getCharacter, but it returns the path in charstring units with no
     * FontMatrix applied and no caching.
     */
    Shape getCharacterPath(final String charName) {
        PSNameObject charNameObj = PSUtils.getNameFromString(charName);

        byte[] charData = getCharStringRawData(charNameObj);

        if (charData == null) {
            charData = getCharStringRawData(NOTDEF_CHAR_NAME);
        }

        final Type1CharStringParser parser = new Type1CharStringParser(charData, this.getSingleByteFontOperations(),
                this.getDoubleByteFontOperations());
        final Type1CharStringInterpreter charDataProcessor = new Type1CharStringInterpreter(parser, this.userDictEntries);
        charDataProcessor.dictStackPush(getFontDictionary());

        charDataProcessor.process();

        final GraphicsState gs = charDataProcessor.getGraphicsState();
        return gs.getPath();
    }

    /**
     * @return the encoding specified in the font dictionary. If none was specified the {@link StandardEncoding} is returned.
     */
    public PSArrayObject getEncoding() {
        // An Encoding array of length zero is treated as absent, so StandardEncoding is used.
        final PSArrayObject encoding = (PSArrayObject) fontDictionary.getValue(ENCODING_ENTRY_NAME);

        if (null != encoding && encoding.length() > 0) {
            return encoding;
        }

        return StandardEncoding.getInstance();
    }

    /**
     * @return the fonts defined FontMatrix
     */
    public PSArrayObject getFontMatrix() {
        // May return null, and getFontMatrixTransform handles that case.
        return (PSArrayObject) fontDictionary.getValue(FONTMATRIX_ENTRY_NAME);
    }

    /**
     * @param charName
     *            name of the needed charstring (raw)
     * @return an <code>Array</code> containing the raw data of the desired CharString. If it doesn't exist, null is
     *         returned.
     */
    private byte[] getCharStringRawData(final PSNameObject charName) {
        // Returns null only when the name is absent from CharStrings, and lenIV is read again on
        // each call.
        final PSObject charNameObj = charStringsDictionary.getValue(charName);
        if (charNameObj == null) {
            return null;
        } else {

            return decodeCharString(PSUtils.getString(charNameObj).getBytes(), getLenIV());
        }
    }

    /**
     * @param index
     *            the index of the subr in this array
     * @return the raw string data of the desired Subroutine
     */
    byte[] getSubrsByIndex(final int index) {
        // A missing slot gives null, while a PostScript null slot gives an empty array, so callers
        // can tell the two apart.
        final PSObject result = subroutinesArray.getObject(index);
        if (result == null) {
            return null;
        }

        if (result instanceof PSNullObject) {
            return new byte[0];
        }

        // We have to consider the 'random sequence' prefix, since
        // the decoder does not obtain this information directly
        return decodeCharString(PSUtils.getString(result).getBytes(), getLenIV());
    }

    /**
     * @param index
     *            the index of the subr in this array
     * @return the array of PostScript objects of the desired subroutine, falling back to the supplemented OtherSubrs if
     *         the font's entry is empty.
     */
    PSArrayObject getOtherSubrsByIndex(final int index) {
        // If the font's OtherSubrs entry at this index is empty, the supplemented entry at the
        // same index is used instead, when one exists.
        PSArrayObject otherSubrs = PSUtils.getArray(otherSubroutinesArray.getObject(index));

        if (otherSubrs.length() == 0 && Type1Supplements.OTHERSUBRS != null) {
            otherSubrs = PSUtils.getArray(Type1Supplements.OTHERSUBRS.getObject(index));
        }

        return otherSubrs;
    }

    /**
     * @return the font's (main) dictionary
     */
    public PSDictionaryObject getFontDictionary() {
        return fontDictionary;
    }

    // ====================== OUTLINEFONT =====================

    @Override
    @SuppressWarnings("boxing")
    public FontDescriptor getDescriptor() {
        // The weight is lowercased with Locale.ROOT, so "SemiBold" or "Black" gives bold. A
        // missing weight gives the empty string, which is not bold.
        final String weight = fontInfoDictionary.getString(WEIGHT_ENTRY_NAME, "").toLowerCase(Locale.ROOT);
        final boolean isBold = weight.contains("bold") || weight.contains("black");
        // Any nonzero angle counts as italic, for example -12.
        final boolean isItalic = getItalicAngle() != 0;
        final boolean monospace = fontInfoDictionary.getBoolean(ISFIXEDPITCH_ENTRY_NAME, false);

        // FontName comes from the main dictionary and the family and full names from FontInfo,
        // each defaulting to "unknown".
        return new FontDescriptor(new FontStyle(isBold, isItalic, false, monospace, false),
                fontInfoDictionary.getString(FAMILY_NAME_ENTRY_NAME, "unknown"),
                fontDictionary.getString(FONT_NAME_ENTRY_NAME, "unknown"),
                fontInfoDictionary.getString(FULL_NAME_ENTRY_NAME, "unknown"));
    }

    /**
     * @return the defined italic angle
     */
    public float getItalicAngle() {
        return fontInfoDictionary.getNumber(ITALIC_ANGLE_ENTRY_NAME, 0.0f);
    }

    public Rectangle2D getGlyphLogicalBounds(final int charID) {
        // Computed first, which on first use parses every glyph in the font.
        final Rectangle2D maximumBounds = getMaximumBounds();
        Type1Glyph ps1GlyphInformation = getCharacter(charID);

        final GlyphMetrics glyphMetrics = getGlyphMetrics(charID);
        Rectangle2D glyphMetricsBounds = glyphMetrics.getBounds2D();
        Rectangle2D glyphShapeBounds = ps1GlyphInformation.getShape().getBounds2D();
        // The metric bounds have zero width only when the outline is empty and the advance is
        // zero, since getGlyphMetrics otherwise falls back to the advance box.
        if (glyphMetricsBounds.getWidth() == 0.0) {
            return new Rectangle(); // just a space
        }

        // the logical bounds cover the origin, the glyph outline and the advance horizontally
        // and the maximum bounds of the font vertically
        float minX = Math.min((float) glyphMetricsBounds.getX(), 0);
        // For example, metric bounds from x 50 to 450 with an advance of 500 give minX 0 and maxX
        // 500, so the box is 500 wide.
        float maxX = Math.max(Math.max((float) glyphMetricsBounds.getMaxX(), (float) glyphShapeBounds.getMaxX()),
                glyphMetrics.getAdvanceX());

        return new Rectangle2D.Float(minX, (float) maximumBounds.getY(), maxX - minX, (float) maximumBounds.getHeight());
    }

    public Rectangle2D getMaximumBounds() {
        // Double-checked locking, so the union over all glyphs is built once. getCharacter locks
        // the same monitor, which is reentrant.
        if (maximumBounds == null) {
            synchronized (this) {
                if (maximumBounds == null) {
                    Rectangle2D glyphBounds = null;
                    for (Iterator characterIter = charStringsDictionary.iterator(); characterIter.hasNext();) {
                        Map.Entry next = (Map.Entry) characterIter.next();
                        Rectangle2D bb = getCharacter((PSNameObject) next.getKey()).getShape().getBounds2D();
                        if (null == glyphBounds) {
                            // Cloned so that adding later bounds does not change the first glyph's
                            // own bounds object.
                            glyphBounds = (Rectangle2D) bb.clone();
                        } else {
                            glyphBounds.add(bb);
                        }
                    }

                    // An empty CharStrings dictionary leaves an empty rectangle at the origin.
                    if (null == glyphBounds) {
                        glyphBounds = new Rectangle();
                    }

                    maximumBounds = glyphBounds;
                }
            }
        }

        return maximumBounds;
    }

    public Rectangle2D getGlyphVisualBounds(int charID) {
        // Tight outline bounds in text space, already transformed by the FontMatrix.
        return getCharacter(charID).getShape().getBounds2D();
    }

    public GlyphMetrics getGlyphMetrics(int charID) {

        Type1Glyph ps1GlyphInfo = getCharacter(charID);

        Rectangle2D glyphBounds = ps1GlyphInfo.getShape().getBounds2D();

        // An empty outline, such as a space, gets a box from the origin to its advance, for
        // example 0.25 wide and 0 high.
        if (glyphBounds.isEmpty()) {
            glyphBounds = new Rectangle2D.Float(0, 0, ps1GlyphInfo.getWidth(), ps1GlyphInfo.getHeight());
        }

        // The advance is the transformed width computed in getCharacter.
        return new GlyphMetrics(ps1GlyphInfo.getWidth(), glyphBounds, GlyphMetrics.STANDARD);
    }

    public Shape getOutline(final int charID) {
        return getCharacter(charID).getShape();
    }

    public FontStreamReference createFontStreamReference() throws IOException {
        // Stays null when no source or stream is available.
        FontStreamReference result = null;

        Type1Source src = getType1Source();
        if (src != null) {
            SeekableInputStream source = src.getSource();
            if (source != null) {
                // Locks the stream so that concurrent users do not interleave with this seek and
                // read. The original position is restored afterwards.
                synchronized (source) {
                    long oldPosition = source.getStreamPosition();

                    long length = source.length();
                    // For an inflater stream, the buffer is sized from the wrapped source's length
                    // instead.
                    if ((Object) source instanceof ZInflaterInputStream) {
                        length = ((ZInflaterInputStream) (Object) source).getSource().length();
                    }

                    byte[] buff = new byte[(int) length];

                    source.seek(0);
                    source.readFully(buff);
                    source.seek(oldPosition);

                    // The PostScript name from the descriptor becomes the alias of the byte-array
                    // reference.
                    String aliasName = getDescriptor().getPostscriptName();
                    result = new ByteArrayFontStreamReference(aliasName, buff);
                }
            }
        }

        return result;
    }

    public AffineTransform getFontMatrixTransform() {
        // Built once and cached, and it falls back to a uniform 0.001 scale when the matrix is
        // missing or malformed.
        if (null == fontMatrix) {
            final PSArrayObject fontMatrixP = getFontMatrix();

            if (fontMatrixP != null) {
                // Lengths other than 4 or 6 are logged and replaced by the default scale.
                if (fontMatrixP.length() != 6 && fontMatrixP.length() != 4) {
                    LOGGER.error(FontMessages.TYPE1_ILLEGAL_FONT_MATRIX);
                    fontMatrix = AffineTransform.getScaleInstance(0.001d, 0.001d);
                } else {
                    // Entries follow the PostScript order [a b c d tx ty], which matches the order
                    // AffineTransform takes its arguments. A 4-entry array sets only a, b, c and
                    // d, leaving translation at 0, so [0.002 0 0 0.002] gives a scale of 0.002.
                    // Null entries keep their default.
                    double[] matrix = { 0.001d, 0d, 0d, 0.001d, 0d, 0d };
                    for (int i = 0; i < fontMatrixP.length(); i++) {
                        final PSObject ith_matrix_entry = fontMatrixP.getObject(i);
                        if (ith_matrix_entry != null) {
                            matrix[i] = PSUtils.getNumber(ith_matrix_entry).getDouble();
                        }
                    }
                    fontMatrix = new AffineTransform(matrix);
                }

            } else {
                fontMatrix = AffineTransform.getScaleInstance(0.001d, 0.001d);
            }
        }
        return fontMatrix;
    }

    public AffineTransform getTransform() {
        // A fresh identity transform on each call; all font scaling is done through the
        // FontMatrix.
        return new AffineTransform();
    }

    public int getGlyphID(String glyphName) {
        // Returns the CharStrings position of the name.
        Integer result = this.glyphIDsByName.get(glyphName);

        if (null != result) {
            return result.intValue();
        } else {
            // unknown glyph names map to the .notdef glyph
            final Integer defaultCharID = this.glyphIDsByName.get(NOTDEF_CHAR_NAME.toString());
            return defaultCharID.intValue();
        }
    }

    public String getGlyphName(int glyphID) {
        // Returns the glyph's name, which equals glyphNamesByID at that ID because glyphs are
        // cached under that name.
        return getCharacter(glyphID).getName();
    }

    public int[] getGlyphIDs(String characterName) {
        // Delegates to a resolver built over the CharStrings order.
        return this.glyphIDResolver.resolveGlyphIDs(characterName);
    }
}
