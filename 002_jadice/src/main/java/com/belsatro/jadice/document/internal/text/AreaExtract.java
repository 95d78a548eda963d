package com.belsatro.jadice.document.internal.text;

import java.util.Collections;
import java.util.List;

public class AreaExtract extends TextExtract {
  private final List<TextContent<?>> elements;

  public AreaExtract (PageTextContent content, List<TextContent<?>> elements) {
    super(content);
    this.elements = elements;
  }

  @Override
  protected String extractText () {
    final StringBuilder builder = new StringBuilder();
    // Discern the cases:
    // no box, just glyphs in area -> no more info, just add to text
    // glyphs without box -> whitespace between words ie applies to a block
    // word without line
    // line without block
    // block
    // TODO: follow "in work direction"
    TextContent<?> last = null;
    // Processed in list order. Types other than Glyph, Word, Line and Block add nothing.
    for (TextContent<?> element : this.elements) {
      if (element instanceof Glyph)
        ((Glyph) element).appendTo(builder);
      else if (element instanceof Word) {
        // start a new word if a word is added
        if (last != null && last instanceof Glyph)
          builder.append(' ');
        // The space above is inserted only when a glyph is followed by a word.
        appendWord(builder, (Word) element);
      } else if (element instanceof Line)
        appendLine(builder, Collections.singletonList((Line) element), 0, null);
      else if (element instanceof Block)
        appendBlock(builder, (Block) element);
      // Remembers the previous element, so the spacing decision depends only on the immediate
      // predecessor.
      last = element;
    }
    return builder.toString();
  }

}
