/*
 * Static helpers for laying out annotation text. Widths measured from font glyph vectors are
 * scaled by 100 before being compared with or turned into bounds, the same internal unit
 * adjustBoundsToText uses. The CR variants keep existing line breaks and hand only over-wide lines
 * to lineWrapCharacter or lineWrapWord. The JTextArea variants instead let a Swing text area wrap
 * at screen resolution and collect the painted lines. The symbol-font pair shifts characters by
 * the same offset in opposite directions, so each undoes the other.
 */
package com.belsatro.jadice.annotation.internal;

import com.belsatro.jadice.annotation.TextAnnotation;
import com.belsatro.jadice.annotation.internal.renderer.TextGraphics2D;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.util.GraphicsEnvironment;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JTextArea;

public class TextAnnotationTools {

  /**
   * Returns a list of {@link String} representing the text lines. Empty lines will be added as empty {@link String} to the
   * list (Even if there is no line before).
   * 
   * @param text
   *          the string, which represents the text
   * 
   * @return the list, which includes the text lines
   */
  public static final List<String> getTextLines(final String text) {

    // Scan text piece by piece.
    final StringTokenizer tokenizer = new StringTokenizer(text, "\r\n", true);
    final List<String> textLines = new ArrayList<String>();

    // Determine if we are at the start of a text paragraph
    boolean isParagraphStart = true;
    // Tracks whether the previous non-CR token was a line feed, so a second one in a row marks an
    // empty line.
    boolean wasLastPieceOfTextNewLine = false;
    // Tokens include the delimiters, so "a\n\nb" yields a, \n, \n, b and the list ["a", "", "b"];
    // "\nx" gives ["", "x"], a trailing "a\n" adds no empty line, and empty text gives an empty
    // list.
    while (tokenizer.hasMoreElements()) {

      final String nextText = tokenizer.nextToken();

      // Dropping CR makes "\r\n" and "\n" equivalent separators.
      if (nextText.equals("\r")) {

        // skip carriage return
        continue;

      } else if (nextText.equals("\n")) {

        // detect previous occurrence of line feed -> add empty string to text lines
        if (wasLastPieceOfTextNewLine || isParagraphStart) {
          textLines.add("");
        }
        wasLastPieceOfTextNewLine = true;

      } else {
        textLines.add(nextText);
        wasLastPieceOfTextNewLine = false;
      }

      // Not reached for a skipped "\r". A leading "\n" or a leading "\r\n" gives an empty first
      // line.
      isParagraphStart = false;
    }

    return textLines;
  }

  /**
   * Keeps delimiters, so line feeds that fit are copied through; a line whose width scaled by 100
   * stays within the bounds width is kept whole, e.g. 12 points wide gives 1200, fine for a bounds
   * width of 1500.
   */
  public static String lineWrapCharacterCR(final String text, final Font font, final Rectangle2D bounds) {

    final double boundsWidth = bounds.getWidth();
    final FontRenderContext frc = new FontRenderContext(null, false, true);
    final StringTokenizer st = new StringTokenizer(text, "\n\r", true);

    String formattedText = "";
    while (st.hasMoreElements()) {
      String line = (String) st.nextElement();
      if (line.equals("\r"))
        continue;

      final GlyphVector gv = font.createGlyphVector(frc, line);
      final Rectangle2D logicalBounds = gv.getLogicalBounds();
      if (logicalBounds.getWidth() * 100 <= boundsWidth) {
        formattedText += line;
      } else if (!line.equals("\n")) {
        formattedText += lineWrapCharacter(line, font, bounds);
      }

    }

    return formattedText;
  }

  public static String lineWrapWord(final String text, final Font font, final Rectangle2D bounds) {

    final double boundsWidth = bounds.getWidth();
    if (text != null) {
      // Newlines are removed and each line gets a trailing space, so "a\nb" becomes "a b " and
      // wrapping treats the text as one paragraph.
      final StringTokenizer st1 = new StringTokenizer(text, "\n\r", false);
      String str = "";
      while (st1.hasMoreElements()) {
        str = str + (String) st1.nextElement() + " ";
      }

      // Spaces come back as tokens, so a row grows one word or space at a time and is measured
      // after each.
      final StringTokenizer st2 = new StringTokenizer(str, " ", true);

      final FontRenderContext frc = new FontRenderContext(null, false, true);

      final List<String> textAsMultiRow = new ArrayList<String>();
      String row = "";
      int nrOfTokens = 0;
      while (st2.hasMoreElements()) {
        final String token = (String) st2.nextElement();
        final String lastString = row;
        row = row + token;
        nrOfTokens++;
        final GlyphVector gv = font.createGlyphVector(frc, row);
        final Rectangle2D logicalBounds = gv.getLogicalBounds();
        if (logicalBounds.getWidth() * 100 <= boundsWidth) {
          continue;
        } else if (nrOfTokens == 1) {
          textAsMultiRow.add(row);
          row = "";
          nrOfTokens = 0;
        } else {
          // Otherwise the row before this token is emitted and the token opens the next row.
          textAsMultiRow.add(lastString);
          row = token;
          nrOfTokens = 0;
        }
      }
      textAsMultiRow.add(row);
      String result = "";
      // Rows are trimmed and blank ones dropped, then joined with line feeds; the final line feed
      // is cut below.
      for (final String r : textAsMultiRow) {
        final String trimmed = r.trim();
        if (!trimmed.equalsIgnoreCase("\n") && !trimmed.equalsIgnoreCase("") && trimmed.length() > 0) {
          result = result + trimmed + "\n";
        }
      }
      if (result.endsWith("\n") || result.endsWith("\r")) {
        result = result.substring(0, result.length() - 1);
      }

      if (result.endsWith("\r\n") || result.endsWith("\n\r")) {
        result = result.substring(0, result.length() - 2);
      }

      return result;
    }
    return null;
  }

  public static String lineWrapCharacter(final String text, final Font font, final Rectangle2D bounds) {

    final double boundsWidth = bounds.getWidth();
    if (text != null) {
      // Lines are joined with single spaces and no trailing one.
      final StringTokenizer st1 = new StringTokenizer(text, "\n\r", false);
      String str = "";
      while (st1.hasMoreElements()) {
        str = str + (String) st1.nextElement();
        if (st1.hasMoreElements())
          str = str + " ";
      }

      // An empty delimiter set makes the tokenizer return the whole joined string as one token.
      final StringTokenizer st2 = new StringTokenizer(str, "", false);

      final FontRenderContext frc = new FontRenderContext(null, false, true);

      final List<String> textAsMultiRow = new ArrayList<String>();
      String row = "";
      while (st2.hasMoreElements()) {
        final char[] s = ((String) st2.nextElement()).toCharArray();
        for (final char c : s) {
          final String chr = new String(new char[] { c });
          final String lastString = row;
          row = row + chr;
          final GlyphVector gv = font.createGlyphVector(frc, row);
          final Rectangle2D logicalBounds = gv.getLogicalBounds();

          // When adding a character overflows, the row before it is emitted and the character
          // starts a new row; if the very first character overflows, the emitted empty row is
          // later dropped as blank.
          if (logicalBounds.getWidth() * 100 <= boundsWidth) {
            continue;
          } else {
            textAsMultiRow.add(lastString);
            row = new String(new char[] { c });
          }
        }
      }
      textAsMultiRow.add(row);
      String result = "";
      for (final String r : textAsMultiRow) {
        final String trimmed = r.trim();
        if (!trimmed.equalsIgnoreCase("\n") && !trimmed.equalsIgnoreCase("") && trimmed.length() > 0) {
          result = result + trimmed + "\n";
        }
      }
      if (result.endsWith("\n") || result.endsWith("\r")) {
        result = result.substring(0, result.length() - 1);
      }

      if (result.endsWith("\r\n") || result.endsWith("\n\r")) {
        result = result.substring(0, result.length() - 2);
      }

      return result;

    }
    return null;
  }

  /**
   * This method performs linewrap while trying not to split words if the don't fit on the line completely.
   */
  public static String lineWrapWordCR(final String text, final Font font, final Rectangle2D bounds) {

    final double boundsWidth = bounds.getWidth();
    // Unlike the other measurements here, this context turns fractional metrics off, so glyph
    // advances are rounded to whole units.
    final FontRenderContext frc = new FontRenderContext(null, false, false);
    final StringTokenizer st = new StringTokenizer(text, "\n\r", true);

    String formattedText = "";
    while (st.hasMoreElements()) {
      final String line = (String) st.nextElement();
      if (line.equals("\r"))
        continue;

      final GlyphVector gv = font.createGlyphVector(frc, line);

      final Rectangle2D logicalBounds = gv.getLogicalBounds();

      if (logicalBounds.getWidth() * 100 <= boundsWidth) {
        formattedText += line;
      } else if (!line.equals("\n")) {
        formattedText += lineWrapWord(line, font, bounds);
      }

    }

    return formattedText;
  }

  public static List<String> adjustTextToJTextAreaWordWrapLayout(final String text, final TextAnnotation annotation, final Rectangle2D bb) {

    final float screenResolution = GraphicsEnvironment.getScreenResolution();

    final Font plainFont = annotation.getFont();

    final JTextArea textArea = new JTextArea();
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    // Point sizes are converted to screen pixels at 72 points per inch, e.g. 12 points at 96 dpi
    // becomes 16.
    textArea.setFont(plainFont.deriveFont((plainFont.getSize2D() * screenResolution) / 72f));
    textArea.setText(text);
    textArea.setForeground(annotation.getTextColor());
    textArea.setBackground(annotation.getFillColor());
    textArea.setBorder(null);

    final Dimension size = new Dimension();

    // The bounds are converted from document units through Document.BASE_RESOLUTION to screen
    // pixels, so the area size and the scaled font use the same pixel scale.
    size.width = (int) Math.round((bb.getWidth() / Document.BASE_RESOLUTION) * screenResolution);

    size.height = (int) Math.round((bb.getHeight() / Document.BASE_RESOLUTION) * screenResolution);

    textArea.setSize(size);

    // paint the text area into a collecting graphics to obtain the wrapped lines
    final List<String> out = new ArrayList<String>();
    final TextGraphics2D g2 = new TextGraphics2D(out, textArea);
    g2.setClip(0, 0, size.width, size.height);
    g2.setFont(plainFont);
    textArea.paint(g2);

    return out;
  }

  /**
   * Same as the word-wrap variant except that wrapping may split inside words.
   */
  public static List<String> adjustTextToJTextAreaCharacterWrapLayout(final String text, final TextAnnotation annotation, final Rectangle2D bb) {

    final float screenResolution = GraphicsEnvironment.getScreenResolution();

    final Font plainFont = annotation.getFont();

    final JTextArea textArea = new JTextArea();
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(false);
    textArea.setFont(plainFont.deriveFont((plainFont.getSize2D() * screenResolution) / 72f));
    textArea.setText(text);
    textArea.setForeground(annotation.getTextColor());
    textArea.setBackground(annotation.getFillColor());
    textArea.setBorder(null);

    final Dimension size = new Dimension();

    size.width = (int) Math.round((bb.getWidth() / Document.BASE_RESOLUTION) * screenResolution);

    size.height = (int) Math.round((bb.getHeight() / Document.BASE_RESOLUTION) * screenResolution);

    textArea.setSize(size);

    // paint the text area into a collecting graphics to obtain the wrapped lines
    final List<String> out = new ArrayList<String>();
    final TextGraphics2D g2 = new TextGraphics2D(out, textArea);
    g2.setClip(0, 0, size.width, size.height);
    g2.setFont(plainFont);
    textArea.paint(g2);

    return out;
  }

  /**
   * Method for adjusting the bounds for a given text annotation
   * 
   * @param bb
   *          the bounding box of the annotation
   * @param plainFont
   *          the base (unscaled) font
   * @param text
   *          the text
   * @param adjustWidth
   *          <code>true</code> if the width of the bounding box should be adjusted, <code>false</code> otherwise
   * @param adjustHeight
   *          <code>true</code> if the height of the bounding box should be adjusted, <code>false</code> otherwise
   * @return the adjusted bounding box
   */
  public static final Rectangle2D adjustBoundsToText(final Rectangle2D bb, final Font plainFont, final String text, final boolean adjustWidth,
      final boolean adjustHeight) {
    final List<String> textLines = getTextLines(text);

    // Determine height of text block
    final FontRenderContext fontRenderContext = new FontRenderContext(null, false, true);
    // Block height is the line count times the height of one "X", e.g. 3 lines at 14 give 42, then
    // 4200 after scaling; empty text gives height 0.
    double textHeight = textLines.size() * plainFont.createGlyphVector(fontRenderContext, "X").getLogicalBounds().getHeight();

    double textWidth = 0;
    // Width is that of the widest single line.
    for (int i = 0; i < textLines.size(); i++) {
      final GlyphVector glyphVector = plainFont.createGlyphVector(fontRenderContext, textLines.get(i).toCharArray());
      final double lineWidth = glyphVector.getLogicalBounds().getWidth();
      textWidth = Math.max(textWidth, lineWidth);
    }

    // scale up to internal unit
    textWidth = textWidth * 100.;
    textHeight = textHeight * 100.;

    // With both flags false the passed rectangle itself is returned; otherwise a new one keeps x
    // and y and replaces only the flagged sizes.
    Rectangle2D out = bb;

    if (adjustWidth) {
      out = new Rectangle2D.Double(out.getX(), out.getY(), textWidth, out.getHeight());
    }
    if (adjustHeight) {
      out = new Rectangle2D.Double(out.getX(), out.getY(), out.getWidth(), textHeight);
    }

    return out;
  }

  /**
   * Convert string to symbol font characters if necessary.
   */
  public static final String charConversionToSymbolFont(String srcStr, final Font srcFont) {
    // Only font names starting with wingdings or webdings, ignoring case, are converted; other
    // fonts return the input unchanged.
    if (srcFont.getFontName().toLowerCase().startsWith("wingdings")
        || srcFont.getFontName().toLowerCase().startsWith("webdings")) {
      final char[] chars = srcStr.toCharArray();
      for (int j = 0; j < chars.length; j++) {
        // Line breaks keep their values so later line splitting still finds them.
        if (chars[j] == '\n' || chars[j] == '\r')
          continue;
        // The cast wraps modulo 65536, so the subtraction in charConversionFromSymbolFont restores
        // the original character.
        chars[j] = (char) ((int) chars[j] + 61440);
      }
      srcStr = new String(chars);
    }
    return srcStr;
  }

  /**
   * Convert characters of a symbol font into a string.
   */
  public static final String charConversionFromSymbolFont(String srcStr, final Font srcFont) {
    if (srcFont.getFontName().toLowerCase().startsWith("wingdings")
        || srcFont.getFontName().toLowerCase().startsWith("webdings")) {
      final char[] chars = srcStr.toCharArray();
      for (int j = 0; j < chars.length; j++) {
        if (chars[j] == '\n' || chars[j] == '\r')
          continue;
        chars[j] = (char) ((int) chars[j] - 61440);
      }
      srcStr = new String(chars);
    }
    return srcStr;
  }

  /**
   * Uses the same name test as the two conversion methods.
   */
  public static final boolean isSymbolFont(final Font srcFont) {
    return srcFont.getFontName().toLowerCase().startsWith("wingdings") || srcFont.getFontName().toLowerCase().startsWith("webdings");
  }

}
