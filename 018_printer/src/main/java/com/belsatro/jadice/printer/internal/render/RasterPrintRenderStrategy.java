package com.belsatro.jadice.printer.internal.render;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.DocTreeProcessor;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.document.internal.model.font.AWTGlyphVector;
import com.belsatro.jadice.document.internal.model.font.AbstractGlyphVector;
import com.belsatro.jadice.document.internal.model.font.RenderElementGlyphVector;
import com.belsatro.jadice.document.internal.render.BackToFrontTraversal;
import com.belsatro.jadice.document.internal.render.DocTreeTraversal;
import com.belsatro.jadice.document.internal.render.strategies.BasicRenderStrategy;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

/**
 * The RasterPrintRenderStrategy defines how the model tree is traversed. The default traversal implemented in the
 * superclass is used, but the traversal is overwritten to skip AWT and other abstract glyph vectors, so that only
 * render element glyph vectors are used for text output.
 */
public class RasterPrintRenderStrategy extends BasicRenderStrategy {
  public DocTreeTraversal getTraversal() {
    return new RasterPrintTraversal();
  }

  /**
   * Drops AWT and other abstract glyph vectors so that text reaches the processor only through
   * render element glyph vectors. Containers are still descended into, so nested glyph vectors are
   * filtered as well.
   */
  class RasterPrintTraversal extends BackToFrontTraversal {
    private final Logger log =
        LoggerFactory.getLogger(RasterPrintTraversal.class);

    @Override
    public void traverse(ModelElement element, DocTreeProcessor processor) throws JadiceException {

      // A null element is logged and skipped instead of being handed to the superclass.
      if (element == null) {
        if (log.isDebugEnabled()) {
          log.debug("got null element");
        }
      } else if (element instanceof Container) {
        super.traverse(element, processor);
      } else if (element instanceof RenderElementGlyphVector) {
        super.traverse((RenderElementGlyphVector) element, processor);
      } else if (element instanceof AWTGlyphVector) {
        log.debug("Skipping " + element.getClass().getName());
      } else if (element instanceof AbstractGlyphVector) {
        log.debug("Skipping " + element.getClass().getName());
      } else {
        // Every other element uses the default back-to-front traversal.
        super.traverse(element, processor);
      }
    }
  }
}
