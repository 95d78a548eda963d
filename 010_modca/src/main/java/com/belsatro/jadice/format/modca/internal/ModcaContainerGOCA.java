/*
 * Turns a MO:DCA graphics object into model elements. init first calls makeGOCA, which joins the
 * drawing-order bytes of every GAD field and reads the object-area, placement and
 * graphics-descriptor values into fields. It then builds the page transform from those values and
 * has createElements interpret the orders one by one. While interpreting, a GocaElements instance
 * holds all drawing state: colour, line, pattern, marker, arc, character and image attributes,
 * plus an area being built. Its open child container collects shapes until an attribute change or
 * the end of the data flushes it into this container. Every GOCA coordinate goes through map,
 * which reads the window fields, so makeGOCA must run before anything draws.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Resolution;
import com.belsatro.jadice.document.internal.model.AWTShape;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.document.internal.model.Paint;
import com.belsatro.jadice.document.internal.model.Shape;
import com.belsatro.jadice.document.internal.model.renderable.BiLevelRable;
import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.RoundRectangle2D;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * The descriptor values are kept as fields because map, marker sizing, text scaling, stroke width
 * and image scaling all read them during interpretation. They hold meaningful values only after
 * makeGOCA has run.
 */
class ModcaContainerGOCA extends ModcaContainer implements GocaConstants {
  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(ModcaContainerGOCA.class);

  /**
   * Filled by makeGOCA from the OBD triplets: resolutions are two-byte values divided by ten,
   * sizes are three-byte signed values. init compares them with the window extent to choose the
   * drawing resolution.
   */
  private int obd_XRES;
  private int obd_YRES;
  private int obd_XSIZE;
  private int obd_YSIZE;

  /**
   * Filled by makeGOCA from the OBP data: positions are three-byte signed values and the two
   * reference values are unsigned 16-bit. init uses the positions as a translation and passes the
   * reference values to ModcaUtils.parseRotation.
   */
  private int obp_XPOS;
  private int obp_YPOS;
  private int obp_ORI_REFX;
  private int obp_ORI_REFY;

  /**
   * Resolutions are stored divided by ten. The four window edges are signed 16-bit values. map
   * subtracts XLWIND from x and subtracts y from YTWIND, so these two edges fix the origin of
   * every drawn shape.
   */
  private int gdd_XRES;
  private int gdd_YRES;
  private int gdd_XLWIND;
  private int gdd_XRWIND;
  private int gdd_YBWIND;
  private int gdd_YTWIND;

  /**
   * GSCOL, GSECOL and GSPCOL replace this colour and flush. createContainer copies it into each
   * new child, and GEIMG uses it for bilevel images.
   */
  private class DrawAttributes {
    /**
     * Default: Black
     */
    Color color = Color.BLACK;
  }

  /**
   * Holds the pattern symbol last set by GSPT. addElement reads it only for shapes added while an
   * area is active, to choose between fill, outline or dropping the shape. GOCA_BSEG resets it to
   * PATTERN_DEFAULT. That value is neither no-fill nor blank, so areas in a new segment are
   * filled.
   */
  private class PatternAttributes {
    // Pattern types as used in format
    static final int PATTERN_DEFAULT    = 0x00;
    static final int PATTERN_NO_FILL    = 0x0F;
    static final int PATTERN_SOLID_FILL = 0x10;
    static final int PATTERN_BLANK      = 0x40;

    // The pattern attribute
    int symbol = PATTERN_SOLID_FILL;

    PatternAttributes() {
    }
  }

  /**
   * Holds the symbol last set by GSMT. The marker orders call getMarker once per point and
   * isFilled to choose the render mode.
   */
  private class MarkerAttributes {
    // Marker types as used in format
    static final int MARKER_DEFAULT            = 0x00;
    static final int MARKER_CROSS              = 0x01;
    static final int MARKER_PLUS               = 0x02;
    static final int MARKER_DIAMOND            = 0x03;
    static final int MARKER_SQUARE             = 0x04;
    static final int MARKER_6_POINT_STAR       = 0x05;
    static final int MARKER_8_POINT_STAR       = 0x06;
    static final int MARKER_DIAMOND_FILLED     = 0x07;
    static final int MARKER_SQUARE_FILLED      = 0x08;
    static final int MARKER_DOT                = 0x09;
    static final int MARKER_SMALL_CIRCLE       = 0x0A;
    static final int MARKER_BLANK              = 0x40;

    // The marker symbol attribute
    int markerSymbol = MARKER_DEFAULT;

    MarkerAttributes() {
    }

    /**
     * Returns true if a filled marker is set.
     *
     * @return true iff a filled marker is set
     */
    boolean isFilled() {
      // Only the filled diamond, the filled square and the dot count as filled. Every other
      // symbol, including unknown codes, is drawn as an outline.
      switch (markerSymbol) {
        case MARKER_DIAMOND_FILLED:
        case MARKER_SQUARE_FILLED:
        case MARKER_DOT:
          return true;
        default:
          return false;
      }
    }

    /**
     * Return a path with the current marker shape placed at the specified position.
     *
     * @param aX X-position in goca system
     * @param aY Y-position in goca system
     *
     * @return NOT NULL GeneralPath of the marker symbol
     */
    GeneralPath getMarker(double aX, double aY) {
      // Even-odd winding, with moveTo starting each separate stroke, so crossing bars in cross and
      // star markers stay separate line segments.
      GeneralPath p = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
      // Scales the template, whose coordinates run from -100 to 100, by the X resolution alone for
      // both axes. Example: gdd_XRES 720 gives 0.75 * 0.5 = 0.375, so a square marker spans plus
      // or minus 37.5 GOCA units around the point.
      float unit = .75f * (gdd_XRES / 1440f);
      switch (markerSymbol) {
        case MARKER_SQUARE:
        case MARKER_SQUARE_FILLED: {
          // Each corner is offset in GOCA space first and mapped on its own, so the Y flip in map
          // applies per point and the shape stays centred on the mapped position.
          Point2D s = map(-100 * unit + aX, 100 * unit + aY);
          p.moveTo((float) s.getX(), (float) s.getY());
          s = map(100 * unit + aX, 100 * unit + aY);
          p.lineTo((float) s.getX(), (float) s.getY());
          s = map(100 * unit + aX, -100 * unit + aY);
          p.lineTo((float) s.getX(), (float) s.getY());
          s = map(-100 * unit + aX, -100 * unit + aY);
          p.lineTo((float) s.getX(), (float) s.getY());
          p.closePath();
          break;
        }
        // Two diagonals drawn as separate subpaths; nothing is closed, so the cross is never
        // filled.
        case MARKER_CROSS: {
          Point2D s = map(-100 * unit + aX, 100 * unit + aY);
          p.moveTo((float) s.getX(), (float) s.getY());
          s = map(100 * unit + aX, -100 * unit + aY);
          p.lineTo((float) s.getX(), (float) s.getY());
          s = map(-100 * unit + aX, -100 * unit + aY);
          p.moveTo((float) s.getX(), (float) s.getY());
          s = map(100 * unit + aX, 100 * unit + aY);
          p.lineTo((float) s.getX(), (float) s.getY());
          break;
        }
        // A vertical and a horizontal bar through the centre, each its own subpath.
        case MARKER_PLUS: {
          Point2D s = map(0 * unit + aX, 100 * unit + aY);
          p.moveTo((float) s.getX(), (float) s.getY());
          s = map(0 * unit + aX, -100 * unit + aY);
          p.lineTo((float) s.getX(), (float) s.getY());
          s = map(-100 * unit + aX, 0 * unit + aY);
          p.moveTo((float) s.getX(), (float) s.getY());
          s = map(100 * unit + aX, 0 * unit + aY);
          p.lineTo((float) s.getX(), (float) s.getY());
          break;
        }
        // A vertical bar plus two diagonals at 85 template units, giving three lines through the
        // centre and six points.
        case MARKER_6_POINT_STAR: {
          Point2D s = map(0 * unit + aX, 100 * unit + aY);
          p.moveTo((float) s.getX(), (float) s.getY());
          s = map(0 * unit + aX, -100 * unit + aY);
          p.lineTo((float) s.getX(), (float) s.getY());
          s = map(-85 * unit + aX, 85 * unit + aY);
          p.moveTo((float) s.getX(), (float) s.getY());
          s = map(85 * unit + aX, -85 * unit + aY);
          p.lineTo((float) s.getX(), (float) s.getY());
          s = map(-85 * unit + aX, -85 * unit + aY);
          p.moveTo((float) s.getX(), (float) s.getY());
          s = map(85 * unit + aX, 85 * unit + aY);
          p.lineTo((float) s.getX(), (float) s.getY());
          break;
        }
        // A closed four-point path, so the filled variant can be filled through
        // DRAW_AND_FILL_PATH.
        case MARKER_DIAMOND:
        case MARKER_DIAMOND_FILLED: {
          Point2D s = map(-100 * unit + aX, 0 * unit + aY);
          p.moveTo((float) s.getX(), (float) s.getY());
          s = map(0 * unit + aX, 100 * unit + aY);
          p.lineTo((float) s.getX(), (float) s.getY());
          s = map(100 * unit + aX, 0 * unit + aY);
          p.lineTo((float) s.getX(), (float) s.getY());
          s = map(0 * unit + aX, -100 * unit + aY);
          p.lineTo((float) s.getX(), (float) s.getY());
          p.closePath();
          break;
        }
        // The plus marker's two bars plus both diagonals: four lines through the centre.
        case MARKER_8_POINT_STAR: {
          Point2D s = map(0 * unit + aX, 100 * unit + aY);
          p.moveTo((float) s.getX(), (float) s.getY());
          s = map(0 * unit + aX, -100 * unit + aY);
          p.lineTo((float) s.getX(), (float) s.getY());
          s = map(-100 * unit + aX, 0 * unit + aY);
          p.moveTo((float) s.getX(), (float) s.getY());
          s = map(100 * unit + aX, 0 * unit + aY);
          p.lineTo((float) s.getX(), (float) s.getY());
          s = map(-85 * unit + aX, 85 * unit + aY);
          p.moveTo((float) s.getX(), (float) s.getY());
          s = map(85 * unit + aX, -85 * unit + aY);
          p.lineTo((float) s.getX(), (float) s.getY());
          s = map(-85 * unit + aX, -85 * unit + aY);
          p.moveTo((float) s.getX(), (float) s.getY());
          s = map(85 * unit + aX, 85 * unit + aY);
          p.lineTo((float) s.getX(), (float) s.getY());
          break;
        }
        // Ellipse2D takes its upper-left corner. The GOCA point (-100, +100) relative to the
        // centre maps to the upper-left in AWT space because map flips Y, and the 200-unit
        // diameter then centres the circle on the point.
        case MARKER_SMALL_CIRCLE: {
          Point2D s = map(-100 * unit + aX, +100 * unit + aY);
          PathIterator pathIter = new Ellipse2D.Double(s.getX(), s.getY(), 200 * unit, 200 * unit).getPathIterator(null);
          p.append(pathIter, false);
          break;
        }
        case MARKER_DOT: {
          // Same construction as the small circle at half the size: upper-left at (-50, +50) and a
          // 100-unit diameter.
          Point2D s = map(-50 * unit + aX, +50 * unit + aY);
          PathIterator pathIter = new Ellipse2D.Double(s.getX(), s.getY(), 100 * unit, 100 * unit).getPathIterator(null);
          p.append(pathIter, false);
          break;
        }
        // A blank marker returns an empty path, so an AWTShape with no geometry is still added for
        // each point.
        case MARKER_BLANK: {
          // ignore
          break;
        }
        // Default and every unrecognised code share the cross geometry.
        case MARKER_DEFAULT:
        default:
          Point2D s = map(-100 * unit + aX, 100 * unit + aY);
          p.moveTo((float) s.getX(), (float) s.getY());
          s = map(100 * unit + aX, -100 * unit + aY);
          p.lineTo((float) s.getX(), (float) s.getY());
          s = map(-100 * unit + aX, -100 * unit + aY);
          p.moveTo((float) s.getX(), (float) s.getY());
          s = map(100 * unit + aX, 100 * unit + aY);
          p.lineTo((float) s.getX(), (float) s.getY());
      }
      return p;
    }
  }

  /**
   * lineWidth changes only through GocaElements.setLineWidth, which flushes the child so the next
   * shapes get a new stroke. lineType is written directly by GSLT.
   */
  private class LineAttributes {
    // Line types as used in format
    static final int LINE_DOTTED        = 0x01;
    static final int LINE_SHORT_DASHED  = 0x02;
    static final int LINE_DASH_DOT      = 0x03;
    static final int LINE_DOUBLE_DOTTED = 0x04;
    static final int LINE_LONG_DASHED   = 0x05;
    static final int LINE_DASH_DOUBLE_DOT = 0x06;
    static final int LINE_SOLID         = 0x07;
    static final int LINE_INVISIBLE     = 0x08;

    // The line attribute
    float           lineWidth = 1;
    int             lineType = LINE_SOLID;

    LineAttributes() {
    }

    /**
     * Chooses a dash array by lineType. Solid and any unknown type leave it null, which
     * BasicStroke draws as a continuous line. The stroke width is always 1 here, whatever
     * lineWidth holds.
     */
    Stroke getStroke() {
      float[] dash = null;
      switch (lineType) {
        case LINE_DOTTED:
          dash = new float[] { 1, 2, 1, 2 };
          break;
        case LINE_SHORT_DASHED:
          dash = new float[] { 3, 2, 3, 2 };
          break;
        case LINE_DASH_DOT:
          dash = new float[] { 3, 2, 1, 2 };
          break;
        case LINE_DOUBLE_DOTTED:
          dash = new float[] { 1, 2, 1, 3 };
          break;
        case LINE_LONG_DASHED:
          dash = new float[] { 6, 2, 6, 2 };
          break;
        case LINE_DASH_DOUBLE_DOT:
          dash = new float[] { 4, 2, 1, 2, 1, 2 };
          break;
        case LINE_INVISIBLE:
          dash = new float[] { 0, 0 };
          break;
        case LINE_SOLID:
          dash = null;
      }
      return new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, dash, 0f);
    }
  }

  /**
   * GSCS, GSCR, GSCD and GSCC write these fields. createTextContainer reads the character set,
   * precision and cell size to build and scale each string.
   */
  private class CharacterAttributes {

    private static final int CHAR_PRECISION_DEFAULT = 0;
    private static final int CHAR_PRECISION_STRING = 1;
    private static final int CHAR_PRECISION_CHARACTER = 2;
    private static final int CHAR_PRECISION_STROKE = 3;

    /**
     * Character direction
     */
    int   charDirection = 0;

    /**
     * References a PTOCA CharacterSet
     */
    int   charSetId = 0xff;

    /**
     * 0 = default 1 = string 2 = character 3 = stroke
     */
    int   charPrecision = 0;

    /**
     * Cell size as integer parts plus fraction parts. The fraction parts are read only when GSCC
     * has eight parameter bytes and are divided by 100000 when combined in createTextContainer.
     */
    int  charCellWidth = 0;
    int  charCellWidthPart = 0;
    int  charCellHeight = 0;
    int  charCellHeightPart = 0;

    CharacterAttributes() {
    }

    /**
     * Create a container with the input text as PTOCA.
     *
     * @param anOrigin  NOT NULL The origin for the text.
     * @param someChars NOT NULL Text
     *
     * @return NOT NULL new container with the PTOCA created by this method
     * @throws JadiceException
     */
    Container createTextContainer(Point2D anOrigin, byte[] someChars, ModcaFontFactory aFontFactory) throws JadiceException {

      // synthetic PTOCA control sequence: select the character set, then the text
      byte[] data = new byte[7 + someChars.length];
      // The first seven bytes are a fixed header; only data[4], the character set id, and data[5],
      // the text length plus two, vary. The text itself follows from index 7.
      data[0] = 0x2b;
      data[1] = (byte) 0xd3;
      data[2] = 0x03;
      data[3] = (byte) 0xf1;
      data[4] = (byte) (0xff & charSetId);
      data[5] = (byte) (0xff & (2 + someChars.length));
      data[6] = (byte) 0xdb;
      System.arraycopy(someChars, 0, data, 7, someChars.length);
      // Wrapping the bytes in BPT, PTX and EPT fields lets ModcaContainerPTOCA read them as an
      // ordinary presentation text object.
      ModcaStruct charStr = ModcaStruct.create(null, MODCAConstants.BPT, null);
      charStr.addChild(ModcaStruct.create(null, MODCAConstants.PTX, data));
      charStr.addChild(ModcaStruct.create(null, MODCAConstants.EPT, null));

      // Page size and resolution are passed as new Dimension objects, so the text container gets
      // its own copies of this container's values.
      ModcaContainerPTOCA charCon =
          new ModcaContainerPTOCA(charStr, new Dimension(getPageSize()), new Dimension(getPageResolution()),
              aFontFactory, null);

      // Base scale is GOCA resolution over 7200. Example: gdd_XRES 1440 gives 0.2.
      double sx = (gdd_XRES / 7200.0);
      double sy = (gdd_YRES / 7200.0);
      /*
       * PTOCA-objects are scaled to fit into the char-cell-width
       */
      if(charPrecision == CHAR_PRECISION_DEFAULT || charPrecision == CHAR_PRECISION_STRING) {
        // Cell size divided by 20 is compared with the font size. Example: cell width 240 with no
        // fraction gives w = 12; a 12-point font leaves sx unchanged, and a 6-point font doubles
        // it. When the font factory returns null, or precision is character or stroke, only the
        // resolution scale applies.
        double width = charCellWidth + (charCellWidthPart / 100000.0);
        double height = charCellHeight + (charCellHeightPart / 100000.0);
        double w = width / 20.0;
        double h = height / 20.0;

        PtocaFont ptocaFont = aFontFactory.getFont(charSetId);
        if(ptocaFont != null) {
          float fontSize = ptocaFont.getFontSize();
          sx *= w / fontSize;
          sy *= h / fontSize;
        }
      }

      // The translate is applied before the scale, so the text origin lands on the mapped point
      // and only the glyphs are scaled.
      Container ptocaContainer = new Container();
      AffineTransform at = new AffineTransform();
      at.translate(anOrigin.getX(), anOrigin.getY());
      at.scale(sx, sy);
      ptocaContainer.setTransformation(at);
      ptocaContainer.add(charCon);

      return ptocaContainer;
    }
  }

  /**
   * Set by GSAP. Full and partial arcs take their X unit from |xMin + xMaj| and their Y unit from
   * |yMin + yMaj|, and partial arcs pick their angle convention from the signs of these four
   * values.
   */
  private class ArcAttributes {
    int   xMin = 0;
    int   xMaj = 0;
    int   yMin = 0;
    int   yMaj = 0;

    ArcAttributes() {
    }

    /**
     * True when the major X and minor Y values are equal and the other two are zero; isEllipse is
     * the same test with the two values unequal.
     */
    boolean isCircle() {
      return xMaj == yMin && xMin == 0 && yMaj == 0;
    }

    boolean isEllipse() {
      return xMaj != yMin && xMin == 0 && yMaj == 0;
    }
  }

  /**
   * Between GBAR and GEAR, the box, line, relative line, fillet and arc orders append their paths
   * here instead of emitting shapes. GEAR then hands the combined path to addElement as one shape.
   */
  private class Area {
    GeneralPath path = null;
    boolean isAreaActive = false;
    boolean doRenderBounds = false;

    /**
     * The first path is kept as given. Later paths are appended with connect set to true, so each
     * later initial moveTo becomes a lineTo and the outline runs on as one figure.
     */
    void addPath(GeneralPath aPath) {
      if (path == null) {
        path = aPath;
      } else {
        path.append(aPath.getPathIterator(null), true);
      }
    }
  }

  /**
   * GBIMG sets the position and size, each GIMD appends a chunk, and GEIMG calls createImage and
   * then reset.
   */
  private class ImageAttributes {
    Point2D position = null;
    int width = 0;
    int height = 0;
    ArrayList<byte[]> data = null;
    int size = 0;

    /**
     * size tracks the total byte count so createImage can allocate the joined buffer once.
     */
    void addData(byte[] someData) {
      if (data == null) {
        data = new ArrayList<>();
      }
      data.add(someData);
      size += someData.length;
    }

    /**
     * Joins the chunks in arrival order and reads them as a bilevel raster with (width + 7) / 8
     * bytes per row. Example: width 10 gives 2 bytes per row. The two colours passed are the
     * current colour at alpha 0 and at alpha 255. With no data, an empty buffer is passed.
     */
    ModelElement createImage(Color aColor) {
      byte[] b = new byte[size];
      int cnt = 0;
      if (data != null) {
        for (byte[] element : data) {
          System.arraycopy(element, 0, b, cnt, element.length);
          cnt += element.length;
        }
      }
      MemoryInputStream mis = new MemoryInputStream(b);
      return new Image(new BiLevelRable(new Dimension(width, height),
          (width + 7) / 8,
          mis,
          aColor.alpha(0),
          aColor.alpha(255)));
    }

    /**
     * The list object is kept and cleared, so the next image reuses it.
     */
    void reset() {
      position = null;
      height = 0;
      width = 0;
      size = 0;
      if (data != null) {
        data.clear();
      }
    }
  }

  /**
   * Bundles all interpreter state. child is the container currently collecting shapes; parent is
   * this GOCA container, which receives each non-empty child on flush.
   */
  private class GocaElements {
    DrawAttributes drawAttr = new DrawAttributes();
    CharacterAttributes charAttr = new CharacterAttributes();
    ArcAttributes arcAttr = new ArcAttributes();
    LineAttributes lineAttr = new LineAttributes();
    ImageAttributes imageAttr = new ImageAttributes();
    PatternAttributes patternAttr = new PatternAttributes();
    MarkerAttributes markerAttr = new MarkerAttributes();
    Area area = new Area();

    private ModcaContainer parent = null;
    private ModcaContainer child = null;

    GocaElements(ModcaContainer aParent) {
      parent = aParent;
    }

    /**
     * Flushes only when the width actually changes, so repeated identical width orders keep adding
     * to the same child. The next addElement then creates a child with the new stroke.
     */
    void setLineWidth(float aWidth) throws JadiceException {
      if (lineAttr.lineWidth != aWidth) {
        lineAttr.lineWidth = aWidth;
        flush();
      }
    }

    /**
     * The colour and stroke are captured when the child is created, which is why colour and width
     * changes must flush. Stroke width is gdd_XRES / 7200 * lineWidth * 72 / 2. Example: gdd_XRES
     * 1440 and width 1 give 0.2 * 72 / 2 = 7.2.
     */
    private void createContainer() throws JadiceException {
      child = new ModcaContainer();
      child.setPaints(drawAttr.color);
      child.setStroke(new BasicStroke(1 / (7200.0f / gdd_XRES)
                                      * lineAttr.lineWidth
                                      * 72 / 2,
                      BasicStroke.CAP_ROUND,
                      BasicStroke.JOIN_ROUND));
    }

    /**
     * The child is created lazily, so flushes with nothing drawn add nothing to the parent.
     */
    void addElement(ModelElement anElement) throws JadiceException {
      if (child == null) {
        createContainer();
      }
      // Area-Glitch
      // When in area mode, all shapes are put in the
      // area not the child-container.
      // But they still can have a specific color...
      if (area.isAreaActive && anElement instanceof AWTShape) {
        // DRAW_PATH stays in effect when boundaries are drawn but the pattern is no-fill or blank.
        Shape.RenderMode setMode = Shape.RenderMode.DRAW_PATH;
        // Each area shape gets its own container holding copies of the child's paints, so changing
        // the stroke or fill paint below affects only this shape.
        Container c = new Container();
        c.setNonStrokingPaint(child.getNonStrokingPaint());
        c.setStrokingPaint(child.getStrokingPaint());

        // Boundaries with a fill pattern give draw-and-fill, a fill pattern without boundaries
        // gives fill only, and no boundaries with a no-fill or blank pattern drops the shape
        // entirely.
        if (area.doRenderBounds && patternAttr.symbol != PatternAttributes.PATTERN_NO_FILL
          && patternAttr.symbol != PatternAttributes.PATTERN_BLANK) {
          setMode = Shape.RenderMode.DRAW_AND_FILL_PATH;
        } else if (!area.doRenderBounds && patternAttr.symbol != PatternAttributes.PATTERN_NO_FILL
          && patternAttr.symbol != PatternAttributes.PATTERN_BLANK) {
          setMode = Shape.RenderMode.FILL_PATH;
        } else if (!area.doRenderBounds && (patternAttr.symbol == PatternAttributes.PATTERN_NO_FILL
          || patternAttr.symbol == PatternAttributes.PATTERN_BLANK)) {
          return;
        }

        // Without boundaries, the stroke paint is made fully transparent so only the fill shows.
        if(!area.doRenderBounds) {
          Color nonStroking = Color.BLACK;
          c.setStrokingPaint(nonStroking.alpha(0));
        }

        // Pattern codes 1 to 8 replace the fill paint with fixed greys, from 32 up to 221 per
        // channel. Solid fill, the default code and every other code keep the child's colour.
        if (patternAttr.symbol != PatternAttributes.PATTERN_NO_FILL
          && patternAttr.symbol != PatternAttributes.PATTERN_BLANK) {
          Paint nonStroking = c.getNonStrokingPaint();
          switch (patternAttr.symbol) {
            case PatternAttributes.PATTERN_SOLID_FILL:
              break;
            case 0x01:
              nonStroking = Color.create_sRGB(32, 32, 32);
              break;
            case 0x02:
              nonStroking = Color.create_sRGB(59, 59, 59);
              break;
            case 0x03:
              nonStroking = Color.create_sRGB(86, 86, 86);
              break;
            case 0x04:
              nonStroking = Color.create_sRGB(113, 113, 113);
              break;
            case 0x05:
              nonStroking = Color.create_sRGB(140, 140, 140);
              break;
            case 0x06:
              nonStroking = Color.create_sRGB(167, 167, 167);
              break;
            case 0x07:
              nonStroking = Color.create_sRGB(194, 194, 194);
              break;
            case 0x08:
              nonStroking = Color.create_sRGB(221, 221, 221);
              break;
            default:
          }
          c.setNonStrokingPaint(nonStroking);
        }
        ((AWTShape) anElement).setMode(setMode);
        c.add(anElement);
        child.add(c);
      } else {
        // Outside an area, and for any element that is not an AWTShape, such as text or image
        // containers, the element goes straight into the child.
        child.add(anElement);
      }
    }

    /**
     * The child is cleared every time, even when it was empty or absent, so the next addElement
     * starts a container with the current attributes.
     */
    void flush() throws JadiceException {
      if (child != null) {
        if(!child.isEmpty()) {
          parent.add(child);
        }
      }
      child = null;
    }
  }

  /**
   * super must store the page size and resolution first, because init reads them for the page
   * transform.
   */
  ModcaContainerGOCA(ModcaStruct aStruct, Dimension aPageSize, Dimension aPageResolution, ModcaFontFactory aFontFactory)
      throws JadiceException {
    super(aStruct, aPageSize, aPageResolution);

    init(aStruct, aFontFactory);
  }

  /**
   * Collects the GOCA drawing data and reads the descriptor values.
   *
   * @param aStruct struct
   *
   * @return goca data
   */
  private byte[] makeGOCA(ModcaStruct aStruct) {

    // Only GAD fields at the top level and OBD, GDD and OBP fields inside a BOG are looked at. If
    // a field occurs more than once, the last one found is kept.
    ArrayList<ModcaStruct> gocaStructs = new ArrayList<>();
    ModcaStruct gdd = null;
    ModcaStruct obp = null;
    ModcaStruct obd = null;

    // find the GOCA structured fields
    for (ModcaStruct child : aStruct.getChildren()) {

      switch (child.getCode()) {
        case MODCAConstants.BOG:
          for (ModcaStruct smo : child.getChildren()) {
            switch (smo.getCode()) {
              case MODCAConstants.OBD: {
                obd = smo;
                break;
              }
              case MODCAConstants.GDD: {
                gdd = smo;
                break;
              }
              case MODCAConstants.OBP: {
                obp = smo;
                break;
              }
            }
          }
          break;
        case MODCAConstants.GAD: {
          gocaStructs.add(child);
          break;
        }
      }
    }

    // create the GOCA data from the GOCA structured fields
    int b = 0;
    // Two passes: the first sums the lengths, the second copies the GAD data in order. Orders that
    // run across GAD field boundaries therefore become contiguous.
    for (ModcaStruct element : gocaStructs) {
      b += element.getData().length;
    }
    byte[] data = new byte[b];
    int cnt = 0;
    for (ModcaStruct element : gocaStructs) {
      System.arraycopy(element.getData(), 0, data, cnt, element.getData().length);
      cnt += element.getData().length;
    }

    // extract relevant (geometric) values only
    ModcaStruct.Triplet tRes = null;
    ModcaStruct.Triplet tSize = null;
    // The ID byte is masked so it compares as unsigned. For repeated IDs the last triplet wins.
    for (ModcaStruct.Triplet triplet : obd.getTriplets()) {
      switch (triplet.bId & 0xff) {
        case 0x4B:
          tRes = triplet;
          break;

        case 0x4C:
          tSize = triplet;
          break;

        default:
      }
    }
    // Resolutions are unsigned 16-bit values divided by ten. Example: bytes 0x38 0x40 give 14400
    // and then 1440. In the size values the top byte is not masked, so sizes are three-byte signed
    // values.
    obd_XRES = (((0xff & tRes.data[2]) << 8 | 0xff & tRes.data[3]) / 10);
    obd_YRES = (((0xff & tRes.data[4]) << 8 | 0xff & tRes.data[5]) / 10);
    obd_XSIZE = ((tSize.data[1] << 16 | (0xff & tSize.data[2]) << 8 | 0xff & tSize.data[3]));
    obd_YSIZE = ((tSize.data[4] << 16 | (0xff & tSize.data[5]) << 8 | 0xff & tSize.data[6]));
    if (log.isDebugEnabled()) {
      log.debug("obd:" + "\n\tXRES:  " + obd_XRES + "\n\tYRES:  " + obd_YRES + "\n\tXSIZE: " + obd_XSIZE + "\n\tYSIZE: " + obd_YSIZE);
    }

    // Positions are three-byte signed values at data bytes 2 to 4 and 5 to 7. The two reference
    // values are unsigned 16-bit at bytes 8 to 11.
    obp_XPOS = obp.getData()[2] << 16 | (0xff & obp.getData()[3]) << 8 | 0xff & obp.getData()[4];
    obp_YPOS = obp.getData()[5] << 16 | (0xff & obp.getData()[6]) << 8 | 0xff & obp.getData()[7];
    obp_ORI_REFX = (0xff & obp.getData()[8]) << 8 | 0xff & obp.getData()[9];
    obp_ORI_REFY = (0xff & obp.getData()[10]) << 8 | 0xff & obp.getData()[11];
    if (log.isDebugEnabled()) {
      log.debug("obp:" + "\n\tXPOS:     " + obp_XPOS + "\n\tYPOS:     " + obp_YPOS + "\n\tORI_REFX: " + obp_ORI_REFX
          + "\n\tORI_REFY: " + obp_ORI_REFY);
    }

    // skip a leading 0xF7 parameter
    int offset = 0;
    // Every later GDD read uses this offset, so all fields move nine bytes when that leading
    // parameter is present.
    if ((0xff & gdd.getData()[0]) == 0xf7) {
      offset = 9;
    }

    // These four values are only logged; nothing else reads them.
    int flags = 0xff & gdd.getData()[offset + 2];
    int cFormat = 0xff & gdd.getData()[offset + 4];
    int uBase = 0xff & gdd.getData()[offset + 5];
    int imageRes = gdd.getData()[offset + 10] << 8 | 0xff & gdd.getData()[offset + 11];
    if (log.isDebugEnabled()) {
      log.debug("\n\tflags:    " + flags + "\n\tcFormat:  " + cFormat + "\n\tuBase:    "
        + uBase + "\n\timageRes: " + imageRes);
    }

    // Both resolutions are unsigned 16-bit values divided by ten, read the same way as the OBD
    // resolutions.
    gdd_XRES = ((0xff & gdd.getData()[offset + 6]) << 8 | 0xff & gdd.getData()[offset + 7]) / 10;
    gdd_YRES = ((0xff & gdd.getData()[offset + 8]) << 8 | 0xff & gdd.getData()[offset + 9]) / 10;

    // The high byte is not masked, so each edge is a signed 16-bit value. Example: bytes 0xFF 0x38
    // give -200.
    gdd_XLWIND = gdd.getData()[offset + 12] << 8 | 0xff & gdd.getData()[offset + 13];
    gdd_XRWIND = gdd.getData()[offset + 14] << 8 | 0xff & gdd.getData()[offset + 15];
    gdd_YBWIND = gdd.getData()[offset + 16] << 8 | 0xff & gdd.getData()[offset + 17];
    gdd_YTWIND = gdd.getData()[offset + 18] << 8 | 0xff & gdd.getData()[offset + 19];
    if (log.isDebugEnabled()) {
      log.debug("gdd:" + "\n\tXRES:   " + gdd_XRES + "\n\tYRES:   " + gdd_YRES
          + "\n\tXLWIND: " + gdd_XLWIND + "\n\tXRWIND: " + gdd_XRWIND
          + "\n\tYBWIND: " + gdd_YBWIND + "\n\tYTWIND: " + gdd_YTWIND
          + "\n\tPageRes:  " + getPageResolution() + "\n\tPageSize: " + getPageSize());
    }

    return data;
  }

  /**
   * Map a goca point into the AWT graphics coordinate system.
   *
   * @param aX X-position in goca system
   * @param aY Y-position in goca system
   *
   * @return point in AWT graphics coordinate system
   */
  private Point2D map(double aX, double aY) {
    // Example: with XLWIND -100 and YTWIND 500, the GOCA point (0, 0) maps to (100, 500), and (0,
    // 500) maps to (100, 0), so larger GOCA Y values move up.
    double x = aX - gdd_XLWIND;
    double y = gdd_YTWIND - aY;
    return new Point2D.Double(x, y);
  }

  /**
   * Interprets the GOCA drawing orders and creates the model elements.
   */
  private void createElements(byte[] aData, ModcaFontFactory aFontFactory) throws JadiceException {

    PrintStream err = System.err;

    int offset = 0;
    int len = aData.length;
    // orders are read from a zero-padded copy, so parameters of a truncated last order read as zero
    byte[] data = java.util.Arrays.copyOf(aData, len + 0x200);
    // the byte following the command: either the parameter length or a single parameter
    int arg;

    // The current position is shared by all orders. GSCP, the orders that carry explicit points,
    // and segment starts update it; the orders with a C prefix in their names draw from it.
    Point2D current = new Point2D.Double(0, 0);

    // One state object serves the whole object, so attributes carry over from segment to segment
    // unless GOCA_BSEG resets them.
    GocaElements e = new GocaElements(this);

    // Each pass reads one command byte. Most orders then read a length byte and skip that many
    // bytes, while single-parameter orders consume only that one byte. offset may move past len;
    // the padded copy keeps reads in range within 0x200 extra bytes.
    while (offset < len) {
      int command = 0xff & data[offset++];
      switch (command) {
        case GNOP1:
          break;
        // Comments and GSGCH carry nothing that is drawn; only their length is skipped.
        case GCOMT:
          arg = 0xff & data[offset++];
          offset += arg;
          break;
        case GSGCH:
          arg = 0xff & data[offset++];
          offset += arg;
          break;
        // Logged and consumes just one byte, the same way as GSMX, GSBMX and GEPROL.
        case GSPS: {
          if (log.isDebugEnabled()) {
            log.debug("GOCA command not supported: 0x" + Integer.toHexString(command) + " (GSPS)");
          }
          arg = 0xff & data[offset++];
          break;
        }
        case GSCOL: { // color from the OCA color table
          arg = 0xff & data[offset++];
          // The one-byte index is combined with 0xff00 before lookup. Example: arg 0x08 becomes
          // 0xff08. The flush keeps shapes already drawn in the previous colour.
          e.drawAttr.color = ModcaColor.getOcaColor(0xff00 | arg);
          e.flush();
          break;
        }
        case GSMX: {
          if (log.isDebugEnabled()) {
            log.debug("GOCA command not supported: 0x" + Integer.toHexString(command) + " (GSMX)");
          }
          arg = 0xff & data[offset++];
          break;
        }
        case GSBMX: {
          if (log.isDebugEnabled()) {
            log.debug("GOCA command not supported: 0x" + Integer.toHexString(command) + " (GSBMX)");
          }
          arg = 0xff & data[offset++];
          break;
        }
        case GSFLW: { // line width with fraction
          arg = 0xff & data[offset++];
          // The integer part and a fraction in 1/256 steps. Example: 0x02 0x80 gives 2.5. Only 0
          // or 1 with a zero fraction are forced to 1, so 0x00 0x80 still gives 0.5.
          int high = 0xff & data[offset + 0];
          int low  = 0xff & data[offset + 1];
          // 0 or 1 without a fraction is taken as the default width
          if((high == 0x00 || high == 0x01) && low == 0) {
            e.setLineWidth(1f);
          } else {
            e.setLineWidth(high + (low / 256f));
          }
          offset += arg;
          break;
        }
        case GSLT: { // line type
          arg = 0xff & data[offset++];
          // Stored without a flush; the child's stroke comes only from lineWidth.
          e.lineAttr.lineType = arg;
          break;
        }
        case GSLW: { // line width
          arg = 0xff & data[offset++];
          // Zero maps to the default width 1; any other value is used as a whole width.
          if (0 == arg) {
            e.setLineWidth(1f);
          } else {
            e.setLineWidth(1f * arg);
          }
          break;
        }
        case GSCP: { // current position
          arg = 0xff & data[offset++];
          // Both coordinates are signed 16-bit because the high bytes are not masked.
          current.setLocation(data[offset + 0] << 8 | 0xff & data[offset + 1],
              data[offset + 2] << 8 | 0xff & data[offset + 3]);
          offset += arg;
          break;
        }
        case GSAP: { // arc parameters
          arg = 0xff & data[offset++];
          // The four values are read in the order xMaj, yMin, xMin, yMaj, each signed 16-bit.
          e.arcAttr.xMaj = data[offset + 0] << 8 | 0xff & data[offset + 1];
          e.arcAttr.yMin = data[offset + 2] << 8 | 0xff & data[offset + 3];
          e.arcAttr.xMin = data[offset + 4] << 8 | 0xff & data[offset + 5];
          e.arcAttr.yMaj = data[offset + 6] << 8 | 0xff & data[offset + 7];
          offset += arg;
          break;
        }
        case GSECOL: { // extended color
          arg = 0xff & data[offset++];
          // The two-byte value is passed to getOcaColor unchanged, unlike GSCOL, which adds the
          // 0xff00 prefix.
          int color = (0xff & data[offset + 0]) << 8 | 0xff & data[offset + 1];
          e.drawAttr.color = ModcaColor.getOcaColor(color);
          e.flush();
          offset += arg;
          break;
        }
        case GSPT: { // pattern symbol
          arg = 0xff & data[offset++];
          // Pattern and marker symbols are stored without a flush, because they apply per element
          // when addElement or getMarker runs.
          e.patternAttr.symbol = arg;
          break;
        }
        case GSMT: { // marker symbol
          arg = 0xff & data[offset++];
          e.markerAttr.markerSymbol = arg;
          break;
        }
        case GSCC: { // character cell size
          arg = 0xff & data[offset++];
          e.charAttr.charCellWidth  = data[offset + 0] << 8 | 0xff & data[offset + 1];
          e.charAttr.charCellHeight = data[offset + 2] << 8 | 0xff & data[offset + 3];
          // Only an eight-byte parameter carries fraction parts. Shorter ones keep whatever
          // fractions an earlier GSCC left.
          if(arg == 8) {
            e.charAttr.charCellWidthPart  = (0xff & data[offset + 4]) << 8 | 0xff & data[offset + 5];
            e.charAttr.charCellHeightPart = (0xff & data[offset + 6]) << 8 | 0xff & data[offset + 7];
          }
          offset += arg;
          break;
        }
        // GSCA, GSCH, GSMC and GSPIK are skipped by their length; only some of them are logged.
        case GSCA: {
          if (log.isDebugEnabled()) {
            log.debug("GOCA command not supported: 0x" + Integer.toHexString(command) + " (GSCA)");
          }
          arg = 0xff & data[offset++];
          offset += arg;
          break;
        }
        case GSCH: {
          if (log.isDebugEnabled()) {
            log.debug("GOCA command not supported: 0x" + Integer.toHexString(command) + " (GSCH)");
          }
          arg = 0xff & data[offset++];
          offset += arg;
          break;
        }
        case GSMC: {
          arg = 0xff & data[offset++];
          offset += arg;
          break;
        }
        case GSCS: { // character set
          arg = 0xff & data[offset++];
          // Character set, precision and direction each take one byte and no length byte.
          e.charAttr.charSetId = arg;
          break;
        }
        case GSCR: { // character precision
          arg = 0xff & data[offset++];
          e.charAttr.charPrecision = arg;
          break;
        }
        case GSCD: { // character direction
          arg = 0xff & data[offset++];
          e.charAttr.charDirection = arg;
          break;
        }
        // GSMP and GSMS consume their single byte and change nothing.
        case GSMP: {
          arg = 0xff & data[offset++];
          break;
        }
        case GSMS: {
          arg = 0xff & data[offset++];
          break;
        }
        case GEPROL: {
          if (log.isDebugEnabled()) {
            log.debug("GOCA command not supported: 0x" + Integer.toHexString(command) + " (GEPROL)");
          }
          arg = 0xff & data[offset++];
          break;
        }
        case GSPIK: {
          if (log.isDebugEnabled()) {
            log.debug("GOCA command not supported: 0x" + Integer.toHexString(command) + " (GSPIK)");
          }
          arg = 0xff & data[offset++];
          offset += arg;
          break;
        }

        // The length is skipped first, then the accumulated path goes to addElement while
        // isAreaActive is still true, so it gets the pattern and boundary handling. The flags are
        // cleared only afterwards.
        case GEAR: { // end area
          arg = 0xff & data[offset++];

          offset += arg;

          // create the area for the area shape
          if (e.area.path != null) {
            e.addElement(new AWTShape(e.area.path));
          }
          e.area.path = null;
          e.area.isAreaActive = false;
          e.area.doRenderBounds = false;
          break;
        }

        case GBAR: { // begin area
          arg = 0xff & data[offset++];

          // Bit 0x40 of the flag byte turns boundary drawing on. The byte is the whole parameter,
          // so no length is skipped.
          e.area.doRenderBounds = ((arg & 0x40) == 0x40);
          e.area.isAreaActive = true;
          break;
        }

        // Resets the current position to the origin, the pattern to default and the width to 1;
        // the width reset flushes the child if the width changed.
        case GOCA_BSEG: { // begin segment
          arg = 0xff & data[offset++];

          current.setLocation(0, 0);
          e.patternAttr.symbol = PatternAttributes.PATTERN_DEFAULT;
          e.setLineWidth(1f);

          offset += arg;
          break;
        }

        case GOCA_ESEG: { // end segment
          arg = 0xff & data[offset++];

          offset += arg;
          break;
        }

        case GCBOX:
        case GBOX: { /* Draw Box */
          arg = 0xff & data[offset++];

          double p = 0;
          double q = 0; /* first corner */
          double r = 0;
          double s = 0; /* second corner */

          double w1 = 0, h1 = 0; /* corner ellipse width, height */

          // GBOX takes its first corner from bytes 2 to 5 and its second from bytes 6 to 9,
          // leaving bytes 0 and 1 unread, and moves the current position to the first corner.
          // GCBOX uses the current position and reads its second corner from bytes 2 to 5. Corner
          // ellipse sizes are read only when the length reaches past them.
          if (command == GBOX) {
            // using arguments
            p = (data[offset + 2] << 8 | 0xff & data[offset + 3]);
            q = (data[offset + 4] << 8 | 0xff & data[offset + 5]);
            current.setLocation(p, q);
            r = (data[offset + 6] << 8 | 0xff & data[offset + 7]);
            s = (data[offset + 8] << 8 | 0xff & data[offset + 9]);
            if (arg > 10) {
              w1 = ((0xff & data[offset + 10]) << 8) + (0xff & data[offset + 11]);
            }
            if (arg > 12) {
              h1 = ((0xff & data[offset + 12]) << 8) + (0xff & data[offset + 13]);
            }
          } else {
            // using current location
            p = current.getX();
            q = current.getY();
            r = (data[offset + 2] << 8 | 0xff & data[offset + 3]);
            s = (data[offset + 4] << 8 | 0xff & data[offset + 5]);
            if (arg > 6) {
              w1 = ((0xff & data[offset + 6]) << 8) + (0xff & data[offset + 7]);
            }
            if (arg > 8) {
              h1 = ((0xff & data[offset + 8]) << 8) + (0xff & data[offset + 9]);
            }
          }
          // Swapping makes p and q the smaller coordinates, so width and height are never
          // negative.
          if (r < p) {
            double x = r;
            r = p;
            p = x;
          }
          if (s < q) {
            double x = s;
            s = q;
            q = x;
          }

          int wi = (int) Math.round(r - p);
          int he = (int) Math.round(s - q);

          // After the Y flip the lower GOCA corner gives the left edge and the upper corner gives
          // the top. Example: YTWIND 1000, XLWIND 0 and the box (10,20)-(110,220) map to (10,980)
          // and (110,780), giving a rectangle at (10,780) of size 100 by 200.
          Point2D pl = map(p, q);
          Point2D pr = map(r, s);

          RoundRectangle2D shape = new RoundRectangle2D.Double(Math.round(pl.getX()),
              Math.round(pr.getY()),
              wi,
              he,
              w1,
              h1);

          // In area mode the rectangle is copied into an even-odd path and appended to the area
          // instead of being emitted.
          if (e.area.isAreaActive) {
            GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
            gp.append(shape.getPathIterator(null), true);
            e.area.addPath(gp);
          } else {
            e.addElement(new AWTShape(shape));
          }
          offset += arg;
          break;
        }

        case GCLINE:
        case GLINE: { /* Polyline */
          arg = 0xff & data[offset++];

          // Each point takes four bytes of signed 16-bit X and Y. A trailing partial point is
          // ignored through the integer division.
          int pointCt = (arg / 4);
          int[] pointsX = new int[pointCt];
          int[] pointsY = new int[pointCt];
          for (int point = 0; point < pointCt; point++) {
            int o = offset + 4 * point;
            pointsX[point] = data[o + 0] << 8 | 0xff & data[o + 1];
            pointsY[point] = data[o + 2] << 8 | 0xff & data[o + 3];
          }

          GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
          int point = 0;
          Point2D start;
          // GLINE starts at its first given point; GCLINE, or GLINE with no points, starts at the
          // current position. With no points the path holds only a moveTo.
          if (command == GLINE && pointCt > 0) {
            // first point is given
            start = map(pointsX[0], pointsY[0]);
            point++;
          } else {
            // starting at current location
            start = map(current.getX(), current.getY());
          }
          gp.moveTo((float) start.getX(), (float) start.getY());
          if (pointCt > 0) {
            // The current position moves to the last given point, so a following GCLINE continues
            // from there.
            current.setLocation(pointsX[pointCt - 1], pointsY[pointCt - 1]);
          }
          for (; point < pointCt; point++) {
            Point2D s = map(pointsX[point], pointsY[point]);
            gp.lineTo((float) s.getX(), (float) s.getY());
          }

          if (e.area.isAreaActive) {
            e.area.addPath(gp);
          } else {
            e.addElement(new AWTShape(gp));
          }
          offset += arg;
          break;
        }

        case GCMRK:
        case GMRK: { /* Marker */

          arg = 0xff & data[offset++];

          int pointCt = (arg / 4);
          int[] pointsX;
          int[] pointsY;

          // GMRK places markers only at the given points. GCMRK adds one at the current position
          // first, so its point count is one higher.
          if (command == GMRK) { // using arguments only
            pointsX = new int[pointCt];
            pointsY = new int[pointCt];
            for (int point = 0; point < pointCt; point++) {
              int o = offset + 4 * point;
              pointsX[point] = data[o + 0] << 8 | 0xff & data[o + 1];
              pointsY[point] = data[o + 2] << 8 | 0xff & data[o + 3];
            }
          } else { // using current location as first point
            pointsX = new int[pointCt + 1];
            pointsY = new int[pointCt + 1];
            pointsX[0] = (int) current.getX();
            pointsY[0] = (int) current.getY();
            for (int point = 0; point < pointCt; point++) {
              int o = offset + 4 * point;
              pointsX[point + 1] = data[o + 0] << 8 | 0xff & data[o + 1];
              pointsY[point + 1] = data[o + 2] << 8 | 0xff & data[o + 3];
            }
            pointCt++;
          }
          if (pointCt > 0) {
            current.setLocation(pointsX[pointCt - 1], pointsY[pointCt - 1]);
          }

          for (int ix = 0; ix < pointCt; ix++) {
            GeneralPath p = e.markerAttr.getMarker(pointsX[ix], pointsY[ix]);

            AWTShape shp = new AWTShape(p);
            // Filled symbols are drawn and filled; in area mode addElement replaces this mode with
            // the area mode.
            if (e.markerAttr.isFilled()) {
              shp.setMode(Shape.RenderMode.DRAW_AND_FILL_PATH);
            }

            e.addElement(shp);
          }

          offset += arg;
          break;
        }

        case GCCHST:
        case GCHST: { /* Character string */
          arg = 0xff & data[offset++];

          Point2D point = null;
          byte[] bytes = null;
          // GCHST reads its point from the first four bytes and takes the rest as text, with
          // Math.max keeping a length below 4 from giving a negative array size. GCCHST takes
          // every byte as text at the current position, which it leaves unchanged.
          if (command == GCHST) {
            // using argument point
            int x = data[offset + 0] << 8 | 0xff & data[offset + 1];
            int y = data[offset + 2] << 8 | 0xff & data[offset + 3];
            current.setLocation(x, y);
            point = map(x, y);
            bytes = new byte[Math.max(0, arg - 4)];
            for (int i = 4; i < arg; i++) {
              bytes[i - 4] = (byte) (0xff & data[offset + i]);
            }
          } else {
            // use current position
            point = map(current.getX(), current.getY());
            bytes = new byte[arg];
            for (int i = 0; i < arg; i++) {
              bytes[i] = (byte) (0xff & data[offset + i]);
            }
          }
          // A text container is not an AWTShape, so it joins the child directly even inside an
          // area.
          e.addElement(e.charAttr.createTextContainer(point, bytes, aFontFactory));

          offset += arg;
          break;
        }

        case GCFLT:
        case GFLT: { /* Fillet */

          arg = 0xff & data[offset++];

          int pointCt = (arg / 4);
          int[] pointsX;
          int[] pointsY;

          // Points are gathered the same way as for markers: GCFLT puts the current position
          // first.
          if (command == GFLT) { // using arguments only
            pointsX = new int[pointCt];
            pointsY = new int[pointCt];
            for (int point = 0; point < pointCt; point++) {
              int o = offset + 4 * point;
              pointsX[point] = data[o + 0] << 8 | 0xff & data[o + 1];
              pointsY[point] = data[o + 2] << 8 | 0xff & data[o + 3];
            }
          } else { // using current location as first point
            pointsX = new int[pointCt + 1];
            pointsY = new int[pointCt + 1];
            pointsX[0] = (int) current.getX();
            pointsY[0] = (int) current.getY();
            for (int point = 0; point < pointCt; point++) {
              int o = offset + 4 * point;
              pointsX[point + 1] = data[o + 0] << 8 | 0xff & data[o + 1];
              pointsY[point + 1] = data[o + 2] << 8 | 0xff & data[o + 3];
            }
            pointCt++;
          }
          if (pointCt > 0) {
            current.setLocation(pointsX[pointCt - 1], pointsY[pointCt - 1]);
          }

          GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
          int point = 0;
          // Two points give a straight line and three give one quadratic curve. Zero or one point
          // leaves the path empty, though it is still added.
          if (pointCt == 2) {
            Point2D p1 = map(pointsX[point], pointsY[point]);
            point++;
            Point2D p2 = map(pointsX[point], pointsY[point]);
            point++;
            gp.append(new Line2D.Double(p1, p2).getPathIterator(null), true);
          }
          if (pointCt == 3) {
            Point2D p1 = map(pointsX[point], pointsY[point]);
            point++;
            Point2D p2 = map(pointsX[point], pointsY[point]);
            point++;
            Point2D p3 = map(pointsX[point], pointsY[point]);
            point++;
            gp.append(new QuadCurve2D.Double(p1.getX(), p1.getY(), p2.getX(), p2.getY(), p3.getX(),
                p3.getY()).getPathIterator(null), true);
          }
          // Example with five points P0 to P4: the segments are (P0, P1, mid of P1 and P2), then
          // (that mid, P2, mid of P2 and P3), then (that mid, P3, P4). Each inner point is a
          // control point, and the midpoints between neighbouring inner points are where the curve
          // passes.
          if (pointCt > 3) {
            // quadratic segments joined at the midpoints between the inner points
            ArrayList<Point2D> curvePoints = new ArrayList<>();
            Point2D p1 = map(pointsX[point], pointsY[point]);
            point++;
            Point2D p2 = map(pointsX[point], pointsY[point]);
            point++;
            Point2D p3 = map(pointsX[point], pointsY[point]);
            Point2D.Double mid = new Point2D.Double(p2.getX() + (p3.getX() - p2.getX()) / 2.0,
                p2.getY() + (p3.getY() - p2.getY()) / 2.0);
            curvePoints.add(p1);
            curvePoints.add(p2);
            curvePoints.add(mid);
            while (point < pointCt - 2) {
              Point2D prev = curvePoints.get(curvePoints.size() - 1);
              Point2D ctrl = map(pointsX[point], pointsY[point]);
              point++;
              Point2D next = map(pointsX[point], pointsY[point]);
              Point2D.Double midPoint = new Point2D.Double(ctrl.getX() + (next.getX() - ctrl.getX()) / 2.0,
                  ctrl.getY() + (next.getY() - ctrl.getY()) / 2.0);
              curvePoints.add(prev);
              curvePoints.add(ctrl);
              curvePoints.add(midPoint);
            }
            Point2D prev = curvePoints.get(curvePoints.size() - 1);
            Point2D ctrl = map(pointsX[point], pointsY[point]);
            point++;
            Point2D end = map(pointsX[point], pointsY[point]);
            point++;
            curvePoints.add(prev);
            curvePoints.add(ctrl);
            curvePoints.add(end);
            // One curve object is reused; append copies its coordinates straight away, and connect
            // set to true joins the segments into one stroke.
            QuadCurve2D curve = new QuadCurve2D.Double();
            int pos = 0;
            while (pos < curvePoints.size()) {
              Point2D c0 = curvePoints.get(pos++);
              Point2D c1 = curvePoints.get(pos++);
              Point2D c2 = curvePoints.get(pos++);
              curve.setCurve(c0.getX(), c0.getY(), c1.getX(), c1.getY(), c2.getX(), c2.getY());
              gp.append(curve.getPathIterator(null), true);
            }
          }

          if (e.area.isAreaActive) {
            e.area.addPath(gp);
          } else {
            e.addElement(new AWTShape(gp));
          }
          offset += arg;
          break;
        }

        case GCFARC:
        case GFARC: { // Draw Full Arc

          arg = 0xff & data[offset++];

          double p;
          double q;

          // GFARC reads the centre from the first four bytes and moves offset forward by four, so
          // the multiplier and fraction are read at the same relative place as for GCFARC. offset
          // is moved back afterwards so the final skip by arg stays correct.
          if (command == GFARC) {
            // using arguments
            p = (data[offset + 0] << 8 | 0xff & data[offset + 1]);
            q = (data[offset + 2] << 8 | 0xff & data[offset + 3]);
            current.setLocation(p, q);
            offset += 4;
          } else {
            // using current location
            p = current.getX();
            q = current.getY();
          }

          int multiplier = 0xff & data[offset + 0];
          int fraction = 0xff & data[offset + 1];
          if (command == GFARC) {
            offset -= 4;
          }

          // The radius is multiplier times unit plus the fraction in 1/256 steps of the unit.
          // Example: xMaj 100 with xMin 0, multiplier 2 and fraction 128 give 200 + 50 = 250.
          int unitX = Math.abs(e.arcAttr.xMin + e.arcAttr.xMaj);
          int unitY = Math.abs(e.arcAttr.yMin + e.arcAttr.yMaj);
          int radiusX = multiplier * unitX + (int) (fraction / 256.0 * unitX);
          int radiusY = multiplier * unitY + (int) (fraction / 256.0 * unitY);

          Point2D mappedCurrent = map(p, q);
          // A 360-degree arc in a box centred on the mapped centre, with both corners truncated to
          // whole units.
          Arc2D arc2d1 = new Arc2D.Float((int) (mappedCurrent.getX() - radiusX), (int) (mappedCurrent.getY() - radiusY),
              2 * radiusX, 2 * radiusY, 0f, 360f, Arc2D.CHORD);

          if (e.area.isAreaActive) {
            GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
            gp.append(arc2d1.getPathIterator(null), true);
            e.area.addPath(gp);
          } else {
            e.addElement(new AWTShape(arc2d1));
          }

          offset += arg;

          break;
        } /* End Draw Full Arc */

        case GCBIMG:
        case GBIMG: { // Begin Image

          arg = 0xff & data[offset++];
          Point2D position = null;
          int w = 0;
          int h = 0;
          // GBIMG reads the position from bytes 0 to 3 and the size from bytes 6 to 9, leaving
          // bytes 4 and 5 unread, and moves the current position. GCBIMG uses the current position
          // and reads its size from bytes 2 to 5.
          if (command == GBIMG) {
            // using arguments
            int x = (data[offset + 0] << 8 | 0xff & data[offset + 1]);
            int y = (data[offset + 2] << 8 | 0xff & data[offset + 3]);
            current.setLocation(x, y);
            position = map(x, y);
            w = ((0xff & data[offset + 6]) << 8) + (0xff & data[offset + 7]);
            h = ((0xff & data[offset + 8]) << 8) + (0xff & data[offset + 9]);
          } else {
            // use current position
            position = map(current.getX(), current.getY());
            w = ((0xff & data[offset + 2]) << 8) + (0xff & data[offset + 3]);
            h = ((0xff & data[offset + 4]) << 8) + (0xff & data[offset + 5]);
          }
          e.imageAttr.position = position;
          e.imageAttr.width = w;
          e.imageAttr.height = h;
          offset += arg;
          break;
        }

        case GIMD: { // Image Data
          arg = 0xff & data[offset++];
          byte[] d = new byte[arg];
          // Copies exactly the length byte's count of bytes; the padding keeps the copy in range
          // near the end of the data.
          System.arraycopy(data, offset, d, 0, d.length);
          e.imageAttr.addData(d);
          offset += arg;
          break;
        }

        case GEIMG: { // End Image

          arg = 0xff & data[offset++];
          AffineTransform af = new AffineTransform();
          if (e.imageAttr.position != null) {
            af.translate(e.imageAttr.position.getX(), e.imageAttr.position.getY());
          }
          double imageResolution = 7200;
          // The two scales multiply out to width and height, because (gdd_XRES / 7200) times (7200
          // * w / gdd_XRES) is w. The flip and shift then map the unit square with Y inverted.
          // Example: width 100 and height 50 send (0,0) to the position plus (0,50) and (1,1) to
          // the position plus (100,0).
          af.scale((gdd_XRES / imageResolution), (gdd_YRES / imageResolution));
          af.scale(imageResolution * e.imageAttr.width / gdd_XRES, imageResolution * e.imageAttr.height / gdd_YRES);
          af.scale(1, -1);
          af.translate(0, -1);
          ModcaContainer cr = new ModcaContainer();
          cr.setTransformation(af);
          // The image takes the current colour, and reset clears the image state so the next GBIMG
          // starts empty.
          cr.add(e.imageAttr.createImage(e.drawAttr.color));
          e.addElement(cr);
          e.imageAttr.reset();
          offset += arg;
          break;
        }

        case GCRLINE: { /* Relative line from current position */
          arg = 0xff & data[offset++];

          // Each step is two signed single bytes, since data holds bytes that sign-extend.
          // Example: current (10,10) with deltas (5,-3) and (2,2) draws to (15,7) and then (17,9).
          int pointCt = arg / 2;
          int[] deltaX = new int[pointCt];
          int[] deltaY = new int[pointCt];
          for (int ix = 0; ix < pointCt; ix++) {
            int o = offset + 2 * ix;
            deltaX[ix] = data[o + 0];
            deltaY[ix] = data[o + 1];
          }

          GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
          Point2D start = map(current.getX(), current.getY());
          gp.moveTo((float) start.getX(), (float) start.getY());
          Point origin = new Point((int) current.getX(), (int) current.getY());
          // With no deltas, a zero-length line is drawn at the current position, which stays where
          // it was.
          int dx = pointCt > 0 ? deltaX[0] : 0;
          int dy = pointCt > 0 ? deltaY[0] : 0;
          Point2D s = map(origin.x + dx, origin.y + dy);
          gp.lineTo((float) s.getX(), (float) s.getY());
          for (int ix = 1; ix < pointCt; ix++) {
            dx += deltaX[ix];
            dy += deltaY[ix];
            s = map(origin.x + dx, origin.y + dy);
            gp.lineTo((float) s.getX(), (float) s.getY());
          }
          current.setLocation(origin.x + dx, origin.y + dy);

          if (e.area.isAreaActive) {
            e.area.addPath(gp);
          } else {
            e.addElement(new AWTShape(gp));
          }
          offset += arg;
          break;
        }

        case GCPARC:
        case GPARC: { // Draw Partial Arc

          arg = 0xff & data[offset++];

          double beginPointX;
          double beginPointY;

          // GPARC reads its begin point from the first four bytes and moves offset by four so the
          // centre and the rest line up with GCPARC. It moves offset back afterwards. Neither
          // variant changes the current position.
          if (command == GPARC) { // using arguments
            beginPointX = (data[offset + 0] << 8 | 0xff & data[offset + 1]);
            beginPointY = (data[offset + 2] << 8 | 0xff & data[offset + 3]);
            offset += 4;
          } else { // using current location
            beginPointX = current.getX();
            beginPointY = current.getY();
          }

          int centerX = data[offset + 0] << 8 | 0xff & data[offset + 1];
          int centerY = data[offset + 2] << 8 | 0xff & data[offset + 3];
          int multiplier = 0xff & data[offset + 4];
          int fraction = 0xff & data[offset + 5];

          // The start and sweep angles are each built from four bytes, most significant first.
          int angleStartRot = (0xff & data[offset + 6]);
          angleStartRot = angleStartRot << 8;
          angleStartRot = angleStartRot | (0xff & data[offset + 7]);
          angleStartRot = angleStartRot << 8;
          angleStartRot = angleStartRot | (0xff & data[offset + 8]);
          angleStartRot = angleStartRot << 8;
          angleStartRot = angleStartRot | (0xff & data[offset + 9]);

          int angleRot = (0xff & data[offset + 10]);
          angleRot = angleRot << 8;
          angleRot = angleRot | (0xff & data[offset + 11]);
          angleRot = angleRot << 8;
          angleRot = angleRot | (0xff & data[offset + 12]);
          angleRot = angleRot << 8;
          angleRot = angleRot | (0xff & data[offset + 13]);

          if (command == GPARC) {
            offset -= 4;
          }

          int unitX = Math.abs(e.arcAttr.xMin + e.arcAttr.xMaj);
          int unitY = Math.abs(e.arcAttr.yMin + e.arcAttr.yMaj);
          int radiusX = multiplier * unitX + (int) (fraction / 256d * unitX);
          int radiusY = multiplier * unitY + (int) (fraction / 256d * unitY);

          // angles are fixed point values with 16 fraction bits
          float newAngleStart = angleStartRot / 65536f;
          float newAngles = angleRot / 65536f;

          // The signs of the arc parameters choose the angle convention. In the second branch a
          // start of 30 becomes 60 and the sweep is negated. In the third branch only the start
          // becomes 180 minus its value. Any other combination leaves the angles as given.
          if (e.arcAttr.xMin == 0 && e.arcAttr.xMaj > 0
              && e.arcAttr.yMin > 0 && e.arcAttr.yMaj == 0) {
            // angles are used as given
          } else if (e.arcAttr.xMin >= 0 && e.arcAttr.xMaj == 0 && e.arcAttr.yMin == 0 && e.arcAttr.yMaj >= 0) {
            newAngleStart = -newAngleStart + 90;
            newAngles = -newAngles;
          } else if (e.arcAttr.xMin >= 0 && e.arcAttr.xMaj <= 0 && e.arcAttr.yMin <= 0 && e.arcAttr.yMaj >= 0) {
            newAngleStart = -newAngleStart + 180;
          }

          new Arc2D.Float(centerX - radiusX, centerY - radiusY, 2 * radiusX, 2 * radiusY, newAngleStart, newAngles,
              Arc2D.OPEN);

          // The arc is centred on the mapped centre, and a straight line from the mapped begin
          // point to the arc's start point is placed in front of it in the same path.
          Point2D pt0 = map(beginPointX, beginPointY);
          Point2D pt1 = map(centerX, centerY);

          Arc2D arc2 = new Arc2D.Float((int) (pt1.getX() - radiusX),
              (int) (pt1.getY() - radiusY),
              2 * radiusX,
              2 * radiusY,
              newAngleStart,
              newAngles,
              Arc2D.OPEN);

          Line2D line = new Line2D.Double(pt0, arc2.getStartPoint());

          GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
          gp.append(line.getPathIterator(null), true);
          gp.append(arc2.getPathIterator(null), true);

          if (e.area.isAreaActive) {
            e.area.addPath(gp);
          } else {
            e.addElement(new AWTShape(gp));
          }
          offset += arg;
          break;
        } /* End Draw Partial Arc */

        case GSPCOL: { // process color
          arg = 0xff & data[offset++];
          byte[] c = new byte[arg];
          System.arraycopy(data, offset, c, 0, c.length);
          // The raw parameter bytes go to getExtendedColor unparsed, then the child is flushed
          // like the other colour orders.
          e.drawAttr.color = ModcaColor.getExtendedColor(c);
          e.flush();
          offset += arg;
          break;
        }

        case GRLINE: { /* Relative line from given position */
          arg = 0xff & data[offset++];

          // The start point is read first and offset is moved by four to reach the deltas, then
          // moved back so the final skip by arg covers the whole parameter. Example: length 8
          // gives two delta pairs after the start point.
          int startX = data[offset + 0] << 8 | 0xff & data[offset + 1];
          int startY = data[offset + 2] << 8 | 0xff & data[offset + 3];
          offset += 4;
          int pointCt = Math.max(0, (arg - 4) / 2);
          int[] deltaX = new int[pointCt];
          int[] deltaY = new int[pointCt];
          for (int ix = 0; ix < pointCt; ix++) {
            int o = offset + 2 * ix;
            deltaX[ix] = data[o + 0];
            deltaY[ix] = data[o + 1];
          }
          offset -= 4;

          Point point = new Point(startX, startY);
          GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
          Point2D start = map(point.x, point.y);
          gp.moveTo((float) start.getX(), (float) start.getY());
          for (int ix = 0; ix < pointCt; ix++) {
            point.x += deltaX[ix];
            point.y += deltaY[ix];
            Point2D s = map(point.x, point.y);
            gp.lineTo((float) s.getX(), (float) s.getY());
          }
          // The current position moves to the end of the relative polyline.
          current.setLocation(point.x, point.y);

          if (e.area.isAreaActive) {
            e.area.addPath(gp);
          } else {
            e.addElement(new AWTShape(gp));
          }
          offset += arg;
          break;
        }

        default:
          // An unknown command is logged and interpretation continues with the next byte, because
          // no length is known to skip.
          log.error(ModcaLogMessages.GOCA_UNKNOWN_COMMAND, new Object[] { Integer.toHexString(command) });
          break;

      }

    }

    // The last open child would otherwise never reach this container.
    e.flush();

  }

  @Override
  public String toString() {
    return "ModcaElementGOCA[" + getName() + "]";
  }

  /**
   * makeGOCA must run first, because every value below and every map call reads the fields it
   * fills. The transform is set before createElements adds children, and the properties are
   * recorded afterwards.
   */
  private void init(ModcaStruct aStruct, ModcaFontFactory aFontFactory) throws JadiceException {

    byte[] data = makeGOCA(aStruct);

    // Abmessungen des Dokuments (in TEH) und der Aufloesung (DpTEH)
    double dx = 7200.0 / getPageResolution().width;
    // dx and dy give document units per page pixel.
    double dy = 7200.0 / getPageResolution().height;

    // Aufloesung des Bildes
    int w = gdd_XRES;
    int h = gdd_YRES;

    // If the size of the page window equals the size of the object area,
    // the resolution of the object area descriptor is used as drawing resolution.
    if ((Math.abs(gdd_XLWIND) + Math.abs(gdd_XRWIND) == obd_XSIZE) && obd_XRES != w) {
      // Example: a window from -500 to 500 spans 1000. If obd_XSIZE is also 1000, obd_XRES
      // replaces the descriptor's X resolution.
      w = obd_XRES;
    }
    if ((Math.abs(gdd_YBWIND) + Math.abs(gdd_YTWIND) == obd_YSIZE) && obd_YRES != h) {
      h = obd_YRES;
    }

    // Skalierungsfaktoren vom Bild zum Document
    double sx = (double) getPageResolution().width / w;
    double sy = (double) getPageResolution().height / h;

    // Transformation vom Bild zum Document
    double tx = dx * sx;
    double ty = dy * sy;

    // Verschiebung
    double px = obp_XPOS;
    double py = obp_YPOS;

    AffineTransform at = new AffineTransform();
    at.scale(tx, ty);
    // The translate is applied after the scale, so in document units the offset is the OBP
    // position times 7200 over the page resolution. Example: page resolution 300 and XPOS 300 give
    // 7200.
    at.translate(px / sx, py / sy);

    // The rotation is composed after the translation, so it turns about the object's placement
    // point. Any result other than 90, 180 or 270 leaves the object unrotated.
    int orient = ModcaUtils.parseRotation(obp_ORI_REFX, obp_ORI_REFY);
    switch (orient) {
      case 90:
        at.rotate(Math.PI * 0.5);
        break;
      case 180:
        at.rotate(Math.PI);
        break;
      case 270:
        at.rotate(-Math.PI * 0.5);
        break;
      default:
        break;
    }
    setTransformation(at);

    createElements(data, aFontFactory);

    // Records the drawing resolution actually chosen above, which may be the OBD one, and the OBD
    // size.
    putProperty("property_key_resolution", new Resolution(w, h));
    putProperty("property_key_size", new Dimension(obd_XSIZE, obd_YSIZE));
  }
}
