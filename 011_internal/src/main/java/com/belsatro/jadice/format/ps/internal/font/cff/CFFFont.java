/*
 * Builds glyph outlines and metrics for one font of a Compact Font Format set and serves them
 * through the OutlineFont interface. The constructor parses the charstrings, the private
 * dictionary with its local subroutines, the charset, the encoding and the font matrix from one
 * top dictionary. getGlyph interprets a charstring on first request, scales its path and advance
 * by the font matrix and caches the result. Bounds, metrics and outline queries all go through
 * that cache. getMaximumBounds and createFontStreamReference are the only lazily built state
 * guarded by locks.
 */
package com.belsatro.jadice.format.ps.internal.font.cff;

import com.belsatro.jadice.document.internal.fontmgr.ByteArrayFontStreamReference;
import com.belsatro.jadice.document.internal.fontmgr.FontStreamReference;
import com.belsatro.jadice.document.internal.model.font.FontDescriptor;
import com.belsatro.jadice.document.internal.model.font.FontStyle;
import com.belsatro.jadice.document.internal.model.font.OutlineFont;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.ps.internal.GraphicsState;
import com.belsatro.util.base.collections.IntHashtable;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CFFFont implements OutlineFont {

  /**
   * Glyphs keyed by glyph index and filled only by getGlyph, so each index is interpreted at most
   * once; fallback entries that reuse glyph 0 are stored under their own index too.
   */
  private final IntHashtable<CFFGlyph> cache = new IntHashtable<CFFGlyph>();
  
	private final SeekableInputStream src;

	private final TopDictIndex.TopDict topDict;
	private final CharStringsIndex charStringIndex;
	private final PrivateDict privateDict = new PrivateDict();
	private final SubrIndex subrIndex;
	private final CFFEncoding encoding;
	private final CFFCharset charset;
	private final int charstringType;
	private final SubrIndex globalSubrIndex;
	/**
	 * Font matrix from the top dictionary, or a 0.001 scale when none is given; getGlyph applies
	 * it to every outline and advance, so glyph geometry is in text-space units rather than
	 * charstring units.
	 */
	private final AffineTransform m_1000thTransform;

  /**
   * Union of all glyph bounds, built on first use; volatile so the double-checked lock in
   * getMaximumBounds publishes a fully built rectangle.
   */
  private volatile Rectangle2D maximumBounds;

	CFFFont(TopDictIndex.TopDict topDict, SeekableInputStream src, StringIndex stringIndex, SubrIndex gsubrIndex) throws IOException {
		this.src = src;
		this.topDict = topDict;
		
		this.globalSubrIndex = gsubrIndex;
		
		this.charstringType = this.topDict.getCharstringType();
    // Charstrings are parsed before the charset and encoding, because both are created from this
    // index.
    this.charStringIndex = new CharStringsIndex();
    this.charStringIndex.parse(this.topDict.getCharStrings(), src);

    this.subrIndex = new SubrIndex();
    long[] privatePosition = this.topDict.getPrivate();
    if (privatePosition != null) {
      // The private position holds the size at [0] and the offset at [1]; the Subrs operand is
      // relative to the private dictionary, so a dictionary at 1000 with Subrs 200 reads the subr
      // index at 1200. Without a Private or Subrs entry the subr index stays unparsed.
      this.privateDict.parse(privatePosition[1], privatePosition[0], src);

      Number[] subrTable = privateDict.getDictionary().get("Subrs");
      if (subrTable != null) {
        long subrOffset = subrTable[0].longValue() + privatePosition[1];
        this.subrIndex.parse(subrOffset, src);
      }
    }

    this.charset = CFFCharset.create(this.topDict.getCharset(), src, this.charStringIndex, stringIndex);
    this.encoding = CFFEncoding.create(this.topDict.getEncoding(), src, this.charStringIndex,
        stringIndex, this.charset);

    Number[] matrixValues = this.topDict.get("FontMatrix");
    if (matrixValues == null) {
      this.m_1000thTransform = AffineTransform.getScaleInstance(0.001, 0.001);
    } else {
      // Missing or null entries stay 0; AffineTransform reads the six values in the order m00,
      // m10, m01, m11, m02, m12.
      float[] matrix = new float[6];
      for (int k = 0; k < matrixValues.length; k++)
        matrix[k] = (matrixValues[k] != null) ? matrixValues[k].floatValue() : 0.0f;
      this.m_1000thTransform = new AffineTransform(matrix);
    }
	}

	public CFFEncoding getEncoding() {
		return this.encoding;
	}

	public CFFCharset getCharset() {
		return this.charset;
	}

  public CharStringsIndex getCharStringsIndex() {
    return charStringIndex;
  }

	int getNumGlyphs() {
		return this.charStringIndex.getCount();
	}

	SubrIndex getSubrIndex() {
		return this.subrIndex;
	}

	private CFFGlyph getGlyph(int index) {
	  CFFGlyph glyph = cache.get(index);
	  
	  if(glyph == null) {
  		// Null when the index is at or beyond the number of charstrings.
  		byte[] charString = this.charStringIndex.getType2CharString(index);
  		if (charString != null) {
  			// A fresh operator map per glyph binds endchar and the two subroutine calls to this
  			// font's own local and global subr indexes.
  			IntHashtable operatorMap = new IntHashtable();
  			// endchar
  			operatorMap.put(14, new CFFEndcharOperation(getCharStringsIndex(), getCharset()));
  			// callsubr
  			if (this.subrIndex != null)
  				operatorMap.put(10, SubrOperators.CALLSUBR(this.subrIndex, this.charstringType));
  			// callgsubr
  			if (this.globalSubrIndex != null)
  				operatorMap.put(29, SubrOperators.CALLGSUBR(this.globalSubrIndex, this.charstringType));

  			Type2CharStringParser parser = new Type2CharStringParser(charString, operatorMap, null);
  			Type2CharStringInterpreter parseResult = new Type2CharStringInterpreter(parser);
  			GraphicsState gstate = parseResult.getGraphicsState();
  			
  			float width = 0;
  			// A width in the charstring is relative to nominalWidthX, e.g. 50 with a nominal 450
  			// gives 500; without one the glyph takes defaultWidthX.
  			if (!gstate.isWidthInitialized()) {
  				width = getPrivateDict().getDefaultWidthX();
  			} else {
  				width = gstate.getWidth() + getPrivateDict().getNominalWidthX();
  			}
  			
  			float height = gstate.getHeight();
  			GeneralPath charPath = gstate.getPath();
  			AffineTransform m_Transform = getFontMatrix();
  			
  			Shape trShape = m_Transform.createTransformedShape(charPath);
  			float[] newSize = new float[] { width, height };
  			// The (width, height) pair is transformed as a point, so under the default matrix an
  			// advance of 500 becomes 0.5; a translation in the font matrix would shift it as well.
  			m_Transform.transform(newSize, 0, newSize, 0, 1);
  			
  			width = newSize[0];
  			height = newSize[1];
  			
  			glyph = new CFFGlyph(getGlyphName(index), trShape, width, height);
  		} else {
  		  // Index 0 without a charstring becomes an empty zero-size .notdef; any other missing
  		  // index reuses glyph 0.
  		  if(index == 0) {
  		    glyph = new CFFGlyph(".notdef", new EmptyShape(), 0, 0);
  		  } else {
  		    glyph = getGlyph(0);
  		  }
  		}
  		
  		cache.put(index, glyph);
	  }
	  
	  return glyph;
	}

	public AffineTransform getFontMatrix() {
		return this.m_1000thTransform;
	}

	public String getGlyphName(int glyphId) {
		return getCharset().getNameByGID(glyphId);
	}

	public float getCharacterWidthForGlyphId(int glyphId) {
		return getGlyph(glyphId).getWidth();
	}

	/**
	 * Returns the PrivateDict assigned to this font. It is the default (and
	 * currently only) private dictionary for this topDict.
	 * 
	 * @return privateDict
	 */
	public PrivateDict getPrivateDict() {
		return this.privateDict;
	}

	/**
	 * Returns the charstring type used to encode the cff font.
	 * 
	 * @return the charstring type as given by the top dict
	 */
	int getCharstringType() {
		return this.charstringType;
	}

	/**
	 * Returns true if this topDict is marked as a synthetic topDict
	 * 
	 * @return true if this topDict is marked as a synthetic topDict, otherwise
	 *         false
	 */
	boolean isSyntheticFont() {
		return this.topDict.get("SyntheticBase") != null;
	}

	/**
	 * Determines whether this font is a CID font.
	 * 
	 * @return true if it is a CID font, false otherwise
	 */
	public boolean isCidFont() {
		return this.topDict.get("CIDFontName") != null || this.topDict.get("") != null;
	}

  public Rectangle2D getMaximumBounds() {
    if (maximumBounds == null) {
      synchronized (this) {
        if (maximumBounds == null) {
          Rectangle2D joinedMaximumBounds = null;
          int glyphCount = this.charStringIndex.getCount();

          for (int i = 0; i < glyphCount; i++) {
            CFFGlyph glyph = getGlyph(i);
            Rectangle2D glyphBounds = glyph.getShape().getBounds2D();

            // The first bounds are cloned so that add() never mutates a glyph's own bounds object,
            // which EmptyShape returns as a shared field.
            if (null == joinedMaximumBounds)
              joinedMaximumBounds = (Rectangle2D) glyphBounds.clone();
            else
              joinedMaximumBounds.add(glyphBounds);
          }

          // A font without glyphs yields an empty rectangle at the origin.
          if (null == joinedMaximumBounds)
            joinedMaximumBounds = new Rectangle();
          
          this.maximumBounds = joinedMaximumBounds;
        }
      }
    }
    
    return this.maximumBounds;
  }

	@Override
	public FontDescriptor getDescriptor() {
		String weight = this.topDict.getWeight().toLowerCase();
		// Bold is detected by substring in the lowercased weight, so "Extra Bold" and "Black" both
		// count; any non-zero italic angle counts as italic.
		boolean bold = weight.contains("bold") || weight.contains("black");
		boolean italic = this.topDict.getItalicAngle() != 0;
		boolean fixedPitch = this.topDict.isFixedPitch();

		return new FontDescriptor(new FontStyle(bold, italic, false, fixedPitch, false), this.topDict.getFamilyName(),
				this.topDict.getPostScript(), this.topDict.getFullName());
	}
	
  /**
   * Horizontal extent runs from min(metric x, 0) to the largest of metric maxX, shape maxX and
   * advance; vertical extent comes from the font-wide maximum bounds, so every glyph shares one
   * line height. E.g. metric bounds 0.05..0.45 with advance 0.5 give x 0, width 0.5.
   */
  public Rectangle2D getGlyphLogicalBounds(int gid) {
    Rectangle2D maxBounds = getMaximumBounds();
    
    CFFGlyph glyph = getGlyph(gid);
    GlyphMetrics glyphMetrics = glyph.getMetrics();
    
    Rectangle2D metricBounds = glyphMetrics.getBounds2D();
    Rectangle2D shapeBounds = glyph.getShape().getBounds2D();
    
    // Zero-width metric bounds give an empty rectangle.
    if (metricBounds.getWidth() == 0)
      return new Rectangle();
    
    float x = (float) metricBounds.getX();
    x = Math.min(x, 0);
    
    float maxX = (float) metricBounds.getMaxX();
    maxX = Math.max(maxX, (float) shapeBounds.getMaxX());
    maxX = Math.max(maxX, glyphMetrics.getAdvanceX());
    
    float width = maxX - x;
    float y = (float) maxBounds.getY();
    float height = (float) maxBounds.getHeight();
    
    return new Rectangle2D.Float(x, y, width, height);
  }
  
  public Rectangle2D getGlyphVisualBounds(int gid) {
    CFFGlyph glyph = getGlyph(gid);
    return glyph.getShape().getBounds2D();
  }
  
  public GlyphMetrics getGlyphMetrics(int gid) {
    return getGlyph(gid).getMetrics();
  }
  
  /**
   * A new identity each call, since outlines are already in font-matrix space.
   */
  public AffineTransform getTransform() {
    return new AffineTransform();
  }
  
  public Shape getOutline(int gid) {
    return getGlyph(gid).getShape();
  }
  
  /**
   * One interpreted glyph: its transformed outline, its advance as width and its height, with
   * metrics built lazily from these.
   */
  private static class CFFGlyph {
    private final String name;
    private final Shape shape;
    private final float width;
    private final float height;
    
    private GlyphMetrics metrics;

    CFFGlyph(String name, Shape shape, float width, float height) {
      this.name = name;
      this.shape = shape;
      this.width = width;
      this.height = height;
    }
    
    public String getName() {
      return this.name;
    }
    
    public Shape getShape() {
      return this.shape;
    }
    
    public float getWidth() {
      return this.width;
    }
    
    public float getHeight() {
      return this.height;
    }
    
    public GlyphMetrics getMetrics() {
      // Glyphs with empty outlines, such as spaces, use a box from the origin spanning width and
      // height so the metrics still carry the advance.
      if(null == this.metrics) {
        Rectangle2D bounds = shape.getBounds2D();
        
        if(bounds.isEmpty())
          bounds = new Rectangle2D.Float(0, 0, width, height);
        
        this.metrics = new GlyphMetrics(this.width, bounds, GlyphMetrics.STANDARD);
      }
      
      return this.metrics;
    }
  }

  @Override
  public FontStreamReference createFontStreamReference() throws IOException {
    if (src != null) {
      synchronized (src) {
        // Under the stream lock the whole stream is copied byte by byte from position 0, then the
        // previous position is restored so other readers of the shared stream are not disturbed;
        // without a stream the result is null.
        long ps = src.getStreamPosition();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        src.seek(0);

        int read;
        while ((read = src.read()) != -1)
          bos.write(read);

        src.seek(ps);

        String psn = getDescriptor().getPostscriptName();
        return new ByteArrayFontStreamReference(psn, bos.toByteArray());
      }
    }

    return null;
  }

  @Override
  public int[] getGlyphIDs(String charSequence) {
    return charset.getGlyphIDResolver().resolveGlyphIDs(charSequence);
  }
}
