/*
 * Builds the contents of a named page segment. The segment is located through
 * ModcaUtils.locateResource using the node specifier, cache owner and loader of the given
 * ModcaPageSegment, and recorded as a referenced resource of this container. Its direct children
 * with the codes BII, BGR, BBC and BIM each become a child container. Each child's referenced
 * resources are merged into this container's own, and the child is added only if it is not empty.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.resource.ReferencedResource;
import com.belsatro.jadice.format.modca.internal.resource.ReferencedResources;
import com.belsatro.jadice.format.modca.internal.resource.ResourceObject;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;

import java.awt.Dimension;

class ModcaContainerPageSegment extends ModcaContainer {

	ModcaContainerPageSegment(ModcaStruct pagesegment, ModcaPageSegment pageSegmentRef, Dimension pageSize, Dimension pageResolution, ModcaFontFactory fontFactory)
			throws JadiceException {
		super(pagesegment, pageSize, pageResolution);
		doInitialize(pagesegment, pageSegmentRef, fontFactory);
	}

	/**
	 * Creates the child objects for this page-segment.
	 */
	private void createElements(ModcaStruct pageSegment, ModcaFontFactory fontFactory) throws JadiceException {
		final Dimension pSegPageSize = getPageSize();
		final Dimension resolution = getPageResolution();

		for (ModcaStruct c : pageSegment.getChildren()) {
			ModcaContainer container = null;

			switch (c.getCode()) {
				case MODCAConstants.BII:
					container = new ModcaContainerBII(c, pSegPageSize, resolution);
					break;
				case MODCAConstants.BGR:
					container = new ModcaContainerGOCA(c, pSegPageSize, resolution, fontFactory);
					break;
				case MODCAConstants.BBC:
					// The BBC branch receives a copy of the page size, while the other branches
					// receive the same Dimension instance.
					container = ModcaUtils.createBBCContainer(c, new Dimension(pSegPageSize), resolution, fontFactory);
					break;
				case MODCAConstants.BIM:
					container = new ModcaContainerIOCA(c, pSegPageSize, resolution);
					break;
				default:
					break;
			}

			if (container != null) {
				// Resources are merged even when the child turns out empty and is not added.
				ReferencedResources.apply(getReferencedResources(), container.getReferencedResources());
				if (!container.isEmpty()) {
					add(container);
				}
			}
		}
	}

	private void doInitialize(ModcaStruct pagesegment, ModcaPageSegment pageSegmentRef, ModcaFontFactory fontFactory) throws JadiceException {
		final String name = pagesegment.getName();

		// The lookup is built from the segment name and the PageSegment resource type.
		final ResourceObject resource = ModcaUtils.locateResource(ModcaUtils.createResourceRequest(name, ResourceLoader.Type.PageSegment),
				pageSegmentRef.getNodeSpecifierBRG(), pageSegmentRef.getCacheOwner(), pageSegmentRef.getResourceLoader());
		ReferencedResources.apply(getReferencedResources(), ReferencedResource.create(resource));

		ModcaStruct s = resource.getResource();
		// A located resource without a struct leaves the container with no children, though the
		// resource is still recorded above.
		if (s == null) {
			return;
		}

		createElements(s, fontFactory);
	}

	@Override
	public String toString() {
		return "ModcaElementPageSegment[" + getName() + "]";
	}
}
