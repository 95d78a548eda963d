package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.AWTShape;
import com.belsatro.jadice.document.internal.model.Shape;
import com.belsatro.jadice.document.internal.model.font.AbstractGlyphVector;
import com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector;
import com.belsatro.jadice.format.modca.internal.ptoca.PTOCA_Command;
import com.belsatro.jadice.format.modca.internal.ptoca.PTOCA_CommandCode;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Base class for font adapters.
 * 
 */
abstract class PtocaFontAdapter implements PtocaConstants {

  /** create the glyph vectors for the given code points */
  public abstract void createGlyphVector( final PtocaInfoHolder pih, final char[] codePoints )
      throws JadiceException;

  /** find out the font transformation */
  protected AffineTransform getFontTransformation( PtocaInfoHolder pih ) {

    // calculate font transformation
    AffineTransform transformation = new AffineTransform();
    float vertFontSize = pih.getFont().getVerticalFontSize();
    float horizFontSize = pih.getFont().getHorizontalFontSize();

    // Same scaling as PtocaFont.initBaselineIncrement. For h=8 and v=10 it is scale(8, -10). Only
    // a vertical size gives a uniform scale, and neither leaves identity.
    if( vertFontSize > 0 && horizFontSize > 0 ) {
      transformation.concatenate( AffineTransform.getScaleInstance( horizFontSize, -vertFontSize ) );
    } else if( vertFontSize > 0 ) {
      transformation.concatenate( AffineTransform.getScaleInstance( vertFontSize, -vertFontSize ) );
    }

    return transformation;
  }

  /** calculate glyph position */
  protected Point2D getGlyphPosition( PtocaInfoHolder pih ) {

    // calculate position
    float scaling = 1f / pih.getScaleFactor( 72f );
    // Baseline coordinates are divided by the holder's scale factor at 72; with factor 20, 1440
    // becomes 72.
    float xpos = pih.baselineX * scaling;
    float ypos = pih.baselineY * scaling;

    Point2D pos = new Point2D.Float( xpos, ypos );

    // apply corrections
    pih.applyOrientation( pos, getFontTranslateValue( pih ) );

    // create position
    xpos = (float)pos.getX();
    ypos = (float)pos.getY();

    // OK
    return new Point2D.Float( xpos, ypos );
  }

  /** setting common values for font data */
  protected AbstractGlyphVector createAbstractGlyphVector( PtocaInfoHolder pih, char[] codePoints ) {

    // decode input
    char[] chars = decodeCodepoints( pih, codePoints );

    // calculate position
    float scaling = 1f / pih.getScaleFactor( 72f );
    float xpos = pih.baselineX * scaling;
    float ypos = pih.baselineY * scaling;

    Point2D pos = new Point2D.Float( xpos, ypos );

    // apply corrections
    pih.applyOrientation( pos, getFontTranslateValue( pih ) );

    // create position
    xpos = (float)pos.getX();
    ypos = (float)pos.getY();

    // create vector
    JadiceGlyphVector glyphVector = new JadiceGlyphVector( xpos, ypos, pih.getFont().getFont(), new String( chars ) );

    // apply font transformation
    glyphVector.setTransform( getFontTransformation( pih ) );

    // OK
    return glyphVector;
  }

  /**
   * Compute the translate value from the logical bounds of a sample glyph under
   * the current font transformation.
   */
  protected float getFontTranslateValue( PtocaInfoHolder pih ) {

    JadiceGlyphVector eval = new JadiceGlyphVector( 0f, 0f, pih.getFont().getFont(), "X" );

    eval.setTransform( getFontTransformation( pih ) );
    Rectangle2D bounds2D = eval.getLogicalBounds().getBounds2D();

    // t is the bottom of the bounds, so the result equals -2y - height. For y=-9 and height=12:
    // t=3, result 9-3=6.
    double t = bounds2D.getHeight() + bounds2D.getY();
    return (float)((-bounds2D.getY()) - t);
  }

  /** decodes the buffer content and return it */
  char[] decodeCodepoints( PtocaInfoHolder pih, char[] buf ) {
    ModcaEncoding enc = new ModcaEncoding( pih.getFont() );
    return enc.decode( buf );
  }

  /**
   * This method creates a Character for the underlying, inline-wide underscore
   */
  protected void createUnderscore( PtocaInfoHolder pih, Point2D oldPos, Point2D newPos, float yOffset, float lineWidth )
      throws JadiceException {

    // Nothing is drawn unless the holder has underscore turned on.
    if( !pih.isUseUnderscore() ) {
      return;
    }

    // the underscore runs from oldPos to newPos
    float lineLength = (float)(newPos.getX() - oldPos.getX());

    // create line ...
    AWTShape ru = new AWTShape( new Rectangle2D.Double( oldPos.getX(), oldPos.getY() + yOffset, lineLength, lineWidth ),
        Shape.RenderMode.DRAW_AND_FILL_PATH );

    // The rule spans from oldPos to newPos and is placed yOffset below oldPos with height
    // lineWidth.
    pih.addRenderElement( ru );
  }

  /** print debug output */
  String printDebugOutput( PtocaFont tof, char[] cp ) {

    String result = "";

    result += "Font:       '" + tof.getFontInfo() + "'\n";
    result += "Text:       '" + ModcaUtils.decodeCodepoints( tof, cp ) + "'\n";
    result += "Codepoints: '";

    for( int i = 0; i < cp.length; i++ ) {
      result += "0x" + Integer.toHexString( cp[i] );

      if( i + 1 < cp.length ) {
        result += " ";
      }
    }

    result += "'";
    return result;
  }

  /** return true if there is a character at pos and it is the space character */
  public static final boolean isSpaceCharacter( char[] text, char spaceCharacter, int pos ) {
    // A position at or past the end counts as not a space, so the last character is treated as
    // followed by a non-space.
    if( pos < text.length ) {
      if( text[ pos ] == spaceCharacter ) {
        return true;
      }
    }
    return false;
  }

  /** apply SIA */
  public static float applySIA( PtocaInfoHolder pih, char text[], int i, float x, float spaceIncr ) {
    // SIA is not applied when the next character is a space character
    if( pih.getSIA() != 0 ) {
      if( !isSpaceCharacter( text, pih.getFont().getSpaceCharacterCodepoint(), i + 1 ) ) {
        // nor when the next command is an AMI, BLN or RMI command
        PTOCA_Command pc = pih.getSequence().nextCommand();
        // An exhausted command sequence (null) still lets the increment apply.
        if( pc == null
            || (pc.getCode() != PTOCA_CommandCode.AMI && pc.getCode() != PTOCA_CommandCode.BLN && pc.getCode() != PTOCA_CommandCode.RMI) ) {
          x += spaceIncr;
        }
      }
    }
    return x;
  }
}
