/*
 * Walks the document model of a page and records in a PageStatistics object which features it
 * uses: color, kinds of text, images and their transparency, shapes, patterns, blend modes,
 * transparency groups and annotations, plus a format name and image resolution extremes. collect
 * creates one ExaminationTraversal, which builds the rendering of each page segment and dispatches
 * every ModelElement by its runtime type. Container inspection saves the active colors and the
 * alpha and transparency flags, updates them from the container's paints and alphas, visits the
 * children and then restores them, so elements see only the state of their enclosing containers.
 * Each enabled annotation child is examined by a nested collector, whose flags are merged, and is
 * then traversed again by the outer traversal.
 */
package com.belsatro.jadice.printer.internal.render;

import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.annotation.AnnotationRenderSettings;
import com.belsatro.jadice.annotation.AnnotationRenderer;
import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.PageSegmentSource;
import com.belsatro.jadice.document.Resolution;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.DocTreeProcessor;
import com.belsatro.jadice.document.internal.model.DynamicRenderRoot;
import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.document.internal.model.Paint;
import com.belsatro.jadice.document.internal.model.Pattern;
import com.belsatro.jadice.document.internal.model.RenderRoot;
import com.belsatro.jadice.document.internal.model.Shape;
import com.belsatro.jadice.document.internal.model.TransparencyGroupContainer;
import com.belsatro.jadice.document.internal.model.font.AbstractGlyphVector;
import com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector;
import com.belsatro.jadice.document.internal.model.font.OutlineGlyphVector;
import com.belsatro.jadice.document.internal.model.font.RenderElementFont;
import com.belsatro.jadice.document.internal.model.font.RenderElementGlyphVector;
import com.belsatro.jadice.document.internal.model.renderable.BiLevelRable;
import com.belsatro.jadice.document.internal.model.renderable.ImageMaskRable;
import com.belsatro.jadice.document.internal.model.renderable.RLERable;
import com.belsatro.jadice.document.internal.model.renderable.Rable;
import com.belsatro.jadice.document.internal.render.DocTreeTraversal;
import com.belsatro.jadice.document.internal.render.DocumentModelStatistics;
import com.belsatro.jadice.document.internal.render.font.GraphicsContextRenderElementFontRenderer;
import com.belsatro.jadice.document.render.DefaultRenderControls;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.util.swing.internal.image.compositing.BlendMode;
import com.belsatro.util.swing.internal.image.compositing.pdf.PdfBlendMode;

import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;
import java.util.Iterator;

/**
 * Collects statistical informations about a page.
 */
public final class PageStatisticsCollector {

  /**
   * Passes rc into the traversal so that annotation renderers are examined; the statistics
   * accumulate over all page segments and are returned once every segment has been visited.
   */
  public PageStatistics collect(Page pageToPrint, RenderControls rc) throws JadiceException {
    final ExaminationTraversal traversal = new ExaminationTraversal(rc);
    // invoke traversal to collect statistics from document tree
    traversal.traverse(pageToPrint, null, rc);
    // return result page statistics
    return traversal.statistics;
  }

  /**
   * Examines a single element without render controls, so annotation renderers below it are
   * skipped, and no format or resolution is determined because no page segment is involved.
   */
  private PageStatistics collect(ModelElement element) throws JadiceException {
    final ExaminationTraversal traversal = new ExaminationTraversal();
    // invoke traversal to collect statistics from document tree
    traversal.traverse(element, null);
    // return result page statistics
    return traversal.statistics;
  }

  /**
   * Holds mutable traversal state, so each collect call uses a new instance and the state is never
   * shared between calls.
   */
  private class ExaminationTraversal implements DocTreeTraversal {
    /**
     * When null, inspectAnnotation ignores every annotation renderer.
     */
    private final RenderControls rc;
    private final PageStatistics statistics;

    /**
     * Colors of the nearest enclosing container that set a Color paint; the non-stroking one is
     * used as the fill when an image mask is rendered.
     */
    private Color activeNonStrokingColor;
    private Color activeStrokingColor;

    /**
     * Set when an enclosing container has a stroking or non-stroking alpha other than
     * Container.ALPHA_MAX; restored when that container's inspection ends.
     */
    private boolean isAlphaActive;
    /**
     * Set when an enclosing non-empty container sets a color whose alpha is not 255.
     */
    private boolean isTransparentColorActive;
    /**
     * True while a glyph vector's text structure is visited, so shapes and images reached there
     * are also counted as text.
     */
    private boolean isTextElementActive;

    ExaminationTraversal() {
      this(null);
    }

    ExaminationTraversal(RenderControls rc) {
      this.rc = rc;
      this.statistics = new PageStatistics();

      this.isTransparentColorActive = false;
      this.isTextElementActive = false;
    }

    @Override
    public void traverse(Page page, DocTreeProcessor docTreeProcessor, RenderControls rc) throws JadiceException {
      // DynamicRenderRoot is tested first because such a segment is also accepted as a RenderRoot
      // and would otherwise be traversed without render controls; segments of neither type are
      // skipped.
      for (PageSegment pageSegment : page.getPageSegments()) {
        /*
         * annotation page segments are special, they are parsed on demand and should not be traversed, if annotations are not
         * turned on
         */
        if (pageSegment instanceof DynamicRenderRoot) {
          traverse((DynamicRenderRoot) pageSegment, docTreeProcessor, rc);

        } else if (pageSegment instanceof RenderRoot) {
          traverse((RenderRoot) pageSegment, docTreeProcessor);
        }
      }
    }

    @Override
    public void traverse(DynamicRenderRoot dynamicRenderRoot, DocTreeProcessor docTreeProcessor, RenderControls rc)
        throws JadiceException {
      // Normalizes rc through DefaultRenderControls.getNotNull before it reaches the
      // createRendering calls.
      rc = DefaultRenderControls.getNotNull(rc);

      // Annotation segments go straight to traversing their rendering, so they add nothing to the
      // resolution or format statistics; other dynamic roots take the full path.
      if (dynamicRenderRoot instanceof AnnotationPageSegment) {
        collectAnnotationPageSegmentStatistics((AnnotationPageSegment) dynamicRenderRoot, docTreeProcessor, rc);

      } else {
        collectPageSegmentStatistics(dynamicRenderRoot, docTreeProcessor, rc);
      }
    }

    @Override
    public void traverse(RenderRoot renderRoot, DocTreeProcessor docTreeProcessor) throws JadiceException {
      // Static roots build their rendering without controls, so none are passed.
      collectPageSegmentStatistics(renderRoot, docTreeProcessor, null);
    }

    private void collectAnnotationPageSegmentStatistics(AnnotationPageSegment dynamicRenderRoot,
        DocTreeProcessor docTreeProcessor, RenderControls rc) throws JadiceException {
      // Annotation renderers inside this rendering are checked against the traversal's own rc
      // field, not against this parameter.
      ModelElement container = dynamicRenderRoot.createRendering(rc);
      traverse(container, docTreeProcessor);
    }

    private void collectPageSegmentStatistics(RenderRoot dimension, DocTreeProcessor docTreeProcessor, RenderControls rc)
        throws JadiceException {
      // The cast fails with a ClassCastException for a render root that is not a page segment.
      final PageSegment pageSegment = (PageSegment) dimension;

      // find resolution statistics for image elements
      final DocumentModelStatistics result = DocumentModelStatistics.get(pageSegment);
      // In the statistics, -1 means no value yet: the first segment's value is taken as it is and
      // later ones are combined with Math.min, e.g. 300 then 200.4 gives round(200.4) = 200 and
      // min(300, 200) = 200.
      final Resolution minimumImageResolution = result.getMinimumImageResolution();

      // If an image with a minimum resolution is given - find the smallest resolution in the document.

      if (minimumImageResolution != null) {
        final int currentMinimum = statistics.getMinimumImageResolution();
        if (currentMinimum == -1) {
          statistics.setMinimumImageResolution(Math.round(minimumImageResolution.getMin()));
        } else {
          final int min = Math.min(currentMinimum, Math.round(minimumImageResolution.getMin()));
          statistics.setMinimumImageResolution(min);
        }
      }
      final Resolution maximumImageResolution = result.getMaximumImageResolution();

      // If an image with a maximum resolution is given - find the largest resolution in the document.
      if (maximumImageResolution != null) {
        // Same scheme with Math.max, e.g. 150 then 600.6 gives max(150, 601) = 601.
        final int currentMaximum = statistics.getMaximumImageResolution();
        if (currentMaximum == -1) {
          statistics.setMaximumImageResolution(Math.round(maximumImageResolution.getMax()));
        } else {
          final int max = Math.max(currentMaximum, Math.round(maximumImageResolution.getMax()));
          statistics.setMaximumImageResolution(max);
        }
      }

      // determine format
      determineFormat(pageSegment);

      // determine resolution
      determineResolution(pageSegment);

      // The rendering is built after format and resolution are recorded; dynamic roots need
      // non-null controls for it.
      final ModelElement container;
      if (dimension instanceof DynamicRenderRoot) {
        rc = DefaultRenderControls.getNotNull(rc);
        container = (ModelElement) ((DynamicRenderRoot) dimension).createRendering(rc);
      } else {
        container = (ModelElement) dimension.createRendering();
      }
      traverse(container, docTreeProcessor);
    }

    @Override
    public void traverse(ModelElement docTreeElement, DocTreeProcessor docTreeProcessor) throws JadiceException {
      // A null element, such as a missing text container, adds nothing.
      if (docTreeElement == null) {
        return;
      }
      // Order matters: transparency groups must be tested before plain containers, and glyph
      // vectors with a RenderElementFont before the general glyph vector case; elements matching
      // no branch are not counted.
      if (docTreeElement instanceof AnnotationRenderer) {
        inspectAnnotation((AnnotationRenderer<?>) docTreeElement, docTreeProcessor);
      } else if (docTreeElement instanceof TransparencyGroupContainer) {
        inspectTransparencyGroupContainer((TransparencyGroupContainer) docTreeElement, docTreeProcessor);
      } else if (docTreeElement instanceof Container) {
        inspectContainer((Container) docTreeElement, docTreeProcessor);
      } else if (docTreeElement instanceof Image) {
        inspectImage((Image) docTreeElement);
      } else if (docTreeElement instanceof Shape) {
        inspectShape();
      } else if (docTreeElement instanceof JadiceGlyphVector && ((JadiceGlyphVector) docTreeElement).getFont() instanceof RenderElementFont) {
        inspectRenderElementFont(docTreeElement, docTreeProcessor);
      } else if (docTreeElement instanceof AbstractGlyphVector) {
        inspectAbstractGlyphVector(docTreeElement, docTreeProcessor);
      }
    }

    private void inspectTransparencyGroupContainer(TransparencyGroupContainer docTreeElement, DocTreeProcessor docTreeProcessor)
        throws JadiceException {
      // A root group (no parent) or an insignificant group is not counted, but its children are
      // still inspected as a container.
      if (docTreeElement.getParent() != null && docTreeElement.isSignificant()) {
        statistics.foundTransparencyGroup();
      }

      inspectContainer(docTreeElement, docTreeProcessor);
    }

    private void inspectRenderElementFont(ModelElement docTreeElement, DocTreeProcessor docTreeProcessor) throws JadiceException {
      // The flag is cleared again after the text container has been traversed, so shapes and
      // images in it count as text.
      isTextElementActive = true;
      ModelElement textContainer = null;

      // A renderer is created here only to obtain the glyph vector's text container.
      final GraphicsContextRenderElementFontRenderer fontRenderer = new GraphicsContextRenderElementFontRenderer();

      // extract the container containing the text rendering structure
      textContainer = fontRenderer.getTextContainer((JadiceGlyphVector) docTreeElement);

      // A null container is ignored by traverse.
      traverse(textContainer, docTreeProcessor);

      isTextElementActive = false;
    }

    private void inspectAnnotation(AnnotationRenderer<?> docTreeElement, DocTreeProcessor docTreeProcessor) throws JadiceException {
      // Without render controls, annotations are not examined at all.
      if (rc != null) {
        // The enabled check is made per annotation type; a disabled annotation contributes nothing
        // and its children are not visited.
        final AnnotationRenderSettings settings = rc.getSettings(AnnotationRenderSettings.class);
        if (settings.isAnnotationRenderingEnabled(docTreeElement.getAnnotationToRender().getType())) {
          statistics.foundAnnotation();
          for (Iterator<?> it = docTreeElement.iterator(); it.hasNext();) {
            ModelElement container = (ModelElement) it.next();

            /*
             * use recursion to traverse only the sub nodes
             */
            PageStatisticsCollector pageExaminer = new PageStatisticsCollector();
            // The nested collector starts with no active colors or alpha and has no controls, so
            // it judges only what the child itself contains.
            final PageStatistics collect = pageExaminer.collect(container);
            if (collect.isColored()) {
              statistics.foundColor();
            }

            // Text found inside the child marks the page as having a text annotation.
            if (collect.hasText()) {
              statistics.foundTextAnnotation();
            }

            if (collect.hasTransparency()) {
              statistics.foundTransparentAnnotation();
            }

            if (collect.hasText()) {
              statistics.foundTextAnnotation();
            }
            // The child is also traversed here, with the current state, so its images, shapes and
            // colors are counted in the page statistics too.
            traverse(container, docTreeProcessor);
          }

        }

      }
    }

    private void inspectAbstractGlyphVector(ModelElement docTreeElement, DocTreeProcessor docTreeProcessor) throws JadiceException {
      // While set, shapes and images reached through the text structure are counted as text.
      isTextElementActive = true;

      if (docTreeElement instanceof RenderElementGlyphVector) {
        // This path records no text itself; the shapes and images inside the structure record it
        // through isTextElementActive.
        final ModelElement trs = ((RenderElementGlyphVector) (docTreeElement)).getTextRenderingStructure();

        traverse(trs, docTreeProcessor);

      } else if (docTreeElement instanceof OutlineGlyphVector) {
        // Outline glyphs count as shape-based text; here only a transparent color marks it
        // transparent, and container alpha is not checked.
        statistics.foundText();
        statistics.foundShapebasedText();
        if (isTransparentColorActive) {
          statistics.foundTransparentText();
        }
      } else {
        // Any other glyph vector is counted as glyph-based text.
        statistics.foundText();
        statistics.foundGlyphbasedText();
        if (isTransparentColorActive) {
          statistics.foundTransparentText();
        }
      }

      isTextElementActive = false;
    }

    private void inspectShape() {
      statistics.foundShape();
      // A shape is translucent when either an enclosing transparent color or a non-maximal alpha
      // is active.
      if (isTransparentColorActive || isAlphaActive) {
        statistics.foundTranslucentShape();
      }

      // A shape inside a text rendering structure is also shape-based text.
      if (isTextElementActive) {
        statistics.foundText();
        statistics.foundShapebasedText();
        if (isTransparentColorActive || isAlphaActive) {
          statistics.foundTransparentText();
        }
      }
    }

    private void inspectContainer(Container docTreeElement, DocTreeProcessor docTreeProcessor) throws JadiceException {
      // store previous graphics paints
      final Color oldActiveNonStroking = activeNonStrokingColor;
      final Color oldActiveStroking = activeStrokingColor;

      final boolean oldAlpha = isAlphaActive;
      final boolean oldTransColor = isTransparentColorActive;

      // collect paint informations
      collectPaintInfo(docTreeElement);

      // collect alpha information
      collectAlphaState(docTreeElement.getStrokingAlpha());
      collectAlphaState(docTreeElement.getNonStrokingAlpha());

      final BlendMode blend = docTreeElement.getBlendMode();

      // Any non-null blend mode counts, except on a transparency group without a parent, where
      // only a mode other than PdfBlendMode.NORMAL counts.
      if (blend != null) {
        if (docTreeElement instanceof TransparencyGroupContainer) {
          if (docTreeElement.getParent() != null) {
            statistics.foundBlendMode();
          } else if (blend != PdfBlendMode.NORMAL) {
            statistics.foundBlendMode();
          }
        } else {
          statistics.foundBlendMode();
        }
      }

      // traverse into sub elements
      for (Iterator<?> it = docTreeElement.iterator(); it.hasNext();) {

        final ModelElement component = (ModelElement) it.next();
        traverse(component, docTreeProcessor);
      }

      // Restores the state saved on entry, so the next sibling sees the parent's state again.
      isAlphaActive = oldAlpha;
      isTransparentColorActive = oldTransColor;

      // restore previous graphics paints
      activeNonStrokingColor = oldActiveNonStroking;
      activeStrokingColor = oldActiveStroking;
    }

    private void inspectImage(Image image) throws JadiceException {
      // Every image is counted; one reached inside a text structure also counts as a text element
      // image.
      statistics.foundImage();
      if (isTextElementActive) {
        statistics.foundText();
        statistics.foundTextElementImage();
      }

      final Rable renderable = image.getRenderable();

      // Masked images are rendered so that the active fill color shows up in the color model;
      // color is recorded unless the model is indexed with at most two entries.
      if (hasImageMask(renderable)) {
        final ColorModel cm = createRenderedImage(renderable).getColorModel();

        if (!(cm instanceof IndexColorModel) || ((IndexColorModel) cm).getMapSize() > 2) {
          statistics.foundColor();
        }

        // Mask images are always checked for transparency, not just when the image reports alpha.
        inspectColorModel(cm);

      } else {
        // Source-less RLE images are judged by their min and max colors: only pure black
        // (0x000000) and pure white (0xFFFFFF) are not color, e.g. a gray (128,128,128) gives
        // 0x808080 and is color; alpha is ignored.
        if (renderable != null && renderable instanceof RLERable && renderable.getSources().size() == 0) {

          final RLERable rable = (RLERable) renderable;

          final Color min = rable.getMin();
          final Color max = rable.getMax();

          int rgb = (min.getRed() << 16 | min.getGreen() << 8 | min.getBlue());

          if (rgb != 0x000000 && rgb != 0xFFFFFF) {
            statistics.foundColor();
          }

          rgb = (max.getRed() << 16 | max.getGreen() << 8 | max.getBlue());

          if (rgb != 0x000000 && rgb != 0xFFFFFF) {
            statistics.foundColor();
          }

        } else if (renderable != null && renderable instanceof BiLevelRable && renderable.getSources().size() == 0) {

          // Source-less bi-level images use the same black-or-white rule on their min and max
          // colors.
          final BiLevelRable rable = (BiLevelRable) renderable;

          final Color min = rable.getMin();
          final Color max = rable.getMax();

          int rgb = (min.getRed() << 16 | min.getGreen() << 8 | min.getBlue());

          if (rgb != 0x000000 && rgb != 0xFFFFFF) {
            statistics.foundColor();
          }

          rgb = (max.getRed() << 16 | max.getGreen() << 8 | max.getBlue());

          if (rgb != 0x000000 && rgb != 0xFFFFFF) {
            statistics.foundColor();
          }

        } else if (image.isColored()) {
          // Other images rely on the image's own color flag.
          statistics.foundColor();
        }

        // Only images that report alpha are rendered to examine their transparency.
        if (image.hasAlpha()) {
          RenderedImage renderedImage = createRenderedImage(renderable);
          inspectColorModel(renderedImage.getColorModel());
        }
      }
    }

    private RenderedImage createRenderedImage(Rable renderable) {
      // White is used as the mask fill when no enclosing container set a non-stroking color; the
      // color reaches the renderable as the ImageMaskRable.KEY_NONSTROKING_PAINT hint.
      final Color renderColor = activeNonStrokingColor != null ? activeNonStrokingColor : Color.WHITE;
      final RenderingHints hints = new RenderingHints(null);
      hints.put(ImageMaskRable.KEY_NONSTROKING_PAINT, renderColor.toAWTColor());

      // An identity transform renders the image at its own scale.
      final RenderContext normalCtx = new RenderContext(new AffineTransform(), hints);
      return renderable.createRendering(normalCtx);
    }

    private void inspectColorModel(ColorModel cm) {
      // Opaque color models record nothing.
      switch (cm.getTransparency()) {
        case Transparency.TRANSLUCENT:
          statistics.foundTranslucentImage();
          break;
        case Transparency.BITMASK:
          statistics.foundTranparentImage();
          break;
      }
    }

    /**
     * Searches the rable tree depth first and returns true at the first ImageMaskRable found.
     */
    protected boolean hasImageMask(Rable renderable) {
      if (renderable instanceof ImageMaskRable) {
        return true;
      }
      for (Rable rable : renderable.getRables()) {
        if (hasImageMask(rable)) {
          return true;
        }
      }
      return false;
    }

    private void determineFormat(PageSegment pageSegment) {
      final PageSegmentSource source = pageSegment.getSource();

      if (source != null) {
        final Format format = source.getFormat();

        if (format != null) {
          // Annotation sources are skipped so they cannot set the page's format.
          if (format.getName().equalsIgnoreCase("JADICE ANNOTATIONS")) {
            return;
          }
          // determine format only for the first page segment source
          if (statistics.getFormat().equals("")) {
            // The first source that sets a name wins; a null name is turned back into the empty
            // string, so a later segment can still set it, and MO:DCA is reported as AFP.
            statistics.setFormat(format.getName());
            // setting the format to an empty string in case of null
            if (statistics.getFormat() == null) {
              statistics.setFormat("");
            }
            if (statistics.getFormat().equals("MO:DCA")) {
              statistics.setFormat("AFP");
            }
          }
        }
      }
    }

    private void determineResolution(PageSegment pageSegment) {
      // Annotation segments do not affect the default layer resolution.
      if (pageSegment instanceof AnnotationPageSegment) {
        return;
      }

      final Resolution maximumImageResolution = DocumentModelStatistics.get(pageSegment).getMaximumImageResolution();
      if (maximumImageResolution != null) {
        // Keeps the largest rounded maximum, e.g. current 300 and segment maximum 600.4 give
        // max(300, 600) = 600.
        statistics.setDefaultLayerResolution(Math.max(statistics.getDefaultLayerResolution(), Math.round(maximumImageResolution
            .getMax())));
      }
    }

    private void collectPaintInfo(Container docTreeElement) {
      // Only Color paints change the active colors; patterns are just counted and other paints are
      // ignored; a translucent color marks transparency only when the container is not empty.
      Paint paint = docTreeElement.getNonStrokingPaint();
      if (paint != null) {
        if (paint instanceof Color) {
          activeNonStrokingColor = (Color) paint;
          determineIfTransparentColorActive(activeNonStrokingColor, docTreeElement.isEmpty());
          checkIfColored(activeNonStrokingColor);

        } else if (paint instanceof Pattern) {
          statistics.foundPattern();
        }
      }

      paint = docTreeElement.getStrokingPaint();
      if (paint != null) {
        if (paint instanceof Color) {
          activeStrokingColor = (Color) paint;
          determineIfTransparentColorActive(activeStrokingColor, docTreeElement.isEmpty());
          checkIfColored(activeStrokingColor);

        } else if (paint instanceof Pattern) {
          statistics.foundPattern();
        }
      }
    }

    private void collectAlphaState(Float docTreeElement) {
      final Float alpha = docTreeElement;
      // Any alpha other than Container.ALPHA_MAX, e.g. 0.5, switches alpha on for this container's
      // subtree.
      if (alpha != null && alpha.floatValue() != Container.ALPHA_MAX.floatValue()) {
        isAlphaActive = true;
      }
    }

    private void checkIfColored(Color color) {
      if (color == null) {
        return;
      }

      // The alpha byte is masked off, so only RGB is compared: any color other than pure white or
      // pure black, e.g. 0x808080, counts as color.
      if ((color.getRGB() & 0x00FFFFFF) != (Color.WHITE.getRGB() & 0x00FFFFFF)
          && (color.getRGB() & 0x00FFFFFF) != (Color.BLACK.getRGB() & 0x00FFFFFF)) {
        statistics.foundColor();
      }

      // a half transparent black is treated as colored
      if (color.getRed() == 0 && color.getGreen() == 0 && color.getBlue() == 0 && color.getAlpha() > 0 && color.getAlpha() < 255) {
        statistics.foundColor();
      }
    }

    private void determineIfTransparentColorActive(Color color, boolean isEmpty) {
      if (color != null && color.getAlpha() != 255) {
        // Or-assignment keeps an inherited true; an empty container cannot set the flag, since it
        // draws nothing.
        isTransparentColorActive |= (!isEmpty);
      }
    }
  }

}
