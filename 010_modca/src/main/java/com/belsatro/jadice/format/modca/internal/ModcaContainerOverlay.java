/*
 * Builds the contents of an overlay that a page segment refers to by name. The constructor runs
 * doInitialize. It locates the overlay resource through the page segment's loader and cache
 * settings and records it as referenced. It then reads resolution and size from the PGD children
 * of the first BAG child, throwing if either is missing. createElements then walks the overlay's
 * children, builds a container for each known structure code, merges the resources each container
 * references, and adds those that are not empty. getDataSize sums the data sizes of the added
 * elements.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.jadice.format.modca.internal.resource.ReferencedResource;
import com.belsatro.jadice.format.modca.internal.resource.ReferencedResources;
import com.belsatro.jadice.format.modca.internal.resource.ResourceObject;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;

class ModcaContainerOverlay extends ModcaContainer {

  ModcaContainerOverlay(ModcaStruct struct, ModcaPageSegment pageseg, ModcaFontFactory fontFactory) throws JadiceException {
    // Size and resolution start as null; doInitialize sets the inherited fields from the PGD
    // children.
    super(struct, null, null);
    doInitialize(struct, pageseg, fontFactory);
  }

  // TODO: what about empty Overlays?!
  private void createElements(ModcaStruct overlay, ModcaPageSegment pageseg, ModcaFontFactory fontfac) throws JadiceException {
    Dimension overlaySize = getPageSize();
    Dimension overlayResolution = getPageResolution();

    ArrayList vFonts = new ArrayList();
    // initPtoca gets copies; res4PTOCA, not overlayResolution, is what the PTOCA container later
    // receives.
    Dimension res4PTOCA = new Dimension(overlayResolution);
    Dimension size4PTOCA = new Dimension(overlaySize);
    ModcaUtils.initPtoca(overlay, vFonts, res4PTOCA, size4PTOCA);
    // When initPtoca collected any fonts, a new factory replaces the caller's for every child
    // built below.
    if (vFonts.size() > 0) {
      fontfac = new ModcaFontFactory(vFonts, pageseg, getReferencedResources());
    }

    ModcaContainer modcaContainer = null;

    // Children with codes not listed leave modcaContainer null and are skipped.
    for (ModcaStruct struct : overlay.getChildren()) {
      modcaContainer = null;

      // --- passenden Element erzeggen
      switch (struct.getCode()) {
      case MODCAConstants.BIM: // IOCA
        modcaContainer =  new ModcaContainerIOCA(struct, overlaySize, overlayResolution);
        break;

      case MODCAConstants.BII: // "BIL/BII":
        modcaContainer = new ModcaContainerBII(struct, overlaySize, overlayResolution);
        break;

      case MODCAConstants.BBC:
        modcaContainer = ModcaUtils.createBBCContainer(struct, new Dimension(overlaySize), overlayResolution, fontfac);
        break;

      case MODCAConstants.BGR: // GOCA
        modcaContainer =  new ModcaContainerGOCA(struct, overlaySize, overlayResolution, fontfac);        
        break;

      case MODCAConstants.IPS:
        modcaContainer = ModcaUtils.createIPSContainer(struct, pageseg, overlaySize, overlayResolution, fontfac, getReferencedResources());
        break;

      case MODCAConstants.BPT: {
        // The whole overlay is scanned for the PTD info each time a BPT child is met.
        ModcaStruct ptdInfo = ModcaUtils.scanForPTD(overlay);
        modcaContainer = new ModcaContainerPTOCA(struct, overlaySize, res4PTOCA, fontfac, ptdInfo);
        break;
      }

      }

      if (modcaContainer != null) {
        // Resources are merged before the emptiness check, so even an empty container contributes
        // its references.
        ReferencedResources.apply(getReferencedResources(), modcaContainer.getReferencedResources());

        if (!modcaContainer.isEmpty()) {
          add(modcaContainer);
        }

      }
    } // for
  }

  private void doInitialize(ModcaStruct overlay, ModcaPageSegment pageseg, ModcaFontFactory fontfac) throws JadiceException {
    ////////////////////////////////////////////////////////////////////////
    // Inhalt konstruieren
    ////////////////////////////////////////////////////////////////////////
    ResourceObject rso = ModcaUtils.locateResource(ModcaUtils.createResourceRequest(overlay.getName(), ResourceLoader.Type.Overlay), pageseg.getNodeSpecifierBRG(), pageseg.getCacheOwner(), pageseg.getResourceLoader());
    
    // The resource is recorded before the null check, so it stays referenced even when it yields
    // no structure.
    ReferencedResources.apply(getReferencedResources(), ReferencedResource.create(rso));
    ModcaStruct overlayStruct = rso.getResource();

    // Returning here leaves resolution and size unset and adds no children.
    if (overlayStruct == null) {
      return;
    }

    ModcaStruct pageSeg = null;
    // Only the first BAG child is read.
    for (ModcaStruct subStruct : overlayStruct.getChildren()) {
      if (subStruct.getCode() == MODCAConstants.BAG) {
        pageSeg = subStruct;
        break;
      }
    }

    if (pageSeg != null) {
      for (ModcaStruct subStruct : pageSeg.getChildren()) {
        switch (subStruct.getCode()) {

        // --- resolution and size
        case MODCAConstants.PGD:
          // For example, a width value of 3000 with a non-zero unit byte gives (500 + 762000) /
          // 1000 = 762.
          resolution = new Dimension();
          resolution.width = subStruct.getInt(2, 2);
          // Byte 0 selects the conversion. A value of 0 divides by 10; otherwise the value is
          // multiplied by 0.254 and rounded. Byte 1 does the
          // same for the height.
          resolution.width = (subStruct.getInt(0, 1) == 0 ? resolution.width / 10 : (500 + (254 * resolution.width)) / 1000);

          resolution.height = subStruct.getInt(4,2);
          resolution.height = (subStruct.getInt(1, 1) == 0 ? resolution.height / 10 : (500 + (254 * resolution.height)) / 1000);

          // The size is two 3-byte values taken as they stand. The last PGD child wins.
          size = new Dimension( subStruct.getInt(6, 3), subStruct.getInt(9, 3));
          break;

        }
      }
    }

    // Reached when no BAG child or no PGD child exists; a missing size also ends here with the
    // resolution message.
    if (resolution == null || size == null) {
      throw new JadiceException(ModcaLogMessages.OVERLAY_MISSING_RESOLUTION);
    }

    if (size == null) {
      throw new JadiceException(ModcaLogMessages.OVERLAY_MISSING_SIZE);
    }

    // Runs only once both values are set, since its children are built from the page size and
    // resolution.
    createElements(overlayStruct, pageseg, fontfac);
  }

  @Override
  public String toString() {
    return "ModcaElementOverlay[" + getName() + "]";
  }

  @Override
  public int getDataSize() {
    int iSize = 0;

    // Each element's size comes from ModcaUtils.getDataSize; an overlay without children yields 0.
    for (Iterator iter = iterator(); iter.hasNext();) {
      ModelElement element = (ModelElement) iter.next();
      iSize += ModcaUtils.getDataSize(element);
    }

    return iSize;
  }
  
}
