package com.belsatro.jadice.annotation.internal.renderer;

import com.belsatro.jadice.annotation.ShapeBasedAnnotation;
import com.belsatro.jadice.annotation.TextAnnotation;
import com.belsatro.jadice.document.internal.model.AWTShape;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.document.internal.model.Shape;
import com.belsatro.jadice.document.internal.model.font.AWTGlyphVector;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.TGASwingUtil;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An extended {@link TextAnnotationRenderer} that provides an additional info text.
 * This info text displays the create or last modify user (tagged as <code>&lt;user&gt;</code>) and date (tagged as <code>&lt;date&gt;</code> or <code>&lt;time&gt;</code>) 
 * of that text annotation. The date that should be shown (current, create or modified date) is chosen by date type parameter
 * whereas the user parameter can display (create or last modified user). 
 * The position of the info text can be specified ( top or bottom) and also other properties like text color or font style are 
 * customizable.
 */
public class TextInfoAnnotationRenderer<T extends TextAnnotation> extends TextAnnotationRenderer<T>
{
  /**
   * Using logger.
   */
  private static final Logger logger = LoggerFactory.getLogger ( TextInfoAnnotationRenderer.class );

  /**
   * Pattern defining the format of the info text<br>
   */
  private static final String INFO_TEXT_PATTERN = "{0} {1,date,MM-dd-yyyy} {1,time,HH:mm:ss}";

  /**
   * Type of date for rendering the info text.
   */
  public static enum InfoDateType
  {
    /**
     * Date type which will create the info text with the create date.
     */
    CREATE,

    /**
     * Date type which will create the info text with the last modify date.
     */
    MODIFY,

    /**
     * Date type which will create the info text with the current date.
     */
    CURRENT
  };

  /**
   * Type of the user responsible for the text annotation.
   */
  public static enum InfoUserType
  {
    /**
     * User type which will create the info text with the creating user.
     */
    CREATE,

    /**
     * User type which will create the info text with the last modify user.
     */
    MODIFY
  };

  /**
   * Specify the positioning of the info text related to the position of the annotation.
   */
  public static enum InfoLayoutConstraint
  {
    /**
     * The info text should be displayed position top of the annotation.
     */
    TOP,

    /**
     * The info text should be displayed position bottom of the annotation.
     */
    BOTTOM
  };

  /**
   * Style of the info text<br>
   * Following styles are possible : 
   * <ul><li>{@link #PLAIN}</li><li>{@link #BOLD}</li><li>{@link #ITALIC}</li><li>{@link #BOLD_ITALIC}</li></ul>
   */
  public static enum InfoTextStyle
  {
    /**
     * The info text will be displayed with plain style.
     */
    PLAIN,

    /**
     * The info text will be displayed with bold style.
     */
    BOLD,

    /**
     * The info text will be displayed with italic style.
     */
    ITALIC,

    /**
     * The info text will be displayed with bold and italic style.
     */
    BOLD_ITALIC;

    /**
     * Maps the enum to the java.awt.Font style flags; BOLD_ITALIC combines both bits (Font.BOLD |
     * Font.ITALIC = 3).
     */
    int getFontStyle ( )
    {
      switch ( this )
      {
        case BOLD:
          return Font.BOLD;
        case ITALIC:
          return Font.ITALIC;
        case BOLD_ITALIC:
          return Font.BOLD | Font.ITALIC;
        case PLAIN:
        default:
          return Font.PLAIN;
      }
    }
  }

  /**
   * Define type of date which should be displayed at the rendered info text.
   */
  private InfoDateType infoDateType = InfoDateType.MODIFY;

  /**
   * Define type of user which should be displayed at the rendered info text.
   */
  private InfoUserType infoUserType = InfoUserType.MODIFY;

  /**
   * Define the position of the rendered info text related to the text annotation position.
   */
  private InfoLayoutConstraint infoLayoutConstraint = InfoLayoutConstraint.TOP;

  /**
   * Define the text style of the info text.
   */
  private InfoTextStyle infoTextStyle = InfoTextStyle.PLAIN;

  /**
   * Define the text color of the info text.
   */
  private Color infoTextColor = Color.BLACK;

  /**
   * Define the font face of the info text.
   */
  private String infoFontFace = "monospaced";

  /**
   * Define the pattern of the info text.
   */
  private final MessageFormat infoTextMessageFormat = new MessageFormat ( INFO_TEXT_PATTERN );

  /**
   * Define the font size of the info text.
   */
  private int infoFontSize = 12;

  /**
   * Enable or disable the rendering of the info text.
   */
  private boolean showInfoText = false;

  @Override
  public synchronized Rectangle2D getBoundingBox ( )
  {
    // Without the info text the bounds stay those of the plain text annotation renderer.
    if ( !isShowInfoText ( ) )
      return super.getBoundingBox ( );

    final ShapeBasedAnnotation annotationToRender = getAnnotationToRender ( );
    final Rectangle2D bounds = annotationToRender.getBounds ( );
    // Example: line width 1 gives a margin of 72 * 1.5 = 108, split as 54 on each side.
    final float margin = 72.0f * (float) ( annotationToRender.getLineWidth ( ) + .5 );
    // The factor 100 matches the scale of 100 used in getInfoTextRenderStructure; twice the font
    // size is reserved for the text line. Example: font size 12 gives 2400.
    final float textOffset = infoFontSize * 100.0f * 2;

    switch ( getInfoLayoutConstraint ( ) )
    {
      // TOP grows the box upward by textOffset, so both y and height change.
      case TOP:
        bounds.setFrame ( //
            bounds.getX ( ) - margin / 2.0f, //
            bounds.getY ( ) - margin / 2.0f - textOffset, //
            bounds.getWidth ( ) + margin, //
            bounds.getHeight ( ) + margin + textOffset );
        break;

      // BOTTOM keeps y and only grows the height downward.
      case BOTTOM:
      default:
        bounds.setFrame ( //
            bounds.getX ( ) - margin / 2.0f, //
            bounds.getY ( ) - margin / 2.0f, //
            bounds.getWidth ( ) + margin, //
            bounds.getHeight ( ) + margin + textOffset );
        break;
    }

    return bounds;
  }

  @Override
  protected List<ModelElement> createRendering ( )
  {
    // An iconified annotation gets only its icon, so shape, text and info text are left out.
    List<ModelElement> listToReturn = new ArrayList<ModelElement> ( 2 );

    if ( getAnnotationToRender ( ).isIconified ( ) )
    {
      listToReturn.add ( getIconifiedRenderStructure ( ) );
    }
    else
    {
      listToReturn.add ( getShapeRenderStructure ( ) );

      // We may be on an awt-thread or not.
      if ( TGASwingUtil.isEventDispatchThread ( ) )
      {
        listToReturn.add ( getTextRenderStructure ( ) );

        if ( isShowInfoText ( ) )
          listToReturn.add ( getInfoTextRenderStructure ( ) );
      }
      else
      {
        // invokeAndWait blocks until the event dispatch thread has added the text parts, so the
        // list is complete when it is returned.
        TGASwingUtil.invokeAndWait ( new Runnable ( )
        {
          @Override
          public void run ( )
          {
            listToReturn.add ( getTextRenderStructure ( ) );

            if ( isShowInfoText ( ) )
              listToReturn.add ( getInfoTextRenderStructure ( ) );
          }
        } );
      }
    }

    return listToReturn;
  }

  /**
   * Creates the {@link Container} that holds the logic model of the info text
   * 
   * @return the info text container or <code>null</code> if the info text is not shown
   */
  protected Container getInfoTextRenderStructure ( )
  {
    // Callers may get null here and must check for it.
    if ( !isShowInfoText ( ) )
      return null;

    // define the font
    Font font = new Font ( getInfoFontFace ( ), getInfoTextStyle ( ).getFontStyle ( ), getInfoFontSize ( ) );
    // A null transform means identity; antialiasing and fractional metrics are both on.
    FontRenderContext frc = new FontRenderContext ( null, true, true );

    // generate a glyph vector
    String text = getInfoText ( );
    GlyphVector glVector = font.createGlyphVector ( frc, text.toCharArray ( ) );
    final AWTGlyphVector glyphVector = new AWTGlyphVector ( 0.5f, 0.5f, font.getSize2D ( ), glVector, text
        .toCharArray ( ), null );

    // create the text shape
    Container textShape = new Container ( "TextInfoContent" );
    textShape.setPaints ( getInfoTextColor ( ) );
    textShape.add ( glyphVector );

    // create the background shape
    Rectangle2D textBounds = glVector.getLogicalBounds ( );

    // check that the info text is not wider than the text annotation itself
    Rectangle2D annoBounds = getRealAnnoBounds ( );
    // The info text is laid out unscaled and later scaled by 100, so the annotation width is
    // divided by 100 to be in the same units.
    double maxTextWidth = annoBounds.getWidth ( ) / 100.0;

    Container background = new Container ( "TextInfoBackground" );
    background.setStrokingPaint ( Color.BLACK );
    background.setNonStrokingPaint ( Color.create ( getAnnotationToRender ( ).getFillColor ( ) ) );
    background.setStroke ( new BasicStroke ( 0.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND ) );

    // The clip is exactly as wide as the annotation, so a longer info text is cut off at its right
    // edge.
    AWTShape contentClip = new AWTShape ( new Rectangle2D.Double ( textBounds.getX ( ), textBounds.getY ( ), maxTextWidth,
        textBounds.getHeight ( ) ), Shape.RenderMode.DRAW_AND_FILL_PATH );

    // The 0.25 inset and 0.5 shrink keep the 0.5 wide stroke, which reaches 0.25 beyond its path,
    // inside the clip rectangle.
    background.add ( new AWTShape ( new Rectangle2D.Double ( textBounds.getX ( ) + 0.25, textBounds.getY ( ) + 0.25,
        maxTextWidth - 0.5, textBounds.getHeight ( ) - 0.5 ), Shape.RenderMode.FILL_PATH ) );
    background.add ( new AWTShape ( new Rectangle2D.Double ( textBounds.getX ( ) + 0.25, textBounds.getY ( ) + 0.25,
        maxTextWidth - 0.5, textBounds.getHeight ( ) - 0.5 ), Shape.RenderMode.DRAW_PATH ) );

    // positioning the background correctly
    AffineTransform tx = AffineTransform.getScaleInstance ( 100.0, 100.0 );
    // This translation is applied after the scale, so the origin is divided by 100 to land on the
    // annotation's page position.
    tx.translate ( annoBounds.getX ( ) / 100.0, annoBounds.getY ( ) / 100.0 );

    switch ( getInfoLayoutConstraint ( ) )
    {
      case TOP:
        // Moves the text so its bottom edge (y + height of the logical bounds) sits on the
        // annotation's top edge.
        tx.translate ( 0, -textBounds.getY ( ) - textBounds.getHeight ( ) );
        break;

      case BOTTOM:
        // Moves down by the annotation height, then by the negative top of the logical bounds, so
        // the top of the text meets the annotation's bottom edge.
        tx.translate ( 0, annoBounds.getHeight ( ) / 100.0 );
        tx.translate ( 0, -textBounds.getY ( ) );
        break;
    }

    Container container = new Container ( "TextInfo" );
    container.setTransformation ( tx );
    container.setClipPath ( contentClip );
    // The background is added before the text content.
    container.add ( background );
    container.add ( textShape );

    return container;
  }

  private Rectangle2D getRealAnnoBounds ( )
  {
    final TextAnnotation annotationToRender = getAnnotationToRender ( );
    Rectangle2D annoBound = annotationToRender.getBounds ( );

    // Only a painted border widens the bounds; otherwise the annotation bounds are used as they
    // are.
    if ( annotationToRender.isLinePainted ( ) )
    {
      // enlarge the bounds by the painted line width
      float margin = 72.0F * annotationToRender.getLineWidth ( );
      // Half the margin goes to each side. Example: line width 2 gives 144, so 72 each way.
      annoBound = new Rectangle2D.Double ( annoBound.getX ( ) - margin / 2.0f, annoBound.getY ( ) - margin / 2.0f,
          annoBound.getWidth ( ) + margin, annoBound.getHeight ( ) + margin );
    }

    return annoBound;
  }

  private Date getInfoDate ( )
  {
    Date infoDate;

    // MODIFY and any unlisted type use the last modified date.
    switch ( getInfoDateType ( ) )
    {
      case CURRENT:
        infoDate = new Date ( );
        break;

      case CREATE:
        infoDate = super.getAnnotationToRender ( ).getCreatedAt ( );
        break;

      case MODIFY:
      default:
        infoDate = super.getAnnotationToRender ( ).getLastModifiedAt ( );
        break;
    }

    // A missing date falls back to the current time, so the pattern always receives a date.
    if ( infoDate == null )
      infoDate = new Date ( );

    return infoDate;
  }

  private String getInfoUser ( )
  {
    String infoUser;

    // MODIFY and any unlisted type use the last modifying user.
    switch ( getInfoUserType ( ) )
    {
      case CREATE:
        infoUser = super.getAnnotationToRender ( ).getCreatedBy ( );
        break;

      case MODIFY:
      default:
        infoUser = super.getAnnotationToRender ( ).getLastModifiedBy ( );
        break;
    }

    // A missing user is shown as "unknown".
    if ( infoUser == null )
      infoUser = "unknown";

    return infoUser;
  }

  private String getInfoText ( )
  {
    // The argument order must match the pattern: index 0 is the user, index 1 the date.
    return infoTextMessageFormat.format ( new Object[]
    { getInfoUser ( ), getInfoDate ( ) } );
  }

  /**
   * Determine if the info text should be rendered.
   */
  public boolean isShowInfoText ( )
  {
    return showInfoText;
  }

  /**
   * Enable or disable the rendering of an info text.
   * 
   * @param show
   */
  public void setShowInfoText ( boolean show )
  {
    this.showInfoText = show;
  }

  /**
   * Get the date used for the info text.
   */
  public InfoDateType getInfoDateType ( )
  {
    return infoDateType;
  }

  /**
   * Set the date used for the info text.
   * 
   * @param infoDateType
   */
  public void setInfoDateType ( InfoDateType infoDateType )
  {
    // The enum setters reject null instead of keeping the old value.
    if ( infoDateType == null )
      throw new NullPointerException ( "infoDateType must not be null." );

    this.infoDateType = infoDateType;
  }

  /**
   * Get the user used for the info text.
   */
  public InfoUserType getInfoUserType ( )
  {
    return infoUserType;
  }

  /**
   * Set the user used for the info text
   * 
   * @param infoUserType
   */
  public void setInfoUserType ( InfoUserType infoUserType )
  {
    if ( infoUserType == null )
      throw new NullPointerException ( "infoUserType must not be null." );

    this.infoUserType = infoUserType;
  }

  /**
   * Get where info text should be rendered at the text annotation.
   */
  public InfoLayoutConstraint getInfoLayoutConstraint ( )
  {
    return infoLayoutConstraint;
  }

  /**
   * Set the position of the info text.
   * 
   * @param infoLayoutConstraint
   */
  public void setInfoLayoutConstraint ( InfoLayoutConstraint infoLayoutConstraint )
  {
    if ( infoLayoutConstraint == null )
      throw new NullPointerException ( "infoLayoutConstraint must not be null." );

    this.infoLayoutConstraint = infoLayoutConstraint;
  }

  /**
   * Get the text color of the info text.
   */
  public Color getInfoTextColor ( )
  {
    return infoTextColor;
  }

  /**
   * Set the color of the info text.
   * 
   * @param color
   */
  public void setInfoTextColor ( java.awt.Color color )
  {
    if ( color == null )
      throw new NullPointerException ( "infoTextColor must not be null." );
    // The AWT color is converted into the model Color type used by the render structure.
    this.infoTextColor = Color.create ( color );
  }

  /**
   * Get the text style of the info text.
   */
  public InfoTextStyle getInfoTextStyle ( )
  {
    return infoTextStyle;
  }

  /**
   * Set the style of the info text.
   * 
   * @param infoTextStyle
   */
  public void setInfoTextStyle ( InfoTextStyle infoTextStyle )
  {
    if ( infoTextStyle == null )
      throw new NullPointerException ( "infoTextStyle must not be null." );

    this.infoTextStyle = infoTextStyle;
  }

  /**
   * Get the font face of the info text.
   */
  public String getInfoFontFace ( )
  {
    return infoFontFace;
  }

  /**
   * Set the face of the info text
   * 
   * @param fontFace
   */
  public void setInfoFontFace ( String fontFace )
  {
    // null restores the default face instead of being rejected.
    this.infoFontFace = fontFace == null ? "monospaced" : fontFace;
  }

  /**
   * Get the font size of the info text.
   */
  public int getInfoFontSize ( )
  {
    return infoFontSize;
  }

  /**
   * Set the size of the info text.
   * 
   * @param fontSize
   */
  public void setInfoFontSize ( int fontSize )
  {
    // A zero or negative size falls back to the default of 12.
    this.infoFontSize = fontSize <= 0 ? 12 : fontSize;
  }

  /**
   * Get the info text pattern used for the info text
   */
  public String getInfoTextPattern ( )
  {
    return infoTextMessageFormat.toPattern ( );
  }

  /**
   * Define the info text pattern for the info text.<br>
   * The pattern is based on the {@link MessageFormat} rules.<br>
   * Possible pattern entries: <br>
   * <ul>
   * <li>&lt;user&gt; for the user which could be configured by {@link #setInfoUserType(InfoUserType)}</li>
   * <li>&lt;date&gt; or &lt;time&gt; for the date which could be configured by {@link #setInfoDateType(InfoDateType)}</li>
   * </ul>
   * 
   * @param infoTextPattern
   */
  public void setInfoTextPattern ( String infoTextPattern )
  {
    if ( infoTextPattern == null )
      throw new NullPointerException ( "infoTextPattern must not be null." );

    // replace placeholders with message format entries
    String messageFormatPattern = infoTextPattern.replace ( "<user>", "{0}" );
    messageFormatPattern = messageFormatPattern.replace ( "<date>", "{1,date}" );
    messageFormatPattern = messageFormatPattern.replace ( "<time>", "{1,time}" );

    try
    {
      // MessageFormat rejects a malformed pattern by throwing; the default pattern is then applied
      // again so the format stays usable.
      infoTextMessageFormat.applyPattern ( messageFormatPattern );
    }
    catch ( Exception e )
    {
      logger.error ( "Given info text pattern: " + infoTextPattern + " is invald. Apply default pattern.", e );
      infoTextMessageFormat.applyPattern ( INFO_TEXT_PATTERN );
    }
  }
}
