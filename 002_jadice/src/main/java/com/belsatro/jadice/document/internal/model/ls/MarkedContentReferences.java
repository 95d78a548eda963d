package com.belsatro.jadice.document.internal.model.ls;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.jadice.document.internal.model.font.AbstractGlyphVector;
import com.belsatro.jadice.document.internal.model.ls.marked.MarkedContentId;
import com.belsatro.jadice.document.internal.model.ls.marked.StartMarker;
import com.belsatro.jadice.document.internal.model.ls.tree.MarkedContentReference;
import com.belsatro.jadice.document.internal.model.ls.tree.StructElement;
import com.belsatro.jadice.document.internal.model.ls.tree.StructNode;
import com.belsatro.jadice.document.internal.model.ls.utils.MarkedContentProcessor;
import com.belsatro.jadice.document.internal.text.ElementPath;
import com.belsatro.jadice.document.internal.text.Glyph;
import com.belsatro.jadice.document.text.Granularity;
import com.belsatro.util.base.AffineTransforms;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utilities for resolving {@link MarkedContentReference} targets to text.
 */
public class MarkedContentReferences {

  /**
   * Returns an empty string when the reference has no target. startFound is supplied by the
   * caller, so a start position detected here remains set for later calls. The collecting flag is
   * shared by the extractors of all pages.
   */
  public static String getTextFromMC(List<Page> pages, MarkedContentReference currentMCR, AtomicBoolean startFound, ElementPath startElementPath, ElementPath endElementPath, AffineTransform transformToPage1, AffineTransform transformToPage2) {
    StringBuilder sb = new StringBuilder();

    AtomicBoolean fillStringBuilder = new AtomicBoolean(false);

    // extract mcid from MCR if there is any
    MarkedContentId mcid = currentMCR.getTarget();

    if (mcid != null) {
      /* Extract the marked content from each page of the selection. */
      for (Page page : pages) {
        new MarkedContentTextExtractor(sb, startFound, transformToPage2, startElementPath, fillStringBuilder, transformToPage1, endElementPath, mcid).process(page);
      }
    }

    return sb.toString();
  }

  private static class MarkedContentTextExtractor extends MarkedContentProcessor {
    private final StringBuilder sb;
    private final AtomicBoolean startFound;
    private final AffineTransform transformToPage2;
    private final ElementPath startElementPath;
    private final MarkedContentId mcid;
    private final AtomicBoolean fillStringBuilder;
    private final AffineTransform transformToPage1;
    private final ElementPath endElementPath;

    private MarkedContentTextExtractor(StringBuilder sb, AtomicBoolean startFound, AffineTransform transformToPage2, ElementPath startElementPath, AtomicBoolean fillStringBuilder, AffineTransform transformToPage1, ElementPath endElementPath, MarkedContentId mcid) {
      this.sb = sb;
      this.startFound = startFound;
      this.transformToPage2 = transformToPage2;
      this.startElementPath = startElementPath;
      this.fillStringBuilder = fillStringBuilder;
      this.transformToPage1 = transformToPage1;
      this.endElementPath = endElementPath;
      this.mcid = mcid;
    }

    @Override
    protected void startMarkedContent(List<StartMarker> markers, AffineTransform viewTransform) {
      // Only the innermost open marker is compared, so collection turns on only when that marker
      // carries the wanted id.
      StartMarker last = markers.get(markers.size() - 1);
      MarkedContentId currentID = last.getMarkedContentID();
      if (this.mcid.equals(currentID)) {
        this.fillStringBuilder.set(true);
      }
    }

    @Override
    protected void endMarkedContent(List<StartMarker> markers, AffineTransform viewTransform) {
      // Collection stops when the innermost marker with the wanted id closes.
      StartMarker last = markers.get(markers.size() - 1);
      MarkedContentId currentID = last.getMarkedContentID();
      if (this.mcid.equals(currentID)) {
        this.fillStringBuilder.set(false);
      }
    }

    @Override
    protected void process(PageSegment segment, RenderElement element, List<StartMarker> surroundingMarkers, AffineTransform viewTransform) {
      // handle any text
      if ((element instanceof AbstractGlyphVector) && this.fillStringBuilder.get()) {
        char[] text = getGlyphs((AbstractGlyphVector)element,
                                this.startFound,
                                this.startElementPath,
                                this.endElementPath,
                                this.transformToPage1,
                                this.transformToPage2);
        this.sb.append(text);
      }

    }

    /**
     * Returns an array of the glyphs for the given glyph vector, limited to the glyphs within the set start and end
     * marker positions.
     * 
     * @param vector
     *          the vector containing the glyph(s)
     * @param startFound
     *          an AtomicBoolean that indicates whether the correct start position was reached.
     * @return an array of the glyphs within the set marker positions
     */
    
    private char[] getGlyphs(AbstractGlyphVector vector, AtomicBoolean startFound, ElementPath globalStartElement, ElementPath globalEndElement, AffineTransform rTransform, AffineTransform eTransform) {
      char[] targetGlyphs = null;

      /* Obtain the bounding box of the entire glyph vector. */
      final Rectangle2D globalVectorBoundingBox = vector.getVisualBounds();
      final float glyphVectorTop = (float)globalVectorBoundingBox.getY();
      final float glyphVectorHeight = (float)globalVectorBoundingBox.getHeight();
      final float glyphVectorRight = (float)globalVectorBoundingBox.getMaxX();

      /* Obtain all glyphs of the glyph vector in unicode characters. */
      char[] glyphVectorData = vector.getUnicodeCharsFlattened();

      final float offsetX = vector.getPosX();
      final float offsetY = vector.getPosY();
      final int numberOfGlyphs = vector.getNumGlyphs();

      /* Create glyphs for the glyph vector. */
      for (int i = 0; i < numberOfGlyphs; i++) {

        Point2D position = vector.getGlyphPosition(i);

        float currentGlyphX = (float)position.getX();
        float currentGlyphLeft = currentGlyphX + offsetX;
        float currentGlyphBottom = (float)position.getY() + offsetY;
        double currentGlyphRight;

        /*
         * In case of a glyph vector containing more than one character (ie. all but the last), the width of the current
         * glyph is determined by the x coordinate of the next glyphs position. In case of the only (or the last)
         * character, the width can be determined by subtracting the elements visual bounds maximum x coordinate (i.e.
         * the right border of the element) and the current position.
         */
        if (i < numberOfGlyphs - 1) {
          currentGlyphRight = vector.getGlyphPosition(i + 1).getX();
        } else {
          // The last glyph ends at the right edge of the visual bounds, made relative like the
          // other positions. For example, maxX 118 with offsetX 100 and glyph x 11 gives right 18
          // and width 7.
          currentGlyphRight = glyphVectorRight - offsetX;
        }

        Glyph glyph = new Glyph(glyphVectorData[i], currentGlyphLeft, glyphVectorTop, (float)(currentGlyphRight - currentGlyphX), glyphVectorHeight, currentGlyphBottom);

        if (globalStartElement != null && globalEndElement != null) {

          /* Create the position of the first (global) start point. */
          if (globalStartElement.getGlyph() == null) {
            // A path without a glyph is moved to its first or last glyph. This changes the
            // caller's path objects, so the change persists across calls.
            globalStartElement.setToStart(Granularity.GLYPH);
          }

          /* Create the position of the very last (global) end point. */
          if (globalEndElement.getGlyph() == null) {
            globalEndElement.setToEnd(Granularity.GLYPH);
          }

          Rectangle2D globalStartElementBounds = AffineTransforms.createTransformedBounds2D(rTransform, glyph.getBounds());
          Rectangle2D globalEndElementBounds = AffineTransforms.createTransformedBounds2D(eTransform, glyph.getBounds());

          /* Check if the current global start element contains the glyph. */
          if (globalStartElement.getGlyph().getBounds().contains(globalStartElementBounds) && !startFound.get()) {
            // Keeps glyph i and everything after it. With 6 glyphs and start at i = 2, four
            // characters remain.
            targetGlyphs = new char[glyphVectorData.length - i];

            /* Store all glyphs following this glyph for the string builder. */
            System.arraycopy(glyphVectorData, i, targetGlyphs, 0, targetGlyphs.length);

            startFound.set(true);
          }

          /* Stop searching as soon as the global end element is found. */
          if (globalEndElement.getGlyph().getBounds().contains(globalEndElementBounds)) {
            // If no start was seen in this vector, the prefix up to and including the end glyph is
            // returned.
            char[] endGlyphs = new char[i + 1];

            /* Store all glyphs between the start and the last end element. */
            System.arraycopy(glyphVectorData, 0, endGlyphs, 0, endGlyphs.length);

            if (targetGlyphs == null) {
              return endGlyphs;
            }

            // Trims the glyphs after the end. For example, start at i = 2 and end at i = 4 in 6
            // glyphs gives target length 4 minus 1 trailing glyph, which leaves glyphs 2 to 4.
            int numberOfGlyphsBeforeEnd = glyphVectorData.length - i - 1;
            return Arrays.copyOf(targetGlyphs, targetGlyphs.length - numberOfGlyphsBeforeEnd);
          }
        }

      }

      if (targetGlyphs == null) {
        return glyphVectorData;
      }
      return targetGlyphs;
    }

  }

  /**
   * Depth-first search of the subtree below child, stopping at the first reference whose target
   * equals the id.
   */
  public static boolean containsMCR(MarkedContentId currentMCID, StructElement child) {
    boolean containsMCR = false;

    for (StructNode node : child.getChildren()) {
      if (node instanceof MarkedContentReference) {
        MarkedContentReference ref = (MarkedContentReference)node;
        if (ref.getTarget() != null && ref.getTarget()
               .equals(currentMCID)) {
          containsMCR = true;
          break;
        }
      } else if (node instanceof StructElement) {
        containsMCR = containsMCR(currentMCID, (StructElement)node);
      }

      if (containsMCR)
        break;

    }

    return containsMCR;
  }

  /**
   * Returns the first matching reference in depth-first order, or null if the subtree holds none.
   */
  public static MarkedContentReference getMarkedContentReferenceByMCID(MarkedContentId currentMCID, StructElement element) {
  
    MarkedContentReference mcRef = null;

    for (StructNode node : element.getChildren()) {
      if (node instanceof MarkedContentReference) {
        MarkedContentReference ref = (MarkedContentReference)node;
        if (ref.getTarget() != null && ref.getTarget()
               .equals(currentMCID)) {
          mcRef = ref;
          break;
        }
      } else if (node instanceof StructElement) {
        mcRef = getMarkedContentReferenceByMCID(currentMCID, (StructElement)node);
      }

      if (mcRef != null)
        break;

    }

    return mcRef;
  }
}
