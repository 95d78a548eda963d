package com.belsatro.jadice.document.internal.render;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.DocTreeProcessor;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.document.internal.model.Paint;
import com.belsatro.jadice.document.internal.model.RenderRoot;
import com.belsatro.jadice.document.internal.model.TransparencyGroupContainer;
import com.belsatro.jadice.document.internal.model.cs.JadiceColorSpace;
import com.belsatro.jadice.document.render.ImageRenderSettings;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.util.GradationCurve;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.mm.Cache;
import com.belsatro.util.mm.CacheManager;
import com.belsatro.util.swing.internal.image.compositing.BlendMode;
import com.belsatro.util.swing.internal.image.compositing.TransparencyMode;
import com.belsatro.util.swing.internal.image.compositing.pdf.PdfBlendMode;

import java.awt.BasicStroke;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.Stack;

public abstract class AbstractRenderer {
  /**
   * One shared instance serves every renderer until setTraversal replaces it.
   */
  private static final BackToFrontTraversal DEFAULT_TRAVERSAL = new BackToFrontTraversal();

  /**
   * The GenericDocTreeProcessor handles the graphics state.
   */
  static class GenericDocTreeProcessor implements DocTreeProcessor {
    private final ProcessingContext context;

    public GenericDocTreeProcessor(ProcessingContext context) {
      this.context = context;
    }

    @Override
    public boolean enter(RenderRoot renderRoot) throws JadiceException {
      return true;
    }

    @Override
    public boolean enter(Container container) throws JadiceException {
      // The state is pushed before any attribute changes so leave() can restore the parent state
      // exactly. enter always returns true, so the traversal always calls the matching leave.
      context.pushGraphicsState();

      // Order matters: transform and stroke are set before the clip because clip() maps the shape
      // with the current transform and widens its bounds by the current stroke.
      if (container.getTransformation() != null) {
        context.transform(container.getTransformation());
      }

      if (container.getDefaultTransformation() != null) {
        context.defaultTransform(container.getDefaultTransformation());
      }

      if (container.getNonStrokingPaint() != null) {
        context.setNonStrokingPaint(container.getNonStrokingPaint());
      }

      if (container.getStroke() != null) {
        context.setStroke(container.getStroke());
      }

      if (container.getStrokingPaint() != null) {
        context.setStrokingPaint(container.getStrokingPaint());
      }

      if (container.getStrokingAlpha() != null) {
        context.setStrokeAlpha(container.getStrokingAlpha());
      }

      if (container.getNonStrokingAlpha() != null) {
        context.setFillAlpha(container.getNonStrokingAlpha());
      }

      if (container.getClipPath() != null) {
        // true reduces the clip to its axis-aligned bounds.
        context.clip(container.getClipPath(), true);
      }

      if (container.getBlendMode() != null) {
        context.setBlendMode(container.getBlendMode());
      }

      if (container.getTransparencyMode() != null) {
        context.setTransparencyMode(container.getTransparencyMode());
      }

      return true;
    }

    @Override
    public boolean enter(TransparencyGroupContainer transparencyGroupContainer) throws JadiceException {
      // Transparency groups get no separate treatment and are handled like plain containers.
      return enter((Container)transparencyGroupContainer);
    }

    @Override
    public void leave(RenderRoot renderRoot) throws JadiceException {
    }

    @Override
    public void leave(Container container) {
      context.popGraphicsState();

      // Guards against a null saved state, which can only come from setGraphicsState(null) before
      // a push.
      if (null == context.getGraphicsState()) {
        throw new IllegalStateException("Should not happen: no graphics state on stack");
      }
    }

    @Override
    public void leave(TransparencyGroupContainer transparencyGroupContainer) {
      leave((Container)transparencyGroupContainer);
    }

    @Override
    public void process(ModelElement modelElement) throws JadiceException {
    }
  }

  public static class ProcessingContext {
    /**
     * Holds the graphics state used during processing.
     */
    protected static final class GraphicsState implements Cloneable {
      private AffineTransform affineTransform;
      private AffineTransform defaultTransform;
      // baseClip contains the clip in device space
      private Shape baseClip;
      // clipPath contains the clip in the current user space, derived lazily from baseClip
      private Shape clipPath;

      private Paint nonStrokingPaint;
      private float nonStrokingAlpha;
      private Paint strokingPaint;
      private Stroke stroke;
      private float strokingAlpha = 1f;

      private AffineTransform inverseTransform;

      /**
       * The blend mode used when compositing
       */
      private BlendMode blendMode;

      /**
       * The transparency mode used when compositing
       */
      private TransparencyMode transparencyMode;

      /**
       * Initialize with defaults.
       */
      GraphicsState() {
        strokingPaint = Color.BLACK;
        nonStrokingAlpha = 1f;

        nonStrokingPaint = Color.BLACK;

        stroke = new BasicStroke();

        // The device-space clip starts at the origin and spans the largest int extent.
        baseClip = new Rectangle(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
        affineTransform = new AffineTransform();
        defaultTransform = new AffineTransform();

        blendMode = PdfBlendMode.NORMAL;
        transparencyMode = TransparencyMode.ALPHA;
      }

      @Override
      protected GraphicsState clone() {
        try {
          final GraphicsState result = (GraphicsState)super.clone();
          // Transforms are copied because transform(), preTransform() and defaultTransform()
          // change them in place. Without the copies, a child container's transform would leak
          // into the saved parent state. All other fields, including baseClip and the cached
          // inverse and clip, are shared, and the code here only ever replaces them.
          result.affineTransform = new AffineTransform(result.affineTransform);
          result.defaultTransform = new AffineTransform(result.defaultTransform);
          return result;
        } catch (CloneNotSupportedException cnse) {
          // Unreachable, since the class implements Cloneable.
          return null;
        }
      }

      AffineTransform getAffineTransform() {
        return affineTransform;
      }

      AffineTransform getDefaultTransform() {
        return defaultTransform;
      }

      float getNonStrokingAlpha() {
        return nonStrokingAlpha;
      }

      Paint getNonStrokingPaint() {
        return nonStrokingPaint;
      }

      Stroke getStroke() {
        return stroke;
      }

      float getStrokingAlpha() {
        return strokingAlpha;
      }

      Paint getStrokingPaint() {
        return strokingPaint;
      }

      void setNonStrokingAlpha(float nonStrokingAlpha) {
        this.nonStrokingAlpha = nonStrokingAlpha;
      }

      /**
       * Set the non stroking color.
       * 
       * @param nonStrokingPaint
       *          The non stroking color.
       */
      void setNonStrokingPaint(Paint nonStrokingPaint) {
        this.nonStrokingPaint = nonStrokingPaint;
      }

      /**
       * Set the line stroke used to stroke a path.
       * 
       * @param stroke
       *          The Stroke.
       */
      void setStroke(Stroke stroke) {
        this.stroke = stroke;
      }

      /**
       * Set the alpha of a stroking operation.
       * 
       * @param strokingAlpha
       *          The alpha value for a stroking operation.
       */
      void setStrokingAlpha(float strokingAlpha) {
        this.strokingAlpha = strokingAlpha;
      }

      /**
       * Set the stroking color.
       * 
       * @param strokingPaint
       *          The stroking color.
       */
      void setStrokingPaint(Paint strokingPaint) {
        this.strokingPaint = strokingPaint;
      }

      /**
       * This copies only the stroke and paints, without the Color adjustment the context setters
       * apply; null attributes keep their current values.
       */
      void updateFrom(Container container) {
        final Stroke stroke = container.getStroke();
        if (stroke != null) {
          setStroke(stroke);
        }

        final Paint strokingPaint = container.getStrokingPaint();
        if (strokingPaint != null) {
          setStrokingPaint(strokingPaint);
        }

        final Paint nonStrokingPaint = container.getNonStrokingPaint();
        if (nonStrokingPaint != null) {
          setNonStrokingPaint(nonStrokingPaint);
        }
      }

      /*
       * GETTER methods for calculating derived values
       */

      Shape getClipPath() {
        if (null == clipPath) {
          // The clip is cached until transform(), preTransform() or clip() resets it, and is
          // derived by mapping the device-space baseClip back through the inverse transform.
          clipPath = transformShape(baseClip, getInverseTransform());
        }

        return clipPath;
      }

      AffineTransform getInverseTransform() {
        if (null == inverseTransform) {
          try {
            inverseTransform = affineTransform.createInverse();
          } catch (NoninvertibleTransformException x) {
            // A non-invertible transform, such as a zero scale, fails here on the first clip or
            // inverse query, not when the transform is set.
            throw new RuntimeException("Encountered non-invertible transform during rendering");
          }
        }
        return inverseTransform;
      }

      /*
       * SETTER methods for changing base values, which will also reset derived values
       */

      void defaultTransform(AffineTransform transformation) {
        // This is only recorded. Unlike transform(), it resets neither the cached inverse nor the
        // clip, which depend on affineTransform alone.
        defaultTransform.concatenate(transformation);
      }

      void transform(AffineTransform transformation) {
        // concatenate applies the new matrix before the existing one, so it acts in user space.
        // baseClip is in device space and stays unchanged; only the derived values are reset.
        affineTransform.concatenate(transformation);

        inverseTransform = null;

        clipPath = null;
      }

      void preTransform(AffineTransform transformation) {
        // preConcatenate acts in device space, so the device-space baseClip must move with it.
        affineTransform.preConcatenate(transformation);
        baseClip = AffineTransforms.createTransformedShape(transformation, baseClip);

        inverseTransform = null;
        clipPath = null;
      }

      /**
       * Clip the clipping path further by intersecting it with the given shape.
       * If <code>useBounds==true</code>, the shape will be turned into its axis-aligned bounding box after
       * applying transforms, which allows dramatic optimizations in some cases.
       */
      void clip(com.belsatro.jadice.document.internal.model.Shape shape, boolean useBounds) {
        // The shape is mapped into device space with the current transform, so the transform and
        // stroke must be set before clipping, as enter(Container) does.
        Shape effectiveShape = transformShape(shape.getAWTShape(), affineTransform);

        if (useBounds) {
          effectiveShape = getEffectiveBounds(effectiveShape);
        }

        // baseClip is passed as protected because clones on the stack share it, so the
        // intersection must never write into it.
        baseClip = intersectShapes(baseClip, effectiveShape, true, false);
        clipPath = null;
      }

      private Shape transformShape(Shape shape, AffineTransform transform) {
        // rectangles stay axis-aligned unless the transform contains a general rotation
        final boolean isAffineTransform = ((transform.getType() & (AffineTransform.TYPE_GENERAL_ROTATION | AffineTransform.TYPE_GENERAL_TRANSFORM)) == 0);

        final Shape result;
        if (shape instanceof Rectangle2D && isAffineTransform) {
          Rectangle2D orig = (Rectangle2D)shape;
          Point2D min = new Point2D.Double(orig.getMinX(), orig.getMinY());
          Point2D max = new Point2D.Double(orig.getMaxX(), orig.getMaxY());

          transform.transform(min, min);
          transform.transform(max, max);

          Rectangle2D r = new Rectangle2D.Double();
          // setFrameFromDiagonal normalizes corners swapped by flips or quarter turns. Example:
          // (0,0)-(10,20) mapped by (x,y)->(-y,x) gives corners (0,0) and (-20,10), so the frame
          // is x=-20, y=0, w=20, h=10.
          r.setFrameFromDiagonal(min, max);
          result = r;
        } else {
          result = AffineTransforms.createTransformedShape(transform, shape);
        }

        return result;
      }

      private Shape getEffectiveBounds(Shape shape) {
        // Only rectangular shapes are replaced by bounds; any other shape is returned unchanged,
        // so useBounds has no effect on it.
        if (!(shape instanceof RectangularShape)) {
          return shape;
        }

        final RectangularShape rect = (RectangularShape)shape;

        if (stroke instanceof BasicStroke) {
          float thickness = ((BasicStroke)stroke).getLineWidth();
          // The rectangle grows by half the line width on each side. Example: a 10x20 rectangle at
          // (5,5) with line width 2 becomes 12x22 at (4,4).
          float gl = (thickness / 2.0f);
          return new Rectangle2D.Double(rect.getX() - gl, rect.getY() - gl, rect.getWidth()
              + thickness, rect.getHeight() + thickness);
        }

        // For other strokes, the bounds of the stroked outline are used.
        return stroke.createStrokedShape(rect).getBounds2D();
      }

      private Shape intersectByArea(Shape clip1, Shape clip2, boolean protectClip1,
          boolean protectClip2) {
        final Area clip1Area;
        // An unprotected Area argument is intersected in place and returned. When only clip2 is
        // reusable the two swap roles, since intersection is symmetric.
        if (protectClip1 == false && clip1 instanceof Area) {
          clip1Area = (Area)clip1;
        } else if (protectClip2 == false && clip2 instanceof Area) {
          clip1Area = (Area)clip2;
          clip2 = clip1;
        } else {
          clip1Area = new Area(clip1);
        }

        final Area clip2Area;
        if (clip2 instanceof Area) {
          clip2Area = (Area)clip2;
        } else {
          clip2Area = new Area(clip2);
        }

        clip1Area.intersect(clip2Area);

        // A rectangular result becomes an integer Rectangle from getBounds, rounded outward:
        // (0.5,0.5,1,1) yields (0,0,2,2). Later intersections with another Rectangle can then use
        // the integer path.
        if (clip1Area.isRectangular()) {
          return clip1Area.getBounds();
        } else {
          return clip1Area;
        }
      }

      private Shape intersectRectShape(Rectangle2D rect, Shape shape, boolean isRectProtected,
          boolean isShapeProtected) {
        if (shape instanceof Rectangle2D) {
          final Rectangle2D rect2 = (Rectangle2D)shape;
          final Rectangle2D result;

          // The result overwrites whichever input is unprotected; when both are protected, a new
          // float-precision rectangle is used.
          if (isRectProtected == false) {
            result = rect;
          } else if (isShapeProtected == false) {
            result = rect2;
          } else {
            result = new Rectangle2D.Float();
          }

          final double x0 = Math.max(rect.getX(), rect2.getX());
          final double x1 = Math.min(rect.getX() + rect.getWidth(), rect2.getX() + rect2.getWidth());
          final double y0 = Math.max(rect.getY(), rect2.getY());
          final double y1 = Math.min(rect.getY() + rect.getHeight(), rect2.getY() + rect2.getHeight());

          // Zero width or height, as with touching edges, still counts as an intersection; only a
          // negative extent collapses to an empty frame at the origin. Example: (0,0,10,10) and
          // (5,5,10,10) give (5,5,5,5).
          if (x1 - x0 < 0 || y1 - y0 < 0) {
            // Either width or height is negative. No intersection, so set bounds to zero.
            result.setFrameFromDiagonal(0, 0, 0, 0);
          } else {
            result.setFrameFromDiagonal(x0, y0, x1, y1);
          }

          return result;
        }

        else {
          // If the rectangle encloses the shape's bounds, the shape is the whole intersection; a
          // protected shape is first copied as a GeneralPath.
          if (rect.contains(shape.getBounds2D())) {
            return isShapeProtected ? cloneShape(shape) : shape;
          } else {
            return intersectByArea(rect, shape, isRectProtected, isShapeProtected);
          }
        }
      }

      private Shape intersectShapes(Shape clip1, Shape clip2, boolean protectClip1,
          boolean protectClip2) {
        Shape clipResult;

        // Only two java.awt.Rectangle instances use the integer Rectangle.intersection. A single
        // Rectangle2D argument is routed through intersectRectShape, with its protect flag swapped
        // along.
        if (!(clip1 instanceof Rectangle) || !(clip2 instanceof Rectangle)) {
          // not both parameters are Rectangle instances
          if (clip1 instanceof Rectangle2D) {
            clipResult = intersectRectShape((Rectangle2D)clip1, clip2, protectClip1, protectClip2);
          } else if (clip2 instanceof Rectangle2D) {
            clipResult = intersectRectShape((Rectangle2D)clip2, clip1, protectClip2, protectClip1);
          } else {
            // If neither clip area is a rectangle the only way is to intersect the areas.
            clipResult = intersectByArea(clip1, clip2, protectClip1, protectClip2);
          }
        } else {
          // Optimize if both clipPath variables are in fact Rectangles
          clipResult = ((Rectangle)clip1).intersection((Rectangle)clip2);
        }

        return clipResult;
      }

      void setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
      }

      void setTransparencyMode(TransparencyMode transparencyMode) {
        this.transparencyMode = transparencyMode;
      }

      private Shape cloneShape(Shape clip) {
        return new GeneralPath(clip);
      }

      Shape getBaseClip() {
        return baseClip;
      }

      BlendMode getBlendMode() {
        return blendMode;
      }

      TransparencyMode getTransparencyMode() {
        return transparencyMode;
      }
    }

    /**
     * The current state is held outside the stack. The stack holds only saved parent states, so it
     * is empty at top level.
     */
    private GraphicsState graphicsState;
    protected final Stack<GraphicsState> graphicsStateStack = new Stack<GraphicsState>();

    private final RenderControls processingControls;

    /**
     * Constructor
     * 
     * @param processingControls
     *          Render controls to use during processing
     */
    public ProcessingContext(RenderControls processingControls) {
      this.processingControls = processingControls;

      init();
    }

    /**
     * This method is called when the clip changes. <br>
     * The passed Shape is the clip in the current user space.
     * 
     * @param clip
     *          The new clip
     */
    protected void applyClipPath(Shape clip) {
      // do nothing -- may be ignored by some renderers
    }

    /**
     * This method is called when the transform changes.
     * 
     * @param transform
     *          The new transform to apply.
     */
    protected void applyTransform(AffineTransform transform) {
      // override in subclass
    }

    /**
     * This method is called when the blend mode changes.
     * 
     * @param blendMode
     *          The new blend mode.
     */
    protected void applyBlendMode(BlendMode blendMode) {
      // override in subclass
    }

    /**
     * This method is called when the transparency mode changes.
     * 
     * @param transparencyMode
     *          The new transparency mode.
     * @see #setTransparencyMode(TransparencyMode)
     */
    protected void applyTransparencyMode(TransparencyMode transparencyMode) {
      // override in subclass
    }

    /**
     * Called with the new value by setFillAlpha, and when popping restores a different value.
     */
    protected void applyFillAlpha(float alpha) {
      // override in subclass
    }

    protected void applyStrokeAlpha(float alpha) {
      // override in subclass
    }

    protected void clip(com.belsatro.jadice.document.internal.model.Shape shape, boolean useBounds) {
      graphicsState.clip(shape, useBounds);
      // Hooks receive the clip in current user space, derived from the device-space clip.
      applyClipPath(graphicsState.getClipPath());
    }

    protected Shape getClipPath() {
      return graphicsState.getClipPath();
    }

    protected RenderControls getControls() {
      return processingControls;
    }

    protected float getFillAlpha() {
      return graphicsState.getNonStrokingAlpha();
    }

    protected Paint getNonStrokingPaint() {
      return graphicsState.getNonStrokingPaint();
    }

    protected GraphicsState getGraphicsState() {
      return graphicsState;
    }

    protected AffineTransform getInverseTransform() {
      return graphicsState.getInverseTransform();
    }

    protected RenderControls getRenderControls() {
      return processingControls;
    }

    protected float getStrokeAlpha() {
      return graphicsState.getStrokingAlpha();
    }

    protected Paint getStrokingPaint() {
      return graphicsState.getStrokingPaint();
    }

    protected AffineTransform getTransform() {
      return graphicsState.getAffineTransform();
    }

    protected TransparencyMode getTransparencyMode() {
      return graphicsState.getTransparencyMode();
    }

    protected AffineTransform getDefaultTransform() {
      return graphicsState.getDefaultTransform();
    }

    /**
     * Initialize for a new Traversal
     */
    protected void init() {
      // Also called from the constructor; discards saved states so a context can start a new
      // traversal.
      graphicsStateStack.clear();
      graphicsState = new GraphicsState();
    }

    void popGraphicsState() {
      final GraphicsState pushedState = graphicsState;
      // This restores the saved object itself, and Stack.pop throws EmptyStackException if pops
      // outnumber pushes. The hooks below fire only for attributes that differ from the discarded
      // state; paints and stroke are restored without notification.
      graphicsState = graphicsStateStack.pop();

      // Transforms are compared by value because each clone holds its own copy.
      if (!pushedState.getAffineTransform().equals(graphicsState.getAffineTransform())) {
        applyTransform(graphicsState.getAffineTransform());
      }

      // Clips are compared by reference, not by shape. A pushed state shares baseClip with its
      // parent until clip() or preTransform() assigns a new one, so a different reference marks a
      // changed clip.
      if (pushedState.getBaseClip() != graphicsState.getBaseClip()) {
        applyClipPath(graphicsState.getClipPath());
      }

      if (pushedState.getBlendMode() != graphicsState.getBlendMode()) {
        applyBlendMode(graphicsState.getBlendMode());
      }

      if (pushedState.getTransparencyMode() != graphicsState.getTransparencyMode()) {
        applyTransparencyMode(graphicsState.getTransparencyMode());
      }

      if (pushedState.getNonStrokingAlpha() != graphicsState.getNonStrokingAlpha()) {
        applyFillAlpha(graphicsState.getNonStrokingAlpha());
      }

      if (pushedState.getStrokingAlpha() != graphicsState.getStrokingAlpha()) {
        applyStrokeAlpha(graphicsState.getStrokingAlpha());
      }
    }

    void pushGraphicsState() {
      // The saved object stays untouched: later changes go to the clone, and popGraphicsState
      // reinstates the saved object.
      graphicsStateStack.push(graphicsState);
      graphicsState = graphicsState.clone();
    }

    protected BlendMode getBlendMode() {
      return graphicsState.getBlendMode();
    }

    /**
     * Unlike setTransparencyMode, this notifies even when the mode is unchanged.
     */
    void setBlendMode(BlendMode blendMode) {
      graphicsState.setBlendMode(blendMode);
      applyBlendMode(blendMode);
    }

    /**
     * Sets the transparency mode, notifying {@link #applyTransparencyMode(TransparencyMode)} only if
     * it differs from the current one.
     * 
     * @param transparencyMode
     *          The new transparency mode.
     */
    protected void setTransparencyMode(TransparencyMode transparencyMode) {
      if (transparencyMode != graphicsState.getTransparencyMode()) {
        graphicsState.setTransparencyMode(transparencyMode);
        applyTransparencyMode(transparencyMode);
      }
    }

    /**
     * Replaces the current state without touching the stack or calling any apply hook.
     */
    protected void setGraphicsState(GraphicsState graphicsState) {
      this.graphicsState = graphicsState;
    }

    void setFillAlpha(float alpha) {
      graphicsState.setNonStrokingAlpha(alpha);
      applyFillAlpha(getFillAlpha());
    }

    void setNonStrokingPaint(Paint nonStrokingColor) {
      // Only Color values are converted to adjusted sRGB, at set time; other Paint kinds are
      // stored as given.
      if (nonStrokingColor instanceof Color) {
        nonStrokingColor = adjustColor((Color)nonStrokingColor);
      }
      graphicsState.setNonStrokingPaint(nonStrokingColor);
    }

    void setStroke(Stroke stroke) {
      graphicsState.setStroke(stroke);
    }

    void setStrokeAlpha(float alpha) {
      graphicsState.setStrokingAlpha(alpha);
      applyStrokeAlpha(getStrokeAlpha());
    }

    void setStrokingPaint(Paint strokingColor) {
      if (strokingColor instanceof Color) {
        strokingColor = adjustColor((Color)strokingColor);
      }
      graphicsState.setStrokingPaint(strokingColor);
    }

    void transform(AffineTransform transform) {
      graphicsState.transform(transform);
      applyTransform(graphicsState.getAffineTransform());
    }

    void preTransform(AffineTransform transform) {
      graphicsState.preTransform(transform);
      applyTransform(graphicsState.getAffineTransform());
    }

    void defaultTransform(AffineTransform transform) {
      graphicsState.defaultTransform(transform);

      // the default transform is only recorded, applyTransform is not called
    }

    private Color adjustColor(Color source) {
      // Colors already in sRGB skip conversion but still go through gradation and desaturation
      // below.
      if (!source.getColorSpace().isCS_sRGB()) {
        /**
         * for the device color spaces an ICC profile can be set via the
         * {@link ColorRenderSettings}
         * 
         */
        if (source.getColorSpace() instanceof JadiceColorSpace) {
          // Only device color spaces, whose type name starts with "Device", are remapped through a
          // configured ICC profile; without a profile they are converted directly.
          if (((JadiceColorSpace)source.getColorSpace()).getJadiceType().name().startsWith("Device")) {
            final JadiceColorSpace.Type jcsType = ((JadiceColorSpace)source.getColorSpace()).getJadiceType();

            ColorRenderSettings colorRenderSettings = processingControls.getSettings(ColorRenderSettings.class);
            ICC_Profile profile = colorRenderSettings.getDeviceProfile(jcsType);
            if (null != profile) {
              // Color spaces are cached per profile, so equal profiles reuse one ICC_ColorSpace.
              Cache c = CacheManager.getDefault();
              ICC_ColorSpace deviceCS = (ICC_ColorSpace)c.get(profile);
              if (null == deviceCS) {
                deviceCS = new ICC_ColorSpace(profile);
                c.put(profile, deviceCS, 1000);
              }

              // The color uses the color space of the device profile now.
              source = new Color(deviceCS, source.getComponents(), source.getAlphaF());
            }
          }
        }

        // Get RGB values of color by using the ColorSpace.
        ColorSpace outputColorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
        float[] compIn = source.getColorSpace().toRGB(source.getComponents());
        source = new Color(outputColorSpace, compIn, source.getAlphaF());
      }

      ImageRenderSettings irs = getControls().getSettings(ImageRenderSettings.class);

      int red = source.getRed();
      int green = source.getGreen();
      int blue = source.getBlue();
      int alpha = source.getAlpha();

      GradationCurve curve = irs.getGradationCurve();
      if (!curve.isLinearIdentity()) {
        // The curve works on inverted values: each channel v becomes 255 - curve(255 - v).
        red = 255 - curve.getValueAt(255 - red);
        green = 255 - curve.getValueAt(255 - green);
        blue = 255 - curve.getValueAt(255 - blue);
      }

      if (irs.isDesaturate()) {
        // If desaturation is set, we create a 8bit gray value.
        // Math.round(float) always returns an int-value...
        int gray = Math.round(0.299f * red + 0.587f * green + 0.114f * blue);
        // The weights are the Rec. 601 luma coefficients; pure red (255,0,0) gives round(76.245) =
        // 76. The clamp keeps the result within 0..255.
        red = green = blue = Math.max(Math.min(gray, 255), 0);
      }

      // Alpha passes through unchanged, and the result is always in sRGB.
      return Color.create_sRGBA(red, green, blue, alpha);
    }
  }

  private DocTreeTraversal traversal = DEFAULT_TRAVERSAL;

  /**
   * Factory hooks that let subclasses supply their own context and processor.
   */
  protected ProcessingContext createContext(RenderControls renderControls) {
    return new ProcessingContext(renderControls);
  }

  protected DocTreeProcessor createProcessor(ProcessingContext context) {
    return new GenericDocTreeProcessor(context);
  }

  /**
   * Traverse the given root using the given DocTreeProcessor
   * 
   * @param root to traverse
   * @param processor to use
   *
   * @throws JadiceException
   */
  protected final void process(RenderRoot root, DocTreeProcessor processor) throws JadiceException {
    getTraversal().traverse(root, processor);
  }

  /**
   * Traverse the given page using the given DocTreeProcessor
   * 
   * @param page to traverse
   * @param processor to use
   * @param controls with {@link RenderControls} to use
   *
   * @throws JadiceException
   */
  protected final void process(Page page, DocTreeProcessor processor, RenderControls controls) throws JadiceException {
    getTraversal().traverse(page, processor, controls);
  }

  /**
   * Traverse the given element using the given DocTreeProcessor
   * 
   * @param element to traverse
   * @param processor to use
   *
   * @throws JadiceException
   */
  protected final void process(ModelElement element, DocTreeProcessor processor) throws JadiceException {
    getTraversal().traverse(element, processor);
  }

  protected void setTraversal(DocTreeTraversal traversal) {
    this.traversal = traversal;
  }

  protected DocTreeTraversal getTraversal() {
    return traversal;
  }
}
