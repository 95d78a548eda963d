package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.AbstractMutablePageSegment;
import com.belsatro.jadice.document.AbstractPageSegment;
import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegmentEvent;
import com.belsatro.jadice.document.Resolution;
import com.belsatro.jadice.document.Unit;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.DocTreeProcessor;
import com.belsatro.jadice.document.internal.model.DynamicRenderRoot;
import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.jadice.document.internal.model.RenderRoot;
import com.belsatro.jadice.document.internal.model.Shape;
import com.belsatro.jadice.document.internal.model.font.AbstractGlyphVector;
import com.belsatro.jadice.document.internal.read.DefaultPageSegmentSource;
import com.belsatro.jadice.document.internal.render.DocTreeTraversal;
import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.metadata.MetadataBuilder;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.jadice.document.read.ReaderParameters;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.util.JadicePreferenceHolder;
import com.belsatro.jadice.format.modca.AFPFormat;
import com.belsatro.jadice.format.modca.MODCAReaderSettings;
import com.belsatro.jadice.format.modca.ModcaFormat;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.font.FontMapper;
import com.belsatro.jadice.format.modca.internal.index.BNG_Element;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.jadice.format.modca.internal.resource.ReferencedResources;
import com.belsatro.jadice.format.modca.internal.resource.ResourceObject;
import com.belsatro.jadice.format.modca.resource.ResourceGroupLoader;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;
import com.belsatro.jadice.format.modca.resource.ResourceMultiLoader;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implements the <code>PageSegment</code> functionality for MO:DCA and AFP
 * pages.<br>
 * The content of the page is built from <code>ModcaContainer</code>
 * instances.<br>
 */

public final class ModcaPageSegment extends AbstractMutablePageSegment {
	private static final QualifiedLogger	log					= LoggerFactory.getQualifiedLogger(ModcaPageSegment.class);
	private final boolean					useJive2Ioca		= false;
	private static final String				LOG_CONTEXT			= "ModcaPageSegment";

	// The possible values for 'adjustPagesizeMode'
	final static int						ADJUST_SIZE			= 0;
	/**
	 * These are the values for adjustPagesizeMode: ADJUST only grows the page, IGNORE keeps it,
	 * and FORCE replaces it.
	 */
	final static int						IGNORE_SIZE			= 1;
	final static int						FORCE_SIZE			= 2;

	private final static Format				FORMAT_DESC_AFP		= new AFPFormat();
	private final static Format				FORMAT_DESC_MODCA	= new ModcaFormat();

	public ResourceLoader getResourceLoader() {
		return resourceLoader;
	}

	/** PTOCA requires a page size and resolution in order to render a page. */
	private Resolution						pageResolution;
	private Dimension						pageSize;
	private Dimension						basePageSize;
	private final ModcaNodeSpecifier		nodeSpecifierBPG;
	private final ModcaNodeSpecifier		nodeSpecifierIMM;
	private final ModcaNodeSpecifier		nodeSpecifierBRG;
	private final ModcaNodeSpecifier		nodeSpecifierBDT;
	private final ModcaNodeSpecifier		nodeSpecifierBDI;		// NOT used so far
	private final int						immPageIndex;

	private boolean							ignoreBPGTripletsForIMMReferences	= false;

	private final BNG_Element				pageGroupElement;

	private final ResourceLoader			resourceLoader;

	public static boolean					showInlineAnnotation				= false;

	/**
	 * Define if 'pagesize-mapping' is to be applied or not
	 */
	static boolean							usePagesizeMapping					= false;

	/**
	 * Define how to adjust page sizes
	 */
	static int								adjustPagesizeMode					= ADJUST_SIZE;

	/**
	 * If 'pagesize-mapping' is enabled, this defines which
	 * <code>preference</code> contains the mapping
	 */
	final static String						PAGE_SIZE_MODIFICATION_CONTEXT		= "jadice.viewer.afp-page-size-modification";

	private final MODCAReaderSettings.FontMode	fontMode;
	private FontMapper							fontMapper;

	/**
	 * Counts the types of the elements found on a page
	 */
	private class ScanTraversal implements DocTreeTraversal {
		int	countImage	= 0;
		int	countShape	= 0;
		int	countText	= 0;

		ArrayList<ModelElement>							imageList	= new ArrayList<ModelElement>();
		ArrayList<ModcaContainerIOCA>					iocaList	= new ArrayList<ModcaContainerIOCA>();

		@Override
		public void traverse(RenderRoot renderRoot, DocTreeProcessor dtp) throws JadiceException {
	      // nothing to do
    }

		@Override
		public void traverse(DynamicRenderRoot dynamicRenderRoot, DocTreeProcessor dtp, RenderControls renderControls) throws JadiceException {

    }

		@Override
		public void traverse(Page page, DocTreeProcessor dtp, RenderControls renderControls) throws JadiceException {

    }

		/**
		 * Containers are only descended into, never counted. IOCA containers are also recorded,
		 * and the images inside them are still counted.
		 */
		@Override
		public void traverse(ModelElement modelElement, DocTreeProcessor dtp) throws JadiceException {
			/* Is the element having sub-elements? */
	      if (modelElement instanceof Container) {
		      // The recursion passes a null processor, so this traversal never uses its dtp
		      // argument.
		      if (modelElement instanceof ModcaContainerIOCA) {
			      iocaList.add((ModcaContainerIOCA) modelElement);
		      }
		      // Cycle through all sub-elements
		      for (Iterator iter = ((Container) modelElement).iterator(); iter.hasNext();) {
			      ModelElement element = (ModelElement) iter.next();
			      traverse(element, null);
		      }
		      /* Is the element a single image? */
	      } else if (modelElement instanceof Image) {
		      countImage++;
		      imageList.add(modelElement);
		      /* Is the element 'text'? */
	      } else if (modelElement instanceof AbstractGlyphVector) {
		      countText++;
		      /* Is the element a shape? */
	      } else if (modelElement instanceof Shape) {
		      countShape++;
	      }
        } // traverse

		void clear() {
			countImage = countShape = countText = 0;
			imageList.clear();
			iocaList.clear();
		}
	} // class ScanTraversal

	/**
	 * Constructor for a page-segment, containing the path links to the
	 * different partitions.
	 * 
	 * @param parameterObject
	 *          the underlying reader parameters
	 * @param pageIndex
	 *          the index of the page
	 * @param nodeSpecifierBDI
	 *          the page to be read
	 * @param nodeSpecifierBRG
	 *          the document's resource group
	 * @param nodeSpecifierBDT
	 *          the document to be read
	 * @param nodeSpecifierIMM
	 *          an optional Medium Map to be applied to this page
	 * @param nodeSpecifierBPG
	 *          the page structure of this page segment
	 * @param immPageIndex
	 *          the index inside the Medium Map to be used
	 * @param resourceLoader
	 *          the resource loader to use to retrieve resources for rendering
	 * @param fontMode
	 *          the font rendering mode
	 * @param ignoreBPGTripletsForIMMReferences
	 *          if <code>true</code>, triplet data of BPG will be ignored when
	 *          looking for the medium map
	 * @param pageGroupElement
	 *          the 'above' page group element that contained this page; optional
	 */
	public ModcaPageSegment(ReaderParameters parameterObject, int pageIndex, ModcaNodeSpecifier nodeSpecifierBDI, ModcaNodeSpecifier nodeSpecifierBRG, ModcaNodeSpecifier nodeSpecifierBDT, ModcaNodeSpecifier nodeSpecifierIMM,
			ModcaNodeSpecifier nodeSpecifierBPG, int immPageIndex, ResourceLoader resourceLoader, MODCAReaderSettings.FontMode fontMode, boolean ignoreBPGTripletsForIMMReferences, BNG_Element pageGroupElement) {
		super();

		// Store the page and document node specifier
		this.nodeSpecifierBDI = nodeSpecifierBDI;
		this.nodeSpecifierBDT = nodeSpecifierBDT;
		this.nodeSpecifierBPG = nodeSpecifierBPG;
		this.nodeSpecifierIMM = nodeSpecifierIMM;
		this.nodeSpecifierBRG = nodeSpecifierBRG;
		this.immPageIndex = immPageIndex;
		this.resourceLoader = resourceLoader;
		this.fontMode = fontMode;
		this.ignoreBPGTripletsForIMMReferences = ignoreBPGTripletsForIMMReferences;
		this.pageGroupElement = pageGroupElement;

		Format format;
		// Choosing the format loads the BPG, through the cache, already at construction.
		if (getBPG().isAFP()) {
			format = ModcaPageSegment.FORMAT_DESC_AFP;
		} else {
			format = ModcaPageSegment.FORMAT_DESC_MODCA;
		}
		try {
			// Configure some variables according to user settings
			MODCAReaderSettings settings = parameterObject.getControls().getSettings(MODCAReaderSettings.class);
			// Only a "font-mapper" property that is a FontMapper is used. Any failure reading the
			// settings is logged and leaves fontMapper null.
			Object fm = (settings.getProperties().get("font-mapper"));
			if (fm != null && fm instanceof FontMapper) {
				if (log.isDebugEnabled())
					log.debug("FontMapper implementation found: " + fm.toString());
				fontMapper = (FontMapper) fm;
			}
		} catch (Exception e) {
			log.error(ModcaLogMessages.FONT_MAPPER_READ_ERROR, e);
		}

		// Set up the data source
		setSource(new DefaultPageSegmentSource(parameterObject, format, pageIndex));
	}

	int getMediumMapPageIndex() {
		return immPageIndex;
	}

	private volatile boolean	initialized	= false;

	/**
	 * Avoids initialization of this page segment if it already is initialized.
	 * 
	 * @param resources
	 *          the referenced resources
	 */
	private void initialize(ReferencedResources resources) {
		// initialized is set even when initPage throws. The failure is logged once and not
		// retried, so the defaults set so far remain in effect.
		try {
			if (!initialized)
				initPage(resources);
		} catch (Throwable e) {
			log.fatal(ModcaLogMessages.PAGE_SIZE_INIT_ERROR, e);
			return;
		} finally {
			initialized = true;
		}
	}

	/**
	 * @return the size of the page segment
	 */
	@Override
	public synchronized Dimension2D getSize() {
		// Initialization must run before reading the size because pageSize and pageResolution are
		// filled lazily.
		initialize(new ReferencedResources()); // Init must be done in order to have the
		// page size!!!
		return getResolution().getSize(getPageSize(), Unit.JadiceDocumentUnit);
	}

	/*
	 * Make sure that the 'pageResolution' field has a valid content
	 */
	@Override
	public synchronized Resolution getResolution() {
		initialize(new ReferencedResources()); // Init must be done in order to have the
		// page resolution!!!
		return pageResolution;
	}

	/*
	 * Inspect the page data and see if we find 'page size' related information
	 */
	private void initPage(ReferencedResources referencedResources) throws JadiceException {
		// Already initialized??
		if (pageSize != null && pageResolution != null)
			return; // Yes...
		// 240 dpi as a default value
		pageResolution = new Resolution(240.0f);

		// The default page is 1920 x 2640 at 240 dpi, which is 8 x 11 inches. This size is kept
		// when the page carries no geometry.
		pageSize = new Dimension(1920, 2640);
		basePageSize = new Dimension(1920, 2640);
		ModcaStruct struct = getNodeSpecifierBPG().loadStructure();
		if (struct.getCode() != MODCAConstants.BPS) {
			// Standard case, we have a BPG...
			float width = 0.0f;
			float height = 0.0f;

			final Iterator<ModcaStruct> children = struct.getChildren().iterator();
			ModcaStruct pgd = null;
			while (children.hasNext() && pgd == null) {
				ModcaStruct bpg_child = children.next();
				if (bpg_child.getCode() == MODCAConstants.BAG) {
					final Iterator<ModcaStruct> subchildren = bpg_child.getChildren().iterator();
					while (subchildren.hasNext()) {
						ModcaStruct bps_child = subchildren.next();
						if (bps_child.getCode() == MODCAConstants.PGD) {
							pgd = bps_child;
							break;
						}
					}
				}
			}
			// Resolution bytes 2-3 and 4-5 are divided by 10 when the unit byte is 0. Otherwise
			// they are scaled by 254 / 1000 with rounding, so 945 gives (240030 + 500) / 1000 =
			// 240. The size is read from bytes 6-8 and 9-11.
			if (pgd != null) {
				int unit = 0;
				int x2 = pgd.getInt(2, 2);
				int y2 = pgd.getInt(4, 2);
				// What resolution to apply? 1/10 of a cm?
				if (pgd.getInt(0, 1) == 0) {
					unit = x2 / 10;
					width = (unit);
				} else {
					// Let's assume centimetre
					unit = (254 * x2 + 500);
					unit /= 1000;
					width = unit;
				}
				if (pgd.getInt(1, 1) == 0) {
					unit = y2 / 10;
					height = (unit);
				} else {
					// Let's assume centimetre
					unit = (254 * y2 + 500);
					unit /= 1000;
					height = (unit);
				}
				// Set the new page resolution (if supported)
				pageResolution = new Resolution(width, height);
				// Get the size of the page
				basePageSize.width = pageSize.width = pgd.getInt(6, 3);
				basePageSize.height = pageSize.height = pgd.getInt(9, 3);
			}

			// Create (prescan) the medium map. We use this for page-size initialization
			ModcaMediumMap mediumMap = initMediumMap(null);
			if (mediumMap != null) {
				if (mediumMap.getPageSize() != null) {
					/* Apply pagesize mapping if we have requested mapping */
					overridePageSize(pageSize, mediumMap.getPageSize(), mediumMap.getPageResolution());
				}
				// Check for an Overlay on page level
				Iterator<String> iter = mediumMap.getOverlayName(this, ignoreBPGTripletsForIMMReferences).iterator();

				// Null overlay names from the medium map are skipped. Each named overlay may
				// enlarge the page.
				while (iter.hasNext()) {
					String x = iter.next();
					if (x == null)
						continue;
					applyOverlaySize(x);
				}
			}
			// Check the BPG on pagelevel
			Iterator<ModcaStruct> subchildren = struct.getChildren().iterator();

			while (subchildren.hasNext()) {
				ModcaStruct bps_child = subchildren.next();
				// Page overlays included directly in the BPG can enlarge the page as well.
				if (bps_child.getCode() == MODCAConstants.IPO) {
					applyOverlaySize(bps_child.getName());
				}
			}
		} else {
			// The maxima are tracked per axis independently, so width and height may come from
			// different containers.
			float maxWidth = 0;
			float maxHeight = 0;
			float maxResX = 0;
			float maxResY = 0;
			// Going through all of the children and refer to a temporary container
			final Iterator<ModcaStruct> children = struct.getChildren().iterator();
			while (children.hasNext()) {
				// Create the code depending container
				ModcaContainer container = null;
				ModcaStruct child = children.next();
				switch (child.getCode()) {
					case MODCAConstants.BII:
						container = new ModcaContainerBII(child, new Dimension(pageSize), pageResolution.toDimension());
						break;
					case MODCAConstants.BGR:
						// Start of GOCA
						container = new ModcaContainerGOCA(child, new Dimension(pageSize), pageResolution.toDimension(), null);

						break;
					case MODCAConstants.BIM:
						// Start of IOCA
						container = new ModcaContainerIOCA(child, new Dimension(pageSize), pageResolution.toDimension());
						break;
					default:
						break;
				}

				if (container != null) {
					// Store all referenced resources to the page segment
					ReferencedResources.apply(referencedResources, container.getReferencedResources());
					// Adjust the page size to the maximum size of all containers
					Dimension d = (Dimension) container.getProperty("property_key_size");
					if (d != null) {
						maxWidth = Math.max(maxWidth, d.width);
						maxHeight = Math.max(maxHeight, d.height);
					}
					// Adjust the current resolution too
					Resolution r = (Resolution) container.getProperty("property_key_resolution");
					if (r != null) {
						maxResX = Math.max(maxResX, r.getX());
						maxResY = Math.max(maxResY, r.getY());
					}
				}
			}
			// Without page geometry the page size is the largest size any child container reports,
			// rounded to whole pixels. If no child reports one, the size becomes 0 x 0.
			pageSize = new Dimension((int) (maxWidth + 0.5), (int) (maxHeight + 0.5));
			pageResolution = new Resolution(maxResX, maxResY);
		}
	}

	/*
	 * Apply an OVERLAY resource
	 */
	private void applyOverlaySize(String name) throws JadiceException {
		// The overlay is looked up by name through the resource group and the resource loader. If
		// it cannot be found, the page size is left as it is.
		ResourceObject ro = ModcaUtils.locateResource(ModcaUtils.createResourceRequest(name, ResourceLoader.Type.Overlay), this.getNodeSpecifierBRG(), getCacheOwner(), getResourceLoader());

		ModcaStruct overlay = (ro != null) ? ro.getResource() : null;
		if (overlay == null)
			return; // No success here!
		ModcaStruct aeg = null;
		// First search for the environment group
		final Iterator<ModcaStruct> iter = overlay.getChildren().iterator();
		while (iter.hasNext()) {
			// Check the next child
			ModcaStruct child = iter.next();
			if (child.getCode() == MODCAConstants.BAG) {
				aeg = child;
				break;
			}
		}

		if (aeg == null)
			return;
		// Step into the group
		final Iterator<ModcaStruct> aegChildren = aeg.getChildren().iterator();
		while (aegChildren.hasNext()) {
			// Get the next child and see
			ModcaStruct struct = aegChildren.next();
			if (struct.getCode() == MODCAConstants.PGD) {
				// Ok - we found a page geometry inside our overlay
				int width, height;
				Dimension pageSize;
				Dimension pageRes = new Dimension();
				// Calculate the resolution
				int x2 = struct.getInt(2, 2);
				int y2 = struct.getInt(4, 2);
				// What resolution to apply? 1/10 of a cm?
				if (struct.getInt(0, 1) == 0) {
					width = (x2 / 10);
				} else {
					// Let's assume centimetre
					width = ((254 * x2 + 500) / 1000);
				}
				pageRes.width = width;
				if (struct.getInt(1, 1) == 0) {
					height = (y2 / 10);
				} else {
					// Let's assume centimetre
					height = ((254 * y2 + 500) / 1000);
				}
				pageRes.height = height;
				// Get the pagesize of the new page
				width = struct.getInt(6, 3);
				height = struct.getInt(9, 3);

				// The local pageSize shadows the field, so the field is passed explicitly. Every
				// page geometry found in the overlay may enlarge the page in turn.
				pageSize = new Dimension(width, height);
				/* Apply pagesize mapping if we have requested mapping */
				this.overridePageSize(this.pageSize, pageSize, pageRes);
			}
		}
		return;
	}

	/*
	 * We typically get the tripletType 02 sub-type 8D in BPG-records.
	 */
	private ModcaStruct parsePageTripletReference(ModcaStruct s) {
		if (s == null)
			return null; // Has no chance

		ModcaStruct immStruct = null;
		// Only triplets with id 2 whose first data byte is 0x8D yield a structure. If several
		// match, the last one wins. Without a match the result stays null.
		if (s.hasTriplets()) {
			// Cycle through the list and try to identify 0x02, sub-class '0x8D'
			final Iterator<ModcaStruct.Triplet> iter = s.getTriplets().iterator();
			while (iter.hasNext()) {
				ModcaStruct.Triplet t = iter.next();
				if (t.bId == 2) {
					// Found a candiate. Is it a 'IMM' triplet reference?
					if (t.data != null && t.data.length > 0 && t.data[0] == (byte) 0x8D) {
						// Ok - convert this into a "empty" IMM structure...
						int structLen = 0;
						// First create the 0x5A prefix in case this is AFP
						Vector<byte[]> v = new Vector<byte[]>();
						// The prefix is added only for AFP input, so inputData is one byte longer
						// for AFP than for MO:DCA.
						byte[] afpPrefix = new byte[] { 0x5A };
						if (s.isAFP()) {
							// Ok this is AFP. So let's create a AFP prefix
							v.addElement(afpPrefix);
							structLen += afpPrefix.length;
						}
						// Let's create the basic IMM stream
						byte[] immData = { //
						0x00, 0x10, // Length
								//
								(byte) 0xd3, (byte) 0xab, (byte) 0xcc, // IMM identifier
								0x00, // Flags
								0x00, 0x00, // Reserved
								// NAME
								0x40, 0x40, 0x40, 0x40, // Store the default string
								0x40, 0x40, 0x40, 0x40, //
						};
						// Triplet bytes from index 2 onward are copied into the name field
						// starting at offset 8. Name bytes not covered by the triplet keep their
						// default value.
						for (int i = 0; i < t.data.length - 2; i++) {
							immData[i + 8] = t.data[i + 2];
						}
						//
						v.addElement(immData);
						/*
						 * Ok now we've got a Vector with the according content. Build the
						 * stream
						 */
						byte[] inputData = new byte[structLen + immData.length];
						int offset = 0;
						final Iterator<byte[]> iter2 = v.iterator();
						while (iter2.hasNext()) {
							byte[] data = iter2.next();
							System.arraycopy(data, 0, inputData, offset, data.length);
							offset += data.length;
						}
						// Create the struct
						ByteArrayInputStream is;
						try {
							is = new ByteArrayInputStream(inputData);
							immStruct = ModcaStruct.loadStruct(null, is);
							is.close();
						} catch (IOException e) {
							if (log.isErrorEnabled())
								log.error(ModcaLogMessages.MODCAPAGESEGMENT_ERROR_CREATING_IMM, e);
						}
					}
				}
			}
		}
		return immStruct;
	}

	/**
	 * Loads the BPG structure of this page, using the cache if possible.
	 * 
	 * @return the proper bpg
	 */
	ModcaStruct getBPG() {
		// The cache key contains the node specifier, so different pages do not share a BPG entry.
		String key = "ModcaStruct[BPG:" + nodeSpecifierBPG.toString() + "]";
		// Find out if we already have a struct inside the cache
		ModcaStruct struct = (ModcaStruct) ModcaCacheManager.get(this, key);
		// If we have no struct, let's try to load one from the storage
		if (struct == null) {
			// No (more) struct within the cache. Reload...
			struct = nodeSpecifierBPG.loadStructure();
			// Put the struct into our context cache
			ModcaCacheManager.put(this, key, struct, struct.getLength());
		}
		return struct;
	}

	/**
	 * Loads the BDT structure of the document, using the cache if possible.
	 * 
	 * @return the proper bdt, or <code>null</code> if there is no BDT node
	 */
	ModcaStruct getBDT() {
		if (nodeSpecifierBDT == null)
			return null;
		String key = "ModcaStruct[BDT:" + nodeSpecifierBDT.toString() + "]";
		// Find out if we already have a struct inside the cache
		ModcaStruct struct = (ModcaStruct) ModcaCacheManager.get(this, key);
		// If we have no struct, let's try to load one from the storage
		if (struct == null) {
			// No (more) struct within the cache. Reload...
			struct = nodeSpecifierBDT.loadStructure(false);

			// Put the struct into our context cache
			ModcaCacheManager.put(this, key, struct, struct.getLength());
		}
		return struct;
	}

	@Override
	public String toString() {
		return LOG_CONTEXT;
	}

	/**
	 * Pre-Scans a <code>ModcaDocument</code> to retrieve the
	 * <code>ModcaMediumMap</code> object that holds the pagesize of the document,
	 * when loaded ahead.
	 */
	private ModcaMediumMap initMediumMap(ReferencedResources referencedResources) throws JadiceException {
		ModcaStruct bpg = getBPG();

		// The IMM named in a BPG triplet is preferred, unless ignoreBPGTripletsForIMMReferences is
		// set. Only then is the explicit IMM node used.
		ModcaStruct mapStruct = null;
		// Use the IMM referenced by the BPG triplets?
		if (!ignoreBPGTripletsForIMMReferences) {
			mapStruct = parsePageTripletReference(bpg);
		}
		if (mapStruct == null && nodeSpecifierIMM != null) {
			mapStruct = nodeSpecifierIMM.loadStructure();
		}
		// No medium map to be displayed?
		if (mapStruct == null)
			return null; // No medium map to be used
		/*
		 * ok we found the medium map to be used for this page. Apply the setting
		 * within the parameter object
		 */
		String key = "ModcaContainer[IMM:" + mapStruct.getName() + "]";
		ModcaContainer mediumMap = (ModcaContainer) ModcaCacheManager.get(this, key);

		// Medium maps are cached by name, so pages that share a map reuse one instance. Calling
		// this method also overwrites pageResolution and pageSize whenever the map defines them.
		if (mediumMap == null) {
			mediumMap = new ModcaMediumMap(mapStruct, this);
			ModcaCacheManager.put(getCacheOwner(), key, mediumMap, 10000);
		}
		// Set the necessary settings into this object
		if (((ModcaMediumMap) mediumMap).getPageResolution() != null)
			pageResolution = new Resolution(((ModcaMediumMap) mediumMap).getPageResolution(), Unit.Inch);

		if (((ModcaMediumMap) mediumMap).getPageSize() != null)
			pageSize = ((ModcaMediumMap) mediumMap).getPageSize();

		ReferencedResources.apply(referencedResources, ((ModcaMediumMap) mediumMap).getReferencedResources());
		// Return the medium map
		return (ModcaMediumMap) mediumMap;
	}

	/**
	 * Computes the page size matching the <code>rotation</code>, i.e. width and
	 * height are exchanged for 90° and 270°. For 0° and 180°, the resulting size
	 * equals the original untransformed size.
	 * 
	 * @return the rotated page size.
	 */
	Dimension getPageSize() {
		// For 0 and 180 the field itself is returned, not a copy, so callers can change the page
		// size through it.
		if (this.rotation == 0 || this.rotation == 180)
			return pageSize;
		return new Dimension(pageSize.height, pageSize.width);
	}

	/**
	 * Computes the page size matching the <code>rotation</code>, i.e. width and
	 * height are exchanged for 90° and 270°. For 0° and 180°, the resulting size
	 * equals the original untransformed size.
	 * 
	 * @return the rotated page size.
	 */
	protected Dimension getPixelSize() {
		return getPageSize();
	}

	/**
	 * Look for all elements inside the document in order to build up the current
	 * page.
	 */
	private Container createElements(ReferencedResources referencedResources) throws JadiceException {
		final ModcaStruct bpg = getBPG();

		Dimension basePageSize = this.basePageSize;
		ArrayList<ModcaStruct> ptxPool = new ArrayList<ModcaStruct>();
		final Dimension resolution = pageResolution.toDimension();

		// Scan the BPG and decide which PTX fields are to be marked as 'overlay'
		ModcaUtils.initPtoca(bpg, ptxPool, resolution, new Dimension(basePageSize));

		// Create a font factory
		ModcaFontFactory fontFactory = new ModcaFontFactory(ptxPool, this, referencedResources);

		Point mediumMapOffset = new Point();
		// Create a document container for automatic management of the element list
		final ModcaMediumMap mediumMap = initMediumMap(referencedResources);

		Container documentContainer = new Container();
		if (mediumMap != null) {
			// Add the according (Medium map represented) structures to the document
			mediumMap.addMediumMap(this, documentContainer, fontFactory, ignoreBPGTripletsForIMMReferences,
					referencedResources);
			//
			mediumMapOffset = mediumMap.getOffset();
		}

		// Create a container that indicates that it is somehow 'on a page'
		ModcaContainer bpgContainer = new ModcaContainer();
		// Apply the offset to the page container
		AffineTransform transform = new AffineTransform();
		// The medium-map offset is in page pixels and is scaled by 7200 / resolution. An offset of
		// 240 at 240 dpi moves the page by 7200 units. The offset is (0, 0) when there is no
		// medium map.
		transform.translate((mediumMapOffset.getX() * (7200.0 / getPageResolution().getX())), (mediumMapOffset.getY() * (7200.0 / this.getPageResolution().getY())));
		bpgContainer.setTransformation(transform);

		// PTX fields are collected in a pool and rendered by a common PTOCA container
		List<ModcaStruct> localPtxPool = new ArrayList<ModcaStruct>();
		Iterator<ModcaStruct> iterator = bpg.getChildren().iterator();
		while (iterator.hasNext()) {
			// Create the code depending container
			ModcaContainer container = null;
			ModcaStruct child = iterator.next();
			switch (child.getCode()) {
				case MODCAConstants.BII:
					container = new ModcaContainerBII(child, new Dimension(basePageSize), pageResolution.toDimension());
					break;
				case MODCAConstants.BOC:
					container = new ModcaContainerBOC(child, this, new Dimension(basePageSize), pageResolution.toDimension(), fontFactory);
					break;
				case MODCAConstants.BPT:
					if (!localPtxPool.isEmpty()) {
						ModcaStruct s = ModcaPageSegment.this.processPTX_Pool(localPtxPool);
						new ModcaContainerPTOCA(s, basePageSize, resolution, fontFactory, ModcaUtils.scanForPTD(bpg));
					}
					// A PTOCA begin child is rendered as its own PTOCA container from the
					// structure itself.
					container = new ModcaContainerPTOCA(child, basePageSize, resolution, fontFactory, ModcaUtils.scanForPTD(bpg));
					break;
				case MODCAConstants.BGR:
					// Start of GOCA
					container = new ModcaContainerGOCA(child, new Dimension(basePageSize), pageResolution.toDimension(), fontFactory);
					break;
				case MODCAConstants.BBC:
					container = ModcaUtils.createBBCContainer(child, new Dimension(basePageSize), pageResolution.toDimension(), fontFactory);
					break;
				case MODCAConstants.BIM:
					// Start of IOCA
					container = new ModcaContainerIOCA(child, new Dimension(basePageSize), pageResolution.toDimension());
					break;
				// The pooled PTX fields are wrapped into one synthetic PTOCA structure here, so
				// fields that depend on each other render together.
				case MODCAConstants.EPT:
					// The pooled PTX fields end here
					if (!localPtxPool.isEmpty()) {
						ModcaStruct s = ModcaPageSegment.this.processPTX_Pool(localPtxPool);
						container = new ModcaContainerPTOCA(s, basePageSize, resolution, fontFactory, ModcaUtils.scanForPTD(bpg));
						localPtxPool.clear();
					}
					break;
				case MODCAConstants.IPS:
					// IPS Include Page Segment
					container = ModcaUtils.createIPSContainer(child, this, new Dimension(basePageSize), pageResolution.toDimension(), fontFactory, referencedResources);
					break;
				case MODCAConstants.IOB:
					// IOB Include Object
					container = ModcaUtils.createIOBContainer(child, this, new Dimension(basePageSize), pageResolution.toDimension(), fontFactory, referencedResources);
					break;
				case MODCAConstants.IPO:
					// IPO Include Page Overlay
					container = ModcaUtils.createIPOContainer(child, this, pageResolution.toDimension(), fontFactory, referencedResources);
					break;
				case MODCAConstants.PTX:
					// PTX might depend on each other
					localPtxPool.add(child);
					break;
				default:
					break;
			}

			// Resources are recorded even for empty containers, but only non-empty containers are
			// placed on the page.
			if (container != null) {
				// Store all referenced resources to the page segment
				ReferencedResources.apply(referencedResources, container.getReferencedResources());
				// Add the created container to the page container
				if (!container.isEmpty())
					bpgContainer.add(container);
			}
		}
		// PTX fields still in the pool after the last BPG child are wrapped and added as well.
		if (!localPtxPool.isEmpty()) {
			ModcaStruct s = processPTX_Pool(localPtxPool);
			ModcaContainer container = new ModcaContainerPTOCA(s, basePageSize, resolution, fontFactory, ModcaUtils.scanForPTD(bpg));
			bpgContainer.add(container);
		}
		localPtxPool.clear();

		if (!bpgContainer.isEmpty()) {
			documentContainer.add(bpgContainer);
		}
		if (referencedResources != null) {
			referencedResources.dumpLog();
		}
		if (fontFactory != null) {
			fontFactory.clear();
		}
		return documentContainer;
	}

	private ModcaStruct processPTX_Pool(List<ModcaStruct> poolStructs) {
		ModcaStruct s = null;
		if (poolStructs.size() > 0) {
			// The synthetic structure is the pooled children, in their original order, between a
			// begin and an end struct. An empty pool yields null.
			s = ModcaStruct.create(null, MODCAConstants.BPT, null);
			final Iterator<ModcaStruct> iter = poolStructs.iterator();
			while (iter.hasNext()) {
				ModcaStruct child = iter.next();
				s.addChild(child);
			}
			s.addChild(ModcaStruct.create(null, MODCAConstants.EPT, null));
		}
		return s;
	}

	public AffineTransform createTransform(Resolution originalResolution, Resolution targetResolution) {
		// Each axis scale is the original resolution, converted to the target unit, divided by the
		// target resolution. 240 per inch against 120 per inch gives 2.
		double scaleX = ((originalResolution.getUnit().convertTo(targetResolution.getUnit(), originalResolution.getX())) / targetResolution.getX());
		double scaleY = ((originalResolution.getUnit().convertTo(targetResolution.getUnit(), originalResolution.getY())) / targetResolution.getY());

		return AffineTransform.getScaleInstance(scaleX, scaleY);//
	}

	/**
	 * Helper method in order to apply a sizing of the current page to the
	 * according IPS.
	 * 
	 * @param pageSize
	 *          the start pagesize
	 * @param pageSizeNew
	 *          the pagesize to be applied
	 * @param pageSizeNewRes
	 *          the resolution of the page to be applied
	 * @return <code>true</code> if the pagesize was modified,
	 *         <code>false</code> if not
	 */
	private boolean overridePageSize(Dimension pageSize, Dimension pageSizeNew, Dimension pageSizeNewRes) {
		if (pageSizeNew == null || pageSizeNewRes == null)
			return false; // Nothing to do!!
		boolean modified = false;

		// Ok. Let's look if we are to modify the pagesize
		int modWidth = (int) (pageSizeNew.width / (pageSizeNewRes.width / getPageResolution().getX()));
		int modHeight = (int) (pageSizeNew.height / (pageSizeNewRes.height / getPageResolution().getY()));
		// Because adjustPagesizeMode is static, the mode applies to every page segment at once.
		// FORCE always overwrites, ADJUST only grows each axis, and IGNORE leaves the size
		// untouched.
		switch (ModcaPageSegment.adjustPagesizeMode) {
			case ModcaPageSegment.FORCE_SIZE:
				pageSize.width = modWidth;
				pageSize.height = modHeight;
				modified = true;
				break;
			case ModcaPageSegment.IGNORE_SIZE:
				break;
			case ModcaPageSegment.ADJUST_SIZE:
				if (modWidth > pageSize.width) {
					pageSize.width = modWidth;
					modified = true;
				}
				if (modHeight > pageSize.height) {
					pageSize.height = modHeight;
					modified = true;
				}
		}
		return modified;
	}

	/**
	 * Apply a size adjustment for this page.
	 * 
	 * @return <code>true</code> if the size of the page was (really) modified.
	 *         <code>false</code> if the original size is valid
	 */
	private boolean applyPageSizeMapping(Container container) throws JadiceException {
		// Mapping is off unless the static usePagesizeMapping flag is set. When it is off the page
		// size is never changed here.
		if (!ModcaPageSegment.usePagesizeMapping)
			return false;
		/* Let's see if we specified a 'global' preference for page size mapping.... */
		String mapping = null;
		mapping = (JadicePreferenceHolder.getInstance().getPreferenceAsString("jadice-configuration", ModcaPageSegment.PAGE_SIZE_MODIFICATION_CONTEXT, null));

		// A global mapping takes precedence. Otherwise a page with exactly one image and no text
		// or shapes reads the ".nci" key, and any other page reads ".ci".
		if (mapping == null) {
			/*
			 * Scan the page contents for 'image-only' content and get the according
			 * settings
			 */
			final ScanTraversal traversal = new ScanTraversal();
			traversal.traverse(container, null);
			/*
			 * Is this to be a 'pure image' page (i.e. containing just a single image)
			 */
			if (traversal.countImage == 1 && traversal.countShape == 0 && traversal.countText == 0) {
				// Yes!
				mapping = (JadicePreferenceHolder.getInstance().getPreferenceAsString("jadice-configuration", ModcaPageSegment.PAGE_SIZE_MODIFICATION_CONTEXT + ".nci", null));
			} else {
				// No!
				mapping = (JadicePreferenceHolder.getInstance().getPreferenceAsString("jadice-configuration", ModcaPageSegment.PAGE_SIZE_MODIFICATION_CONTEXT + ".ci", null));
			}
		}
		boolean modified = false;

		if (mapping != null) {
			try {
				// The current size is compared in millimetres, rounded. 1920 pixels at 240 dpi is
				// 8 in, and 8 * 25.4 = 203.2 gives 203.
				int numWidth = Math.round(pageSize.width / pageResolution.getX() * 25.4f);
				int numHeight = Math.round(pageSize.height / pageResolution.getY() * 25.4f);
				Dimension currentSize = new Dimension(numWidth, numHeight);
				/*
				 * Define the page size modifications to be applied to the currently
				 * calculated size. If the call fails, we are not to modify the page size.
				 */
				final StringTokenizer scanner = new StringTokenizer(mapping, ";", false);
				// Entries are separated by ';' and each has the form from:to. "from" is WxH, and
				// each side may be a min-max range such as 200-215x290-300. "to" is WxH in
				// millimetres.
				while (scanner.hasMoreElements()) {
					// Retrieve the next token (<oldWxoldH>:<newWxnewH>)
					StringTokenizer s = new StringTokenizer(((String) scanner.nextElement()).trim(), ":", false);
					StringTokenizer s_from = new StringTokenizer((String) s.nextElement(), "x", false);
					StringTokenizer s_from_x = new StringTokenizer((String) s_from.nextElement(), "-", false);
					StringTokenizer s_from_y = new StringTokenizer((String) s_from.nextElement(), "-", false);
					//
					int[] from_x = null;
					int[] from_y = null;
					from_x = new int[s_from_x.countTokens()];
					for (int i = 0; i < from_x.length; i++) {
						numWidth = Integer.parseInt((String) s_from_x.nextElement());
						from_x[i] = (numWidth);
					}
					//
					from_y = new int[s_from_y.countTokens()];
					for (int i = 0; i < from_y.length; i++) {
						numHeight = Integer.parseInt((String) s_from_y.nextElement());
						from_y[i] = (numHeight);
					}
					//
					s_from = new StringTokenizer((String) s.nextElement(), "x", false);
					int to_x = Integer.parseInt((String) s_from.nextElement());
					int to_y = Integer.parseInt((String) s_from.nextElement());
					//
					if (from_x.length == 1 && from_y.length == 1) {
						// We have an exact match?
						if (!(from_x[0] == currentSize.width && from_y[0] == currentSize.height)) {
							// Nope - next round please
							continue;
						}
						// For an exact match both axes must equal the current millimetre size.
						// Both are then replaced, converted back to pixels. 210 mm at 240 dpi
						// gives round(210 / 25.4 * 240) = 1984.
						pageSize.width = Math.round(to_x / 25.4f * pageResolution.getX());
						pageSize.height = Math.round(to_y / 25.4f * pageResolution.getY());
						modified |= true;
					} else {
						// We have a boundary. So let's see if the page size is matching
						if (!(currentSize.width >= from_x[0] && currentSize.width <= from_x[1] && currentSize.height >= from_y[0] && currentSize.height <= from_y[1])) {
							// Nope - next round please
							continue;
						}
						// For a range both bounds are inclusive. A target of 0 or less keeps that
						// axis unchanged.
						if (to_x > 0) {
							pageSize.width = Math.round(to_x / 25.4f * pageResolution.getX());
							modified |= true;
						}
						if (to_y > 0) {
							pageSize.height = Math.round(to_y / 25.4f * pageResolution.getY());
							modified |= true;
						}
					}
					/*
					 * Mapping was applied! Logging....
					 */
					if (log.isInfoEnabled()) {
						if (from_x.length == 1 && from_y.length == 1) {
							log.info("Page size mapping [" + from_x[0] + "x" + from_y[0] + "] to [" + to_x + "x" + to_y + "] applied.");
						} else {
							log.info("Page size mapping [" + from_x[0] + "-" + from_x[1] + "x" + from_y[0] + "-" + from_y[1] + "] to [" + to_x + "x" + to_y + "] applied.");
						}

					}
					// The first matching entry ends the scan, so entry order in the preference
					// decides which mapping wins.
					break;
				} // while( ST has more elements)
			} catch (Exception e) {
				if (log.isErrorEnabled())
					log.error(ModcaLogMessages.MODCAPAGESEGMENT_ERROR_APPLYING_PAGESIZE_MAPPING);
			}
		} // if( Pagesize mapping defined )

		return modified;
	}// applyPageSizeMapping

	/**
	 * Returns the resolution of the page.
	 */
	public Resolution getPageResolution() {
		return pageResolution;
	}// getPageResolution

	/*
	 * Scan the page and its sub-elements to see which type of images are used
	 */
	private void scanImagesForTransparency(Container container) throws JadiceException {
		// One IOCA container with a single image and nothing else counts as a single IOCA image
		// page. Its image resolution is published as a page property.
		final ScanTraversal traversal = new ScanTraversal();
		traversal.traverse(container, null);
		/*
		 * Is this a single IOCA image page?
		 */
		if (traversal.iocaList.size() == 1 && traversal.countImage == 1 && traversal.countShape == 0 && traversal.countText == 0) {
			Resolution r = (Resolution) traversal.iocaList.get(0).getProperty("property_key_ioca_image_resolution");
			getProperties().put("property_key_ioca_image_resolution", r);
		}
		/*
		 * Is this an 'image-only' page? Otherwise we must not mask out white color ...
		 * because it (White) could be used in a transparent manner
		 */
		if (traversal.countImage == 1 && traversal.countShape == 0 && traversal.countText == 0) {
			// Images are made opaque only on image-only pages. On mixed pages white may act as
			// transparent.
			for (ModelElement e : traversal.imageList) {
				ModcaUtils.makeImageOpaque((Image) e);
			}
		}
		traversal.clear();
	}// scanImagesForTransparency

	/**
	 * must default to 0
	 */
	private int	rotation = 0;	// 0 = normalized 0°

	/*
	 * Perform the initialization of a PageSegment
	 */
	private synchronized RenderElement doInitialize(ReferencedResources referencedResources) throws JadiceException {
		// Initialization must come first, since createElements reads pageResolution and
		// basePageSize. The image scan and the page size mapping then work on the finished
		// content, and the rotation is determined last.
		try {
			// Initialize the main page structure (elements, resolution and page size)
			initialize(referencedResources);

			boolean sendNotification = false;
			/*
			 * Fill the main page structure with the elements in order to be stored
			 * under the context cache
			 */
			Container documentContainer = createElements(referencedResources);

			// 2nd stage: Check the types of the images. We'll need this for transparent
			// images
			scanImagesForTransparency(documentContainer);

			// Apply the page size mapping to the current page
			if (applyPageSizeMapping(documentContainer))
				sendNotification |= true; // We modified the page size

			// Let's scan now the full page for text orientation
			if (ModcaUtils.useTextRotationMode()) {
				// Rotation stays 0 unless text rotation mode is enabled. A non-zero value swaps
				// width and height in getPageSize().
				rotation = ModcaUtils.scanForTextOrientation(documentContainer);

			}// Look for a rotation mode

			// a text rotation changes the page size too
			sendNotification = sendNotification | (rotation != 0);

			Container cacheContainer = new Container("CacheContainer");

			Container textRotationContainer = new Container("TextOrientationContainer");
			// Wrap the container with a transform matching the text rotation
			AffineTransform transform = new AffineTransform();
			// The rotation offsets below use the horizontal resolution for both axes. At 240 dpi
			// res is 30, so 1920 pixels become 57600 units.
			float res = 7200.0f / getPageResolution().getX();
			Dimension pageSize = getPageSize();
			switch (rotation) {
			
				// pageSize here already comes from getPageSize(), so for 90 and 270 its width is
				// the unrotated height. Each translate moves the rotated content back into the
				// positive quadrant after rotating about the origin.
				case 90:
					transform.rotate(0.5 * Math.PI);
					transform.translate(0.0, -pageSize.width * res);
					break;
				case 180:
					transform.rotate(+Math.PI);
					transform.translate(-pageSize.width * res, -pageSize.height * res);
					break;
				case 270:
					transform.rotate(-0.5 * Math.PI);
					transform.translate(-pageSize.height * res, 0);
					break;

			}
			textRotationContainer.setTransformation(transform);
			textRotationContainer.add(documentContainer);
			cacheContainer.add(textRotationContainer);

			// If size has been modified, inform model listeners
			if (sendNotification) {
				// Listeners are told about a size change whenever a mapping applied or the page is
				// rotated.
				PageSegmentEvent event = createPageSegmentEvent();
				event.setType(PageSegmentEvent.Type.SIZE);
				fireModified(event);
			}
			return cacheContainer;
		} catch (Throwable t) {
			throw t;
		}
	}

	/**
	 * <p>
	 * Searches the triplet with id 0x01 in the following order:</p>
	 * <ol>
	 * <li>BDT</li>
	 * <li>BPG</li>
	 * </ol>
	 * 
	 * @return the first triplet with id 0x01, otherwise <code>null</code>.
	 */
	ModcaStruct.Triplet getTriplet0x01() {
		ModcaStruct.Triplet triplet0x01 = null;
		ModcaStruct struct;

		// examine document struct
		struct = getBDT();
		// A triplet 0x01 on the document level takes precedence over one on the page.
		if (null != struct) {
			triplet0x01 = struct.getTripletID(1);
			if (null != triplet0x01) { return triplet0x01; }
		}

		// examine page struct
		struct = getBPG();
		if (null != struct) {
			triplet0x01 = struct.getTripletID(1);
			if (null != triplet0x01) { return triplet0x01; }
		}
		// nothing chosen...
		return null;
	}

	public ModcaNodeSpecifier getNodeSpecifierBDT() {
		return nodeSpecifierBDT;
	}

	public ModcaNodeSpecifier getNodeSpecifierBPG() {
		return nodeSpecifierBPG;
	}

	public ModcaNodeSpecifier getNodeSpecifierBRG() {
		return nodeSpecifierBRG;
	}

	public ModcaNodeSpecifier getNodeSpecifierIMM() {
		return nodeSpecifierIMM;
	}

	@Override
	protected AbstractPageSegment.CacheableRendering doCreateCacheableRendering() throws JadiceException {
		RenderElement renderElement;
		renderElement = doInitialize(new ReferencedResources());
		int byteSize = ModcaUtils.getDataSize(renderElement);
		return new AbstractPageSegment.CacheableRendering(renderElement, byteSize);
	}

	public Object getCacheOwner() {
		// Pages of one document use the BDT specifier as cache owner, so they share cached
		// resources. Without a BDT each page owns its own entries.
		return getNodeSpecifierBDT() != null ? getNodeSpecifierBDT() : this;
	}

	public MODCAReaderSettings.FontMode getFontRenderMode() {
		return fontMode;
	}

	/* --------------------- Metadata part --------------------------- */

	private MutableMetadataNode	metadata;

	@Override
	public Metadata getMetadata() {
		// Metadata is built once and reused. A failed initialization is logged, and the metadata
		// is still built from whatever state was reached.
		if (metadata == null) {
			// Initialize the page segment to be able to use the resolution and
			// size of the page segment

			ReferencedResources referencedResources = new ReferencedResources();

			try {
				doInitialize(referencedResources);
			}
			catch (Exception e) {
				log.error(ModcaLogMessages.ERROR_OCCURRED, e, "Initialize error. Page content may be incomplete");
			}

			final ModcaStruct bpg = getBPG();
			// Start the tree structure using the page name
			metadata = MetadataBuilder.newDocument(false).setInvalidCharacterHandling(MetadataBuilder.InvalidCharacterHandling.STRIP).addRoot("Page");

			// Store main information of page...
			metadata.addAttribute("name", bpg.getName());
			if (pageGroupElement != null) {
				metadata.addAttribute("group", pageGroupElement.getName());
			}

			MutableMetadataNode mediumMapNode;

			try {
				final ModcaMediumMap imm = initMediumMap(null);
				if (imm != null && imm.isInitialized()) {
					metadata.addAttribute("pageMediumMap", imm.getMediumMapName());
					mediumMapNode = metadata.addNode("MediumMap");
					mediumMapNode.addAttribute("name", imm.getMediumMapName());

					// Get the duplex mode
					String temp;
					temp = "<Undefinded>";
					if (imm.isInitialized()) {
						Integer result = (imm.getMMC_IdValue(this, 0xF4)); // Duplex
						if (result != null) {
							if (result == 1) {
								temp = "Simplex";
							} else if (result == 2) {
								temp = "Duplex";
							} else if (result == 3) {
								temp = "Tumble duplex";
							}
						}
					}
					mediumMapNode.addAttribute("sheet", temp);

					// Get the media-source-group
					temp = "<Undefined>";
					if (imm.isInitialized()) {
						// A missing media-source-group counts as group 1. Inside group 1 the
						// values 1-4 are drawers, and 0x41 and 0x64 have names. Any other group's
						// id is shown as is.
						Integer grp = imm.getMMC_IdValue(this, 0xE0); // media-source-group (!)
						// Default for 'media-source-group' is '1' (!)
						if (grp == null)
							grp = 1;
						Integer result = imm.getMMC_IdValue(this, 0xE1); // media-source-id

						if (result != null) {
							if (grp == 1) {
								if (result >= 1 && result <= 4) {
									temp = "" + result; // Drawer value
								} else if (result == 0x41) {
									temp = "Envelope"; // Envelope value
								} else if (result == 0x64) {
									temp = "Manual-Feed"; // Manual feed slot
								}
							}
							else {
								temp = "" + result; // Unknown value
							}
						}
						else {
							// A missing media-source-id is reported as drawer 1.
							temp = "1"; // jadice default is drawer #1
						}
					}
					mediumMapNode.addAttribute("media-source-id", temp);
				}
			} catch (JadiceException e) {
				log.error(ModcaLogMessages.METADATA_ERROR, e, "Error creating medium map metadata node");
			}

			// AFP or MODCA?
			metadata.addAttribute("format", getSource().getFormat().getName());

			// resolution information
			MutableMetadataNode resolutionNode = metadata.addNode("Resolution");
			Resolution resInch = pageResolution.convertTo(Unit.Inch);
			resolutionNode.addAttribute("dpi", resInch.getX() + " x " + resInch.getY());

			// size information
			MutableMetadataNode sizeNode = metadata.addNode("Size");
			sizeNode.addAttribute("pixel", pageSize.width + " x " + pageSize.height);

			DecimalFormat format = new DecimalFormat("0.00");

			Dimension2D sizeCm = pageResolution.getSize(pageSize, Unit.Centimeter);
			sizeNode.addAttribute("cm", format.format(sizeCm.getWidth()) + " x " + format.format(sizeCm.getHeight()));

			Dimension2D sizeInch = pageResolution.getSize(pageSize, Unit.Inch);
			sizeNode.addAttribute("inch", format.format(sizeInch.getWidth()) + " x " + format.format(sizeInch.getHeight()));

			// store resource information
			referencedResources.addReferencedResourcesToMetaData(metadata.addNode("Resources"));

			// Add TLE-fields information
			ModcaUtils.addTLEFieldsToMetaData(metadata.addNode("TLE-Fields"), bpg);

			// Add NOP-fields information
			ModcaUtils.addNOPFieldsToMetaData(metadata.addNode("NOP-Fields"), bpg);
		}
		return metadata.getDocument();
	}

	public ReferencedResources getReferencedResources() {

			// Resources are gathered by a full page initialization only on a cache miss. A failed
			// initialization still caches whatever was collected.
			ReferencedResources referencedResources = ReferencedResources.restoreFromCache(this);
			if (referencedResources==null) {
				referencedResources = new ReferencedResources();
	
				try {
					doInitialize(referencedResources);
				}
				catch (Exception e) {
					log.error(ModcaLogMessages.ERROR_OCCURRED, e, "Initialize error. Page content may be incomplete");
				}
				ReferencedResources.storeToCache(referencedResources, this);
			}
			return referencedResources;
	}

	public ResourceLoader getAllResourceLoaders(){
		ResourceMultiLoader rml = new ResourceMultiLoader();

		if (this.getNodeSpecifierBRG() !=null) {
			// The resource group is serialized and read back so it can serve as a loader. It is
			// added before the configured resource loader.
			ModcaStruct s = this.getNodeSpecifierBRG().loadStructure();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try {
				s.saveStruct(b, true);
				b.close();
				rml.addLoader(new ResourceGroupLoader( new ByteArrayInputStream( b.toByteArray())));
			} catch (IOException e) {
				log.error(ModcaLogMessages.ERROR_CREATING_RESOURCE);
			}
		}
		if (this.getResourceLoader() !=null) {
				rml.addLoader(this.getResourceLoader());
		}
		return rml;
	}

	public FontMapper getFontMapper() {
		return this.fontMapper;
	}
  
} // ModcaPageSegment
