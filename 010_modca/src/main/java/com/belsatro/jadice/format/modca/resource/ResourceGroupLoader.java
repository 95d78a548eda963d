/*
 * Indexes the resource objects in MO:DCA resource-group data by name and type, and hands each one
 * back as a byte stream. Input comes from the constructor, addStream, addFile or addUrl, and all
 * of it passes through parseStream. parseStream reads top-level structures one at a time and
 * passes each to parseStructure. parseStructure files single resources directly into one
 * name-keyed map per kind, descends into groups and resources, and rebuilds form and data maps as
 * standalone objects. getResourceStream picks the map for the requested type and re-serializes the
 * stored structure through createInputStream.
 */
package com.belsatro.jadice.format.modca.resource;

import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is a resource loader for resources stored in resource groups. A
 * resource group is a MODCA structure which wraps all kinds of resources (form
 * maps, overlays, ...). Its structure is defined in the MODCA specification.
 */
public class ResourceGroupLoader implements ResourceLoader, Serializable {

  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(ResourceGroupLoader.class);

  private static final long serialVersionUID = -4422998548890377733L;

  /**
   * Optionally log not found resource.
   */
  public static boolean logNotfounds = false;

  // Descriptions of the MODCA resource structures.
  private static final String DESCRIPTION_OVERLAY = "Overlay";

  private static final String DESCRIPTION_PAGESEGMENT = "Page Segment";

  private static final String DESCRIPTION_FORMAP = "Form Definition";

  private static final String DESCRIPTION_CHARSET = "Characterset";

  private static final String DESCRIPTION_CODEPAGE = "Codepage";

  private static final String DESCRIPTION_CODEDFONT = "Coded Font";

  private static final String DESCRIPTION_OBJECTCONTAINER = "Object Container";

  private static final String DESCRIPTION_DATAMAP = "Data Map";

  /**
   * Each map is keyed by a trimmed name, and put replaces an existing entry, so when a name occurs
   * twice in the input the last structure read wins.
   */
  private final HashMap<String, ModcaStruct> resBFN = new HashMap<>();

  private final HashMap<String, ModcaStruct> resBCP = new HashMap<>();

  private final HashMap<String, ModcaStruct> resBCF = new HashMap<>();

  private final HashMap<String, ModcaStruct> resBFM = new HashMap<>();

  private final HashMap<String, ModcaStruct> resBMO = new HashMap<>();

  private final HashMap<String, ModcaStruct> resBPS = new HashMap<>();

  private final HashMap<String, ModcaStruct> resBOC = new HashMap<>();

  private final HashMap<String, ModcaStruct> resBDM = new HashMap<>();

  /**
   * Starts with empty maps; resources become available only after addStream, addFile or addUrl.
   */
  public ResourceGroupLoader() {
    // nothing to do
  }

  /**
   * Parses the whole stream at once and closes it; parse errors are logged, not thrown, so a
   * damaged stream leaves whatever was read before the error.
   */
  public ResourceGroupLoader(InputStream resourceGroupStream) {
    parseStream(resourceGroupStream);
  }

  @Override
  public InputStream getResourceStream(String name, ResourceLoader.Type type) throws IOException {
    // Both stay null for a type with no branch below, such as ResourceGroup, so that lookup always
    // takes the not-found path with a null description.
    ModcaStruct resourceStruct = null;
    String description = null;

    if (type.equals(ResourceLoader.Type.FormMap)) {
      // Trimming the query matches the trimmed keys stored during parsing, so "FM1    " and "FM1"
      // find the same entry; name must not be null.
      resourceStruct = resBFM.get(name.trim());
      description = DESCRIPTION_FORMAP;
    }
    else if (type.equals(ResourceLoader.Type.Overlay)) {
      resourceStruct = resBMO.get(name.trim());
      description = DESCRIPTION_OVERLAY;
    }
    else if (type.equals(ResourceLoader.Type.PageSegment)) {
      resourceStruct = resBPS.get(name.trim());
      description = DESCRIPTION_PAGESEGMENT;
    }
    else if (type.equals(ResourceLoader.Type.CharacterSet)) {
      resourceStruct = resBFN.get(name.trim());
      description = DESCRIPTION_CHARSET;
    }
    else if (type.equals(ResourceLoader.Type.CodePage)) {
      resourceStruct = resBCP.get(name.trim());
      description = DESCRIPTION_CODEPAGE;
    }
    else if (type.equals(ResourceLoader.Type.CodedFont)) {
      resourceStruct = resBCF.get(name.trim());
      description = DESCRIPTION_CODEDFONT;
    }
    else if (type.equals(ResourceLoader.Type.ObjectContainer)) {
      resourceStruct = resBOC.get(name.trim());
      description = DESCRIPTION_OBJECTCONTAINER;
    }
    else if (type.equals(ResourceLoader.Type.DataMap)) {
      resourceStruct = resBDM.get(name.trim());
      description = DESCRIPTION_DATAMAP;
    }

    if (resourceStruct != null) {
      return createInputStream(resourceStruct, name, description);
    }
    else {
      // The warning is opt-in through the static flag shared by every instance; returning null
      // lets a ResourceMultiLoader go on to its next loader.
      if (logNotfounds && log.isWarnEnabled()) {
        log.warn(ModcaLogMessages.RESOURCEGROUPLOADER_RESOURCE_STREAM_NOT_FOUND, new Object[]{description, name});
      }

      return null;
    }
  }

  private InputStream createInputStream(ModcaStruct resourceStruct, String resourceName, String description) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // Serializing into a new buffer on every call gives each caller an independent stream
      // positioned at the start of the stored structure.
      resourceStruct.saveStruct(bos, true);
      final byte[] ba = bos.toByteArray();
      bos.close();

      if (log.isDebugEnabled()) {
        log.debug(description + " [" + resourceName + "] found (" + ba.length + " bytes).");
      }

      return new ByteArrayInputStream(ba);
    } catch (IOException ioe) {

      // A serialization failure looks to the caller exactly like a missing resource: it is logged
      // and null is returned.
      log.error(ModcaLogMessages.CANT_PARSE_RESOURCE, ioe, new Object[]{description, resourceName});

      return null;
    }
  }

  private void parseStructure(ModcaStruct resourceStructure) {

    // Codes without a case are skipped silently. Single resources are filed under their own
    // trimmed name, BPM and BFM are split into separate maps, BRG recurses and BRS passes its own
    // name down.
    switch (resourceStructure.getCode()) {
    case MODCAConstants.BFN:
      addBFN(resourceStructure, resourceStructure.getName().trim());
      break;
    case MODCAConstants.BCP:
      addBCP(resourceStructure, resourceStructure.getName().trim());
      break;
    case MODCAConstants.BCF:
      addBCF(resourceStructure, resourceStructure.getName().trim());
      break;
    case MODCAConstants.BOC:
      addBOC(resourceStructure, resourceStructure.getName().trim());
      break;
    case MODCAConstants.BMO:
      addBMO(resourceStructure, resourceStructure.getName().trim());
      break;
    case MODCAConstants.BPS:
      addBPS(resourceStructure, resourceStructure.getName().trim());
      break;
    case MODCAConstants.BPM:
      parseBPM(resourceStructure);
      break;
    case MODCAConstants.BFM:
      parseBFM(resourceStructure);
      break;
    case MODCAConstants.BRG:
      parseBRG(resourceStructure);
      break;
    case MODCAConstants.BRS:
      parseBR(resourceStructure);
      break;
    }
  }

  private void parseStream(InputStream in) {
    ModcaStruct resourceStructure = null;

    try {
      try {
        // The loop ends only through an exception: EOFException at the end of the input, or
        // another IOException, which is logged below and leaves all entries parsed so far in
        // place.
        while (true) {
          // A null parent reads one top-level structure. loadChildren must run before
          // parseStructure because every parse step works on getChildren.
          resourceStructure = ModcaStruct.loadStruct(null, in);
          resourceStructure.loadChildren(in);

          parseStructure(resourceStructure);
        }
      }
      catch (EOFException eof) {
        // as usual...
      }
      finally {
        // Closes the stream on every path, including a stream the caller passed to addStream or
        // the constructor.
        in.close();
      }
    } catch (IOException e) {
      if (log.isErrorEnabled()) {
        log.error(ModcaLogMessages.RESOURCEGROUPLOADER_ERROR_PARSING_RESOURCE_OBJECT, e);
      }
    }
    finally {
      in = null;
    }
  }

  /**
   * Character sets, code pages and coded fonts are registered only under the given name, unlike
   * overlays, object containers and page segments.
   */
  private void addBFN(ModcaStruct resourceStructure, String name) {
    resBFN.put(name, resourceStructure);
  }

  private void addBCP(ModcaStruct resourceStructure, String name) {
    resBCP.put(name, resourceStructure);
  }

  private void addBCF(ModcaStruct resourceStructure, String name) {
    resBCF.put(name, resourceStructure);
  }

  private void addBMO(ModcaStruct resourceStructure, String name) {
    resBMO.put(name, resourceStructure);

    // add the same resource using its internal name
    if (resourceStructure.getName() != null) {
      // From parseBR, name is the enclosing BRS name, so this second put also makes the overlay
      // findable under its own name; from parseStructure both keys are equal and this put repeats
      // the first.
      resBMO.put(resourceStructure.getName().trim(), resourceStructure);
    }
  }

  private void addBOC(ModcaStruct resourceStructure, String name) {
    resBOC.put(name, resourceStructure);

    // add the same resource using its internal name
    if (resourceStructure.getName() != null) {
      resBOC.put(resourceStructure.getName().trim(), resourceStructure);
    }
  }

  private void addBPS(ModcaStruct resourceStructure, String name) {
    resBPS.put(name, resourceStructure);

    // add the same resource using its internal name
    if (resourceStructure.getName() != null) {
      resBPS.put(resourceStructure.getName().trim(), resourceStructure);
    }
  }

  private void parseBR(ModcaStruct resourceStructure) {
    // The BRS name keys every directly contained single resource; for example, a BRS named "R1"
    // wrapping a BMO named "O1" makes the overlay findable as both "R1" and "O1".
    final String resourceName = resourceStructure.getName().trim();
    final List<ModcaStruct> children = resourceStructure.getChildren();

    // Nested BFM and BPM children use their own map names instead; children with other codes,
    // including a nested BRG, are ignored here.
    for (ModcaStruct childStruct : children) {
      switch (childStruct.getCode()) {
      case MODCAConstants.BFN:
        addBFN(childStruct, resourceName);
        break;
      case MODCAConstants.BCP:
        addBCP(childStruct, resourceName);
        break;
      case MODCAConstants.BCF:
        addBCF(childStruct, resourceName);
        break;
      case MODCAConstants.BMO:
        addBMO(childStruct, resourceName);
        break;
      case MODCAConstants.BOC:
        addBOC(childStruct, resourceName);
        break;
      case MODCAConstants.BPS:
        addBPS(childStruct, resourceName);
        break;
      case MODCAConstants.BFM:
        parseBFM(childStruct);
        break;
      case MODCAConstants.BPM:
        parseBPM(childStruct);
        break;
      }
    }
  }

  private void parseBRG(ModcaStruct resourceStructure) {
    final List<ModcaStruct> children = resourceStructure.getChildren();

    for (ModcaStruct childStruct : children) {
      // Recursing through parseStructure handles groups nested in groups and resources inside
      // groups.
      parseStructure(childStruct);
    }
  }

  /**
   * Each BMM child becomes its own form definition, keyed by that child's name, not the BFM's.
   * It holds the BFM's data, the last BDG seen before it, the map, and an empty EFM. A BDG
   * that comes after a map is not included in that map.
   */
  private void parseBFM(ModcaStruct resourceStructure) {
    ModcaStruct bfmDescriptor = null;

    final List<ModcaStruct> children = resourceStructure.getChildren();

    for (ModcaStruct childStruct : children) {
      switch (childStruct.getCode()) {
      case MODCAConstants.BDG:
        // The descriptor is kept across maps, so two BMMs that follow one BDG both receive it.
        bfmDescriptor = childStruct;
        break;
      case MODCAConstants.BMM:
        // Each form definition is a new BFM structure that carries the outer BFM's data.
        ModcaStruct formDefinition = ModcaStruct.create(null, MODCAConstants.BFM, resourceStructure.getData());

        if (bfmDescriptor != null) {
          // The descriptor is rebuilt as a new BDG with its data and its children re-added,
          // instead of the original structure being attached.
          ModcaStruct fdd = ModcaStruct.create(null, MODCAConstants.BDG, bfmDescriptor.getData());

          for (ModcaStruct descriptorChild : bfmDescriptor.getChildren()) {
            fdd.addChild(descriptorChild);
          }

          formDefinition.addChild(fdd);
        }

        ModcaStruct fdm = ModcaStruct.create(null, MODCAConstants.BMM, childStruct.getData());

        for (ModcaStruct map : childStruct.getChildren()) {
          fdm.addChild(map);
        }

        formDefinition.addChild(fdm);
        // A closing EFM with no data follows the map.
        formDefinition.addChild(ModcaStruct.create(null, MODCAConstants.EFM, null));

        // store it
        String resourceName = childStruct.getName().trim();
        // A later BMM with the same name replaces this entry.
        resBFM.put(resourceName, formDefinition);
        break;
      }
    }
  }

  /**
   * Each BDM child becomes a data map under its own name. It holds every CCP seen before it,
   * in input order. For example, children CCP, BDM, CCP, BDM give the first map one CCP
   * and the second map two.
   */
  private void parseBPM(ModcaStruct resourceStructure) {
    final List<ModcaStruct> children = resourceStructure.getChildren();
    // the buffered DOC structures are added to every data map built below
    final List<ModcaStruct> docList = new ArrayList<>();

    for (ModcaStruct childStruct : children) {
      switch (childStruct.getCode()) {
      case MODCAConstants.CCP:
        // Collected CCPs are never cleared, so each data map also receives every CCP that came
        // before earlier maps.
        docList.add(childStruct);
        break;
      case MODCAConstants.BDM:
        // The wrapper uses the BPM code and the outer data, which matches Type.DataMap, whose
        // related field code is BPM.
        ModcaStruct bdm = ModcaStruct.create(null, MODCAConstants.BPM, resourceStructure.getData());

        for (ModcaStruct doc : docList) {
          bdm.addChild(doc);
        }

        ModcaStruct mdd = ModcaStruct.create(null, MODCAConstants.BDM, childStruct.getData());

        for (ModcaStruct mm : childStruct.getChildren()) {
          mdd.addChild(mm);
        }

        bdm.addChild(mdd);
        bdm.addChild(ModcaStruct.create(null, MODCAConstants.EPM, null));

        // store it
        String resourceName = childStruct.getName().trim();
        // Keyed by the BDM's name; a later BDM with the same name replaces this entry.
        resBDM.put(resourceName, bdm);
        break;
      }
    }
  }

  /**
   * 
   * Load an InputStream to the resource provider.
   * 
   */
  public void addStream(InputStream in) {
    parseStream(in);
  }

  /**
   * 
   * Load the resources in a file.
   * 
   */
  public void addFile(final String path) {
    FileInputStream fin = null;

    final File file = new File(path);

    // A missing file and a FileNotFoundException on opening both lead to the warning below rather
    // than to an exception.
    if (file.exists()) {
      try {
        fin = new FileInputStream(file);
      }
      catch (FileNotFoundException fnfe) {
        fin = null;
      }
    }

    if (fin == null) {
      if (log.isWarnEnabled()) {
        log.warn(ModcaLogMessages.RESOURCEGROUPLOADER_RESOURCE_NOT_FOUND, new Object[]{path});
      }
    }
    else {
      if (log.isDebugEnabled()) {
        log.debug("Resource \"" + path + "\" found.");
      }

      // parseStream closes fin when it finishes or fails.
      parseStream(fin);
    }

    fin = null;
  }

  /**
   * 
   * Load resources from an URL.
   *
   */
  public void addUrl(String url) {
    InputStream in = null;

    try {
      // A malformed URL string raises MalformedURLException, which is an IOException, so it is
      // reported as not found like an unreachable address.
      final URL resourceUrl = new URL(url);
      in = resourceUrl.openStream();
    }
    catch (IOException ioe) {
      in = null;
    }

    if (in == null) {
      if (log.isWarnEnabled()) {
        log.warn(ModcaLogMessages.RESOURCEGROUPLOADER_RESOURCE_NOT_FOUND, new Object[]{url});
      }
    }
    else {
      if (log.isDebugEnabled()) {
        log.debug("Resource \"" + url + "\" found.");
      }

      parseStream(in);
    }

    in = null;
  }

  @Override
  public String toString() {
    return "ResourceGroupLoader";
  }

  /**
   * The flag is static, so toggling it affects not-found logging in every instance.
   */
  public static boolean isLogNotfounds() {
    return logNotfounds;
  }

  public static void setLogNotfounds(boolean logNotfounds) {
    ResourceGroupLoader.logNotfounds = logNotfounds;
  }
}
