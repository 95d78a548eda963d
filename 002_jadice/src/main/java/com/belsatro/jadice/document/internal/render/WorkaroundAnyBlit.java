package com.belsatro.jadice.document.internal.render;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import sun.java2d.SurfaceData;
import sun.java2d.loops.Blit;
import sun.java2d.loops.CompositeType;
import sun.java2d.loops.GraphicsPrimitive;
import sun.java2d.loops.GraphicsPrimitiveMgr;
import sun.java2d.loops.RenderCache;
import sun.java2d.loops.SurfaceType;
import sun.java2d.pipe.Region;
import sun.java2d.pipe.SpanIterator;

/**
 * This class replaces {@code sun.java2d.loops.Blit.AnyBlit} to work around
 * JDK bug 6775390.
 * <p>
 * For an {@link AlphaComposite} a specialised Blit is looked up and used if
 * one is available; otherwise the blit is performed span by span via the
 * composite's "createContext" method.
 */
class WorkaroundAnyBlit extends Blit
{

  /**
   * The original sun.java2d.loops.Blit$AnyBlit instance, that will be replaced.
   */
  private static Blit originalAnyBlit;

  /**
   * Caches the Blit found for each (source, composite, destination) combination, so makePrimitive
   * runs only once per combination.
   */
  private static final RenderCache blitCache = new RenderCache(20);

  public static final WorkaroundAnyBlit workaround = new WorkaroundAnyBlit();

  /**
   * Registers the work-around Blit instance with the {@link GraphicsPrimitiveMgr}.
   */
  public static void install()
  {
    // Look up the current Any/Any/Any blit before registering, so that this field holds the
    // primitive being replaced and not the workaround itself.
    originalAnyBlit = Blit.locate(SurfaceType.Any, CompositeType.Any, SurfaceType.Any);

    GraphicsPrimitiveMgr.register(new GraphicsPrimitive[] { workaround });
  }

  WorkaroundAnyBlit()
  {
    super(SurfaceType.Any, CompositeType.Any, SurfaceType.Any);
  }

  /**
   * Looks up an applicable {@link Blit} for an {@link AlphaComposite} first.<br/>
   * Only if no such Blit instance can be found, will the generic
   * composite-based blit be performed.
   */
  @Override
  public void Blit(SurfaceData srcData, SurfaceData dstData, Composite comp, Region clip, int sx, int sy, int dx, int dy, int w, int h)
  {
    if ((comp instanceof AlphaComposite))
    {
      SurfaceType srcType = srcData.getSurfaceType();
      CompositeType compType = CompositeType.forAlphaComposite((AlphaComposite) comp);
      SurfaceType dstType = dstData.getSurfaceType();
      // AlphaComposite combinations use a cache key built from the surface types and the composite
      // type derived from the composite.
      Blit realblit = (Blit) blitCache.get(srcType, compType, dstType);
      if (null == realblit)
      {
        realblit = (Blit) workaround.makePrimitive(srcType, compType, dstType);
        blitCache.put(srcType, compType, dstType, realblit);
      }

      // ... if a faster Blit has been found, use it!
      if (!(realblit == originalAnyBlit || realblit == workaround))
      {
        // A result that is the replaced generic blit or this workaround would only lead back to
        // the generic path, or recurse into this method, so only another primitive is delegated
        // to.
        realblit.Blit(srcData, dstData, comp, clip, sx, sy, dx, dy, w, h);
        return;
      }
    }

    // ... still here? ==> compose span by span
    CompositeContext ctx = comp.createContext(srcData.getColorModel(), dstData.getColorModel(), new RenderingHints(null));
    final Raster srcRas = srcData.getRaster(sx, sy, w, h);
    final WritableRaster dstRas = (WritableRaster) dstData.getRaster(dx, dy, w, h);
    if (clip == null)
    {
      // Without a clip the whole destination rectangle is composited.
      clip = Region.getInstanceXYWH(dx, dy, w, h);
    }
    /*
     * Clip is now in same coordinate system as Blit
     */
    final int span[] = new int[] { dx, dy, dx + w, dy + h };
    SpanIterator si = clip.getSpanIterator(span);
    // Offsets map destination coordinates to source coordinates. For example, sx = 10 and dx = 4
    // give dxoff = 6, so a span starting at x = 5 reads source x = 11.
    int dxoff = sx - dx;
    int dyoff = sy - dy;
    while (si.nextSpan(span))
    {
      int x = span[0];
      int y = span[1];
      int w2 = span[2] - span[0];
      int h2 = span[3] - span[1];
      final Raster src = srcRas.createChild(dxoff + x, dyoff + y, w2, h2, 0, 0, null);
      final WritableRaster dst = dstRas.createWritableChild(x, y, w2, h2, 0, 0, null);
      // The destination child serves as both the second input and the output, so each span is
      // composited onto its existing pixels in place.
      ctx.compose(src, dst, dst);
    }
    // The context is released only after every span has been composed.
    ctx.dispose();
  }

}
