/*
 * Reads one medium map, named by an IMM struct, from a form map resource and answers which
 * overlays a page should show. The constructor runs init at once. init locates the resource and
 * takes page size, resolution, offsets and a PMC selector from its BDG child. It then fills the
 * MCC, MMC, MPO and MMO tables and the PMC list from the matching BMM, or from that BMM's first
 * BFG child. getOverlayName later combines these tables with the parent page's medium-map index
 * and BPG triplets to pick overlay names, and addMediumMap turns each name into a cached overlay
 * container on the page.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.codec.modca.CpConvert;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.jadice.format.modca.internal.resource.ReferencedResource;
import com.belsatro.jadice.format.modca.internal.resource.ReferencedResources;
import com.belsatro.jadice.format.modca.internal.resource.ResourceObject;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Dimension;
import java.awt.Point;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

class ModcaMediumMap extends ModcaContainer {

  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(ModcaMediumMap.class);

  /**
   * Stays (0,0) unless a PGP or PGP1 struct is found; one in the medium map overrides one in the
   * BDG because that walk runs second.
   */
  private Point offset = new Point(0, 0);
  /**
   * Set once a matching BMM exists; hasMMO and hasPMC gate getOverlayName.
   */
  private boolean hasBMM = false;
  private boolean hasMMO = false;
  private boolean hasPMC = false;

  /**
   * MCC table: key is byte 5 of each 6-byte entry, value is the inclusive [begin, end] range of
   * MMC ids.
   */
  private final HashMap<Integer, int[]> mccMap = new HashMap<Integer, int[]>();
  /**
   * MMC table: key is the struct's first data byte, value is a flat list of byte pairs read from
   * data byte 2 onward.
   */
  private final HashMap<Integer, int[]> mmcMap = new HashMap<Integer, int[]>();
  /**
   * MMO table: local id to the 8 raw name bytes, decoded later with the BPG code page.
   */
  private final HashMap<Integer, byte[]> mmoMap = new HashMap<Integer, byte[]>();
  /**
   * A group without triplet 0x24 is stored under a null key, and one without a usable triplet 0x02
   * stores null bytes; HashMap allows both.
   */
  private final HashMap<Integer, byte[]> mpoMap = new HashMap<Integer, byte[]>();

  private final List<ModcaStruct> pmcList = new ArrayList<ModcaStruct>();

  private ModcaStruct imm = null;
  private String mediumMapName = null;
  /**
   * True only when init runs to its end; a missing resource leaves it false and every table empty.
   */
  private boolean initialized = false;

  ModcaMediumMap(ModcaStruct resourceStruct, final ModcaPageSegment parent) throws JadiceException {
    imm = resourceStruct;
    mediumMapName = imm.getName();
    init(parent);
  }

  @Override
  protected Dimension getPageSize() {
    return size;
  }

  @Override
  protected Dimension getPageResolution() {
    return resolution;
  }

  private void init(final ModcaPageSegment parent) throws JadiceException {
    if (imm == null) {
      // initialized stays false
      return;
    }

    // Locate the form map resource
    final ResourceObject ro = ModcaUtils.locateResource(ModcaUtils.createResourceRequest(imm.getName(),
        ResourceLoader.Type.FormMap), parent.getNodeSpecifierBRG(), parent.getCacheOwner(),
        parent.getResourceLoader());
    // The located resource is recorded as referenced before its struct is checked, so it is
    // recorded even when not found.
    ReferencedResources.apply(getReferencedResources(), ReferencedResource.create(ro));

    final ModcaStruct resource = ro.getResource();

    if (null == resource) {
      if (log.isDebugEnabled()) {
        log.debug("Resource [" + imm.getName() + "] not found !");
      }
      // Returning here leaves the flags false, so getOverlayName yields an empty list.
      return;
    }

    ModcaStruct mmd = null;
    ModcaStruct bmm = null;

    // One pass over the form map: the last BDG wins, and a BMM counts only when its name equals
    // the IMM name ignoring case, a later match replacing an earlier one.
    for (final ModcaStruct ms : resource.getChildren()) {
      switch (ms.getCode()) {
        case MODCAConstants.BDG:
          mmd = ms;
        break;
        case MODCAConstants.BMM:
          if (ms.getName().equalsIgnoreCase(imm.getName())) {
            bmm = ms;
          }
        break;
      }
    }

    ModcaStruct mmapp = null;
    Integer pmcSelector = null;

    if (mmd != null) {
      for (final ModcaStruct ms : mmd.getChildren()) {
        switch (ms.getCode()) {
          case MODCAConstants.MDD:
            parseMDD(ms);
          break;
          case MODCAConstants.PGP1:
            // PGP1 holds two signed 3-byte coordinates at bytes 0 and 3; PGP holds them at bytes 2
            // and 5.
            offset = new Point(ms.getSInt(0, 3), ms.getSInt(3, 3));
          break;
          case MODCAConstants.PGP:
            offset = new Point(ms.getSInt(2, 3), ms.getSInt(5, 3));
            if (ms.getData().length > 12) {
              // Byte 12 exists only when the data is longer than 12 bytes; the mask gives a value
              // from 0 to 255.
              pmcSelector = new Integer(0xFF & ms.getData()[12]);
            }
          break;
          default:
          break;
        }
      }

      mmd = null;
    }

    mmd = null;
    mmapp = null;
    ModcaStruct mmc = null;

    if (bmm != null) {
      hasBMM = true;

      for (final ModcaStruct bmmChild : bmm.getChildren()) {
        // Only the first BFG child is used; the break skips any later ones.
        if (bmmChild.getCode() == MODCAConstants.BFG) {
          mmc = bmmChild;
          break;
        }
      }
    }

    mmapp = null;

    // Entries are read from the first BFG child if there is one, otherwise from bmm itself.
    if (mmc != null) {
      mmapp = mmc;
    } else {
      mmapp = bmm;
    }

    mmc = null;
    ModcaStruct mmo = null;

    if (mmapp != null) {

      for (final ModcaStruct ms : mmapp.getChildren()) {
        switch (ms.getCode()) {
          case MODCAConstants.PGP1:
            offset = new Point(ms.getSInt(0, 3), ms.getSInt(3, 3));
          break;
          case MODCAConstants.PGP:
            offset = new Point(ms.getSInt(2, 3), ms.getSInt(5, 3));
          break;
          case MODCAConstants.MMO:
            hasMMO = true;
            mmo = ms;
          break;
          case MODCAConstants.MPO:
            for (int mti = 0; mti < ms.getRepeatingGroupCount(); mti++) {
              final List<ModcaStruct.Triplet> trips = ms.getRepeatingGroup(mti);
              byte[] staticData = null;
              Integer idMap = null;
              for (int ti = 0; ti < trips.size(); ti++) {
                final ModcaStruct.Triplet t = trips.get(ti);
                switch (t.bId) {
                  case 0x02:
                    // Triplet 0x02 needs at least 10 bytes; its bytes 2 to 9 become the 8 name
                    // bytes.
                    if (t.data.length >= 10) {
                      staticData = new byte[8];
                      System.arraycopy(t.data, 2, staticData, 0, 8);
                    }
                  break;
                  case 0x24:
                    if (t.data.length > 1) {
                      idMap = new Integer(0xFF & t.data[1]);
                    }
                  break;
                  default:
                    // Any other triplet id writes the text MPO to standard error and is otherwise
                    // skipped.
                    System.err.println("MPO");
                  break;
                }

              }

              // One entry per repeating group; a later group with the same id overwrites the
              // earlier one.
              mpoMap.put(idMap, staticData);
            }
          break;
          case MODCAConstants.MCC:
            // Entries are 6 bytes each and a partial trailing entry is dropped: 13 bytes give 2
            // entries.
            final int pages = ms.getData().length / 6;
            int id;
            int mccBeg;
            int mccEnd;

            for (int i = 0, idx = 0; i < pages; i++, idx += 6) {
              // Example: bytes 00 01 00 03 xx 05 give begin 1, end 3, id 5, so mccMap maps 5 to
              // [1, 3]; byte 4 is not read.
              id = 0xFF & ms.getData()[idx + 5];
              mccBeg = (0xFF & ms.getData()[idx + 0]) << 8;
              mccBeg += (0xFF & ms.getData()[idx + 1]);
              mccEnd = (0xFF & ms.getData()[idx + 2]) << 8;
              mccEnd += (0xFF & ms.getData()[idx + 3]);

              mccMap.put(new Integer(id), new int[] {
                  mccBeg, mccEnd });
            }
          break;
          case MODCAConstants.MMC:
            // Data shorter than 2 bytes adds nothing, which also keeps the array size below from
            // going negative.
            if (ms.getData().length < 2) {
              break;
            }
            // Bytes 0 and 1 are headers and the rest are read as pairs; 6 data bytes give 4 ints
            // from bytes 2 to 5, and an odd trailing byte is dropped.
            final int[] dataStream = new int[((ms.getData().length) / 2 - 1) * 2];
            final int maplcid = 0xFF & ms.getData()[0];
            int p = 2;
            for (int i = 0, idx = 0; i < ((ms.getData().length) / 2 - 1); i++, idx += 2) {
              for (int j = 0, pos = 0; j < 2; j++, pos++, p++) {
                dataStream[1 * (idx + pos)] = 0xFF & ms.getData()[p];
              }
            }

            // Only byte 0 is used as the key; byte 1 is not read, and a repeated key overwrites.
            mmcMap.put(new Integer(maplcid), dataStream);
          break;
          case MODCAConstants.PMC:
            // pmcSelector is set only while walking mmd, which runs first. With no selector every
            // PMC struct is kept; otherwise only those whose first byte equals it.
            if (pmcSelector == null) {
              // sel not set
              pmcList.add(ms);
            } else if (pmcSelector.intValue() == ms.getInt(0, 1)) {
              // sel = name code
              pmcList.add(ms);
            }

            // Set for every PMC, including those the selector leaves out of pmcList.
            hasPMC = true;
        }
      }
    }

    if (mmo != null) {
      final byte[] data = mmo.getData();
      // Byte 0 gives the length of each entry; entries begin at byte 4, each with its id at offset
      // 0 and 8 name bytes at offsets 4 to 11.
      int overheadLength = data.length > 0 ? (0xFF & data[0]) : 0;
      byte[] staticData;
      int idMap;

      // The loop stops on length 0 or when an entry would pass the data end. Example: length 12
      // with 28 bytes reads entries at 4 and 16, then stops at 28.
      for (int i = 4; overheadLength > 0 && i + overheadLength <= data.length
          && i + 12 <= data.length; i += overheadLength) {
        idMap = 0xFF & data[i];
        staticData = new byte[8];
        System.arraycopy(data, i + 4, staticData, 0, 8);

        mmoMap.put(new Integer(idMap), staticData);
      }
    }

    initialized = true;
  }

  /**
   * Each chosen name becomes a cached overlay whose referenced resources are merged into the
   * caller's set before it is added to the container; names that yield no overlay are skipped.
   */
  public void addMediumMap(final ModcaPageSegment parent, final Container container,
      final ModcaFontFactory fontFactory, final boolean ignoreBPG,
      final ReferencedResources referencedResources) throws JadiceException {
    final List<String> overlayNames = getOverlayName(parent, ignoreBPG);
    ModcaContainer overlay;
    for (final String name : overlayNames) {
      overlay = createOverlay(parent, fontFactory, name);
      if (overlay != null) {
        ReferencedResources.apply(referencedResources, overlay.getReferencedResources());
        container.add(overlay);
      }
    }
  }

  public List<String> getOverlayName(final ModcaPageSegment parent, final boolean ignoreBPG)
      throws JadiceException {
    final List<String> overlay = new ArrayList<String>();

    // Without MMO or PMC data, or without an MCC table, no overlays are reported.
    if ((hasMMO || hasPMC) && !mccMap.isEmpty()) {
      // The page index cycles through 1 to the MCC count: page index 5 with 2 entries gives 5 % 2
      // + 1 = 2.
      int pageIdx = parent.getMediumMapPageIndex() % mccMap.size() + 1;

      // read BPG triplet
      final ModcaStruct bpg = parent.getBPG();
      if (bpg.hasTriplets()) {

        for (final ModcaStruct.Triplet t : bpg.getTriplets()) {
          // Unless ignoreBPG is set, the first data byte of a 0x81 triplet replaces the computed
          // index; the last such triplet wins.
          if (!ignoreBPG && t.bId == (byte) 0x81) {
            pageIdx = (0xFF & t.data[0]);
          }
        }
      }

      final int[] mccData = mccMap.get(pageIdx);
      if (mccData == null) {
        // we don't know which overlays are used in this medium map.
        return overlay;
      }

      final int archMccMin = mccData[0];
      final int archMccMax = mccData[1];

      final List<Integer> archFids = new ArrayList<Integer>();

      int[] mmcEntry;
      // Gathers the second value of each pair whose first value is 0xF2, from every MMC whose id
      // lies in the range. Example: range [1, 3] and MMC 2 = [0xF2, 7, 0x10, 9] give archFids [7].
      for (final Iterator<Integer> iter = mmcMap.keySet().iterator(); iter.hasNext();) {
        final Integer mmcId = iter.next();
        if (mmcId.intValue() >= archMccMin && mmcId.intValue() <= archMccMax) {
          mmcEntry = mmcMap.get(mmcId);
          for (int j = 0; j < mmcEntry.length; j += 2) {
            // mmcEntry[j] is the type of reference
            if (mmcEntry[0 + j] == 0xF2) {
              archFids.add(new Integer(mmcEntry[1 + j]));
            }
          }
        }
      }

      ModcaStruct pmc;

      // PMC names are added whatever archFids holds: each 0x6C triplet of at least 9 bytes gives a
      // name from its bytes 1 to 8.
      for (int i = 0; i < pmcList.size(); i++) {
        pmc = pmcList.get(i);
        for (int j = 0; j < pmc.getTripletCount(); j++) {
          final ModcaStruct.Triplet t = pmc.getTriplet(j);
          if (t.bId == 0x6C && t.data.length >= 9) {
            final byte[] staticData = new byte[8];
            System.arraycopy(t.data, 1, staticData, 0, 8);
            String name = null;
            try {
              name = CpConvert.getConv(parent.getBPG().getCodePage()).toString(staticData);
            } catch (final UnsupportedEncodingException e) {
              if (log.isErrorEnabled()) {
                log.error(ModcaLogMessages.UNKNOWN_ENCODING, e);
              }
            }
            if (name != null) {
              overlay.add(name);
            }
          }
        }
      }

      // MMO names are added only for ids gathered from the MMC range, after the PMC names and in
      // HashMap key order rather than file order.
      if (hasMMO) {
        for (final Iterator<Integer> iterator = mmoMap.keySet().iterator(); iterator.hasNext();) {
          final Integer mapId = iterator.next();
          if (archFids.contains(mapId)) {
            final byte[] staticData = mmoMap.get(mapId);
            String name = null;
            try {
              name = CpConvert.getConv(parent.getBPG().getCodePage()).toString(staticData);
            } catch (final UnsupportedEncodingException e) {
              if (log.isErrorEnabled()) {
                log.error(ModcaLogMessages.UNKNOWN_ENCODING, e);
              }
            }

            if (name != null) {
              overlay.add(name);
            }
          }
        }
      }
    }

    return overlay;
  }

  private ModcaContainer createOverlay(final ModcaPageSegment mps,
      final ModcaFontFactory fontFactory, final String overlayName) throws JadiceException {
    // The key depends only on the overlay name, so one name looked up for the same page maps to
    // the same cache entry.
    final String CM_KEY = "ModcaContainer[BMO:" + overlayName + "]";

    ModcaContainer obj = (ModcaContainer) ModcaCacheManager.get(mps, CM_KEY);

    if (obj == null) {
      // A BMO struct made here with 8 zero data bytes carries the overlay name into
      // ModcaContainerOverlay.
      final ModcaStruct bmoStruct = ModcaStruct.create(null, MODCAConstants.BMO, new byte[] {
          0, 0, 0, 0, 0, 0, 0, 0 });
      bmoStruct.setName(overlayName);
      obj = new ModcaContainerOverlay(bmoStruct, mps, fontFactory);

      ModcaCacheManager.put(mps.getCacheOwner(), obj, CM_KEY, 10000);
    }

    return obj;
  }

  /**
   * Reads the sizes from two 3-byte fields at bytes 6 and 9. If that throws, only the resolution
   * is set. If either size is 0, neither size nor resolution changes.
   */
  private void parseMDD(final ModcaStruct mdd) {
    int sizeX = 0;
    int sizeY = 0;

    try {
      sizeX = mdd.getInt(6, 3);
      sizeY = mdd.getInt(9, 3);
    } catch (final Exception e) {
      // MDD without size fields: only the resolution is read
      if (log.isErrorEnabled()) {
        log.error(ModcaLogMessages.MODCAMEDIUMMAP_ERROR_PARSING_MDD_STRUCTURE);
      }
      resolution = new Dimension();

      int res = mdd.getInt(2, 2);
      // Adding 500 before dividing by 1000 rounds to the nearest value. Example: res 2400 gives
      // 240 when the flag is 0, and (500 + 609600) / 1000 = 610 otherwise.
      resolution.width = mdd.getInt(0, 1) == 0 ? res / 10 : (500 + 254 * res) / 1000;
      // Height uses unit flag byte 1 and value bytes 4 to 5, just as width uses byte 0 and bytes 2
      // to 3.
      res = mdd.getInt(4, 2);
      resolution.height = mdd.getInt(1, 1) == 0 ? res / 10 : (500 + 254 * res) / 1000;

      return;
    }

    if (sizeX != 0 && sizeY != 0) {
      resolution = new Dimension();
      size = new Dimension();

      int res = mdd.getInt(2, 2);
      resolution.width = mdd.getInt(0, 1) == 0 ? res / 10 : (500 + 254 * res) / 1000;
      res = mdd.getInt(4, 2);
      resolution.height = mdd.getInt(1, 1) == 0 ? res / 10 : (500 + 254 * res) / 1000;

      size.width = sizeX;
      size.height = sizeY;
    }
  }

  Point getOffset() {
    return offset;
  }

  @Override
  public String toString() {
    return "ModcaMediumMap[" + mediumMapName + "]";
  }

  public String getMediumMapName() {
    return mediumMapName;
  }

  /**
   * Uses the same cycling page index as getOverlayName but looks it up in mmcMap directly, with no
   * MCC range and no BPG triplet. Example: MMC entry [3, 9, 4, 11] and recID 4 return 11; no match
   * returns null.
   */
  public Integer getMMC_IdValue(final ModcaPageSegment parent, final int recID)
      throws JadiceException {
    if (mccMap.isEmpty()) {
      return null;
    }
    final int pageIdx = parent.getMediumMapPageIndex() % mccMap.size() + 1;

    final int[] mmcData = mmcMap.get(pageIdx);
    if (mmcData == null) {
      return null;
    }

    for (int i = 0; i < mmcData.length; i += 2) {
      if (mmcData[i] == recID) {
        return mmcData[i + 1];
      }
    }

    return null;
  }

  public boolean isInitialized() {
    return initialized;
  }

}
