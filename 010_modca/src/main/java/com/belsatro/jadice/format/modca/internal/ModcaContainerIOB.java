/*
 * Renders an included object by loading the object container it names as a resource and nesting a
 * ModcaContainerBOC for it. The resource is looked up by the trimmed IOB name through the
 * segment's resource loader, cache owner and node specifier, and recorded in this container's
 * referenced resources. The placement triplets, mapping option and orientation come from the IOB
 * itself through IOB_Command.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.resource.ReferencedResource;
import com.belsatro.jadice.format.modca.internal.resource.ReferencedResources;
import com.belsatro.jadice.format.modca.internal.resource.ResourceObject;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Dimension;

/**
 * Container used to render an included object (IOB).
 */
public class ModcaContainerIOB extends ModcaContainer {
  private static final QualifiedLogger log = LoggerFactory
      .getQualifiedLogger(ModcaContainerIOB.class);

  /**
   * Constructs a container representing an IOB page.
   *
   * @param IOB
   * @param segment
   * @param size
   * @param resolutionSize
   * @param fontFactory
   * @throws JadiceException
   */
  ModcaContainerIOB(final ModcaStruct IOB, final ModcaPageSegment segment,
      final Dimension size, final Dimension resolutionSize,
      final ModcaFontFactory fontFactory) throws JadiceException {
    super(IOB, size, resolutionSize);
    this.init(IOB, segment, size, resolutionSize, fontFactory);
  }

  private void init(final ModcaStruct iob, final ModcaPageSegment segment,
      final Dimension size, final Dimension resolutionSize,
      final ModcaFontFactory fontFactory) throws JadiceException {

    final ResourceObject resource = ModcaUtils.locateResource(
        ModcaUtils.createResourceRequest(iob.getName().trim(),
            ResourceLoader.Type.ObjectContainer), segment
        .getNodeSpecifierBRG(), segment.getCacheOwner(), segment
        .getResourceLoader());

    // The resource is recorded even when it holds no struct.
    ReferencedResources.apply(getReferencedResources(), ReferencedResource
        .create(resource));

    final ModcaStruct BOC = resource.getResource();

    // Without a struct, nothing is added and the container stays empty.
    if (BOC == null)
    return;

    final IOB_Command command = new IOB_Command(iob);
    // The nested container gets the same size and resolution as this one.
    this.add(new ModcaContainerBOC(BOC, segment, size, resolutionSize,
        fontFactory, command.triplet_0x4B, command.triplet_0x4C,
        command.mappingOption, command.getxOrientation(), command.getyOrientation()));
  }
}
