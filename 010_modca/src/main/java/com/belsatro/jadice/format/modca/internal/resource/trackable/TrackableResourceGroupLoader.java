/*
 * Indexes MO:DCA resource objects read from a resource group so they can be served by type and
 * name. Adding a parameter drives the parsing. A file location is read struct by struct until end
 * of stream, and a node specifier contributes one loaded structure. Each structure is dispatched
 * by its structured field code into one of eight per-type maps, and wrappers such as resource
 * groups are unpacked on the way. A lookup picks the map for the requested type, records this
 * loader in the request, and returns a freshly serialized byte stream of the match, or null.
 */
package com.belsatro.jadice.format.modca.internal.resource.trackable;

import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.jadice.format.modca.internal.resource.ResourceRequest;
import com.belsatro.jadice.format.modca.internal.resource.parameter.Parameter;
import com.belsatro.jadice.format.modca.internal.resource.parameter.ParameterFileLocation;
import com.belsatro.jadice.format.modca.internal.resource.parameter.ParameterNodeSpecifier;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;
import com.belsatro.util.base.collections.AbstractListInterceptor;
import com.belsatro.util.base.collections.AbstractListObserver;
import com.belsatro.util.base.collections.InterceptableList;
import com.belsatro.util.base.collections.ObservableList;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackableResourceGroupLoader extends TrackableResourceLoader {

  private static final QualifiedLogger log = LoggerFactory
          .getQualifiedLogger(TrackableResourceGroupLoader.class);

  private static final String DESCRIPTION_OVERLAY = "Overlay";
  private static final String DESCRIPTION_PAGESEGMENT = "Page Segment";
  private static final String DESCRIPTION_FORMAP = "Form Definition";
  private static final String DESCRIPTION_CHARSET = "Characterset";
  private static final String DESCRIPTION_CODEPAGE = "Codepage";
  private static final String DESCRIPTION_CODEDFONT = "Coded Font";
  private static final String DESCRIPTION_OBJECTCONTAINER = "Object Container";
  private static final String DESCRIPTION_DATAMAP = "Data Map";

  /**
   * Keys are trimmed names, and a later put under the same key replaces the earlier object.
   * getResourceStream maps request types to these maps: BFN holds character sets, BCP code pages,
   * BCF coded fonts, BFM form maps, BMO overlays, BPS page segments, BOC object containers and BDM
   * data maps.
   */
  private final HashMap<String, ModcaStruct> resBFN = new HashMap<String, ModcaStruct>();
  private final HashMap<String, ModcaStruct> resBCP = new HashMap<String, ModcaStruct>();
  private final HashMap<String, ModcaStruct> resBCF = new HashMap<String, ModcaStruct>();
  private final HashMap<String, ModcaStruct> resBFM = new HashMap<String, ModcaStruct>();
  private final HashMap<String, ModcaStruct> resBMO = new HashMap<String, ModcaStruct>();
  private final HashMap<String, ModcaStruct> resBPS = new HashMap<String, ModcaStruct>();
  private final HashMap<String, ModcaStruct> resBOC = new HashMap<String, ModcaStruct>();
  private final HashMap<String, ModcaStruct> resBDM = new HashMap<String, ModcaStruct>();

  public TrackableResourceGroupLoader() {
    super();

    description = "External resource group loader";

    // The parameter list is observed, so adding or removing a parameter triggers parsing or
    // clearing. Because it is backed by a CopyOnWriteArrayList, the toArray call in
    // getResourceStream sees a consistent snapshot.
    parameters = new InterceptableList<Parameter>(new ObservableList<Parameter>(
            new CopyOnWriteArrayList<Parameter>(), new AbstractListObserver<Parameter>() {

      @Override
      public void elementAdded(final int index, final Parameter element) {
        // A file location replaces the whole index, because parseStream clears every map before
        // reading.
        if (element instanceof ParameterFileLocation) {
          InputStream in = null;
          try {
            in = ((ParameterFileLocation) element).getFileInputStream();
            parseStream(in);
          } catch (final Throwable e) {
            log.error(ModcaLogMessages.RESOURCEGROUPLOADER_ERROR_PARSING_RESOURCE_OBJECT, e);
          }
        } else if (element instanceof ParameterNodeSpecifier) {
          // A node specifier adds its entries on top of the existing ones without clearing them,
          // unlike a file location.
          final ModcaStruct resourceGroup = ((ParameterNodeSpecifier) element).getNodeSpecifier()
                  .loadStructure(true);
          parseStructure(resourceGroup);
        } else {
          // Other parameter kinds are accepted into the list but index nothing.
          log.debug("Unsupported parameter added: " + element.getClass().getName());
        }
      }

      @Override
      public void elementRemoved(final int index, final Parameter element) {
        // Removing either kind of parameter empties all eight maps. This also drops entries that
        // came from parameters still in the list.
        if (element instanceof ParameterFileLocation) {
          TrackableResourceGroupLoader.this.clear();
        } else if (element instanceof ParameterNodeSpecifier) {
          TrackableResourceGroupLoader.this.clear();
        }
      }
    }), new AbstractListInterceptor<Parameter>() {
    });
  }

  @Override
  public InputStream getResourceStream(final ResourceRequest request) throws IOException {
    ModcaStruct resourceObject = null;
    String description = null;

    // If the type matches no branch, for example Type.ResourceGroup, resourceObject stays null and
    // the method returns null.
    Type type = request.getType();
    String resourceName = request.getResourceName();

    if (type.equals(ResourceLoader.Type.FormMap)) {
      resourceObject = resBFM.get(resourceName.trim());
      description = DESCRIPTION_FORMAP;
    } else if (type.equals(Type.Overlay)) {
      resourceObject = resBMO.get(resourceName.trim());
      description = DESCRIPTION_OVERLAY;
    } else if (type.equals(Type.PageSegment)) {
      resourceObject = resBPS.get(resourceName.trim());
      description = DESCRIPTION_PAGESEGMENT;
    } else if (type.equals(Type.CharacterSet)) {
      resourceObject = resBFN.get(resourceName.trim());
      description = DESCRIPTION_CHARSET;
    } else if (type.equals(Type.CodePage)) {
      resourceObject = resBCP.get(resourceName.trim());
      description = DESCRIPTION_CODEPAGE;
    } else if (type.equals(Type.CodedFont)) {
      resourceObject = resBCF.get(resourceName.trim());
      description = DESCRIPTION_CODEDFONT;
    } else if (type.equals(Type.ObjectContainer)) {
      resourceObject = resBOC.get(resourceName.trim());
      description = DESCRIPTION_OBJECTCONTAINER;
    } else if (type.equals(Type.DataMap)) {
      resourceObject = resBDM.get(resourceName.trim());
      description = DESCRIPTION_DATAMAP;
    }

    // This loader is recorded in the request's loader sequence with a snapshot of its parameters
    // whether or not the lookup succeeds. The request therefore lists every loader that was
    // consulted.
    final Parameter[] parameterArray = new Parameter[parameters.size()];
    request.getResourceLoaderSequence().add(this, parameters.toArray(parameterArray));

    // Each successful lookup serializes the stored struct again, so callers never share a stream.
    if (resourceObject != null) {
      return createInputStream(resourceObject, resourceName, description);
    }
    return null;
  }

  /**
   * Serializes the whole struct tree with saveStruct(bout, true) into memory and wraps the bytes
   * in a new stream. On an IOException the error is logged and null is returned, which the caller
   * passes on exactly like a miss.
   */
  private InputStream createInputStream(final ModcaStruct resourceObject, final String resourceName,
          final String description) {
    InputStream in = null;
    try {
      final ByteArrayOutputStream bout = new ByteArrayOutputStream();

      resourceObject.saveStruct(bout, true);
      byte[] bytes = bout.toByteArray();
      bout.close();
      if (log.isDebugEnabled()) {
        log.debug(description + " [" + resourceName + "] found (" + bytes.length + " bytes).");
      }
      in = new ByteArrayInputStream(bytes);

    } catch (final IOException e) {
      log.error(ModcaLogMessages.CANT_PARSE_RESOURCE, e, description, resourceName);
    }

    return in;
  }

  // dispatches on the structured field code of the given structure
  private void parseStructure(final ModcaStruct resourceGroup) {
    // Any code without a case below is skipped without logging. A BRG recurses, a BRS registers
    // its children under its own name, and BFM and BPM are split into one entry per contained map.
    switch (resourceGroup.getCode()) {
      case MODCAConstants.BRG:
        parseBRG(resourceGroup);
        break;
      case MODCAConstants.BPS:
        // A top-level object is keyed by its own trimmed name. For page segments, overlays and
        // object containers, the second put in the add method therefore writes the same key again.
        addBPS(resourceGroup, resourceGroup.getName().trim());
        break;
      case MODCAConstants.BMO:
        addBMO(resourceGroup, resourceGroup.getName().trim());
        break;
      case MODCAConstants.BRS:
        parseBR(resourceGroup);
        break;
      case MODCAConstants.BFN:
        addBFN(resourceGroup, resourceGroup.getName().trim());
        break;
      case MODCAConstants.BCF:
        addBCF(resourceGroup, resourceGroup.getName().trim());
        break;
      case MODCAConstants.BCP:
        addBCP(resourceGroup, resourceGroup.getName().trim());
        break;
      case MODCAConstants.BFM:
        parseBFM(resourceGroup);
        break;
      case MODCAConstants.BPM:
        parseBPM(resourceGroup);
        break;
      case MODCAConstants.BOC:
        addBOC(resourceGroup, resourceGroup.getName().trim());
        break;
    }
  }

  /**
   * Reads structs one after another, loading each child tree before dispatch. The loop ends only
   * through an exception: an EOFException is the normal end, any other IOException is logged. The
   * stream is closed in the finally block in both cases, and entries indexed before an error
   * remain.
   */
  private void parseStream(final InputStream fin) {
    ModcaStruct resourceObject;

    clear();

    try {
      try {
        while (true) {
          resourceObject = ModcaStruct.loadStruct(null, fin);
          resourceObject.loadChildren(fin);
          parseStructure(resourceObject);
        }
      } catch (final EOFException e) {
        // end of stream reached
      } finally {
        fin.close();
      }
    } catch (final IOException e) {
      log.error(ModcaLogMessages.RESOURCEGROUPLOADER_ERROR_PARSING_RESOURCE_OBJECT, e);
    }
  }

  /**
   * Character sets, code pages and coded fonts are stored only under the given key. One found
   * inside a BRS is therefore reachable by the BRS name alone.
   */
  private void addBFN(final ModcaStruct fontResource, final String key) {
    resBFN.put(key, fontResource);
  }

  private void addBCP(final ModcaStruct cpResource, final String key) {
    resBCP.put(key, cpResource);
  }

  private void addBCF(final ModcaStruct cfResource, final String key) {
    resBCF.put(key, cfResource);
  }

  /**
   * Overlays are stored under the given key and also under their own trimmed name. For example, a
   * BRS named "O1" wrapping a BMO named "OVL" yields the two keys "O1" and "OVL" for the same
   * object.
   */
  private void addBMO(final ModcaStruct movResource, final String key) {
    resBMO.put(key, movResource);
    if (movResource.getName() != null) {
      resBMO.put(movResource.getName().trim(), movResource);
    }
  }

  /**
   * Same double keying as addBMO, here for object containers.
   */
  private void addBOC(final ModcaStruct ocResource, final String key) {
    resBOC.put(key, ocResource);
    if (ocResource.getName() != null) {
      resBOC.put(ocResource.getName().trim(), ocResource);
    }
  }

  /**
   * Same double keying as addBMO, here for page segments.
   */
  private void addBPS(final ModcaStruct pdsResource, final String key) {
    resBPS.put(key, pdsResource);
    if (pdsResource.getName() != null) {
      resBPS.put(pdsResource.getName().trim(), pdsResource);
    }
  }

  /**
   * Every child of the same kind shares the wrapper's name as key, so the last such child wins.
   * BPM and BFM children ignore groupName and are keyed by their inner map names.
   */
  private void parseBR(final ModcaStruct resource) {
    final String groupName = resource.getName().trim();
    for (final ModcaStruct resourceObject : resource.getChildren()) {
      switch (resourceObject.getCode()) {
        case MODCAConstants.BPS:
          addBPS(resourceObject, groupName);
          break;
        case MODCAConstants.BMO:
          addBMO(resourceObject, groupName);
          break;
        case MODCAConstants.BCF:
          addBCF(resourceObject, groupName);
          break;
        case MODCAConstants.BCP:
          addBCP(resourceObject, groupName);
          break;
        case MODCAConstants.BFN:
          addBFN(resourceObject, groupName);
          break;
        case MODCAConstants.BPM:
          parseBPM(resourceObject);
          break;
        case MODCAConstants.BFM:
          parseBFM(resourceObject);
          break;
        case MODCAConstants.BOC:
          addBOC(resourceObject, groupName);
          break;
      }
    }
  }

  /**
   * Goes through parseStructure for each child, so nested groups and nested BRS wrappers are
   * unpacked at any depth.
   */
  private void parseBRG(final ModcaStruct resourceGroup) {
    for (final ModcaStruct resource : resourceGroup.getChildren()) {
      parseStructure(resource);
    }
  }

  /**
   * Each BMM child becomes a standalone form map, stored in resBFM under that child's trimmed
   * name. It contains a copy of the outer header, the latest BDG child seen before it, the child
   * itself, and a closing EFM struct. Child order matters: a BDG that comes after a BMM is
   * not included in that map.
   */
  private void parseBFM(final ModcaStruct formMap) {
    String formMapName;
    ModcaStruct bfmbResourceObject = null;

    for (final ModcaStruct resourceObject : formMap.getChildren()) {
      switch (resourceObject.getCode()) {
        case MODCAConstants.BDG:
          bfmbResourceObject = resourceObject;
          break;
        case MODCAConstants.BMM:
          // The new map's header reuses the outer BFM's data, so every split map carries the same
          // form map header.
          final ModcaStruct newFormMap = ModcaStruct.create(null, MODCAConstants.BFM, formMap.getData());
          ModcaStruct child;
          if (bfmbResourceObject != null) {
            // A new BDG struct is built from the remembered one's data, and its children are
            // attached one by one.
            child = ModcaStruct.create(null, MODCAConstants.BDG, bfmbResourceObject.getData());
            for (final ModcaStruct bfmbChild : bfmbResourceObject.getChildren()) {
              child.addChild(bfmbChild);
            }
            newFormMap.addChild(child);
          }

          child = ModcaStruct.create(null, MODCAConstants.BMM, resourceObject.getData());
          for (final ModcaStruct bmcoChild : resourceObject.getChildren()) {
            child.addChild(bmcoChild);
          }
          newFormMap.addChild(child);
          // An EFM with null data closes the standalone map so it serializes as a complete form
          // map.
          child = ModcaStruct.create(null, MODCAConstants.EFM, null);
          newFormMap.addChild(child);

          // Example: children BDG1, BMM "A", BDG2, BMM "B" give "A" with BDG1 and "B" with BDG2. A
          // BMM placed before any BDG gets no BDG at all.
          formMapName = resourceObject.getName().trim();
          resBFM.put(formMapName, newFormMap);
          break;
        default:
      }
    }
  }

  /**
   * Each BDM child becomes a standalone data map in resBDM under its trimmed name. The CCP
   * children are accumulated and never reset, so a later data map also contains every CCP child
   * that came before it.
   */
  private void parseBPM(final ModcaStruct dataMap) {
    ModcaStruct newDataMap;
    ModcaStruct child;
    final List<ModcaStruct> mcfChildren = new ArrayList<ModcaStruct>();

    for (final ModcaStruct resourceObject : dataMap.getChildren()) {
      switch (resourceObject.getCode()) {

        case MODCAConstants.CCP:
          mcfChildren.add(resourceObject);
          break;

        case MODCAConstants.BDM:
          // Each new data map starts with a BPM header built from the outer map's data and
          // receives all CCP children collected so far.
          newDataMap = ModcaStruct.create(null, MODCAConstants.BPM, dataMap.getData());
          for (final ModcaStruct mcfChild : mcfChildren) {
            newDataMap.addChild(mcfChild);
          }

          child = ModcaStruct.create(null, MODCAConstants.BDM, resourceObject.getData());
          for (final ModcaStruct bpmChild : resourceObject.getChildren()) {
            child.addChild(bpmChild);
          }
          newDataMap.addChild(child);

          // An EPM with null data closes the standalone data map.
          child = ModcaStruct.create(null, MODCAConstants.EPM, null);
          newDataMap.addChild(child);

          // Example: children CCP1, BDM "X", CCP2, BDM "Y" give "X" with CCP1 and "Y" with CCP1
          // and CCP2. A repeated BDM name keeps only the last map.
          final String dataMapName = resourceObject.getName().trim();
          resBDM.put(dataMapName, newDataMap);
          break;

        default:
      }
    }
  }

  /**
   * Replaces the index with the contents of the given stream, which is closed afterwards. It does
   * not touch the parameter list, so no observer callbacks fire, and a parameter added later that
   * is neither a file location nor a node specifier leaves these entries in place.
   */
  public void setInputStream(final InputStream inputStream) {
    clear();
    parseStream(inputStream);
  }

  /**
   * Empties every per-type map. The parameter list is left unchanged.
   */
  private void clear() {
    resBCF.clear();
    resBCP.clear();
    resBDM.clear();
    resBFM.clear();
    resBFN.clear();
    resBMO.clear();
    resBOC.clear();
    resBPS.clear();
  }
}
