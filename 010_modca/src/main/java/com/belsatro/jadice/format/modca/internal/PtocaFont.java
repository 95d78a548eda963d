package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.font.FontDescriptor.Style;
import com.belsatro.jadice.document.internal.model.font.IFont;
import com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector;
import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.util.JadicePreferenceHolder;
import com.belsatro.jadice.format.modca.internal.font.FontMapper;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.jadice.format.modca.internal.resource.ReferencedResources;
import com.belsatro.jadice.format.modca.internal.resource.ResourceObject;
import com.belsatro.jadice.format.modca.internal.resource.ResourceRequest;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;
import com.belsatro.util.preferences.PreferenceStoreHolder;
import com.belsatro.util.preferences.PropertiesPreferenceStore;

import java.awt.geom.AffineTransform;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Objects of this class represents a certain font from the PTOCA
 * specification.
 * 
 */
abstract class PtocaFont {

  /**
   * Base for PTOCA fonts. Codepage, rotation and face must be set before validate(). init() needs
   * the page segment for cache lookups and drops it afterwards.
   */
  private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger( PtocaFont.class );

  // common AWT fontfile property store
  protected static final String PTOCA_PROPERTIES_FONTFILE = "ptoca_properties_fontfile";

  // font location inside the property store
  protected static final String FONTFILE_FONT_LOCATION = "FontLocation";

  // font locations (file path or http prefixes)
  private static String[] fontLocations = null;

  static {

    // The bundled Fonts.properties must be registered under this store name before FontLocation is
    // read from it just below.
    PreferenceStoreHolder.addPreferenceStoreByName(
        PTOCA_PROPERTIES_FONTFILE,
        new PropertiesPreferenceStore(
            "/com/belsatro/jadice/format/modca/resources/" + "Fonts.properties",
            PtocaFont.class ) );

    String fontLocs = JadicePreferenceHolder.getInstance().getPreferenceAsString(
        PTOCA_PROPERTIES_FONTFILE,
        FONTFILE_FONT_LOCATION,
        null );

    if( fontLocs != null ) {
      // FontLocation is a semicolon list of prefixes, each trimmed. A prefix is joined to the file
      // name without a separator, so it needs its own trailing slash.
      final StringTokenizer st = new StringTokenizer( fontLocs, ";" );
      fontLocations = new String[st.countTokens()];
      int index = 0;
      while( st.hasMoreElements() ) {
        final String s = (String)st.nextElement();
        fontLocations[index++] = s.trim();
      }
    } else {
      // With no FontLocation the array is empty, so initFontStream never finds a stream and the
      // font comes from FontMapping.
      fontLocations = new String[]{};
    }

  }

  /** the font face name */
  private String fontFace;

  /** the font style */
  private Style fontStyle = Style.PLAIN;

  /** font rotation */
  private int rotation = -1;

  /** code page ID */
  private int codePage = PtocaConstants.UNKNOWN_CODEPAGE_ID;

  /** coded font name */
  private String codedFontName;

  /** char set name */
  private String characterSetName;

  /** code page name */
  private String codepageName;

  /** has triple 84 been found while reading the codepage */
  private boolean hasTriplet84;

  /** a flag, whether this font refers a mapped character in codepage level */
  private boolean isMappedCharacter = false;

  /** vertical font size */
  private float verticalFontSize = -1f;

  /** horizontal font size */
  private float horizontalFontSize = -1f;

  /** the font stream, if the sub class supports embedded fonts */
  private SeekableInputStream fontStream = null;

  /** the resource name, if the font is loaded from a file */
  private String referenceName = null;

  /** the font mapper */
  protected FontMapper fontMapper;

  /** the ReferencedResources */
  protected ReferencedResources referencedResources = new ReferencedResources();

  /** description of the font */
  protected abstract String getFontInfo();

  /**
   * The page segment is kept only until init() completes; it supplies the cache owner and the
   * resource loader.
   */
  protected PtocaFont( final ModcaPageSegment mps ) {
    this.mps = mps;
  }

  /** create the glyph vector through the font adapter */
  protected void createGlyphVector( PtocaInfoHolder pih, char[] codePoints ) throws JadiceException {
    getFontAdapter().createGlyphVector( pih, codePoints );
  }

  /** the font adapter used to create glyph vectors */
  protected abstract PtocaFontAdapter getFontAdapter();

  /** the page segment used at initialization */
  protected ModcaPageSegment mps = null;

  /** the PTOCA font object for subclasses */
  protected IFont font = null;

  /**
   * Obtain the font face name.
   * 
   * @return font face
   */
  protected String getFontFace() {
    return fontFace;
  }

  /**
   * Obtain the font size. If set, the horizontal font size otherwise the
   * vertical font size.
   * 
   * @return requested font size
   */
  protected float getFontSize() {

    // A positive horizontal size wins. For h=0 and v=12 the result is 12. An unset horizontal size
    // (-1) falls back to the vertical one, which may itself still be -1.
    if( horizontalFontSize > 0f ) {
      return horizontalFontSize;
    } else {
      return verticalFontSize;
    }

  }

  /**
   * Obtain the font style.
   * 
   * @return font style
   */
  protected Style getFontStyle() {
    return fontStyle;
  }

  /**
   * Obtain the font rotation.
   * 
   * @return rotation
   */
  protected int getRotation() {
    return rotation;
  }

  /**
   * Obtain the coded font's name.
   * 
   * @return coded font name
   */
  protected String getCodedFontName() {
    return codedFontName;
  }

  /**
   * Obtain the character set name.
   * 
   * @return character set
   */
  protected String getCharacterSetName() {
    return characterSetName;
  }

  /**
   * Obtain the code page name.
   * 
   * @return code page name
   */
  protected String getCodepageName() {
    return codepageName;
  }

  /** a temporary storage for the initBaselineIncrement() method */
  protected float baselineIncrement;

  /**
   * Init the baseline increment
   */
  protected final void initBaselineIncrement() {

    // Fake the Glyphvector to calc the baseline-increment
    JadiceGlyphVector vec = new JadiceGlyphVector( 0f, 0f, getFont(), "X" );
    AffineTransform orientation = new AffineTransform();

    float vertFontSize = getVerticalFontSize();
    float horizFontSize = getHorizontalFontSize();

    // For h=10 and v=12 this gives scale(10, -12). With only a vertical size the scale is uniform.
    // Without a positive vertical size the transform stays identity, and a horizontal-only size is
    // ignored.
    if( vertFontSize > 0f && horizFontSize > 0f ) {
      orientation.concatenate( AffineTransform.getScaleInstance( horizFontSize, -vertFontSize ) );
    } else {
      if( vertFontSize > 0f ) {
        orientation.concatenate( AffineTransform.getScaleInstance( vertFontSize, -vertFontSize ) );
      }
    }

    vec.setTransform( orientation );
    // The increment is the logical height of a sample "X" under the font scale, not a value read
    // from the data.
    baselineIncrement = (float)vec.getLogicalBounds().getHeight();

  }

  /**
   * Obtain the baseline increment.
   * 
   * @param pih
   *          the PtocaInfoHolder instance
   * @return the baseline increment
   */
  protected float getBaselineIncrement( PtocaInfoHolder pih ) {
    // The holder is not used here; subclasses can override to derive the increment from it.
    return this.baselineIncrement;
  }

  /**
   * Check is the font should be rendered as raster image for better output
   * quality. Default is <code>false</code>.
   * 
   * @return <code>true</code> when the font should be rendered as image even
   *         when it is logical and <code>false</code> otherwise.
   */
  protected boolean useRasterRendering() {
    return false;
  }

  /** get the font style for logging purpose */
  protected String getFontStyleDescription() {
    switch( getFontStyle() ) {
      case PLAIN:
        return "PLAIN";
      case BOLD:
        return "BOLD";
      case ITALIC:
        return "PLAIN,ITALIC";
      case BOLD_ITALIC:
        return "BOLD,ITALIC";
      default:
        return "unknown";
    }
  }

  /** get the code page ID */
  protected int getCodePage() {
    return codePage;
  }

  /** set the code page ID */
  protected void setCodePage( int codePage ) {
    this.codePage = codePage;
  }

  /** set the character set name */
  protected void setCharacterSetName( String characterSetName ) {
    this.characterSetName = characterSetName;
  }

  /** set the coded font name */
  protected void setCodedFontName( String codedFontName ) {
    this.codedFontName = codedFontName;
  }

  /** set the code page name */
  protected void setCodepageName( String codepageName ) {
    this.codepageName = codepageName;
  }

  /** set the font face */
  protected void setFontFace( String fontFace ) {
    this.fontFace = fontFace;
  }

  /** set the font style */
  protected void setFontStyle( Style fontStyle ) {
    this.fontStyle = fontStyle;
  }

  /** set the font rotation */
  protected void setRotation( int rotation ) {
    this.rotation = rotation;
  }

  /** validate the font settings */
  protected void validate() throws JadiceException {

    // -1 is the "not set" value for both codepage and rotation, and the fields start at it, so
    // these checks fail until the setters have run.
    if( codePage == PtocaConstants.UNKNOWN_CODEPAGE_ID )
      throw new JadiceException( ModcaLogMessages.PTOCA_MISSING_CP );

    if( rotation == -1 )
      throw new JadiceException( ModcaLogMessages.PTOCA_MISSING_ROTATION );

    if( fontFace == null )
      throw new JadiceException( ModcaLogMessages.PTOCA_MISSING_FF );
  }

  /** has the font triplet 84 data inside */
  protected boolean isHasTriplet84() {
    return this.hasTriplet84;
  }

  /** has the font triplet 84 data inside */
  protected void setHasTriplet84( boolean hasTriplet84 ) {
    this.hasTriplet84 = hasTriplet84;
  }

  /** initialize the font and the baseline increment */
  public void init() throws JadiceException {
    // initFont must run while the page segment is still set, because the stream cache lookup needs
    // it. After the segment is cleared, getResource returns null and the cache helpers do nothing.
    initFont();
    initBaselineIncrement();
    this.mps = null;
  }

  /** get additional whitespace width from the SVI triplet */
  protected int getSpaceIncrement() {
    return 0;
  }

  /** get the resource name, if the font is loaded from a file */
  protected String getReferenceName() {
    return this.referenceName;
  }

  /** set the resource name, if the font is loaded from a file */
  protected void setReferenceName( String referenceName ) {
    this.referenceName = referenceName;
  }

  /** set the font stream */
  protected void setFontStream( SeekableInputStream fontStream ) {
    this.fontStream = fontStream;
  }

  /** get the font stream */
  protected SeekableInputStream getFontStream() {
    return this.fontStream;
  }

  /**
   * Init a font stream (eventually embedded font), when available.
   */
  protected void initFontStream() {

    if( this.fontFace == null )
      return;

    String cacheName = fontFace.toLowerCase();

    // The key has the form "<class name>_Stream[<lower-case face>_<style>]". Subclasses therefore
    // never share a cached stream, and fonts of the same class, face and style do.
    String cacheKey = this.getClass().getName() + "_Stream[" + cacheName + "_" + this.fontStyle + "]";

    // search in the cache
    SeekableInputStream stream = (SeekableInputStream)getCache( mps, cacheKey );

    if( stream != null ) {
      this.fontStream = stream;
      return;
    }

    // filename creation
    final String filename;

    // The suffix picks the Fonts.properties entry; for example face "Courier" with BOLD_ITALIC
    // looks up "courier_BI".
    if( this.fontStyle == Style.PLAIN ) {
      filename = cacheName;
    } else if( this.fontStyle == Style.ITALIC ) {
      filename = cacheName + "_I";
    } else if( this.fontStyle == Style.BOLD ) {
      filename = cacheName + "_B";
    } else if( this.fontStyle == Style.BOLD_ITALIC ) {
      filename = cacheName + "_BI";
    } else {
      filename = cacheName;
    }

    // search in the property store
    final String propFilename = JadicePreferenceHolder.getInstance().getPreferenceAsString(
        PTOCA_PROPERTIES_FONTFILE, filename, null );

    // With no property entry there is no stream, and initFont falls back to FontMapping.
    if( propFilename == null ) {
      return;
    }

    final String fontFilename = propFilename.trim();
    InputStream ip = null;
    for( final String location : fontLocations ) {
      try {
        if( location.toLowerCase().startsWith( "http://" ) ) {
          URL url = new URL( location + fontFilename );
          ip = url.openStream();
        } else {
          ip = new FileInputStream( location + fontFilename );
        }
        if( ip != null ) {
          break;
        }
      } catch( final MalformedURLException e ) {
        if( LOG.isErrorEnabled() ) {
          LOG.error( ModcaLogMessages.PTOCAFONT_ERROR_CREATING_FONT_STREAM, e, new Object[]{ cacheName, this.fontStyle });
        }
      } catch( final IOException e ) {
        if( LOG.isErrorEnabled() ) {
          LOG.error( ModcaLogMessages.PTOCAFONT_ERROR_CREATING_FONT_STREAM, e, new Object[]{ cacheName, this.fontStyle });
        }
      }
    }

    if( ip == null ) {
      if( LOG.isErrorEnabled() ) {
        LOG.error( ModcaLogMessages.PTOCAFONT_FONT_STREAM_NOT_FOUND, new Object[]{ cacheName, this.fontStyle });
      }
      return;
    }

    try {

      List<byte[]> byteList = new ArrayList<byte[]>();
      byte[] buf = new byte[1024 * 64];
      int numBytes = 0;
      int totalBytes = 0;
      // Reads in 64 KiB chunks and trims short reads so the concatenation is exact. Reads of
      // 65536, 65536 and 18928 bytes give totalBytes 150000.
      while( (numBytes = ip.read( buf )) != -1 ) {
        byte[] newBuf;
        if( numBytes < buf.length ) {
          newBuf = new byte[numBytes];
          System.arraycopy( buf, 0, newBuf, 0, newBuf.length );
          buf = newBuf;
        }
        byteList.add( buf );
        buf = new byte[1024 * 64];
        totalBytes += numBytes;
      }
      ip.close();

      byte[] result = new byte[totalBytes];
      int curPos = 0;
      for( int i = 0; i < byteList.size(); i++ ) {
        byte[] curBuf = byteList.get( i );
        System.arraycopy( curBuf, 0, result, curPos, curBuf.length );
        curPos += curBuf.length;
      }
      byteList.clear();
      stream = new MemoryInputStream( result );
      // Cached with its byte length as size, so later fonts of the same class, face and style
      // reuse it. This happens only while a page segment is set.
      putCache( mps, stream, cacheKey, result.length );

    } catch( final IOException e ) {
      if( LOG.isErrorEnabled() ) {
        LOG.error( ModcaLogMessages.PTOCAFONT_ERROR_LOADING_FONT_STREAM, e, new Object[]{ cacheName, this.fontStyle });
      }
    } finally {
      try {
        ip.close();
      } catch( final IOException e ) {
        // ignore
      }
    }

    // If reading failed, the stream stays null and the font is resolved through FontMapping
    // instead.
    this.fontStream = stream;

  }

  /** get the space increment character (codepoint) */
  protected abstract char getSpaceCharacterCodepoint();

  /** true, when the font is an outline font */
  protected abstract boolean isOutlineFont();

  /** true, when the font is a raster font */
  protected abstract boolean isRasterFont();

  /**
   * Init the font from the font stream. If no font stream is set or if the font
   * stream could not be read, an approbiate font from the font mapping will be
   * searched.
   */
  protected final void initFont() {

    // Runs at most once per instance; a font already set is kept.
    if( font != null )
      return;

    // load from stream
    if( font == null ) {
      initFontStream();
      font = loadFontStream();
    }

    // fallback to system fonts by face name
    if( font == null ) {
      // Fallback order: the face as given, then lower case, then upper case, then "dialog". The
      // exception is thrown only when even "dialog" is not found.
      font = FontMapping.findFont( fontFace, fontStyle );
    }

    // fallback to lower case font name
    if( font == null ) {
      font = FontMapping.findFont( fontFace.toLowerCase(), fontStyle );
    }

    // fallback to upper case font name
    if( font == null ) {
      font = FontMapping.findFont( fontFace.toUpperCase(), fontStyle );
    }

    // fallback to logical font dialog !
    if( font == null ) {
      font = FontMapping.findFont( "dialog", fontStyle );
    }

    // exception handling
    if( font == null ) {
      throw new IllegalArgumentException( "Font '" + fontFace + "' not found" );
    }

  }

  /** get the entrie font from this object */
  protected IFont getFont() {
    return font;
  }

  /** init the font from the font stream */
  private IFont loadFontStream() {
    if( fontStream == null ) {
      return null;
    }

    IFont f;
    // A cached stream instance can be handed to several fonts, so loading from it is serialized on
    // the stream itself.
    synchronized( fontStream ) {
      f = FontMapping.loadFont( fontStream );
    }

    /*
     * Do not close inputstream since it might be cached.
     */
    fontStream = null;

    return f;
  }

  /**
   * Gets the given resource.
   */
  final ResourceObject getResource( ResourceRequest request ) throws JadiceException {
    // Returns null once init() has cleared the page segment.
    if( mps != null ) {
      return ModcaUtils.locateResource( request, mps.getNodeSpecifierBRG(), mps.getCacheOwner(), mps
          .getResourceLoader() );
    }
    return null;
  }

  /** put the object in the cache */
  public static final void putCache( ModcaPageSegment mps, Object obj, Object refno, int size ) {
    // Both cache helpers do nothing without a page segment; get then returns null.
    if( mps != null ) {
      ModcaCacheManager.put( mps.getCacheOwner(), refno, obj, size );
    }
  }

  /** get the object from the cache */
  public static final Object getCache( ModcaPageSegment mps, Object refno ) {
    if( mps != null ) {
      return ModcaCacheManager.get( mps.getCacheOwner(), refno );
    }
    return null;
  }

  public boolean isMappedCharacter() {
    return isMappedCharacter;
  }

  public void setMappedCharacter( boolean isMappedCharacter ) {
    this.isMappedCharacter = isMappedCharacter;
  }

  /** returns the vertical position of the underscore rule -- XXX unimplemented */
  public int getUnderscorePosition() {
    return 0;
  }

  /** returns the width of the underscore rule -- XXX unimplemented */
  public float getUnderscoreWidth() {
    return 2f;
  }

  public float getVerticalFontSize() {
    return verticalFontSize;
  }

  public void setVerticalFontSize( float verticalFontSize ) {
    this.verticalFontSize = verticalFontSize;
  }

  public float getHorizontalFontSize() {
    return horizontalFontSize;
  }

  public void setHorizontalFontSize( float horizontalFontSize ) {
    this.horizontalFontSize = horizontalFontSize;
  }

  public int getDataSize() {
    // just some value for cache
    return 1024;
  }

  /** Apply all entries of the given Referenced Resources. */
  public void addReferencedResources( ReferencedResources referencedResources ) {
    ReferencedResources.apply( referencedResources, this.referencedResources );
  }

  /**
   * Sets the font mapper whithin the current PtocaFont object.
   * 
   * @param mapper
   *          the mapper to apply
   */
  public void setFontMapper( FontMapper mapper ) {
    this.fontMapper = mapper;
  }

  public FontMapper getFontMapper() {
    return this.fontMapper;
  }

}
