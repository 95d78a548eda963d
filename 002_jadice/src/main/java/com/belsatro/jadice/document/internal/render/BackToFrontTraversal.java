/*
 * Walks a page's document model depth first, calling a DocTreeProcessor's enter and leave hooks
 * around each container and process on each leaf element. Page traversal takes the ordered active
 * layers from BaseRenderSettings and traverses each layer's page segment, whose element tree comes
 * from createRendering; dynamic segments also receive the render controls. When enter returns
 * false, that node's children and its leave call are skipped.
 */
package com.belsatro.jadice.document.internal.render;

import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.DocTreeProcessor;
import com.belsatro.jadice.document.internal.model.DynamicRenderRoot;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.document.internal.model.RenderRoot;
import com.belsatro.jadice.document.internal.model.TransparencyGroupContainer;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.render.DefaultRenderControls;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

/**
 * This DocTreeTraversal implementation iterates back to front.
 * 
 */
public class BackToFrontTraversal implements DocTreeTraversal {
  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(BackToFrontTraversal.class);

  @Override
  public void traverse(ModelElement element, DocTreeProcessor processor) throws JadiceException {
    // A null element, such as a null child or a null rendering, is logged at debug level and ends
    // that branch without error.
    if (element == null) {
      if (log.isDebugEnabled()) {
        log.debug("Traverse: got null element");
      }

      return;
    }

    // Tested before the plain Container case because GenericDocTreeProcessor casts a
    // TransparencyGroupContainer to Container, so a group would also match the second branch and
    // reach the generic overloads.
    if (element instanceof TransparencyGroupContainer) {
      final TransparencyGroupContainer container = (TransparencyGroupContainer)element;
      // A processor that returns false gets no leave call, so it must not leave pushed state for
      // leave to undo.
      if (!processor.enter(container)) {
        return;
      }

      // Children are visited in iteration order, so earlier children are handled first and later
      // ones are painted over them.
      for (ModelElement child : container) {
        traverse(child, processor);
      }

      processor.leave(container);
      return;
    }

    if (element instanceof Container) {
      final Container container = (Container)element;
      if (!processor.enter(container)) {
        return;
      }

      for (ModelElement child : container) {
        traverse(child, processor);
      }

      processor.leave(container);
      return;
    }

    // It is none of Container or TransparencyGroupContainer:
    processor.process(element);
  }

  @Override
  public void traverse(RenderRoot root, DocTreeProcessor processor) throws JadiceException {
    if (processor.enter(root)) {
      traverse(root.createRendering(), processor);
      processor.leave(root);
    }
  }

  @Override
  public void traverse(DynamicRenderRoot root, DocTreeProcessor processor, RenderControls renderControls) throws JadiceException {
    if (processor.enter(root)) {
      traverse((root)
          .createRendering(DefaultRenderControls.getNotNull(renderControls)), processor);
      processor.leave(root);
    }
  }

  @Override
  public void traverse(Page page, DocTreeProcessor processor, RenderControls renderControls) throws JadiceException {
    BaseRenderSettings controls = renderControls.getSettings(BaseRenderSettings.class);

    // A segment that is neither kind of root is skipped.
    for (DocumentLayer layer : controls.getOrderedAndActiveLayers(page.getLayers())) {
      final PageSegment pageSegment = page.getPageSegment(layer);
      // Dynamic segments are checked first so that they get the render controls for
      // createRendering.
      if (pageSegment instanceof DynamicRenderRoot) {
        traverse((DynamicRenderRoot)pageSegment, processor, renderControls);
      } else if (pageSegment instanceof RenderRoot) {
        traverse((RenderRoot)pageSegment, processor);
      }
    }
  }
}
