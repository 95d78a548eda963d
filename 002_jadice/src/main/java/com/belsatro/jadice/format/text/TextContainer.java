package com.belsatro.jadice.format.text;

import com.belsatro.jadice.document.internal.model.AWTShape;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.document.internal.model.Paint;
import com.belsatro.jadice.document.internal.model.Shape;
import com.belsatro.jadice.document.internal.model.font.AWTGlyphVector;
import com.belsatro.jadice.document.internal.model.font.AbstractGlyphVector;
import com.belsatro.jadice.document.internal.text.Block;
import com.belsatro.jadice.document.internal.text.Glyph;
import com.belsatro.jadice.document.internal.text.Line;
import com.belsatro.jadice.document.internal.text.PositionedBlock;
import com.belsatro.jadice.document.internal.text.Word;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.util.GraphicsEnvironment;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This is the <code>PageSegment</code> implementation for text content.
 */
class TextContainer extends Container {

  @SuppressWarnings("hiding")
  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(TextContainer.class);

  /**
   * Supplies the font, charset, border size and the limits for lines per page and chars per line.
   */
  private final TextReaderSettings settings;

  /** control font rendering */
  private final FontRenderContext frc;
  /** default font */
  private final Font font;

  private final PageSpecifier pageSpecifier;

  /** possible source data */
  private final SeekableInputStream sis;

  /**
   * This contains the elements that will be added to this container once the content has been initialized
   */
  private ArrayList<ModelElement> tempRenderElementList = null;

  /** bounds for the segment */
  private final Rectangle2D pageBounds = new Rectangle2D.Double();

  /**
   * Pen position in pixels. x moves right after each implicitly placed chunk and y moves down on
   * newLine.
   */
  private final Point2D currentPosition = new Point2D.Double();

  /**
   * Height of the tallest chunk on the current line; newLine adds it to y.
   */
  private double currentLineHeight = 0d;

  private Rectangle2D maxCharBounds;

  private final List<Block> blockList = new ArrayList<Block>();

  /**
   * Keyed by baseline y, so iteration yields lines top to bottom. It is set to null once
   * construction finishes in preformatted mode.
   */
  private SortedMap<Double, List<Glyph>> glyphsPerLine = new TreeMap<Double, List<Glyph>>();

  /**
   * {@link TextReader} of one {@link TextContainer} will instanciate this
   * @param pageSpecifier
   * @param seekableInputStream
   * @param settings
   */
  TextContainer(final PageSpecifier pageSpecifier, final SeekableInputStream seekableInputStream, final TextReaderSettings settings) {
    // frc and font must be set before initializePageSegmentsContent, because parsing lays out
    // glyphs with them. All content is loaded inside the constructor.
    super("TextContainer");
    this.pageSpecifier = pageSpecifier;
    this.sis = seekableInputStream;
    this.settings = settings;

    this.frc = new FontRenderContext(IDENTITY_TRANSFORM, settings.isAntiAliased(), settings.isUsesFractionalMetrics());
    this.font = settings.getTextFont().getFont();
    this.initializeGrapicsState();
    this.initializePageSegmentsContent();
  }

  private int getDefaultLineHeight() {
    return this.font.getSize();
  }

  private void initializeGrapicsState() {
    AffineTransform mat = new AffineTransform();
    // Converts screen pixels to 1/7200 inch. At 96 dpi the scale is 75.
    final double scale = 7200.0 / GraphicsEnvironment.getScreenResolution();
    mat.scale(scale, scale);
    this.setTransformation(mat);
    this.setNonStrokingPaint(Color.BLACK);
  }

  private void initializePageSegmentsGeometry() {
    final Dimension borderSize = this.settings.getBorderSize();
    if (borderSize != null) {
      // The border sets the pen origin. pageBounds starts as an empty rectangle there, so the
      // union in addText grows it from the border.
      this.currentPosition.setLocation(borderSize.getWidth(), borderSize.getHeight());
      this.pageBounds.setRect(borderSize.getWidth(), borderSize.getHeight(), 0.0d, 0.0d);
    }

    this.currentLineHeight = Math.max(0, this.getDefaultLineHeight());
  }

  /**
   * Without a page specifier or a stream, this returns early. Then no content is added, blockList
   * stays empty and glyphsPerLine is kept.
   */
  private synchronized void initializePageSegmentsContent() {
    this.initializePageSegmentsGeometry();
    if (this.pageSpecifier == null) {
      if (log.isFatalEnabled()) {
        log.fatal(TextLogMessages.TXT_NO_PAGE_SPECIFIER);
      }
      return;
    }

    if (log.isDebugEnabled()) {
      log.debug("loading data at " + this.pageSpecifier.getDataOffset());
    }

    try {
      if (this.sis == null) {
        if (log.isFatalEnabled()) {
          log.fatal(TextLogMessages.TXT_NO_SOURCE_STREAM);
        }
        return;
      }
      List<char[]> list = new ArrayList<char[]>();
      // The data length is a long, so the buffer is split into arrays of at most Integer.MAX_VALUE
      // chars. A length of 5 gives one array of 5, and a length of 0 gives one empty array.
      char[] array = new char[(int) Math.min(this.pageSpecifier.getDataLength(), Integer.MAX_VALUE)];
      list.add(array);
      long charCount = array.length;
      while (charCount < this.pageSpecifier.getDataLength()) {
        array = new char[(int) Math.min(
            this.pageSpecifier.getDataLength() - charCount, Integer.MAX_VALUE)];
        list.add(array);
        charCount += array.length;
      }
      long read = 0;
      // The reader decodes from the stream's current position, so the seek below must come before
      // the first read.
      final Reader reader = new EagerInputStreamReader(this.sis, this.settings.getCharSet());
      /*
       * Synchronization ensures that the position of the stream is not changed by another page while the current page
       * reads from the source.
       */
      synchronized (this.sis) {
        // The data offset is a byte position, while the lengths are counted in chars.
        this.sis.seek(this.pageSpecifier.getDataOffset());
        // fill list with content and read from SIS at least
        // 'pageSpecifier.getDataLength()' chars.
        for (int arrayNo = 0; arrayNo < list.size() && read < this.pageSpecifier.getDataLength(); ++arrayNo) {
          // Each read fills its whole array unless the stream ends first.
          read += reader.read(list.get(arrayNo));
        }
      }

      int charsTotal = 0;
      if (read > 0) {
        // Arrays are parsed in order, stopping once the parsed count reaches the number of chars
        // read.
        for (int arrayNo = 0; arrayNo < list.size() && charsTotal < read; ++arrayNo) {
          array = list.get(arrayNo);
          charsTotal += this.parseData(array);
        }
      }
    } catch (final Exception e) {
      if (log.isErrorEnabled()) {
        log.error(TextLogMessages.TXT_INIT_ERROR, e);
      }
    }

    // Color containers are collected during parsing and attached here in creation order.
    // Afterwards tempRenderElementList is null.
    if (this.tempRenderElementList != null) {
      for (final ModelElement modelElement : this.tempRenderElementList) {
        this.add(modelElement);
      }
      this.tempRenderElementList.clear();
    }
    this.tempRenderElementList = null;

    // In preformatted mode, all glyphs on one baseline become a single Word, and each baseline
    // becomes one Line.
    if (this.settings.isPreformatted()) {

      final List<Line> lines = new ArrayList<Line>();

      for (final Map.Entry<Double, List<Glyph>> entry : this.glyphsPerLine.entrySet()) {
        final List<Glyph> wordParts = entry.getValue();
        final List<Word> words = new ArrayList<Word>();
        // A baseline with no glyphs still yields a Line, with no words.
        if (wordParts.size() > 0) {
          Word word = Word.create(wordParts);
          words.add(word);
        }

        Line line = new Line(words);
        lines.add(line);
      }

      if (!lines.isEmpty()) {
        // The translation is applied before the scale, so dividing by the scale makes the net
        // offset equal the page bounds' origin. With scale 75 and x 10, it translates by 0.1333
        // and ends at 10.
        float scale = 7200f / GraphicsEnvironment.getScreenResolution();
        AffineTransform mat = AffineTransform.getScaleInstance(scale, scale);
        mat.translate(this.pageBounds.getX() / scale, this.pageBounds.getY() / scale);
        final PositionedBlock block = new PositionedBlock(mat, lines, Block.BlockCharacteristics.PREFORMATTED);
        this.blockList.add(block);
      }
      // After this, glyphsPerLine is null, so collecting glyphs works only during construction.
      this.glyphsPerLine.clear();
      this.glyphsPerLine = null;
    }

  }

  /**
   * Forces a line break.
   */
  void newLine() {
    // x returns to the left border, or to 0 without one. y moves down by the tallest chunk on the
    // finished line, and the height resets to the font size.
    final Dimension borderSize = this.settings.getBorderSize();
    this.currentPosition.setLocation(
        borderSize != null ? borderSize.getWidth() : 0.0d,
        this.currentPosition.getY() + this.currentLineHeight);
    this.currentLineHeight = Math.max(0, this.getDefaultLineHeight());
  }

  /**
   * Adds text with the default font and the default font size to the <code>TextContainer</code>. Optionally, uses are
   * able to specify the colors used to draw the text as well as an optional colored background.
   * <p>
   * After the text has been added, the current position will be adjusted so that subsequent <code>addText()</code> calls
   * continue with the behind the already added text.
   * <p>
   * This method is defined analog to the java.awt.Graphics.drawString() method.
   * 
   * @param text
   *          The text that will be added. A <code>null</code> argument is internally represented by an empty string. No
   *          extra treatment for tabulators, line breaks and such are performed.
   * @param foreground
   *          The color that will be used to render the text, may be <code>null</code>.
   * @param background
   *          If one is specified, the text will first be drawn against this background color.
   */
  void addText(final String text, final java.awt.Color foreground, final java.awt.Color background) {
    this.addText(text, null, (GlyphVector) null, (Point2D) null, foreground, background);
  }

  /**
   * Adds text with the specified font to the <code>TextContainer</code>. Optionally, uses are able to specify the
   * colors used to draw the text as well as an optional colored background.
   * <p>
   * After the text has been added, the current position will be adjusted so that subsequent <code>addText()</code> calls
   * continue with the behind the already added text.
   * <p>
   * This method is defined analog to the java.awt.Graphics.drawString() method.
   * 
   * @param text
   *          The text that will be added. A <code>null</code> argument is internally represented by an empty string. No
   *          extra treatment for tabulators, line breaks and such are performed.
   * @param font
   *          The font to use for this chunk of text.
   * @param foreground
   *          The color that will be used to render the text, may be <code>null</code>.
   * @param background
   *          If one is specified, the text will first be drawn against this background color.
   */
  void addText(final String text, final Font font, final java.awt.Color foreground, final java.awt.Color background) {
    this.addText(text, font, (GlyphVector) null, (Point2D) null, foreground, background);
  }

  /**
   * Adds text with the specified font to the <code>TextContainer</code>.
   * <p>
   * After the text has been added, the current position will be adjusted so that subsequent <code>addText()</code> calls
   * continue with the behind the already added text.
   * <p>
   * This method is defined analog to the java.awt.Graphics.drawString() method.
   * 
   * @param text
   *          The text that will be added. A <code>null</code> argument is internally represented by an empty string. No
   *          extra treatment for tabulators, line breaks and such are performed.
   * @param font
   *          The font to use for this chunk of text.
   */
  void addText(final String text, final Font font) {
    this.addText(text, font, (GlyphVector) null, (Point2D) null, (java.awt.Color) null, (java.awt.Color) null);
  }

  /**
   * Adds text with the default font to the <code>TextContainer</code> at the current position. Optionally, uses are
   * able to specify the colors used to draw the text as well as an optional colored background.
   * <p>
   * This method is defined analog to the java.awt.Graphics.drawGlyphVector() method.
   * 
   * @param string
   *          The text that belongs to the specified glyph vector. A <code>null</code> argument is internally
   *          represented by an empty string. Even though this value could be determined with the java.text.CharacterIterator,
   *          is not passed to drawGlyphVector() and hence should be passed here.
   * @param glyphs
   *          the glyph vector whose content should be rendered. This is always required to compute the size of the text
   *          block using its bounding box.
   * @param foreground
   *          The color that will be used to render the text, may be <code>null</code>.
   * @param background
   *          If one is specified, the text will first be drawn against this background color.
   */
  void addText(final String string, final GlyphVector glyphs, final java.awt.Color foreground, final java.awt.Color background) {
    this.addText(string, (Font) null, glyphs, null, foreground, background);
  }

  /**
   * Adds text with the specified GlyphVector and position to the <code>TextContainer</code>. Optionally, uses are able
   * to specify the colors used to draw the text as well as an optional colored background.
   * <p>
   * This method is defined analog to the java.awt.Graphics.drawGlyphVector() method.
   * 
   * @param string
   *          The text that belongs to the specified glyph vector. A <code>null</code> argument is internally
   *          represented by an empty string. Even though this value could be determined with the java.text.CharacterIterator,
   *          is not passed to drawGlyphVector() and hence should be passed here.
   * @param glyphs
   *          the glyph vector whose content should be rendered. This is always required to compute the size of the text
   *          block using its bounding box.
   * @param position
   *          An optional position for rendering the text. A position specified here will not change the current graphics
   *          context's position! If <code>null</code> is specified, the text will be rendered at the end of the current
   *          position.
   * @param foreground
   *          The color that will be used to render the text, may be <code>null</code>.
   * @param background
   *          If one is specified, the text will first be drawn against this background color.
   */
  void addText(final String string, final GlyphVector glyphs, final Point2D position, final java.awt.Color foreground, final java.awt.Color background) {
    this.addText(string, null, glyphs, position, foreground, background);
  }

  void addText(final String text) {
    this.addText(text, null, (GlyphVector) null, (Point2D) null, null, null);
  }

  /**
   * This method is the main text adding method. All other methods must delegate here. The rendering of the glyph vector
   * is performed here. It supports different font options for the rendering of the actual glyphs. The foreground and
   * background color must be correctly 'translated', the default font must conditionally be set.
   * 
   * @param string
   * @param font
   * @param glyphs
   * @param position
   * @param foreground
   * @param background
   */
  private void addText(
      final String string, final Font font, final GlyphVector glyphs,
      final Point2D position, final java.awt.Color foreground, final java.awt.Color background) {
    /*
     * General text handling with this lower level method: - keep the current position and line height as member since
     * this implementation is used exclusively after the procession of \r and \n. - if no glyphs vector is available
     * laying out the given text using the required font will yield one. - if no explicit position is given then we have
     * to determine it ourselves, set it as new text position based on the current position. - after taking care of the
     * position, set it as location of the glyph vector's logical bounds. this represents exactly the location and size
     * of the text block. - use these bounds to extend the page segment's bounds. This ensured that the page's size is
     * correctly determined for each text block added.
     */

    String text = string;
    // Null text becomes "", and a null font becomes the default font. A glyph vector is laid out
    // only when none is given.
    Font textFont = font;
    GlyphVector textGlyphs = glyphs;
    Point2D textPosition = position;
    if (text == null) {
      text = "";
    }
    if (textFont == null) {
      textFont = this.font;
    }
    if (textGlyphs == null) {
      textGlyphs = textFont.createGlyphVector(this.frc, text);
    }

    // Only the width and height are used. The location is replaced below with the text position.
    final Rectangle2D bounds = textGlyphs.getLogicalBounds();

    // Only implicitly placed text advances the pen and raises the line height. An explicit
    // position leaves both unchanged.
    if (textPosition == null) {
      textPosition = new Point2D.Double();
      textPosition.setLocation(this.currentPosition);
      /*
       * Adjust the current position: move the x-coordinate behind the just added text block.
       */
      this.currentPosition.setLocation(this.currentPosition.getX() + bounds.getWidth(), this.currentPosition.getY());
      this.currentLineHeight = Math.max(this.currentLineHeight, bounds.getHeight());
    }

    // The text's top-left is placed at its position, and the page bounds grow to include it.
    bounds.setFrame(textPosition.getX(), textPosition.getY(), bounds.getWidth(), bounds.getHeight());
    Rectangle2D.union(this.pageBounds, bounds, this.pageBounds);

    // The glyph vector's y is the baseline, the top plus the font size. A top of 20 with a 12 pt
    // font gives 32.
    final AWTGlyphVector glyphVector = new AWTGlyphVector(
        (float) textPosition.getX(),
        (float) textPosition.getY() + textFont.getSize2D(),
        textFont.getSize2D(),
        textGlyphs,
        text.toCharArray(),
        null);

    final Container container = this.getContainer(text, textGlyphs, textPosition, foreground, background);
    // The background fill is added before the glyphs, so the text draws over it.
    if (background != null) {
      container.add(new AWTShape(bounds, Shape.RenderMode.FILL_PATH));
    }
    container.add(glyphVector);

    /*
     * Collect glyphs on lines
     */
    if (this.settings.isPreformatted() && (glyphVector.getUnicodeChars() != null)) {
      final Double posY = (double) glyphVector.getPosY();
      List<Glyph> glyphList = this.glyphsPerLine.get(posY);
      if (glyphList == null) {
        glyphList = new ArrayList<Glyph>();
        this.glyphsPerLine.put(posY, glyphList);
      }
      glyphList.addAll(TextContainer.getGlyphs(glyphVector, this.getMaxCharBounds()));
    }
  }

  /**
   * Returns a container for the given colors. The first temporary container is reused if its paints match, otherwise a
   * new one is created.
   */
  private Container getContainer(
      final String text, final GlyphVector glyphs, final Point2D position,
      final java.awt.Color foreground, final java.awt.Color background) {
    // Only the first Container in the temporary list is a candidate for reuse. A null color
    // matches any paint. On a mismatch, a new container is appended and later text uses the first
    // one again.
    Container container = null;
    boolean createContainer = false;
    if (this.tempRenderElementList != null) {
      for (int i = 0; i < this.tempRenderElementList.size(); i++) {
        final ModelElement elem = this.tempRenderElementList.get(i);
        if (elem instanceof Container) {
          container = (Container) elem;
          break;
        }
      }
      boolean reuseContainer = container != null;

      if (reuseContainer && (background != null)) {
        final Paint bgPaint = container.getNonStrokingPaint();
        // Colors are compared by their packed RGB value.
        reuseContainer = (bgPaint instanceof Color) && (((Color) bgPaint).getRGB() == background.getRGB());
      }
      if (reuseContainer && (foreground != null)) {
        final Paint fgpaint = container.getStrokingPaint();
        reuseContainer = (fgpaint instanceof Color) && (((Color) fgpaint).getRGB() == foreground.getRGB());
      }
      if (!reuseContainer) {
        container = new Container();
        createContainer = true;
      }
    } else {
      // The first call creates the list that initializePageSegmentsContent later flushes into this
      // container.
      this.tempRenderElementList = new ArrayList<ModelElement>();
      container = new Container();
      createContainer = true;
    }
    if (createContainer) {
      container.setParent(this);
      if (background != null) {
        container.setNonStrokingPaint(Color.create(background));
      }
      if (foreground != null) {
        container.setStrokingPaint(Color.create(foreground));
      }
      this.tempRenderElementList.add(container);
    }
    return container;
  }

  /**
   * Returns the raw size (in 1/7200 inch) of the segment's content.
   * 
   * @return dimension of the page in 1/7200 inch.
   */
  Dimension getRawSize() {
    // Pixel bounds plus the border on both sides, converted to 1/7200 inch and truncated to int. A
    // width of 600 with a border of 20 at 96 dpi gives 7200 * 640 / 96 = 48000.
    final int screenResolution = GraphicsEnvironment.getScreenResolution();
    final Dimension borderSize = this.settings.getBorderSize();
    return new Dimension(
        (int) (7200.0 * (this.pageBounds.getWidth() + (2 * (borderSize != null ? borderSize.getWidth() : 0))) / screenResolution),
        (int) (7200.0 * (this.pageBounds.getHeight() + (2 * (borderSize != null ? borderSize.getHeight() : 0))) / screenResolution));
  }

  /**
   * Returns the size (in Pixels) of the segment's content.
   * 
   * @return dimension of the page.
   */
  Dimension getPixelSize() {
    // Pixel bounds plus the border on both sides, truncated to int.
    final Dimension borderSize = this.settings.getBorderSize();
    return new Dimension(
        (int) (this.pageBounds.getWidth() + (2 * (borderSize != null ? borderSize.getWidth() : 0))),
        (int) (this.pageBounds.getHeight() + (2 * (borderSize != null ? borderSize.getHeight() : 0))));
  }

  /**
   * Parses a string of characters. It searches for the special characters '\t', '\r' and '\n'. In case a '\t' char
   * (tabulator) is found, we dont't handle any 'tabulator stops', just insert some spaces. In case a '\n' char
   * (new line) is found, a new line is started; a '\r' char (carriage return) only ends the current text part.
   * 
   * @return the length of the processed text in chars.
   */
  private int parseData(final char[] buffer) {
    // charCount is the length of the run of ordinary chars ending just before chPos. lineCount
    // restarts at 0 for every buffer.
    int charCount = 0;
    int lineCount = 0;

    for (int chPos = 0; chPos < buffer.length; ++chPos) {

      // '\r' only ends the current run, so "\r\n" produces a single line break.
      if (buffer[chPos] == '\r') {
        if (charCount > 0) {
          this.addTextPart(buffer, charCount, chPos);
          charCount = 0;
        }
      } else if (buffer[chPos] == '\t') {
        if (charCount > 0) {
          this.addTextPart(buffer, charCount, chPos);
          charCount = 0;
        }
        // A tab becomes three spaces in the default font; tab stops are not honored.
        this.addText("   ", this.font);
      } else if (buffer[chPos] == '\n') {
        if (charCount > 0) {
          this.addTextPart(buffer, charCount, chPos);
          charCount = 0;
        }
        // The newline that reaches linesPerPage ends parsing after the pending run is added. The
        // return counts chars up to and including that newline. With linesPerPage 3, the third
        // '\n' stops parsing.
        if (++lineCount >= this.settings.getLinesPerPage()) {
          return chPos + 1;
        }
        this.newLine();
      } else {
        ++charCount;
      }
    }

    if (charCount > 0) {
      this.addTextPart(buffer, charCount, buffer.length);
    }
    // The whole buffer was consumed.
    return buffer.length;
  }

  /**
   * The run occupies buffer[pos - charCount, pos). Runs longer than charsPerLine are cut to that
   * length and their last three chars replaced by "...". With a limit of 10 and a run of 15, the
   * first 7 chars are kept plus "...". Truncation needs charsPerLine of at least 3 for the marker
   * to fit.
   */
  private void addTextPart(final char[] buffer, final int charCount, final int pos) {
    final char newBuffer[] = new char[Math.min(charCount, this.settings.getCharsPerLine())];
    final int cpyLen = Math.min(newBuffer.length, charCount);
    System.arraycopy(buffer, pos - charCount, newBuffer, 0, cpyLen);
    if (newBuffer.length < charCount) {
      if (truncationChar == null) {
        truncationChar = new char[]{'.', '.', '.'};
      }
      System.arraycopy(truncationChar, 0, newBuffer, newBuffer.length - truncationChar.length, truncationChar.length);
    }
    this.addText(new String(newBuffer, 0, cpyLen), this.font);
  }

  /**
   * Shared marker, created on first truncation.
   */
  private static char[] truncationChar;

  /**
   * Each glyph gets the font's maximum char height. Its width is the distance to the next glyph's
   * x, and the last glyph extends to the visual right edge. x is absolute, and the final argument
   * is the baseline y.
   */
  private static List<Glyph> getGlyphs(final AbstractGlyphVector glyphVector, final Rectangle2D maxCharBounds) {
    final Rectangle2D glyphVectorVisualBounds = glyphVector.getVisualBounds();
    final double blockHeight = maxCharBounds.getHeight();
    final float glyphHeight = (float) blockHeight;
    // Centers the uniform glyph height on the visual bounds. The top only moves up, never down.
    // Visual y -9 with height 10 and a block height of 16 gives -9 - 3 = -12.
    final float glyphYOffset = (float) (glyphVectorVisualBounds.getY() - Math.max(0,
        (blockHeight - glyphVectorVisualBounds.getHeight()) / 2));
    final float maxX = (float) glyphVectorVisualBounds.getMaxX();
    final char[][] unicodeChars = glyphVector.getUnicodeChars();
    final float baseX = glyphVector.getPosX();
    final float baseY = glyphVector.getPosY();
    final int numGlyphs = glyphVector.getNumGlyphs();
    final List<Glyph> result = new ArrayList<Glyph>(numGlyphs);
    for (int i = 0; i < numGlyphs; i++) {
      final Point2D glyphPos = glyphVector.getGlyphPosition(i);
      final float glyphX = (float) glyphPos.getX();
      final float glyphY = (float) glyphPos.getY();

      final float absoluteX = glyphX + baseX;

      double nextX;
      if (i < (numGlyphs - 1)) {
        nextX = glyphVector.getGlyphPosition(i + 1).getX();
      } else {
        nextX = maxX - baseX;
      }

      result.add(new Glyph(unicodeChars[i], absoluteX, glyphYOffset, (float) (nextX - glyphX), glyphHeight, glyphY + baseY));
    }
    return result;
  }

  /**
   * Computed once from the default font and then cached.
   */
  private Rectangle2D getMaxCharBounds() {
    if (this.maxCharBounds == null) {
      this.maxCharBounds = this.font.getMaxCharBounds(this.frc);
    }
    return this.maxCharBounds;
  }

  /**
   * Returns the internal list, which is filled only in preformatted mode.
   */
  Collection<Block> getTextContent() {
    return this.blockList;
  }

}
