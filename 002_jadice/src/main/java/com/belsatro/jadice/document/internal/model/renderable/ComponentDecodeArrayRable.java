/*
 * Remaps each color component of a source rendering through a decode array that holds a [min, max]
 * pair per component. createRendering renders the first source with the caller's context and
 * checks its transfer type and component depth. Index-colored images then go to
 * IndexColorDecodeArrayImage. All others get a byte or short lookup table for LookupImage, chosen
 * by whether the deepest relevant component is wider than 8 bits.
 */
package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.JadiceRuntimeException;
import com.belsatro.jadice.document.internal.model.ModelMessages;
import com.belsatro.jadice.document.internal.render.j2d.rendered.IndexColorDecodeArrayImage;
import com.belsatro.jadice.document.internal.render.j2d.rendered.LookupImage;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Transparency;
import java.awt.image.ByteLookupTable;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.LookupTable;
import java.awt.image.RenderedImage;
import java.awt.image.ShortLookupTable;
import java.awt.image.renderable.RenderContext;
import java.util.HashMap;
import java.util.Map;

public class ComponentDecodeArrayRable extends OpRable {
  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(ComponentDecodeArrayRable.class);

  private final float[] decodeArray;

  public ComponentDecodeArrayRable(Rable source, float[] decodeArray) {
    super(source);
    this.decodeArray = decodeArray;
  }

  public Rable createSnapshot() {
    return new ComponentDecodeArrayRable(getFirstSource().createSnapshot(), decodeArray);
  }

  public RenderedImage createRendering(RenderContext context) {
    RenderedImage rendering = getFirstSource().createRendering(context);
    ColorModel cm = rendering.getColorModel();

    // Only byte, short and ushort transfer types are accepted; int, float and double buffers are
    // rejected before any table is built.
    switch (cm.getTransferType()) {
      case DataBuffer.TYPE_BYTE :
      case DataBuffer.TYPE_SHORT :
      case DataBuffer.TYPE_USHORT :
        break;
      default :
        throw new JadiceRuntimeException(ModelMessages.UNSUPPORTED_TRANSFER_TYPE, cm.getTransferType());
    }

    int[] cs = cm.getComponentSize();
    int components = cs.length;
    // An alpha channel appears in the component sizes but has no decode pair, so it is left out of
    // the count; for example, RGBA counts 3.
    if (Transparency.TRANSLUCENT == cm.getTransparency()) {
      --components;
    }
    // A mismatch is only logged, never rejected. A two-entry array is exempt from the too-short
    // error because it yields a single table, which ByteLookupTable and ShortLookupTable apply to
    // every band.
    if ((components > decodeArray.length / 2) && (decodeArray.length != 2)) {
      log.error(ModelMessages.DECODE_ARRAY_TOO_SHORT);
    }
    if (components < (decodeArray.length / 2)) {
      log.warn(ModelMessages.DECODE_ARRAY_TOO_LONG);
    }

    // The table depth follows the deepest component that has a decode pair. With an array shorter
    // than two entries this is 0, and the size check below throws.
    int relevantComponents = Math.min(components, decodeArray.length / 2);
    int bits = 0;
    for (int i = 0; i < relevantComponents; i++) {
      bits = Math.max(bits, cs[i]);
    }
    if ((bits < 1) || (bits > 16)) {
      throw new JadiceRuntimeException(ModelMessages.UNSUPPORTED_COMPONENT_SIZE, (Object) cs);
    }

    // Index-colored images are passed on as a whole rather than through a per-band table, and only
    // for depths up to 8 bits.
    if (cm instanceof IndexColorModel) {
      if (bits <= 8) {
        return new IndexColorDecodeArrayImage(rendering, decodeArray,
                                              context.getRenderingHints(), cm.getColorSpace());
      }
      throw new IllegalArgumentException("Can't use index colors with component depths > 8 bits");
    }

    LookupTable lut;
    if (bits > 8) {
      lut = makeShortLUT(cs, relevantComponents);
    } else {
      lut = makeByteLUT(cs, relevantComponents);
    }
    return new LookupImage(rendering, lut, context.getRenderingHints());
  }

  /**
   * Builds one table per relevant component. Each pair is clamped to [0, 1] and scaled by the
   * component's top value, and raw value j maps to round(vMin + j*range). Example for a 2-bit
   * component with pair [1, 0]: max is 3, vMin is 3 and range is -1, giving 3, 2, 1, 0, an
   * inverted ramp.
   */
  private LookupTable makeByteLUT(int[] cs, int relevantComponents) {
    byte[][] data = new byte[relevantComponents][];
    Map<Float, byte[]> cache = new HashMap<Float, byte[]>();

    for (int i = 0; i < relevantComponents; i++) {
      float aMin = Math.max(0, Math.min(1, decodeArray[i * 2]));
      float aMax = Math.max(0, Math.min(1, decodeArray[i * 2 + 1]));

      // Components with the same clamped pair share one table. The length check keeps a cached
      // table from being reused for a component of a different bit depth.
      final float key = aMin + aMax * 10.823765F;
      if (cache.containsKey(key) && cache.get(key).length == (1 << cs[i])) {
        data[i] = cache.get(key);
        continue;
      }

      final int max = (1 << cs[i]) - 1;
      final float vMin = aMin * max;
      final float range = (aMax * max - vMin) / max;
      
      data[i] = new byte[max + 1];
      for (int j = 0; j <= max; j++) {
        data[i][j] = (byte) Math.round(vMin + j * range);
      }
      cache.put(key, data[i]);
    }
    
    return (data.length == 1) ? new ByteLookupTable(0, data[0]) : new ByteLookupTable(0, data);
  }

  /**
   * Same construction as makeByteLUT with short entries, used when some relevant component is 9 to
   * 16 bits deep; each component still gets a table sized by its own depth.
   */
  private LookupTable makeShortLUT(int[] cs, int relevantComponents) {
    short[][] data = new short[relevantComponents][];
    Map<Float, short[]> cache = new HashMap<Float, short[]>();

    for (int i = 0; i < relevantComponents; i++) {
      float aMin = Math.max(0, Math.min(1, decodeArray[i * 2]));
      float aMax = Math.max(0, Math.min(1, decodeArray[i * 2 + 1]));
      
      final float key = aMin + aMax * 10.823765F;
      if (cache.containsKey(key) && cache.get(key).length == (1 << cs[i])) {
        data[i] = cache.get(key);
        continue;
      }

      final int max = (1 << cs[i]) - 1;
      final float vMin = aMin * max;
      final float range = (aMax * max - vMin) / max;
      
      data[i] = new short[max + 1];
      for (int j = 0; j <= max; j++) {
        data[i][j] = (short) Math.round(vMin + j * range);
      }
      cache.put(key, data[i]);
    }
    
    return (data.length == 1) ? new ShortLookupTable(0, data[0]) : new ShortLookupTable(0, data);
  }

  public float[] getDecodeArray() {
    return decodeArray;
  }
}
