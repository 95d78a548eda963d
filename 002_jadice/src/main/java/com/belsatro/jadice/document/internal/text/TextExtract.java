/*
 * Lazily extracts page text through the subclass's extractText, caches it, and serves it as a
 * CharSequence. The append helpers fix the format: a word's glyphs followed by a space, a line's
 * words followed by a line ending that replaces the trailing space, and a block's lines followed
 * by a block ending. calcBlockLength and calcLineLength repeat that format, so offsetToPath can
 * map a character offset back to a glyph by subtracting block, line, word and glyph lengths in
 * turn. createSelection uses that mapping to turn an offset range into a selection.
 */
package com.belsatro.jadice.document.internal.text;

import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.document.internal.text.Block.BlockCharacteristics;
import com.belsatro.jadice.document.text.Granularity;

import java.util.List;

public abstract class TextExtract implements CharSequence {
  /**
   * A line counts as full-width when its right edge lies within 2% of the inner width from the
   * block's right edge; with inner x 100 and width 400 the threshold is 492.
   */
  private static final double FULL_WIDTH_LINE_TOLERANCE = 0.02;

  protected final PageTextContent pageTextContent;

  private final String lineEnding = "\n";

  private final String blockEnding = "\n";

  private String text;

  public TextExtract(PageTextContent pageTextContent) {
    this.pageTextContent = pageTextContent;
  }

  protected void appendBlock(StringBuilder ret, Block b) {
    for (int i = 0; i < b.getChildren().size(); i++) {
      appendLine(ret, b.getChildren(), i, b);
    }

    appendBlockEnding(ret);
  }

  protected void appendBlockEnding(StringBuilder ret) {
    ret.append(blockEnding);
  }

  private int calcBlockLength(Block b) {
    int length = 0;

    for (Line line : b) {
      length += calcLineLength(b, line);
    }

    length += blockEnding.length();

    return length;
  }

  protected void appendWord(StringBuilder ret, Word w) {
    for (Glyph glyph : w) {
      glyph.appendTo(ret);
    }
    ret.append(' ');
  }

  protected void appendLine(StringBuilder ret, List<Line> lines, int index,
      Block block) {
    for (Word word : lines.get(index)) {
      appendWord(ret, word);
    }

    appendLineEnding(ret, block, lines, index);
  }

  protected void appendLineEnding(StringBuilder ret, Block block,
      List<Line> lines, int index) {
    // Removes the space that appendWord left after the last word, so the line ending takes its
    // place.
    if (ret.length() > 0 && ret.charAt(ret.length() - 1) == ' ')
      ret.deleteCharAt(ret.length() - 1);

    final Line curLine = lines.get(index);

    // Without a block, outside preformatted blocks, or on the last line, where there is no next
    // line to measure against, a single ending is written.
    if (null == block
        || block.getBlockCharacteristics() != BlockCharacteristics.PREFORMATTED
        || index >= lines.size() - 1) {
      appendLineEnding(ret, block, curLine);
    }
    else {
      // Ends as the smallest positive vertical gap between consecutive lines of the block.
      float syj = Float.MAX_VALUE;

      for (int i = 1; i < lines.size(); i++) {
        final float gap = lines.get(i).getY() - lines.get(i - 1).getY();
        if (gap > 0 && gap < syj) {
          syj = gap;
        }
      }

      float spaceBetweenLines = lines.get(index + 1).getY() - curLine.getY();
      // Number of line breaks: the gap to the next line measured in units of
      // the smallest line gap in the block, rounded with a small bias.

      int stepCount = Math.max(Math
          .round((spaceBetweenLines / syj) + 0.21f), 1);

      // Example: smallest gap 12 and gap 30 give round(2.5 + 0.21) = 3 endings; a gap of 12 gives
      // 1.
      for (int i = 0; i < stepCount; i++) {
        appendLineEnding(ret, block, curLine);
      }
    }
  }

  private StringBuilder appendLineEnding(StringBuilder ret, Block block,
      final Line curLine) {
    // A continued line ends with a space instead of a newline, so a wrapped paragraph reads as one
    // line.
    return ret
        .append(null != block && isContinuedLine(block, curLine) ? ' '
            : lineEnding);
  }

  private int calcLineLength(Block b, Line line) {
    // Characters, plus one space between each pair of words, plus whatever appendLineEnding adds
    // after the line; this mirrors appendLine.
    final StringBuilder endings = new StringBuilder();
    appendLineEnding(endings, b, b.getChildren(), b.getChildren().indexOf(line));
    return line.length() + (line.getChildren().size() - 1)
        + endings.length();
  }

  private boolean isContinuedLine(Block b, Line line) {
    // Preformatted blocks and a block's last line never continue.
    return b.getBlockCharacteristics() != BlockCharacteristics.PREFORMATTED
        && b.getChildren().indexOf(line) != b.getChildren().size() - 1
        && line.getBounds().getMaxX() > b.getInnerBounds().getMaxX()
            - b.getInnerBounds().getWidth()
            * FULL_WIDTH_LINE_TOLERANCE;
  }

  public int length() {
    return getText().length();
  }

  public char charAt(int index) {
    return getText().charAt(index);
  }

  public CharSequence subSequence(int start, int end) {
    return getText().subSequence(start, end);
  }

  public Selection createSelection(int start, int end, Granularity granularity) {
    // The end is exclusive, so the last included character sits at end - 1.
    return pageTextContent.getSelectionBetween(offsetToPath(start),
        offsetToPath(end - 1), granularity);
  }

  private ElementPath offsetToPath(int offset) {
    for (Block b : pageTextContent) {
      final int blockLen = calcBlockLength(b);
      // The offset is relative to the current block; it is reduced by each skipped block's length.
      if (blockLen > offset) {
        for (Line l : b) {
          final int lineLen = calcLineLength(b, l);
          if (lineLen > offset) {
            for (Word w : l) {
              // Adds one for the space that appendWord writes after the word.
              final int wordLen = w.length() + 1;
              if (wordLen > offset) {
                for (Glyph g : w) {
                  if (g.length() > offset) {
                    return new ElementPath(pageTextContent, b, l, w, g);
                  }
                  offset -= g.length();
                }
                // The offset falls on the word's trailing space, which maps to its last glyph.
                return new ElementPath(pageTextContent, b, l, w, w.getChildren()
                    .get(w.getChildren().size() - 1));
              }
              offset -= wordLen;
            }
            // The offset falls on the line ending, which maps to the last glyph of the line.
            final Word w = l.getChildren().get(l.getChildren().size() - 1);
            return new ElementPath(pageTextContent, b, l, w, w.getChildren()
                .get(w.getChildren().size() - 1));
          }
          offset -= lineLen;
        }
        final Line l = b.getChildren().get(b.getChildren().size() - 1);
        final Word w = l.getChildren().get(l.getChildren().size() - 1);
        return new ElementPath(pageTextContent, b, l, w, w.getChildren().get(
            w.getChildren().size() - 1));
      }
      offset -= blockLen;
    }

    // Offsets at or past the total length have no element.
    return null;
  }

  /**
   * Extract text
   */
  protected abstract String extractText();

  public String getText() {
    // The text is extracted once and then reused; null means not yet extracted.
    if (null == text) {
      text = extractText();
    }

    return text;
  }
}
