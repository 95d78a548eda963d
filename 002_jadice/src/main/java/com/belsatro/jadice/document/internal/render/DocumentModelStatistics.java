/*
 * Walks a document model tree with a renderer subclass and tallies what it finds: counts of
 * images, shapes, glyph vectors, containers and elements that threw, plus the device regions
 * painted with transparency or translucency, the smallest and largest image resolution, the blend
 * modes in use and whether any colour other than black or white appears. The static get methods
 * look up a cached instance keyed by a RenderRoot or Page and, on a miss, build a fresh instance,
 * fill it through a private collect method and put it in the cache. collect creates a
 * StatisticsCollector whose MyProcessor visits each element and writes straight into the enclosing
 * instance's fields, so one instance accumulates across all render roots of a page. The region
 * lists are replaced by new lists before the walk and wrapped as unmodifiable lists only after it
 * ends.
 */
package com.belsatro.jadice.document.internal.render;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.Resolution;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.DocTreeProcessor;
import com.belsatro.jadice.document.internal.model.DocTreeProcessorDecorator;
import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.document.internal.model.Paint;
import com.belsatro.jadice.document.internal.model.Pattern;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.jadice.document.internal.model.RenderRoot;
import com.belsatro.jadice.document.internal.model.Shape;
import com.belsatro.jadice.document.internal.model.TransparencyGroupContainer;
import com.belsatro.jadice.document.internal.model.font.AWTGlyphVector;
import com.belsatro.jadice.document.internal.model.font.AbstractGlyphVector;
import com.belsatro.jadice.document.internal.model.font.IFont;
import com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector;
import com.belsatro.jadice.document.internal.model.font.OutlineFont;
import com.belsatro.jadice.document.internal.model.font.OutlineGlyphVector;
import com.belsatro.jadice.document.internal.model.font.RenderElementFont;
import com.belsatro.jadice.document.internal.model.font.RenderElementGlyphVector;
import com.belsatro.jadice.document.internal.model.renderable.BiLevelRable;
import com.belsatro.jadice.document.internal.model.renderable.ImageMaskRable;
import com.belsatro.jadice.document.internal.model.renderable.RLERable;
import com.belsatro.jadice.document.render.DefaultRenderControls;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;
import com.belsatro.util.mm.Cache;
import com.belsatro.util.mm.CacheManager;
import com.belsatro.util.swing.internal.image.compositing.BlendMode;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;
import java.awt.image.renderable.RenderableImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects statistics about the elements of a document model.
 */
public class DocumentModelStatistics
{
  /**
   * Used only to log a JadiceException that stops collection.
   */
  private static final QualifiedLogger log     = LoggerFactory.getQualifiedLogger(DocumentModelStatistics.class);
  /**
   * Raised before any other step of analyzeImage, so images whose analysis then throws are still
   * counted.
   */
  int                                  images;
  /**
   * Images whose rendered colour model reports BITMASK; each also adds its device bounds to
   * transparentRegions.
   */
  int                                  imagesWithTransparency;
  /**
   * Images whose colour model reports TRANSLUCENT; each adds its device bounds to
   * translucentRegions instead.
   */
  int                                  imagesWithTranslucency;
  /**
   * Both resolutions stay null until an image reaches the resolution step, which the getters pass
   * on and toString prints as unknown; each axis is tracked on its own, so x and y may come from
   * different images.
   */
  volatile Resolution                  maximumImageResolution = null;
  volatile Resolution                  minimumImageResolution = null;

  /**
   * Raised once per glyph vector, whereas one JadiceGlyphVector can raise two of the subtype
   * counters below (jadice plus render element or outline), so their sum may exceed this value.
   */
  int                                  glyphVectors;
  int                                  renderElementGlyphVectors;
  int                                  outlineGlyphVectors;
  int                                  awtGlyphVectors;
  int                                  glyphVectorsWithTranslucency;
  int                                  jadiceGlyphVectors;

  int                                  shapes;
  int                                  shapesWithTranslucency;

  /**
   * Raised both in process for each element it is given and in enter for each container, so a
   * container reached both ways adds two.
   */
  int                                  elements;
  int                                  totalContainers;
  int                                  transparencyGroupContainers;
  /**
   * Set when an entered TransparencyGroupContainer has no parent; never reset to false.
   */
  boolean                              hasTransparencyGroupContainerAsRoot;
  /**
   * Holds each distinct non-null blend mode of the entered containers; the getter hands out this
   * live set.
   */
  Set<BlendMode>                       allBlendModes          = new HashSet<BlendMode>(8);

  /**
   * One per exception swallowed during the walk, whether from an element's own analysis or from a
   * child or text-structure element.
   */
  int                                  brokenElements;

  /**
   * Stored rectangles are grown in place as new regions merge into them, and collect swaps in
   * fresh lists before a walk and unmodifiable wrappers after it.
   */
  List<Rectangle2D>                    transparentRegions     = new ArrayList<Rectangle2D>();
  List<Rectangle2D>                    translucentRegions     = new ArrayList<Rectangle2D>();

  /**
   * Only ever ORed or set to true during collection, so one coloured element anywhere makes the
   * whole result coloured.
   */
  boolean                              isColored;

  /**
   * Uses AbstractRenderer for its context, its default processor and its tree walk, with
   * MyProcessor wrapped around that processor to gather the data.
   */
  private class StatisticsCollector extends AbstractRenderer
  {
    /**
     * Its process handles every element itself without forwarding to the wrapped processor, while
     * the enter methods record container data and then pass on to it. It keeps the context so
     * analysis can read the current paints, stroke and transform.
     */
    private class MyProcessor extends DocTreeProcessorDecorator<DocTreeProcessor>
    {
      private final ProcessingContext context;

      public MyProcessor(DocTreeProcessor processor, ProcessingContext context)
      {
        super(processor);
        this.context = context;
      }

      /**
       * The instanceof chain decides the single branch an element takes, so a type matching
       * several checks is analysed only by the first; containers are recursed here directly, and
       * elements of any other type are only counted.
       */
      @Override
      public void process(ModelElement el) throws JadiceException
      {
        // Counted before analysis so an element that throws still appears in the total.
        elements++;
        try
        {
          if (el instanceof Image)
          {
            analyzeImage((Image) el);
          }
          else if (el instanceof Shape)
          {
            analyzeShape((Shape) el);

          }
          else if (el instanceof AbstractGlyphVector)
          {
            analyzeGlyphVector((AbstractGlyphVector) el);
          }
          else if (el instanceof Container)
          {
            // Each child is processed on its own, so a failing child is counted and its siblings
            // are still visited.
            for (ModelElement child : (Container) el)
            {
              try
              {
                process(child);
              }
              catch (Exception e1)
              {
                brokenElements++;
              }
            }
          }
        }
        catch (Exception e)
        {
          // Any exception, including the IllegalArgumentException from analyzeImage, is counted
          // here instead of propagating, so the walk goes on with the next element.
          brokenElements++;
        }
      }

      /**
       * Counts the container and analyses its paints before delegating, whatever the wrapped
       * processor then returns; that return value is passed through unchanged.
       */
      @Override
      public boolean enter(Container c) throws JadiceException
      {
        elements++;
        totalContainers++;

        // Both paints are checked because a pattern on either side carries its own render element
        // that gets walked too.
        analysePaint(c.getNonStrokingPaint());
        analysePaint(c.getStrokingPaint());

        if (c.getBlendMode() != null)
        {
          allBlendModes.add(c.getBlendMode());
        }

        return super.enter(c);
      }

      /**
       * Adds only the group count and then goes through enter(Container), so totalContainers
       * includes groups and getNumberOfPlainContainers can subtract them.
       */
      @Override
      public boolean enter(TransparencyGroupContainer c) throws JadiceException
      {
        transparencyGroupContainers++;

        if (c.getParent() == null)
        {
          hasTransparencyGroupContainerAsRoot = true;
        }

        return enter((Container) c);
      }

      /**
       * A Color only feeds the colour flag; a Pattern adds its colour and walks its render element
       * through process, so pattern content is counted like any other element. Null and other
       * paint types are ignored.
       */
      private void analysePaint(Paint p) throws JadiceException
      {
        if (p instanceof Color)
        {
          isColored |= isColored((Color) p);
        }
        else if (p instanceof Pattern)
        {
          Pattern pp = (Pattern) p;

          isColored |= isColored(pp.getColor());

          process(pp.getRenderElement());
        }
      }

      private boolean isColored(Color c)
      {
        // Masks off the alpha byte with 0x00FFFFFF before comparing against the RGB of Color.WHITE
        // and Color.BLACK, so colours differing only in alpha give the same answer; null counts as
        // not coloured and any other RGB value as coloured.
        return c != null && (c.getRGB() & 0x00FFFFFF) != (Color.WHITE.getRGB() & 0x00FFFFFF)
                && (c.getRGB() & 0x00FFFFFF) != (Color.BLACK.getRGB() & 0x00FFFFFF);
      }

      private void analyzeGlyphVector(AbstractGlyphVector el)
      {
        // Tests the paint that the rendering mode uses, adding the stroke-widened bounds as a
        // region, then sorts the glyph vector into a subtype counter; modes other than the three
        // fill and stroke cases add no translucency.
        glyphVectors++;

	      final Rectangle2D bounds = getEffectiveBounds(el);
	      // Translucent text raises glyphVectorsWithTranslucency, which is also raised below for
	      // glyph vectors with a RenderElementFont.
	      switch (el.getRenderingMode())
        {
        case FILL_TEXT:
          if (isTransparent(this.context.getNonStrokingPaint()))
          {
            glyphVectorsWithTranslucency++;
	          addTranslucentRegion(bounds);
          }
          break;
        case STROKE_TEXT:
          if (isTransparent(this.context.getStrokingPaint()))
          {
            glyphVectorsWithTranslucency++;
	          addTranslucentRegion(bounds);
          }
          break;
        case STROKE_AND_FILL_TEXT:
          // Either paint being non-opaque is enough, and the glyph vector is still counted only
          // once.
          if (isTransparent(this.context.getStrokingPaint()) || isTransparent(this.context.getNonStrokingPaint()))
          {
            glyphVectorsWithTranslucency++;
	          addTranslucentRegion(bounds);
          }
          break;
        default:
          break;
        }

        if (el instanceof RenderElementGlyphVector)
        {
          renderElementGlyphVectors++;

          // The text rendering structure is walked element by element, so shapes and images inside
          // the glyphs raise their own counters and regions.
          for (ModelElement m : ((RenderElementGlyphVector) el).getTextRenderingStructure())
          {
            try
            {
              process(m);
            }
            catch (Exception e)
            {
              brokenElements++;
            }
          }
        }
        else if (el instanceof OutlineGlyphVector)
        {
          outlineGlyphVectors++;
        }
        else if (el instanceof AWTGlyphVector)
        {
          awtGlyphVectors++;
        }
        else if (el instanceof JadiceGlyphVector)
        {
          jadiceGlyphVectors++;
          IFont f = ((JadiceGlyphVector) el).getFont();

          // A RenderElementFont is treated as translucent without testing any paint and without
          // adding a region.
          if (f instanceof RenderElementFont)
          {
            glyphVectorsWithTranslucency++;
            renderElementGlyphVectors++;
          }
          else if (f instanceof OutlineFont)
          {
            outlineGlyphVectors++;
          } // AwtFonts are checked above -- nothing to do here
        }
      }

      private boolean isTransparent(Paint component)
      {
        // Only a Color with alpha exactly 255 counts as opaque; alpha 254, null, a Pattern or any
        // other paint counts as transparent, so unknown paints are reported as translucent.
        if (component instanceof Color)
        {
          return ((Color) component).getAlpha() != 255;
        }
        else
        {
          return true; // paint may be non transparent -- but we cannot tell...
        }
      }

      private void analyzeShape(Shape el)
      {
        // Same test as for glyph vectors, but reading the paints from the graphics state; modes
        // other than the three path cases add nothing.
        shapes++;

	      final Rectangle2D bounds = getEffectiveBounds(el);
	      switch (el.getMode())
        {
        case DRAW_PATH:
          if (isTransparent(this.context.getGraphicsState().getStrokingPaint()))
          {
            shapesWithTranslucency++;
	          addTranslucentRegion(bounds);
          }
          break;
        case FILL_PATH:
          if (isTransparent(this.context.getGraphicsState().getNonStrokingPaint()))
          {
            shapesWithTranslucency++;
	          addTranslucentRegion(bounds);
          }
          break;
        case DRAW_AND_FILL_PATH:
          if (isTransparent(this.context.getGraphicsState().getStrokingPaint())
              || isTransparent(this.context.getGraphicsState().getNonStrokingPaint()))
          {
            shapesWithTranslucency++;
	          addTranslucentRegion(bounds);
          }
          break;
        default:
          break;
        }
      }

      private void analyzeImage(Image el)
      {
        // Works only when the non-stroking paint is a Color, since that colour goes into the
        // rendering hints under ImageMaskRable.KEY_NONSTROKING_PAINT to render the image at
        // identity transform and inspect the result's colour model. Any other paint throws, which
        // process counts as broken after images was already raised.
        images++;

        Paint p = this.context.getGraphicsState().getNonStrokingPaint();

        if (p instanceof Color)
        {
          java.awt.Color c = ((Color) p).toAWTColor();

          RenderingHints rh = new RenderingHints(null);
          rh.put(ImageMaskRable.KEY_NONSTROKING_PAINT, c);

          RenderContext rc = new RenderContext(new AffineTransform(), rh);

          RenderableImage ri = el.getRenderable();
          RenderedImage img = ri.createRendering(rc);

          // Only the colour model of this rendering is used below; its pixels are not read.
          ColorModel cm = img.getColorModel();

          // Bi-level and run-length images are judged by their two colours, not by the colour
          // model of the rendering.
          if (ri instanceof BiLevelRable)
          {
            BiLevelRable br = (BiLevelRable) ri;

            isColored |= isColored(br.getMin()) || isColored(br.getMax());
          }
          else if (ri instanceof RLERable)
          {
            RLERable rle = (RLERable) ri;
            isColored |= isColored(rle.getMin()) || isColored(rle.getMax());
          }
          else if (cm instanceof IndexColorModel)
          {
            IndexColorModel icm = (IndexColorModel) cm;
            // A palette of more than two entries counts as coloured without looking at the
            // entries; a smaller palette is coloured only if entry 0 or 1 is neither black nor
            // white.
            if (icm.getMapSize() > 2)
            {
              isColored = true;
            }
            else
            {
              isColored |= isColored(Color.create_sRGBA(icm.getRGB(0)));
              isColored |= isColored(Color.create_sRGBA(icm.getRGB(1)));
            }
          }
          else
          {
            // A non-gray colour space counts as coloured. Within gray, more than one component
            // with a first component wider than one bit also sets the flag, so 8-bit gray plus
            // alpha counts as coloured while single-component gray does not.
            if (!cm.getColorSpace().equals(ColorSpace.getInstance(ColorSpace.CS_GRAY)))
            {
              isColored = true;
            }
            else
            {
              if (cm.getNumComponents() > 1 && cm.getComponentSize()[0] > 1)
              {
                isColored = true;
              }
            }
          }

          AffineTransform at = this.context.getTransform();

          // Region bounds are mapped first by the element's transform to user space and then by
          // the context transform, so regions are in device space; the resolution step below
          // applies only the context transform to the untransformed box.
          Rectangle2D b = el.getBoundingBox();
          Rectangle2D bb = AffineTransforms.createTransformedBounds2D(at, AffineTransforms
                  .createTransformedShape(el.getTransformToUserSpace(), b));

          // OPAQUE adds nothing and there is no default branch, so any other transparency value is
          // ignored.
          switch (cm.getTransparency())
          {
          case Transparency.OPAQUE:
            // nothing to do here.
            break;
          case Transparency.BITMASK:
            imagesWithTransparency++;
            addTransparentRegion(bb);
            break;
          case Transparency.TRANSLUCENT:
            imagesWithTranslucency++;
            addTranslucentRegion(bb);
            break;
          }

          // Measures one image pixel in device space: the box corner and one pixel step along x
          // and along y are transformed, and the larger displacement per axis is kept so a 90
          // degree rotation still finds the pixel size. Example: a box 100 units wide holding 200
          // pixels gives a step of 0.5; under identity hres is 0.5 and dpi is twice
          // Document.BASE_RESOLUTION.
          double x1 = b.getX();
          double y1 = b.getY();

          Point2D lowerLeft = new Point2D.Double(x1, y1);
          at.transform(lowerLeft, lowerLeft);

          Point2D upperRight = new Point2D.Double(x1 + b.getWidth() / ri.getWidth(), y1);
          at.transform(upperRight, upperRight);

          Point2D upperLeft = new Point2D.Double(x1, y1 + b.getHeight() / ri.getHeight());
          at.transform(upperLeft, upperLeft);

          double hres = Math.max(Math.abs(lowerLeft.getX() - upperRight.getX()), Math.abs(lowerLeft.getX()
                  - upperLeft.getX()));
          double vres = Math.max(Math.abs(lowerLeft.getY() - upperRight.getY()), Math.abs(lowerLeft.getY()
                  - upperLeft.getY()));

          // A zero displacement makes this float division yield Infinity rather than throw.
          float dpi = Document.BASE_RESOLUTION / (float) hres;
          float dpi2 = Document.BASE_RESOLUTION / (float) vres;

          // Merged per axis: with images at 100x300 and 200x150 dpi the maximum becomes 200x300
          // and the minimum 100x150.
          maximumImageResolution = (maximumImageResolution == null) ? new Resolution(dpi, dpi2)
                  : new Resolution(Math.max(dpi, maximumImageResolution.getX()), Math.max(
                          dpi2, maximumImageResolution.getY()));
          minimumImageResolution = (minimumImageResolution == null) ? new Resolution(dpi, dpi2)
                  : new Resolution(Math.min(dpi, minimumImageResolution.getX()), Math.min(
                          dpi2, minimumImageResolution.getY()));
        }
        else
        {
          throw new IllegalArgumentException("don't know how to deal with anything other than "
                  + "Color but received: " + p);
        }
      }

      /**
       * Returns the bounding box of the element, widened by the current stroke.
       */
      private Rectangle2D getEffectiveBounds(RenderElement c)
      {
	      // The bounds stay in the element's own coordinates; unlike the image regions, they are
	      // not mapped through any transform.
	      final Stroke stroke = this.context.getGraphicsState().getStroke();
	      Rectangle2D result;
	      // A BasicStroke widens the box by half its line width on each side, so box (10, 10, 20,
	      // 20) with width 4 becomes (8, 8, 24, 24); the box is cloned first so the element's own
	      // bounding box is left untouched.
	      if (stroke instanceof BasicStroke) {
			      float strokeWidth = ((BasicStroke) stroke).getLineWidth();
			      final float halfStrokeWidth = strokeWidth / 2;
			      result = (Rectangle2D) c.getBoundingBox().clone();
			      result.setRect(result.getX() - halfStrokeWidth, result.getY() - halfStrokeWidth, result.getWidth() + strokeWidth, result.getHeight() + strokeWidth);
	      } else {
		      // Other strokes are applied to the box outline, and the bounds of the stroked shape
		      // are used.
		      result = stroke.createStrokedShape(c.getBoundingBox()).getBounds2D();
	      }
	      return result;
      }

      private void addTranslucentRegion(Rectangle2D bb)
      {
        // merge regions opportunistically
        for (Rectangle2D r : translucentRegions)
        {
          // Grows the first intersecting region to cover both and stops, else stores the box as a
          // new region. Stored regions are never merged with each other afterwards, so a box
          // bridging two regions joins only the first and the list may hold overlapping
          // rectangles.
          if (r.intersects(bb))
          {
            r.add(bb);
            return;
          }
        }

        translucentRegions.add(bb);
      }

      private void addTransparentRegion(Rectangle2D bb)
      {
        // merge regions opportunistically
        for (Rectangle2D r : transparentRegions)
        {
          // Same first-hit merge as addTranslucentRegion, applied to the transparent list.
          if (r.intersects(bb))
          {
            r.add(bb);
            return;
          }
        }

        transparentRegions.add(bb);
      }

    }

    public void collect(RenderRoot rr) throws JadiceException
    {
      // Each call creates its own context from DefaultRenderControls, so every render root is
      // walked with a newly created context.
      ProcessingContext context = createContext(new DefaultRenderControls());
      super.process(rr, new MyProcessor(super.createProcessor(context), context));
    }
  }

  public static DocumentModelStatistics get(PageSegment pageSegment)
  {
    // Segments that are not RenderRoots get a new, uncached instance with every counter zero and
    // both resolutions null.
    if (pageSegment instanceof RenderRoot)
    {
      return get((RenderRoot) pageSegment);
    }
    else
    {
      return new DocumentModelStatistics();
    }
  }

  public static DocumentModelStatistics get(RenderRoot rr)
  {
    // Looks up by the root and this class; on a miss it computes and stores a new instance, so
    // later calls for the same root reuse it while it stays cached.
    Cache cache = CacheManager.get();

    DocumentModelStatistics result = (DocumentModelStatistics) cache.get(rr, DocumentModelStatistics.class);

    if (result == null)
    {
      result = new DocumentModelStatistics();
      result.collect(rr);

      cache.put(rr, DocumentModelStatistics.class, result, 1000);
    }

    return result;
  }

  public static DocumentModelStatistics get(Page page)
  {
    // Same cache scheme keyed by the page; all RenderRoot segments of the page feed one instance,
    // so its counters and regions are summed over segments.
    Cache cache = CacheManager.get();

    DocumentModelStatistics result = (DocumentModelStatistics) cache.get(page, DocumentModelStatistics.class);

    if (result == null)
    {
      result = new DocumentModelStatistics();
      result.collect(page);

      cache.put(page, DocumentModelStatistics.class, result, 1000);
    }

    return result;
  }

  private void collect(RenderRoot rr)
  {
    // Only called on a fresh instance from get, so counters start at zero; a JadiceException ends
    // the walk and is logged, and the partial counts are kept and cached by get like a complete
    // result.
    StatisticsCollector collector = new StatisticsCollector();

    try
    {
      // The lists are replaced before the walk because the analysis methods add to them, and
      // wrapping must wait until the walk is done.
      translucentRegions = new ArrayList<Rectangle2D>();
      transparentRegions = new ArrayList<Rectangle2D>();
      collector.collect(rr);

      ((ArrayList<Rectangle2D>) translucentRegions).trimToSize();
      translucentRegions = Collections.unmodifiableList(translucentRegions);

      ((ArrayList<Rectangle2D>) transparentRegions).trimToSize();
      transparentRegions = Collections.unmodifiableList(transparentRegions);
    }
    catch (JadiceException e)
    {
      log.info("FIXME ", e);
    }
  }

  private void collect(Page page)
  {
    StatisticsCollector collector = new StatisticsCollector();

    try
    {
      translucentRegions = new ArrayList<Rectangle2D>();
      transparentRegions = new ArrayList<Rectangle2D>();

      // Segments that are not RenderRoots are skipped, and a JadiceException from one segment
      // stops the segments after it.
      for (PageSegment ps : page.getPageSegments())
      {
        if (ps instanceof RenderRoot)
        {
          collector.collect((RenderRoot) ps);
        }
      }

      ((ArrayList<Rectangle2D>) translucentRegions).trimToSize();
      translucentRegions = Collections.unmodifiableList(translucentRegions);

      ((ArrayList<Rectangle2D>) transparentRegions).trimToSize();
      transparentRegions = Collections.unmodifiableList(transparentRegions);    }
    catch (JadiceException e)
    {
      log.info("FIXME ", e);
    }
  }

  /**
   * @return the images
   */
  public int getNumberOfImages()
  {
    return images;
  }

  /**
   * @return the imagesWithTransparency
   */
  public int getNumberOfImagesWithTransparency()
  {
    return imagesWithTransparency;
  }

  /**
   * @return the imagesWithTranslucency
   */
  public int getNumberOfImagesWithTranslucency()
  {
    return imagesWithTranslucency;
  }

  /**
   * @return maximum image resolution
   */
  public Resolution getMaximumImageResolution()
  {
    return maximumImageResolution;
  }

  /**
   * @return minimum image resolution
   */
  public Resolution getMinimumImageResolution()
  {
    return minimumImageResolution;
  }

  /**
   * @return the number of all glyphvectors
   */
  public int getNumberOfGlyphVectors()
  {
    return glyphVectors;
  }

  /**
   * @return the number of all glyphvectors with translucency
   */
  public int getNumberOfGlyphVectorsWithTranslucency()
  {
    return glyphVectorsWithTranslucency;
  }

  /**
   * @return the shapes
   */
  public int getNumberOfShapes()
  {
    return shapes;
  }

  /**
   * @return the number of all shapes with translucency
   */
  public int getNumberOfShapesWithTranslucency()
  {
    return shapesWithTranslucency;
  }

  /**
   * return the regions with transparency
   */
  public List<Rectangle2D> getTransparentRegions()
  {
    // After a completed collect this is an unmodifiable list, though its rectangles may overlap as
    // described in addTransparentRegion.
    return transparentRegions;
  }

  /**
   * return the regions with translucency
   */
  public List<Rectangle2D> getTranslucentRegions()
  {
    return translucentRegions;
  }

  /**
   * @return the number of render element glyph vectors
   */
  public int getNumberOfRenderElementGlyphVectors()
  {
    return renderElementGlyphVectors;
  }

  /**
   * @return the number of outline glyph vectors
   */
  public int getNumberOfOutlineGlyphVectors()
  {
    return outlineGlyphVectors;
  }

  /**
   * @return the number of awt glyph vectors
   */
  public int getNumberOfAwtGlyphVectors()
  {
    return awtGlyphVectors;
  }

  /**
   * @return the number of jadice glyph vectors
   */
  public int getNumberOfJadiceGlyphVectors()
  {
    return jadiceGlyphVectors;
  }

  /**
   * @return the number of containers that are in the document model (and was reached during tree traversal)
   */
  public int getTotalNumberOfContainers()
  {
    return totalContainers;
  }

  /**
   * @return the number of containers which are NOT TransparencyGroupContainer
   */
  public int getNumberOfPlainContainers()
  {
    // Derived: with 5 containers of which 2 are transparency groups this returns 3.
    return totalContainers - transparencyGroupContainers;
  }

  /**
   * @return the number of containers which ARE TransparencyGroupContainer
   */
  public int getNumberOfTransparencyGroupContainers()
  {
    return transparencyGroupContainers;
  }

  /**
   * @return true when the root container of the document model is a TransparencyGroupContainer
   */
  public boolean hasTransparencyGroupContainerAsRoot()
  {
    return hasTransparencyGroupContainerAsRoot;
  }

  /**
   * @return the numer of all elements in the document model (and was reached during tree traversal)
   */
  public int getTotalNumberOfElements()
  {
    return elements;
  }

  /**
   * @return the numer of all broken elements in the document model - ie. these that raised an exception
   *         during tree traversal
   */
  public int getNumberOfBrokenElements()
  {
    return brokenElements;
  }

  public boolean isColored()
  {
    return isColored;
  }

  public Set<BlendMode> getAllBlendModes()
  {
    // Returns the live set filled during collection, not a copy.
    return allBlendModes;
  }

	@Override
	public String toString()
	{
		// Null resolutions print as unknown, and the blend-mode set is printed through an array.
		final StringBuilder builder = new StringBuilder();
		builder.append("DocumentModelStatistics [images=");
		builder.append(images);
		builder.append(", imagesWithTransparency=");
		builder.append(imagesWithTransparency);
		builder.append(", imagesWithTranslucency=");
		builder.append(imagesWithTranslucency);
		builder.append(", maximumImageResolution=");
		builder.append(maximumImageResolution != null ? maximumImageResolution : "unknown");
		builder.append(", minimumImageResolution=");
		builder.append(minimumImageResolution != null ? minimumImageResolution : "unknown");
		builder.append(", glyphVectors=");
		builder.append(glyphVectors);
		builder.append(", renderElementGlyphVectors=");
		builder.append(renderElementGlyphVectors);
		builder.append(", outlineGlyphVectors=");
		builder.append(outlineGlyphVectors);
		builder.append(", awtGlyphVectors=");
		builder.append(awtGlyphVectors);
		builder.append(", glyphVectorsWithTranslucency=");
		builder.append(glyphVectorsWithTranslucency);
		builder.append(", shapes=");
		builder.append(shapes);
		builder.append(", shapesWithTranslucency=");
		builder.append(shapesWithTranslucency);
		builder.append(", elements=");
		builder.append(elements);
		builder.append(", totalContainers=");
		builder.append(totalContainers);
		builder.append(", plainContainers=");
		builder.append(totalContainers - transparencyGroupContainers);
		builder.append(", transparencyGroupContainers=");
		builder.append(transparencyGroupContainers);
		builder.append(", brokenElements=");
		builder.append(brokenElements);
		builder.append(", transparentRegions=");
		builder.append(transparentRegions);
		builder.append(", translucentRegions=");
		builder.append(translucentRegions);
		builder.append(", isColored=");
		builder.append(isColored);
		builder.append(", allBlendModes=");
		builder.append(Arrays.deepToString(allBlendModes.toArray()));
		builder.append("]");
		return builder.toString();
	}
}
