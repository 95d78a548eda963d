/*
 * Renders an object container's embedded document: the OCD data is concatenated and read with the
 * generic Reader, and the default layer of the first page is rendered. The rendering is wrapped in
 * a nested Container whose transform and clip apply the mapping option to the object area from the
 * 0x4C triplet, at the resolution from the 0x4B triplet, followed by the rotation from the
 * orientation pair. One constructor takes these values from an including IOB; the other reads them
 * from the container's own OBD, MCD and OBP fields.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.AbstractPageSegment;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.LogMessages;
import com.belsatro.jadice.document.internal.model.AWTShape;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.jadice.document.io.ByteArrayBuffer;
import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.read.Reader;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.jadice.format.modca.internal.triplet.Triplet_0x04;
import com.belsatro.jadice.format.modca.internal.triplet.Triplet_0x4B;
import com.belsatro.jadice.format.modca.internal.triplet.Triplet_0x4C;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.List;

/**
 * Container used to render a BOC (object container).
 */
public class ModcaContainerBOC extends ModcaContainer {
  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(ModcaContainerBOC.class);

  /**
   * Constructs a container representing a BOC page. Uses the given
   * ObjectContainer's triplets to determine access to its data.
   *
   * @param struct  struct representing the BOC page
   * @param segment
   * @param size
   * @param resolutionSize
   * @param fontFactory
   * @param triplet_0x4B
   * @param triplet_0x4C
   * @param mappingOption
   * @throws JadiceException
   */
  ModcaContainerBOC(final ModcaStruct struct,
                    final ModcaPageSegment segment,
                    final Dimension size,
                    final Dimension resolutionSize,
                    final ModcaFontFactory fontFactory,
                    final Triplet_0x4B triplet_0x4B,
                    final Triplet_0x4C triplet_0x4C,
                    final int mappingOption,
					final int xOrientation,
					final int yOrientation) throws JadiceException {
    super(struct, size, resolutionSize);
    init(struct, segment, fontFactory, triplet_0x4B, triplet_0x4C,
        mappingOption, xOrientation, yOrientation);
  }

  /**
   * Constructs a container representing a BOC page.
   * <p>
   * Reads resolution, size, mapping option and orientation from the given
   * struct's elements.
   *
   * @param struct  struct representing the BOC page
   * @param segment
   * @param size
   * @param resolutionSize
   * @param fontFactory
   * @throws JadiceException
   */
  ModcaContainerBOC(final ModcaStruct struct, final ModcaPageSegment segment, final Dimension size,
                    final Dimension resolutionSize, final ModcaFontFactory fontFactory) throws JadiceException {
    super(struct, size, resolutionSize);

    // The first element of each list is used without a check, so the struct must contain an OBD,
    // an MCD and an OBP.
    final List<?> obd = ModcaUtils.getElements(struct, MODCAConstants.OBD, true);
    final ModcaStruct obdStruct = (ModcaStruct) obd.get(0);

    final Triplet_0x4B triplet4b = new Triplet_0x4B(obdStruct.getTripletID(0x4b));
    final Triplet_0x4C triplet4c = new Triplet_0x4C(obdStruct.getTripletID(0x4c));

    final List<?> mcd = ModcaUtils.getElements(struct, MODCAConstants.MCD, true);
    final ModcaStruct mcdStruct = (ModcaStruct) mcd.get(0);

    // The mapping option comes from the first entry of the MCD's first repeating group.
    final Triplet_0x04 imageMappingTriplet = new Triplet_0x04(mcdStruct.getRepeatingGroup(0).get(0));

    final List<?> obp = ModcaUtils.getElements(struct, MODCAConstants.OBP, true);
    final ModcaStruct obpStruct = (ModcaStruct) obp.get(0);

    // Orientation is read as two 2-byte values at offsets 19 and 21 of the OBP data.
    final int xOrientation = obpStruct.getInt(19, 2);
    final int yOrientation = obpStruct.getInt(21, 2);
    init(struct, segment, fontFactory, triplet4b, triplet4c,
        imageMappingTriplet.getMapValue(), xOrientation, yOrientation);
  }

  private void init(final ModcaStruct BOC, final ModcaPageSegment segment,
                    final ModcaFontFactory fontFactory,
                    final Triplet_0x4B triplet_0x4B,
                    final Triplet_0x4C triplet_0x4C,
                    final int mappingOption,
					final int xOrientation,
					final int yOrientation) throws JadiceException {
    // A null struct leaves the container empty.
    if (BOC == null) return;

    final ByteArrayBuffer bao = new ByteArrayBuffer();
    // Only OCD children carry payload; their data is joined in child order because one object can
    // be split across several OCDs.
    for (int i = 0; i < BOC.getChildCount(); i++) {
      final ModcaStruct struct = BOC.getChild(i);
      switch (struct.getCode()) {
        case MODCAConstants.OCD: // object container data
          bao.append(struct.getData());
          break;
      }
    }

    final byte[] data = bao.toByteArray();

	// The joined bytes are read as a standalone document, and only the default layer of page 0 is
	// shown.
	final Reader reader = new Reader();
	try {
		reader.read(new MemoryInputStream(data));
	} catch (IOException e) {
		throw new JadiceException(LogMessages.IO_EXCEPTION, e);
	}
    final AbstractPageSegment pageSegment = (AbstractPageSegment)reader.getDocument().getPage(0).getPageSegment(DocumentLayer.DEFAULT);

    // render the data
	final RenderElement rendering = pageSegment.createRendering();

    // apply correct transformation
    final Dimension2D pageSize = pageSegment.getSize();
    final Dimension2D bplOverlayResolution = triplet_0x4B.getResolution();

    // Page size is divided by 7200 and multiplied by the 0x4B resolution to compare it with the
    // object area; e.g. a width of 61200 at resolution 1440 gives 8.5 × 1440 = 12240.
    final double wetWidth = pageSize.getWidth() / 7200.0 * bplOverlayResolution.getWidth();
    final double wetHeight = pageSize.getHeight() / 7200.0 * bplOverlayResolution.getHeight();

    double sx = 1, sy = 1;
    double tx = 0, ty = 0;
    Rectangle2D.Double clip = null;

    // Codes not listed, and the unsupported ones after logging, keep a scale of 1, no offset and
    // no clip.
    switch (mappingOption) {
      case 0x00: // default mapping according to Modca Standard
        break;
      case 0x60: // scale to fill the object area
        // The axes scale independently; e.g. an object area width of 6120 over 12240 gives sx 0.5.
        sx = triplet_0x4C.getXoaSize() / wetWidth;
        sy = triplet_0x4C.getYoaSize() / wetHeight;
        break;
      case 0x20: // scale to fit, keeping the aspect ratio
        // The smaller ratio is used for both axes so the whole page fits in the object area.
        sx = sy = Math.min(triplet_0x4C.getXoaSize() / wetWidth, triplet_0x4C.getYoaSize() / wetHeight);
        break;
      case 0x10: // page left-top positioned at the object area origin (clipped)
        // The clip is the object area converted back to page units by 7200 / resolution.
        clip = new Rectangle2D.Double(0, 0, triplet_0x4C.getXoaSize() * (7200.0 / bplOverlayResolution.getWidth()), triplet_0x4C.getYoaSize() * (7200.0 / bplOverlayResolution.getHeight()));
        break;
      case 0x30: // page centered in the object area (clipped)
        // The gap is half the size difference, converted back to page units; e.g. 12240 against an
        // area of 6120 at resolution 1440 gives 6120 × 5 / 2 = 15300. The page is shifted back by
        // the gap and the clip starts at it; the gap is negative when the area is larger than the
        // page.
        double gapX = (pageSize.getWidth() / 7200.0 * bplOverlayResolution.getWidth() - triplet_0x4C.getXoaSize()) * (7200.0 / bplOverlayResolution.getWidth()) / 2;
        double gapY = (pageSize.getHeight() / 7200.0 * bplOverlayResolution.getHeight() - triplet_0x4C.getYoaSize()) * (7200.0 / bplOverlayResolution.getHeight()) / 2;
        tx -= gapX;
        ty -= gapY;
        clip = new Rectangle2D.Double(gapX, gapY, triplet_0x4C.getXoaSize() * (7200.0 / bplOverlayResolution.getWidth()), triplet_0x4C.getYoaSize() * (7200.0 / bplOverlayResolution.getHeight()));
        break;
      case 0x41:
      case 0x42:
      case 0x50:
        if(log.isErrorEnabled())
          log.error(ModcaLogMessages.MAPPING_OPTION_NOT_SUPPORTED, Integer.toHexString(mappingOption));
        break;
      case 0x70:
        if(log.isErrorEnabled())
          log.error(ModcaLogMessages.MAPPING_OPTION_NOT_SUPPORTED, Integer.toHexString(mappingOption));
        break;
    }

    final Container container = new Container();
    final AffineTransform tr = new AffineTransform();
    // the shown width and height, moved back into the object area after rotating about its origin
    final double shownWidth = clip != null ? clip.width : pageSize.getWidth() * sx;
    final double shownHeight = clip != null ? clip.height : pageSize.getHeight() * sy;

    // The translate after each rotation moves the rotated content, which is shownWidth by
    // shownHeight, back into positive coordinates; e.g. at 90 degrees the point (0, shownHeight)
    // ends at the origin.
    switch (ModcaUtils.parseRotation(xOrientation, yOrientation)) {
      case 90:
        tr.rotate(Math.PI / 2);
        tr.translate(0, -shownHeight);
        break;
      case 180:
        tr.rotate(Math.PI);
        tr.translate(-shownWidth, -shownHeight);
        break;
      case 270:
        tr.rotate(-Math.PI / 2);
        tr.translate(-shownWidth, 0);
        break;
    }
    // Transforms concatenate, so each point is scaled first, then shifted by the centering offset,
    // and then rotated.
    tr.translate(tx, ty);
    tr.scale(sx, sy);
    container.setTransformation(tr);
    // A clip is only set for mappings 0x10 and 0x30.
    if (clip != null) container.setClipPath(new AWTShape(clip));
    container.add(rendering);
    this.add(container);
  }

}
