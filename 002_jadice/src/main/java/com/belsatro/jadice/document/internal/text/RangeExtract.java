/*
 * Builds the text between two element paths by walking the page hierarchy in stages: the rest of
 * the start word, the rest of the start line, the rest of the start block, whole blocks in
 * between, then the leading lines, words and glyphs of the end block, line and word. A null
 * endpoint falls back to the page's start or end path, and reversed endpoints are swapped first.
 * The inherited append helpers supply the spaces and line and block endings. If either path is not
 * fully qualified, the result is an empty string.
 */
package com.belsatro.jadice.document.internal.text;

import java.util.Collections;
import java.util.List;

public class RangeExtract extends TextExtract {
  private final ElementPath start;
  private final ElementPath end;

  public RangeExtract(PageTextContent pageTextContent, ElementPath start,
      ElementPath end) {
    super(pageTextContent);
    this.start = start;
    this.end = end;
  }

  @Override
  protected String extractText() {
    ElementPath start = this.start;
    ElementPath end = this.end;

    if (null == start) {
      start = pageTextContent.getStartPath();
    }

    if (null == end) {
      end = pageTextContent.getEndPath();
    }

    final StringBuilder ret = new StringBuilder();

    if (start.isFullyQualified() && end.isFullyQualified()) {

      if (start.compareTo(end) > 0) {
        ElementPath tmp = start;
        start = end;
        end = tmp;
      }

      /*
       * Glyphs
       */
      List<Glyph> children = start.getWord().getChildren();

      int startIndex = children.indexOf(start.getGlyph());
      // In a shared word the glyphs stop at the end glyph, otherwise they run to the word's last
      // glyph; e.g. in "hello" with start at index 1 and end at index 3 this emits "ell".
      int endIndex = start.getWord() == end.getWord() ? children.indexOf(end
          .getGlyph()) : children.size() - 1;
      for (int i = startIndex; i <= endIndex; i++) {
        Glyph curGlyph = children.get(i);
        curGlyph.appendTo(ret);
      }
      ret.append(' ');

      /*
       * words
       */
      List<Word> lineChilds = start.getLine().getChildren();
      int wordStartIndex = lineChilds.indexOf(start.getWord());
      // On different lines the bound is the list size, so every word after the start word is
      // emitted; on the same line the loop stops before the end word, which the later stages
      // handle. Example: start word 1 and end word 4 emit words 2 and 3.
      int wordEndIndex = start.getLine() == end.getLine() ? lineChilds
          .indexOf(end.getWord()) : lineChilds.size();
      for (int i = wordStartIndex + 1; i < wordEndIndex; i++) {
        appendWord(ret, lineChilds.get(i));
      }

      // The singleton list makes index 0 the last line, so only a plain newline or a continuation
      // space is appended and never the preformatted multi-break spacing.
      if (ret.length() > 0 && start.getLine() != end.getLine()) {
        appendLineEnding(ret, start.getBlock(), Collections.singletonList(start
            .getLine()), 0);
      }

      /*
       * lines
       */
      List<Line> bLines = start.getBlock().getChildren();
      int lineStartIndex = bLines.indexOf(start.getLine());
      int lineEndIndex = start.getBlock() == end.getBlock() ? bLines
          .indexOf(end.getLine()) : bLines.size();
      for (int i = lineStartIndex + 1; i < lineEndIndex; i++) {
        appendLine(ret, bLines, i, start.getBlock());
      }

      if (ret.length() > 0 && start.getBlock() != end.getBlock()) {
        appendBlockEnding(ret);
      }

      /*
       * blocks
       */
      List<Block> p = pageTextContent.getChildren();
      int blockStartIdx = p.indexOf(start.getBlock());
      // Only blocks strictly between the two endpoint blocks are emitted whole.
      int blockEndIdx = p.indexOf(end.getBlock());
      for (int i = blockStartIdx + 1; i < blockEndIdx; i++) {
        appendBlock(ret, p.get(i));
      }

      /*
       * lines (last block)
       */
      bLines = end.getBlock().getChildren();
      // In a shared block the start equals the end index, so nothing repeats the lines the
      // start-block stage already wrote; otherwise lines from 0 up to the end line are added.
      lineStartIndex = (start.getBlock() == end.getBlock()) ? bLines
          .indexOf(end.getLine()) : 0;
      lineEndIndex = bLines.indexOf(end.getLine());
      for (int i = lineStartIndex; i < lineEndIndex; i++) {
        appendLine(ret, bLines, i, end.getBlock());
      }

      /*
       * words (last line)
       */
      lineChilds = end.getLine().getChildren();
      // Same reasoning as for lines: a shared line skips this loop, otherwise words before the end
      // word are added.
      wordStartIndex = (start.getLine() == end.getLine()) ? lineChilds
          .indexOf(end.getWord()) : 0;
      wordEndIndex = lineChilds.indexOf(end.getWord());
      for (int i = wordStartIndex; i < wordEndIndex; i++) {
        appendWord(ret, lineChilds.get(i));
      }

      /*
       * glyphs (last word)
       */
      if (start.getWord() == end.getWord()) {
        // In a shared word every glyph was already written by the first stage, so only the space
        // appended after it is removed.
        ret.deleteCharAt(ret.length() - 1);
      }
      else {
        children = end.getWord().getChildren();
        endIndex = children.indexOf(end.getGlyph());
        // The end glyph itself is included.
        for (int i = 0; i <= endIndex; i++) {
          children.get(i).appendTo(ret);
        }
      }
    }

    return ret.toString();
  };

}
