/*
 * Static helpers for reading MO:DCA structure trees and building model containers from them. The
 * tree helpers find, count or collect ModcaStruct nodes by code. The field readers take sizes,
 * resolutions, rotations, overlay names and keyword values out of raw structure bytes. The
 * container factories wrap page segment, IOB, overlay and barcode content in translated
 * ModcaContainers, and cache the inner content per segment. locateResource looks up a named
 * resource in the cache first, then in a loader built from the enclosing block, then in the
 * external loader, and caches hits and misses alike. Behaviour flags get their values in the
 * static initializer, and one of them can come from a system property.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.codec.modca.CpConvert;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.document.internal.model.renderable.BiLevelRable;
import com.belsatro.jadice.document.internal.model.renderable.RLERable;
import com.belsatro.jadice.document.io.ByteArrayBuffer;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.metadata.MetadataUtil;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.index.TLE_Element;
import com.belsatro.jadice.format.modca.internal.index.TaggedLogicalElementIDImpl;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.jadice.format.modca.internal.resource.ReferencedResources;
import com.belsatro.jadice.format.modca.internal.resource.ResourceObject;
import com.belsatro.jadice.format.modca.internal.resource.ResourceRequest;
import com.belsatro.jadice.format.modca.internal.resource.parameter.ParameterNodeSpecifier;
import com.belsatro.jadice.format.modca.internal.resource.trackable.TrackableResourceGroupLoader;
import com.belsatro.jadice.format.modca.internal.resource.trackable.TrackableResourceLoader;
import com.belsatro.jadice.format.modca.resource.ResourceGroupLoader;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;
import com.belsatro.util.base.datatype.Base64;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.image.renderable.RenderableImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import com.belsatro.jadice.document.internal.plugins.ServiceRegistry;

public final class ModcaUtils {

  // some shortcuts
  private final static QualifiedLogger log = LoggerFactory.getQualifiedLogger(ModcaUtils.class);
  private static final String LOG_CONTEXT = "ModcaUtils";

  // some flags to change the behaviour of modca
  private static boolean useTrackableResourceLoaderAPIforInternalResources;
  /**
   * These flags are package-private and not final, so code in this package can reassign them. The
   * getters below return whatever value the flag holds at call time; the static block sets them
   * all to false and 0.
   */
  static boolean useJive2IocaMode;
  static boolean useJpegColorFix;
  static boolean useTextRotationMode;
  static int jpegColorFixMode;

  static final int getJpegColorFixMode() {
    return jpegColorFixMode;
  }

  static final boolean useJive2IocaMode() {
    return useJive2IocaMode;
  }

  static final boolean useJpegColorFix() {
    return useJpegColorFix;
  }

  static final boolean useTextRotationMode() {
    return useTextRotationMode;
  }

  /**
   * Joins the data of the direct IPD children only, in child order, and skips IPDs whose data is
   * null. The first pass adds up the lengths so the output array is allocated once at its exact
   * size. With no IPD children the result is an empty array.
   */
  static byte[] extractIocaImageData(final ModcaStruct structures) {
    int i, size;
    size = 0;
    final ArrayList<ModcaStruct> al = new ArrayList<>();

    for (final ModcaStruct struct : structures.getChildren()) {
      switch (struct.getCode()) {
      case MODCAConstants.IPD:
        if (struct.getData() != null) {
          al.add(struct);
          size += struct.getData().length;
        }
        break;
      }
    }
    // Example: two IPDs of 3 and 5 bytes give an 8-byte array, and the second IPD's bytes start at
    // offset 3.
    final byte[] out = new byte[size];
    i = 0;
    for (final ModcaStruct struct : al) {
      System.arraycopy(struct.getData(), 0, out, i, struct.getData().length);
      i += struct.getData().length;
    }
    al.clear();
    return out;
  }

  /**
   * searches for the text descriptor of the struct passed and writes its
   * parameters to the passed args
   */
  static final void initPtoca(final ModcaStruct ps, final ArrayList<ModcaStruct> fon, final Dimension resolution, final Dimension dimension) {
    int i;
    ModcaStruct aeg = null;

    // Only the first BAG among the direct children is used. If there is none, all four outputs are
    // left unchanged.
    for (final ModcaStruct struct : ps.getChildren()) {
      if (struct.getCode() == MODCAConstants.BAG) {
        aeg = struct;
        break;
      }
    }

    if (aeg != null) {
      for (final ModcaStruct struct : aeg.getChildren()) {
        switch (struct.getCode()) {
        case MODCAConstants.PTD1:
          // The extents are two-byte unsigned big-endian values at offsets 6-7 and 8-9; bytes 0x01
          // 0x00 give 256. The resolutions are read at offsets 2 and 4 and divided by 10 with
          // integer division, so a stored 2400 becomes 240. If a PTD follows, it overwrites these
          // values.
          dimension.width = 256 * (0xff & struct.getData()[6]) + (0xff & struct.getData()[7]);
          dimension.height = 256 * (0xff & struct.getData()[8]) + (0xff & struct.getData()[9]);
          i = struct.getInt(2, 2);
          resolution.width = i / 10;
          i = struct.getInt(4, 2);
          resolution.height = i / 10;
          break;
        case MODCAConstants.MCF:
        case MODCAConstants.MDR:
        case MODCAConstants.MCF1:
          // Font-related structures are copied before they are appended, so the caller's list
          // holds copies and not the tree's own nodes.
          fon.add(struct.copy());
          break;
        case MODCAConstants.PTD:
          // The extents are only read when the first data byte passes this test. Because of the
          // byte cast, first bytes from 0x80 upward are negative and pass as well.
          if ((byte) (0xff & struct.getData()[0]) <= 1) {
            // The extents here are three bytes wide. The top byte is not masked, so it is
            // sign-extended, and bytes 0x00 0x01 0x00 give 256.
            dimension.width = (struct.getData()[6] << 16) + (256 * (0xff & struct.getData()[7])) + (0xff & struct.getData()[8]);
            dimension.height = (struct.getData()[9] << 16) + (256 * (0xff & struct.getData()[10])) + (0xff & struct.getData()[11]);
            i = struct.getInt(2, 2);
            resolution.width = i / 10;
            i = struct.getInt(4, 2);
            resolution.height = i / 10;
          }
        }
      }
    }
  }

  static final ModcaContainer createBBCContainer(final ModcaStruct bbc, final Dimension sizeMODCA, final Dimension sizePixel, final ModcaFontFactory factory) throws JadiceException {
    ModcaContainer o = null;
    try {
      // Barcode modules are asked in the order the provider lookup returns them, and the first
      // non-null container is used. Any Throwable, from the lookup or from a module, is logged and
      // the method returns null, so callers must handle null.
      for (final Iterator<ModcaBarcodeModule> it = ServiceRegistry.lookupProviders(ModcaBarcodeModule.class); it.hasNext();) {
        o = it.next().getBarcodeImpl(bbc, sizeMODCA, sizePixel, factory);
        if (o != null) {
          break;
        }
      }
    } catch (final Throwable e) {
      log.error(ModcaLogMessages.ERROR_CREATING_BARCODE, e);
      return null;
    }

    if (o == null) {
      log.error(ModcaLogMessages.ERROR_CREATING_BARCODE);
      return null;
    }

    // The barcode is wrapped in a container with an identity transformation, so it is drawn where
    // the barcode module placed it.
    final ModcaContainer c = new ModcaContainer();
    c.setTransformation(new AffineTransform());
    c.add(o);

    return c;
  }

  static final ModcaContainer createIPSContainer(final ModcaStruct ips, final ModcaPageSegment seg, final Dimension size, final Dimension resolution, final ModcaFontFactory factory, final ReferencedResources parentReferencedResources)
      throws JadiceException {
    final ModcaContainer c;
    ModcaContainer c2;

    // The offsets are signed three-byte values at data offsets 8 and 11. They are scaled by
    // 7200/resolution, so with a resolution of 1440 an offset of 100 becomes a translation of 500.
    final double a = ips.getSInt(8, 3);
    final double b = ips.getSInt(11, 3);

    final AffineTransform at = new AffineTransform();
    at.translate(a * (7200.0 / resolution.width), b * (7200.0 / resolution.height));
    c = new ModcaContainer();
    c.setTransformation(at);

    // The cache key includes the size and resolution, so the same segment rendered at another size
    // or resolution gets its own entry. The translated outer container is built fresh on every
    // call, so one cached segment can be placed at different offsets.
    final String containerKey = "ModcaContainer[IPS=" + ips.getName() + "_" + size.width + "x" + size.height + " " + resolution.width + "x" + resolution.height + "]";
    c2 = (ModcaContainer) ModcaCacheManager.get(seg, containerKey);
    if (c2 == null) {
      ModcaCacheManager.put(seg.getCacheOwner(), containerKey, (c2 = new ModcaContainerPageSegment(ips, seg, new Dimension(size), new Dimension(resolution), factory)), 10000);
    }
    // This runs on cache hits as well as on newly built containers, so the link between the
    // parent's referenced resources and the child's is made on every call.
    ReferencedResources.apply(parentReferencedResources, c2.getReferencedResources());
    c.add(c2);
    return c;
  }

  /**
   * @param iob - the IOB structure
   * @param seg - the segment that holds the IOB structure
   * @param size - the IOB bound coordinates
   * @param resolution - the print resolution
   * @param factory - the font factory
   * @param parentReferencedResources - the resources referenced by the parent
   * @return a container placing the IOB at its offset
   * @throws JadiceException
   */
  static final ModcaContainer createIOBContainer(final ModcaStruct iob, final ModcaPageSegment seg, final Dimension size, final Dimension resolution, final ModcaFontFactory factory, final ReferencedResources parentReferencedResources)
      throws JadiceException {
    // Unlike IPS and IPO, the offsets come from an IOB_Command parsed from the structure and not
    // from fixed byte offsets.
    final IOB_Command iobCommand = new IOB_Command(iob);
    final double a = iobCommand.getxOffset();
    final double b = iobCommand.getyOffset();

    final String containerKey = "ModcaContainer[IOB=" + iob.getName() + "_" + size.width + "x" + size.height + " " + resolution.width + "x" + resolution.height + "]";
    ModcaContainer c = (ModcaContainer) ModcaCacheManager.get(seg.getCacheOwner(), containerKey);
    if (c == null) {
      ModcaCacheManager.put(seg.getCacheOwner(), containerKey, c = new ModcaContainerIOB(iob, seg, new Dimension(size), resolution, factory), 10000);
    }
    // The offset translation is applied to a new wrapper outside the cached container, so the
    // cached IOB content stays independent of its position.
    final AffineTransform at = new AffineTransform();
    at.translate(a * (7200.0 / resolution.width), b * (7200.0 / resolution.height));
    final ModcaContainer iobContainer = new ModcaContainer();
    iobContainer.setTransformation(at);

    ReferencedResources.apply(parentReferencedResources, c.getReferencedResources());
    iobContainer.add(c);

    return iobContainer;
  }

  static final ModcaContainer createIPOContainer(final ModcaStruct ipo, final ModcaPageSegment seg, final Dimension resolution, final ModcaFontFactory factory, final ReferencedResources parentReferencedResources) throws JadiceException {
    final ModcaContainer c;
    ModcaContainer c2;

    // The page segment will be overlayed with an annotation:
    if (ModcaAnnotation.isAnnotation(ipo)) {
      // We don't paint the segment as normal, we are only interested in
      // the Annotation
      return null;
    }

    final double a = ipo.getSInt(8, 3);
    final double b = ipo.getSInt(11, 3);

    final AffineTransform at = new AffineTransform();
    at.translate(a * (7200.0 / resolution.width), b * (7200.0 / resolution.height));
    c = new ModcaContainer();
    c.setTransformation(at);

    // Unlike IPS and IOB, the key holds only the overlay name. The cached overlay is therefore
    // reused for any resolution, and only the translation below depends on the resolution.
    final String containerKey = "ModcaContainer[IPO=" + ipo.getName() + "]";
    c2 = (ModcaContainer) ModcaCacheManager.get(seg, containerKey);

    if (c2 == null) {
      ModcaCacheManager.put(seg.getCacheOwner(), containerKey, (c2 = new ModcaContainerOverlay(ipo, seg, factory)), 10000);
    }

    ReferencedResources.apply(parentReferencedResources, c2.getReferencedResources());
    c.add(c2);
    return c;
  }

  /**
   * @param sp - start value of the orientation
   * @param fp - second value of the orientation
   * @return the value of the x-axis rotation of the text elements, -1 if unknown
   */
  static int parseRotation(final int sp, final int fp) {
    // Each rotation is recognised by a pair of orientation values. For example, sp = ROTATION_090
    // with fp = ROTATION_180 gives 90. Any other pair, including reversed ones, gives -1.
    int out = -1;
    if (sp == 0 && fp == MODCAConstants.ROTATION_090) {
      out = 0;
    } else if (sp == MODCAConstants.ROTATION_090 && fp == MODCAConstants.ROTATION_180) {
      out = 90;
    } else if (sp == MODCAConstants.ROTATION_180 && fp == MODCAConstants.ROTATION_270) {
      out = 180;
    } else if (sp == MODCAConstants.ROTATION_270 && fp == 0) {
      out = 270;
    }
    return out;
  }

  /**
   * The passed structure is counted too when its code matches. Without recursion, only its direct
   * children are checked as well; with recursion, the whole subtree is counted.
   */
  static final int countElements(final ModcaStruct struct, final int owner, final boolean recursive) {
    int count = 0;
    if (struct.getCode() == owner) {
      count++;
    }
    if (struct.hasChildren()) {
      for (final ModcaStruct child : struct.getChildren()) {
        if (recursive) {
          count += countElements(child, owner, recursive);
        } else {
          if (child.getCode() == owner) {
            count++;
          }
        }
      }
    }
    return count;
  }

  /**
   * RLE images get WHITE as their maximum and bi-level images get WHITE as their minimum. The
   * method then recurses into every source, so the whole chain of source images is changed.
   */
  private static void makeImageOpaque(final RenderableImage image) {
    if (image instanceof RLERable) {
      ((RLERable) image).setMax(Color.WHITE);
    } else if (image instanceof BiLevelRable) {
      ((BiLevelRable) image).setMin(Color.WHITE);
    }

    for (int i = 0; i < image.getSources().size(); i++) {
      makeImageOpaque(image.getSources().get(i));
    }
  }

  static final void makeImageOpaque(final Image image) {
    makeImageOpaque(image.getRenderable());
  }

  static final String decodeCodepoints(final PtocaFont font, final char[] c) {
    // A new ModcaEncoding is built from the font on every call; nothing is cached between calls.
    final ModcaEncoding enc = new ModcaEncoding(font);
    return new String(enc.decode(c));
  }

  /**
   * searches all ptoca text elements and returns the rotation found most
   * often.
   */
  static final int scanForTextOrientation(final Container container) {
    int out;
    final LinkedList<Object> list = new LinkedList<>();
    // First gathers every PTOCA container anywhere in the tree, then adds up their per-rotation
    // counters.
    for (final Iterator it = container.iterator(); it.hasNext();) {
      final ModelElement m = (ModelElement) it.next();
      scanForRotation(list, m);
    }

    int o0 = 0;
    int o90 = 0;
    int o180 = 0;
    int o270 = 0;
    for (final Object o : list) {
      final ModcaContainerPTOCA ce = (ModcaContainerPTOCA) o;
      o0 += ce.countRotaton000;
      o90 += ce.countRotaton090;
      o180 += ce.countRotaton180;
      o270 += ce.countRotaton270;
    }

    // On a tie the earlier branch wins, in the order 0, 90, 180, 270, so an empty container gives
    // 0. The result is mapped: the 90 count leads to 270 and the 270 count leads to 90. For
    // example, o0 = 2 and o90 = 5 return 270.
    out = 0;
    if (o0 >= o90 && o0 >= o180 && o0 >= o270) {
      out = 0;
    } else if (o90 >= o0 && o90 >= o180 && o90 >= o270) {
      out = 270;
    } else if (o180 >= o0 && o180 >= o90 && o180 >= o270) {
      out = 180;
    } else if (o270 >= o0 && o270 >= o90 && o270 >= o180) {
      out = 90;
    }
    return out;
  }

  /**
   * recursive search for ptoca-text-elements
   */
  private static final void scanForRotation(final LinkedList<Object> list, final Object o) {
    // A PTOCA container is collected without looking inside it, because this test comes before the
    // general Container case.
    if (o instanceof ModcaContainerPTOCA) {
      list.add(o);
    } else if (o instanceof Container) {
      for (final Iterator it = ((Container) o).iterator(); it.hasNext();) {
        final ModelElement m = (ModelElement) it.next();
        scanForRotation(list, m);
      }
    }
  }

  /**
   * returns the first modca structure with the given code, or null if there is
   * none.
   */
  @SuppressWarnings("static-method")
  static final ModcaStruct scanForModcaStructure(final ModcaStruct struct, final int owner, final int level, final boolean recursive) {
    // Depth-first, pre-order: the root itself is returned when it matches. Without recursion, only
    // the root and its direct children are checked. The level is only incremented and passed on.
    if (struct.getCode() == owner) {
      return struct;
    }
    if (struct.hasChildren()) {
      for (final ModcaStruct child : struct.getChildren()) {
        if (recursive) {
          final ModcaStruct out = scanForModcaStructure(child, owner, level + 1, recursive);
          if (out != null) {
            return out;
          }
        } else {
          if (child.getCode() == owner) {
            return child;
          }
        }
      }
    }

    return null;
  }

  /**
   * write the passed data to the passed filename
   */
  static final void debugDump(final SeekableInputStream sis, final String fn) {
    int i;
    try {
      // Because of the seek to 0, the whole stream is copied one byte at a time and the stream is
      // left at its end; its old position is not restored. An IOException is printed and ignored,
      // so the caller gets no sign of failure.
      sis.seek(0); // even if filepointer isn't at 0, go back and dump all
                   // contents
      final ByteArrayBuffer baos = new ByteArrayBuffer();
      i = 0;
      while ((i = sis.read()) != -1) {
        baos.append((byte) (0xff & i));
      }
      final FileOutputStream fos = new FileOutputStream(fn);
      try {
        fos.write(baos.toByteArray());
      } finally {
        fos.close();
      }
    } catch (final IOException ioe) {
      ioe.printStackTrace();
      return;
    }
  }

  @Override
  public String toString() {
    return LOG_CONTEXT;
  }

  /**
   * returns the name of the overlay for the overlay group page index,
   * decoded with code page 500
   */
  public static final String getMediumMapOverlayNameForPageIndex(final ModcaStruct bmm, final int gradeIndex) throws UnsupportedEncodingException {
    // The first MMO anywhere under the structure is used. Its data[0] gives the length of each
    // repeated entry; entries start at offset 4, and the 8-byte name starts 4 bytes into an entry.
    // Example: a length of 12 and index 1 give max = 16, so the name is read from bytes 20 to 27.
    // The result is null when the data ends at or before max.
    final ModcaStruct bmo = scanForModcaStructure(bmm, MODCAConstants.MMO, 0, true);
    final byte[] data = bmo.getData();
    final int len = 0xff & data[0];
    final int max = 4 + gradeIndex * len;
    if (data.length <= max) {
      return null;
    }
    return CpConvert.getConv(500).toString(data, max + 4, 8);
  }

  public static final ModcaStruct getMMCForId(final List<ModcaStruct> bmc, final int medium_selector) {

    // Returns the first structure whose first data byte, read as unsigned, equals the selector, or
    // null if there is none.
    for (int i = 0; i < bmc.size(); i++) {
      final ModcaStruct struct = bmc.get(i);
      if ((0xff & struct.getData()[0]) == medium_selector) {
        return struct;
      }
    }

    return null;
  }

  /**
   * returns the modcastruct and its children that have the given code.
   * Similar countElements, but different return type.
   */
  public static final List<ModcaStruct> getElements(final ModcaStruct struct, final int code, final boolean recursive) {
    // Uses the same traversal as countElements. Without recursion the list holds the root, if it
    // matches, and its matching direct children; with recursion it holds every match in pre-order.
    final ArrayList<ModcaStruct> al = new ArrayList<>();
    if (struct.getCode() == code) {
      al.add(struct);
    }
    if (struct.hasChildren()) {
      for (final ModcaStruct child : struct.getChildren()) {
        if (recursive) {
          al.addAll(getElements(child, code, recursive));
        } else {
          if (child.getCode() == code) {
            al.add(child);
          }
        }
      }
    }
    return al;
  }

  /** parses keywords from structs given */
  public static final Byte getMMCKeywordValue(final ModcaStruct struct, final int keyword) {
    // Reads keyword/value byte pairs starting at offset 2, with count = length/2 - 1 pairs. An
    // 8-byte array gives pairs at offsets 2, 4 and 6; a 9-byte array also gives 3 pairs, and its
    // last byte is ignored. The value of the first matching keyword is returned, or null if none
    // matches.
    int k = 2;
    final int count = struct.getData().length / 2 - 1;
    for (int i = 0; i < count; i++) {
      if (keyword == (0xff & struct.getData()[k])) {
        return new Byte((byte) (0xff & struct.getData()[k + 1]));
      }
      k += 2;
    }
    return null;
  }

  /**
   * Try to locate the given resource. Before the requests is forwarded to
   * actual resource loader object this hook first tries to locate the resource
   * by means the data structure passed int the argument "enclosingBlock".
   */
  public static final ResourceObject locateResource(final ResourceRequest request, final ModcaNodeSpecifier enclosingBlock, final Object cacheClient, final ResourceLoader resourceLoader) throws JadiceException {
    ResourceObject resource = null;
    final String keyBase = request.getResourceName() + "_" + request.getType();

    // Misses are cached as well (see the end of this method), so once a resource was not found,
    // later calls get the cached empty ResourceObject without searching again.
    if ((resource = (ResourceObject) ModcaCacheManager.get(cacheClient, keyBase)) != null) {
      return resource;
    }

    try {
      InputStream is = null;
      boolean useTrackableResourceLoaderAPI = true;

      if (enclosingBlock != null) {
        if (useTrackableResourceLoaderAPIforInternalResources) {
          // There is one internal loader per enclosing block, cached under the block's string
          // form. Its cache cost is the byte size of the block's serialized structure. In this
          // branch the serialization is used only to measure that size; the loader reaches the
          // block through a ParameterNodeSpecifier.
          final String cacheKey = "ResourceLoader[BRG:" + enclosingBlock.toString() + "]";
          // Locate BRG within the preprocessing environment of the enclosing BNG
          TrackableResourceLoader brgLoader = (TrackableResourceLoader) ModcaCacheManager.get(cacheClient, cacheKey);
          if (brgLoader == null) {
            final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            enclosingBlock.loadStructure().saveStruct(buf, true);
            buf.close();
            final int size = buf.toByteArray().length;
            brgLoader = new TrackableResourceGroupLoader();
            brgLoader.setDescription("Internal resource group loader");
            brgLoader.getParameters().add(new ParameterNodeSpecifier(enclosingBlock));
            ModcaCacheManager.put(cacheClient, cacheKey, brgLoader, size);
          }
          is = brgLoader.getResourceStream(request);
        } else {
          useTrackableResourceLoaderAPI = false;
          final String cacheKey = "ResourceLoader[BRG:" + enclosingBlock.toString() + "]";
          // Locate BRG within the preprocessing environment of the enclosing BNG
          ResourceGroupLoader brgLoader = (ResourceGroupLoader) ModcaCacheManager.get(cacheClient, cacheKey);
          if (brgLoader == null) {
            final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            enclosingBlock.loadStructure().saveStruct(buf, true);
            buf.close();
            final int size = buf.toByteArray().length;
            // In this branch the loader reads the serialized bytes of the block. Only when it
            // finds the resource is it recorded in the request's loader sequence.
            brgLoader = new ResourceGroupLoader(new ByteArrayInputStream(buf.toByteArray()));
            ModcaCacheManager.put(cacheClient, cacheKey, brgLoader, size);
          }
          is = brgLoader.getResourceStream(request.getResourceName(), request.getType());
          if (is != null) {
            request.getResourceLoaderSequence().add(brgLoader, "Internal resource loader");
          }
        }
      }
      // Locate external resource
      if (is == null && resourceLoader != null) {
        if (resourceLoader instanceof TrackableResourceLoader) {
          is = ((TrackableResourceLoader) resourceLoader).getResourceStream(request);
        } else {
          is = resourceLoader.getResourceStream(request.getResourceName(), request.getType());
          useTrackableResourceLoaderAPI = false;
          if (is != null) {
            request.getResourceLoaderSequence().add(resourceLoader, "External resource loader");
          }
        }
      }

      if (is != null) {
        ModcaStruct data = null;
        try {
          data = ModcaStruct.loadStruct(null, is);
          // Top-level structures are read one at a time and skipped until the code that matches
          // the requested type appears; only that structure's children are then loaded. If the
          // stream ends first, the EOFException counts as not found, and the stream is closed in
          // every case.
          while (data.getCode() != request.getType().getRelatedMODCAFieldCode()) {
            data = ModcaStruct.loadStruct(null, is);
          }
          data.loadChildren(is);
          resource = new ResourceObject(data, request);
          // The cache cost is the structure length plus 250. The empty ResourceObject for a miss
          // is given a cost of 250.
          ModcaCacheManager.put(cacheClient, keyBase, resource, data.getLength() + 250);
          if (!useTrackableResourceLoaderAPI) {
            log.info("Resource '" + request.getResourceName() + "' found");
          }
          return resource;
        } catch (final EOFException e) {
          // resource not found
        } finally {
          is.close();
        }
      }
      // If this code is reached, resource wasn't found
      if (!useTrackableResourceLoaderAPI) {
        log.warn(ModcaLogMessages.RESOURCE_NOT_FOUND, request.getResourceName());
      }
    } catch (final IOException io) {
      if (log.isErrorEnabled()) {
        log.error(ModcaLogMessages.ERROR_CREATING_RESOURCE, io, request.getResourceName());
      }
    }
    ModcaCacheManager.put(cacheClient, keyBase, resource = new ResourceObject(null, request), 250);

    return resource;
  }

  /** creates the hex representation of given int with given length */
  static final String toHexString(final int i, final int length) {
    // Pads with leading zeros up to the given length and never truncates. For example, (255, 4)
    // gives "0x00ff". A negative int always gives 8 hex digits.
    String str = Integer.toHexString(i);
    while (str.length() < length) {
      str = "0" + str;
    }
    return "0x" + str;
  }

  /**
   * returns the size of the data represented by the element passed. The size is
   * counted as bytecount of all elements inside the container.
   */
  static final int getDataSize(final ModelElement me) {
    // An element can implement DataSize and also be a Container; both amounts are then added.
    // Children are counted recursively, and null counts as 0.
    if (me == null) {
      return 0;
    }
    int out = 0;

    if (me instanceof DataSize) {
      out += ((DataSize) me).getDataSize();
    }
    if (me instanceof Container) {
      for (final Iterator it = ((Container) me).iterator(); it.hasNext();) {
        final ModelElement m = (ModelElement) it.next();
        out += getDataSize(m);
      }
    }
    return out;
  }

  public static final void addTLEFieldsToMetaData(final MutableMetadataNode mime, final ModcaStruct struct) {
    // Every TLE in the subtree, the passed structure included, is turned into its own metadata
    // node and appended to mime.
    final List<ModcaStruct> children = getElements(struct, MODCAConstants.TLE, true);
    if (children.size() == 0) {
      return;
    }

    for (final ModcaStruct child :children) {
      final TLE_Element element = new TLE_Element(child);
      final TaggedLogicalElementIDImpl f = new TaggedLogicalElementIDImpl(element);
      f.addValue(element);
      final Metadata customNode = f.getMetadata();
      mime.add(customNode);
    }
  }

  public static final void addNOPFieldsToMetaData(final MutableMetadataNode mime, final ModcaStruct struct) {
    final List<ModcaStruct> children = getElements(struct, MODCAConstants.NOP, true);
    if (children.size() == 0) {
      return;
    }

    // Every NOP found adds a new "NOP" child node. The code page is taken from the passed
    // structure for all of them, not from each NOP.
    for (final ModcaStruct child : children) {
      addTextContent(struct.getCodePage(), child.getData(), mime.addNode("NOP"));
    }
  }

  private static void addTextContent(final int codePage, final byte[] data, final MutableMetadataNode parent) {
    String nopContent;
    if (data != null) {
      try {
        // The charset name is built from the number, so code page 500 becomes "CP500". If the
        // runtime does not know that charset, the platform default is used instead.
        final String charsetName = "CP" + codePage;
        nopContent = new String(data, Charset.forName(charsetName));
      } catch (final Exception e) { // UnsupportedCharsetException, IllegalCharsetNameException, IllegalArgumentException
        if (log.isInfoEnabled()) {
          log.info("Charset not found: CP" + codePage + ". Using default platform encoding instead.");
        }
        nopContent = new String(data);
      }
    } else {
      nopContent = "";
    }
    // If the decoded text cannot appear in XML, the raw bytes are stored as base64 and the code
    // page is added as an attribute, so the content can be decoded later.
    if (MetadataUtil.containsInvalidXMLCharacters(nopContent)) {
      parent.addAttribute("encoding", "base64");
      parent.addAttribute("code-page", codePage);
      parent.addText(Base64.encode(data));
    } else {
      // split at line breaks and tabs, each part is added as separate text
      final StringTokenizer toker = new StringTokenizer(nopContent, "\n\r\t", false);
      while (toker.hasMoreTokens()) {
        parent.addText(toker.nextToken());
      }
    }
  }

  public static final ModcaStruct scanForPTD(final ModcaStruct mc) {
    // Returns the PTD found inside the first BAG structure, not that
    // structure itself, and null if either is absent.
    final ModcaStruct aeg = ModcaUtils.scanForModcaStructure(mc, MODCAConstants.BAG, 0, true);
    if (aeg == null) {
      return null;
    }

    // The search is limited to the subtree of the first BAG and matches only the PTD code, not
    // PTD1.
    return ModcaUtils.scanForModcaStructure(aeg, MODCAConstants.PTD, 0, true);
  }

  public static ResourceRequest createResourceRequest(final String resourceName, final ResourceLoader.Type type) {
    return new ResourceRequest(resourceName, type);
  }

  static {
    // Defaults to true. The system property overrides it; Boolean.parseBoolean gives false for any
    // value other than "true" in any letter case. Any Throwable while reading the property, for
    // example a SecurityException, is ignored and the default kept.
    useTrackableResourceLoaderAPIforInternalResources = true;

    try {
      final String str = System.getProperty("modca.use-trackable-resource-loader-api");
      if (str != null) {
        useTrackableResourceLoaderAPIforInternalResources = Boolean.parseBoolean(str);
      }
    } catch (final Throwable e) {
    }

    // These flags are not read from any property here and start as false and 0.
    useJive2IocaMode = false;
    useJpegColorFix = false;
    useTextRotationMode = false;

    jpegColorFixMode = 0;
  }

}
