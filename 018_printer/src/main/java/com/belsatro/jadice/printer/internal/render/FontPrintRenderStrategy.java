/*
 * Supplies a render strategy whose traversal passes on only containers and glyph vectors, so text
 * is drawn and other elements are skipped. getTraversal builds a new back-to-front traversal on
 * each call, and that traversal hands accepted elements to the base traversal.
 */
package com.belsatro.jadice.printer.internal.render;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.DocTreeProcessor;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.document.internal.model.font.AWTGlyphVector;
import com.belsatro.jadice.document.internal.model.font.AbstractGlyphVector;
import com.belsatro.jadice.document.internal.render.BackToFrontTraversal;
import com.belsatro.jadice.document.internal.render.DocTreeTraversal;
import com.belsatro.jadice.document.internal.render.strategies.BasicRenderStrategy;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

public class FontPrintRenderStrategy extends BasicRenderStrategy {

  @Override
  public DocTreeTraversal getTraversal() {
    return new FontPrintTraversal();
  }

  class FontPrintTraversal extends BackToFrontTraversal {

    private final Logger log = LoggerFactory.getLogger(FontPrintTraversal.class);

    @Override
    public void traverse(ModelElement element, DocTreeProcessor processor) throws JadiceException {
      if (element == null) {
        if (this.log.isDebugEnabled())
          this.log.debug("got null element");
        return;
      }
      if (element instanceof Container) {
        super.traverse(element, processor);
      } else if (element instanceof AWTGlyphVector) {
        super.traverse(element, processor);
      } else if (element instanceof AbstractGlyphVector) {
        super.traverse(element, processor);
      } else {
        this.log.debug("Skipping " + element.getClass().getName());
      }
    }
  }
}
