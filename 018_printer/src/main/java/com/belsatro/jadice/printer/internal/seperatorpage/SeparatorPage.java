package com.belsatro.jadice.printer.internal.seperatorpage;

import com.belsatro.jadice.document.AbstractPageSegment;
import com.belsatro.jadice.document.BasicPage;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.PageListener;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.Resolution;
import com.belsatro.jadice.document.internal.model.AWTShape;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.jadice.document.internal.model.RenderRoot;
import com.belsatro.jadice.document.internal.model.font.AWTGlyphVector;
import com.belsatro.jadice.document.internal.render.DocumentModelStatistics;
import com.belsatro.jadice.document.read.Reader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A page with one fixed segment on the default layer. Content is appended to that segment's root
 * through addText, addShape and addImage. Adding segments or page listeners is rejected.
 */
public class SeparatorPage extends BasicPage {

  public static enum PageSizeUnit {
    /**
     * Millimeter
     */
    MM,
    /**
     * Pixel
     */
    PIXEL
  }

  /**
   * These defaults are used when a null font or colour is passed.
   */
  private static final Font defaultFont = new Font("monospaced",
      Font.PLAIN, 16);
  private static final Color defaultColor = Color.BLACK;
  private static final Color defaultFillColor = Color.BLACK;

  /** The page segment. */
  private final SeparatorPageSegment pageSegment =
      new SeparatorPageSegment();

  public SeparatorPage() {
    // Goes through super.add because this class's add always throws.
    super.add(DocumentLayer.DEFAULT, pageSegment);
  }

  private SeparatorPageSegment getPageSegment() {
    return pageSegment;
  }

  /**
   * @param pos
   *          Position of the text
   * @param text
   *          Text to be displayed
   * @param displayColor
   *          Color of the text
   * @param font
   *          Font to be used
   */
  public void addText(Point pos, String text, Color displayColor,
      Font font) {
    if (text == null)
      throw new IllegalArgumentException("Text == null");
    if (pos == null)
      pos = new Point();
    if (displayColor == null)
      displayColor = defaultColor;
    if (font == null)
      font = defaultFont;

    // CR and LF are both delimiters, so CRLF counts as one break and empty lines disappear. Text
    // with no tokens still adds an empty container.
    StringTokenizer splitter =
        new StringTokenizer(text, "\n\r", false);

    List<String> stringLines = new ArrayList<String>();
    while (splitter.hasMoreTokens()) {
      stringLines.add(splitter.nextToken());
    }

    // simple line break:
    // every line is drawn separately with increasing offset

    FontRenderContext fontRenderContext =
        new FontRenderContext(null, false, true);

    // Line height comes from the logical bounds of "X". vOffset is minus its bounds' y, which
    // moves the first baseline down so that pos marks the top of the text. Example: bounds y -15,
    // height 19 puts line 2's baseline at pos.y + 38 + 15.
    GlyphVector gv = font.createGlyphVector(fontRenderContext, "X");
    double cellHeight = gv.getLogicalBounds().getHeight();
    double vOffset = -gv.getLogicalBounds().getY();

    Container textContainer =
        new Container("Text[" + font.toString() + "]");
    // The paint is set on the container, so every line shares one colour.
    textContainer.setPaints(com.belsatro.jadice.document.internal.model.Color.create(displayColor));

    for (int lNr = 0; lNr < stringLines.size(); lNr++) {
      String line = stringLines.get(lNr);
      GlyphVector gv2 =
          font.createGlyphVector(fontRenderContext, line);

      AWTGlyphVector acd =
          new AWTGlyphVector((float) pos.getX(), (float) pos.getY()
              + (float) (cellHeight * lNr) + (float) vOffset,
              font.getSize2D(), gv2, line.toCharArray(), null);
      textContainer.add(acd);
    }
    getPageSegment().getRoot().add(textContainer);
  }

  /**
   * @param shape
   *          the shape to be displayed
   * @param filled
   *          if the shape should be drawn filled
   * @param drawColor
   *          the border color of the shape
   * @param fillColor
   *          the color of the shape's interior, only used if "filled"
   * @param lineWidth
   *          border thickness of the shape in relation to page size
   */
  public void addShape(Shape shape, boolean filled, Color drawColor,
      Color fillColor, float lineWidth) {

    // A width of zero or less becomes 1.
    if (lineWidth <= 0)
      lineWidth = 1;

    if (shape == null)
      throw new IllegalArgumentException("Shape == null");
    if (drawColor == null)
      drawColor = defaultColor;
    if (fillColor == null)
      fillColor = defaultFillColor;

    Container shapeContainer =
        new Container("Shape[" + shape.toString() + "]");
    shapeContainer.setStrokingPaint(com.belsatro.jadice.document.internal.model.Color.create(drawColor));
    shapeContainer.setNonStrokingPaint(com.belsatro.jadice.document.internal.model.Color.create(fillColor));

    shapeContainer.setStroke(new BasicStroke(
        lineWidth,
        BasicStroke.CAP_ROUND,
        BasicStroke.JOIN_ROUND));

    com.belsatro.jadice.document.internal.model.Shape.RenderMode renderType;

    // fillColor only shows up in DRAW_AND_FILL_PATH mode.
    if (filled)
      renderType = com.belsatro.jadice.document.internal.model.Shape.RenderMode.DRAW_AND_FILL_PATH;
    else
      renderType = com.belsatro.jadice.document.internal.model.Shape.RenderMode.DRAW_PATH;

    AWTShape shapeelement = new AWTShape(shape, renderType);
    shapeContainer.add(shapeelement);

    getPageSegment().getRoot().add(shapeContainer);
  }

  /**
   * @param pos
   *          the position of the image
   * @param imageStream
   *          the inputstream to a single image
   * @throws IOException
   *           possible Exception during document reading
   * @throws JadiceException
   *           possible Exception during document reading
   */
  public void addImage(Point pos, InputStream imageStream)
      throws IOException, JadiceException {
    if (imageStream == null)
      throw new IllegalArgumentException("Inputstream == null");
    if (pos == null)
      pos = new Point();

    Reader reader = new Reader();
    reader.read(imageStream);

    // Only the default-layer segment of the stream's first page is used.
    PageSegment pSeg = reader.getDocument().getPage(0).getPageSegment(DocumentLayer.DEFAULT);
    
    /* scale the image according to its maximum image resolution
     * to correctly map images of different resolutions.
     */
    Container renderC = new Container("Image");
    
    AffineTransform at = new AffineTransform();
    at.translate(pos.getX(), pos.getY());
    DocumentModelStatistics dms = DocumentModelStatistics.get(pSeg);
    Resolution docRes = dms.getMaximumImageResolution();
    // The scale is the maximum image resolution divided by 7200, or 1 when no image resolution is
    // known. Example: 300 dpi gives 300/7200 ≈ 0.0417.
    float scaleFactor = Document.BASE_RESOLUTION;
    
    if(docRes != null) 
      scaleFactor = docRes.getMax();
    
    scaleFactor /= Document.BASE_RESOLUTION;
    at.scale(scaleFactor,scaleFactor);
    
    renderC.setTransformation(at);

    // only render roots provide a rendering that can be added
    if (pSeg instanceof RenderRoot) {
      RenderRoot rr = (RenderRoot) pSeg;
      renderC.add(rr.createRendering());
    }

    getPageSegment().getRoot().add(renderC);
  }

  /**
   * Holds all separator content in one lazily built root container.
   */
  private class SeparatorPageSegment extends AbstractPageSegment {
    private Container root = null;

    /*
     * Default size for a page of type a4, width and height in 1/7200th inch
     */
    Dimension size = new Dimension(59500, 84200);

    public RenderElement createRendering() {
      // Built only once. Later calls return the same container with everything added so far.
      if (root == null) {
        root = new Container();
        root.setPaints(com.belsatro.jadice.document.internal.model.Color.ORANGE);

        AffineTransform at = new AffineTransform();
        // At the fixed 72 dpi this scales by 100 on both axes, so the 595x842 units of the
        // rectangle fill 59500x84200.
        at.scale(Document.BASE_RESOLUTION / getResolution().getX(), Document.BASE_RESOLUTION / getResolution().getY());
        /*
         * since the internal coordinate system has a dpi of 7200, we need to adjust the document units (in 1/72th inch)
         * accordingly.
         */
        root.setTransformation(at);
        // The background rectangle is added first and precedes all content appended to the root
        // later.
        root.add(new AWTShape(new Rectangle2D.Float(0, 0, 595, 842),
                com.belsatro.jadice.document.internal.model.Shape.RenderMode.DRAW_AND_FILL_PATH));
      }
      return root;
    }

    public Resolution getResolution() {
      return new Resolution(72.0F);
    }

    @Override
    public Dimension2D getSize() {
      // Returns a copy, so callers cannot resize the segment.
      return new Dimension(size);
    }

    Container getRoot() {
      // Makes sure the root exists before content is appended to it.
      return root == null ? (Container) createRendering() : root;
    }

    @Override
    protected void finalize() throws Throwable {
      root = null;
      super.finalize();
    }
  }

  @Override
  public void add(DocumentLayer layer, PageSegment pageSegment) {
    // The only segment is the one added in the constructor.
    throw new IllegalArgumentException("Not supported");
  }

  @Override
  public synchronized void addPageListener(PageListener listener) {
    throw new IllegalArgumentException("Not supported");
  }
}
