/*
 * Holds the state shared while line-mode data is turned into MO:DCA pages: the page in progress,
 * the finished pages, names of data maps already handled, a barcode triplet pool, and public
 * position, font and map fields that callers set directly. Each page is assembled by a BPG_Writer,
 * and createNewPage, getPages and clearBPG_Writer each finish the current writer, if any, into a
 * ModcaStruct appended to the page list. createNewPage must run before add, because bpgWriter
 * starts as null.
 */
package com.belsatro.jadice.format.modca;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.format.modca.internal.MCF_Writer;
import com.belsatro.jadice.format.modca.internal.ModcaNodeSpecifier;
import com.belsatro.jadice.format.modca.internal.ModcaUtils;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.linemode.BPG_Writer;
import com.belsatro.jadice.format.modca.internal.linemode.CCP_Element;
import com.belsatro.jadice.format.modca.internal.linemode.LND_Element;
import com.belsatro.jadice.format.modca.internal.linemode.LineData;
import com.belsatro.jadice.format.modca.internal.resource.ResourceObject;
import com.belsatro.jadice.format.modca.internal.triplet.Triplet_0x69;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LineModeParameters {
  private final ModcaNodeSpecifier nsBRG;
  private final ResourceLoader resourceLoader;

  // a list of finished pages
  private final List<ModcaStruct> pages = new ArrayList<ModcaStruct>();
  private final List<String> processedDataMaps = new ArrayList<String>();
  
  private Dimension pageSize = null;

  public LND_Element lastUsedLND;
  public List<LND_Element> lndList;
  public List<CCP_Element> ccpList;
  public LineData lineData;
  private BPG_Writer bpgWriter;
  public int posInline;
  public int posBaseline;
  public int fontId;
  public String activeDataMap;
  public String activeMediumMap;
  public List<String> suppressionNameList;
  public ModcaStruct bpm;

  public LineModeParameters(ModcaNodeSpecifier nsBRG, ResourceLoader resourceLoader) {
    this.nsBRG = nsBRG;
    this.resourceLoader = resourceLoader;
  }

  /**
   * Asks ModcaUtils for a DataMap-type resource of this name, searching from the node specifier
   * given at construction and using the configured loader.
   */
  public ResourceObject locateResource(String name) throws JadiceException {
    return ModcaUtils.locateResource(ModcaUtils.createResourceRequest(name, ResourceLoader.Type.DataMap), nsBRG, this,
        resourceLoader);
  }

  public void addProcessedDataMap(String name) {
    processedDataMaps.add(name);
  }

  /**
   * This is a linear search of the list. addProcessedDataMap does not check for duplicates, so a
   * name may be stored more than once.
   */
  public boolean checkDataMapProcessed(String name) {
    return processedDataMaps.contains(name);
  }

  public Dimension getPageSize() {
    return pageSize;
  }

  /**
   * Returns 1, or 2 when the public isTrcBytePresent flag is set.
   */
  public int getOffset() {
    return (isTrcBytePresent == true ? 2 : 1);
  }

  public boolean isTrcBytePresent = false;

  public void add(ModcaStruct node) {
    bpgWriter.add(node);
  }

  /**
   * Each call finishes the current writer into a page and appends it without clearing bpgWriter.
   * It then returns the live list rather than a copy.
   */
  public List<ModcaStruct> getPages() {
    if (bpgWriter != null) {
      ModcaStruct page = bpgWriter.create();
      pages.add(page);
    }

    return pages;
  }

  public BPG_Writer getBPGWriter() {
    return bpgWriter;
  }

  /**
   * Closes the page in progress, if any, then starts a writer for the given structure. Only the
   * parameter is used; the public bpm field is left unchanged.
   */
  public void createNewPage(ModcaStruct bpm) {
    if (bpgWriter != null) {
      ModcaStruct page = bpgWriter.create();
      pages.add(page);
    }
    bpgWriter = createBPG_Writer(bpm);
  }

  /**
   * Requires exactly one BAG under bpm, otherwise it throws IllegalArgumentException. It records
   * the page size, then inserts a freshly written MCF as the BAG's first child when no MCF or MCF1
   * child exists, which alters the caller's structure. Finally it makes that BAG the writer's
   * first element.
   */
  private BPG_Writer createBPG_Writer(ModcaStruct bpm) {
    final List<ModcaStruct> bagList = ModcaUtils.getElements(bpm, MODCAConstants.BAG, true /* throw Ex */);

    if (bagList.size() != 1) {
      throw new IllegalArgumentException("BAG element count != 1");
    }

    // find page size
    this.pageSize = getPageSize(bagList.get(0));

    boolean exists = false;
    for (ModcaStruct node : bagList.get(0).getChildren()) {
      if (node.getCode() == MODCAConstants.MCF || node.getCode() == MODCAConstants.MCF1) {
        exists = true;
        break;
      }
    }

    // add MCF
    if (exists == false) {
      MCF_Writer mcfWriter = new MCF_Writer();
      ModcaStruct mcf = mcfWriter.write();
      bagList.get(0).getChildren().add(0, mcf);
    }

    // create new BPG
    BPG_Writer bpgWriter = new BPG_Writer(500);
    bpgWriter.add(bagList.get(0));

    return bpgWriter;
  }

  /**
   * Requires exactly one PGD. Width and height are read as the three-byte integers at offsets 6
   * and 9 of that field.
   */
  private Dimension getPageSize(ModcaStruct bagSF) {
    final List<ModcaStruct> pgdList = ModcaUtils.getElements(bagSF, MODCAConstants.PGD, true /* throw Ex */);

    if (pgdList.size() != 1) {
      throw new IllegalArgumentException("PGD element count != 1");
    }

    final ModcaStruct pgdSF = pgdList.get(0);
    Dimension dimension = new Dimension();
    dimension.width = pgdSF.getInt(6, 3);
    dimension.height = pgdSF.getInt(9, 3);

    return dimension;
  }
  
  /**
   * put replaces any triplet already stored under the same key, and getBarcodeTriplet returns null
   * for a key never added.
   */
  private final Map<Integer, Triplet_0x69> barcodeTripletPool = new HashMap<Integer, Triplet_0x69>();
  
  public void addBarcodeTriplet(int key, Triplet_0x69 barcodeTriplet) {
    barcodeTripletPool.put(key, barcodeTriplet);
  }

  public Triplet_0x69 getBarcodeTriplet(int key) {
    return barcodeTripletPool.get(key);
  }
  
  /**
   * Finishes the current page the same way getPages does, but then drops the writer. After this,
   * getPages adds nothing more, and add fails until createNewPage runs again.
   */
  public void clearBPG_Writer() {
    if (bpgWriter != null) {
      ModcaStruct page = bpgWriter.create();
      pages.add(page);
    }
    bpgWriter = null;
  }
}
