/*
 * Collects ReferencedResource entries for a document, keyed by resource name and type, so that
 * each resource appears once with its latest outcome. Results from other collections are merged in
 * through the static apply helpers, which do nothing when the target collection is null. The
 * entries are reported to standard error, to the log, or as metadata nodes describing the matching
 * loader and every loader tried. The whole collection can be cached under a caller-chosen key,
 * with a cost estimated by reading each found resource's content.
 */
package com.belsatro.jadice.format.modca.internal.resource;

import com.belsatro.jadice.document.io.IOUtils;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.jadice.format.modca.internal.resource.parameter.Parameter;
import com.belsatro.jadice.format.modca.internal.resource.parameter.ParameterFileExtension;
import com.belsatro.jadice.format.modca.internal.resource.parameter.ParameterFileLocation;
import com.belsatro.jadice.format.modca.internal.resource.parameter.ParameterNodeSpecifier;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;
import com.belsatro.util.mm.CacheManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class ReferencedResources {

  private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(ReferencedResources.class);

  /**
   * Map key built from a request's trimmed name and its type.
   */
  private class Key implements Comparable<Key> {

    private final String name;
    private final ResourceLoader.Type type;

    public Key(String n, ResourceLoader.Type t) {
      this.name = n;
      this.type = t;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((name == null) ? 0 : name.hashCode());
      result = prime * result + ((type == null) ? 0 : type.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;
      Key other = (Key) obj;
      if (name == null) {
        if (other.name != null) return false;
      } else if (!name.equals(other.name)) return false;
      if (type != other.type) return false;
      return true;
    }

    /**
     * TreeMap locates and orders keys through this method alone, and it compares names only, so
     * the map iterates by resource name and does not consult equals or hashCode.
     */
    @Override
    public int compareTo(Key o) {
      return name.compareTo(o.name);
    }
    
    @Override
    public String toString() {
      return getClass().getName() + "_" + name + "_" + type;
    }

  }

  /**
   * Kept sorted by Key.compareTo, so every listing below comes out in name order; a put with an
   * equal key replaces the earlier entry.
   */
  private final Map<Key,ReferencedResource> referencedResources = new TreeMap<Key,ReferencedResource>();

  public ReferencedResources() {}

  public void clear() {
    referencedResources.clear();
  }

  public Collection<ReferencedResource> getResources() {
    return referencedResources.values();
  }

  /**
   * Copies every entry of the other collection into this one; entries with the same key take the
   * other collection's value, and a null or empty argument leaves this collection unchanged.
   */
  private void applyReferencedResources(ReferencedResources otherResources) {
    if (otherResources != null && !otherResources.referencedResources.isEmpty()) {
      referencedResources.putAll(otherResources.referencedResources);
    }
  }

  /**
   * Keys the entry by its request's name and type; adding a resource already present replaces its
   * previous outcome, so the last reported result wins.
   */
  private void applyReferencedResource(ReferencedResource resource) {
    Key k = new Key(resource.getRequest().getResourceName(), resource.getRequest().getType());
    referencedResources.put(k, resource);
  }

  /**
   * Builds one text block listing each resource with its found flag and, when its loader sequence
   * has a last entry, that loader's class, description and parameters, then prints the block to
   * standard error.
   */
  public void dumpReferencedResources() {
    String output = "=== Referenced Resource List ===\n";
    for (ReferencedResource rr : referencedResources.values()) {
      output += "=== Resource: Name='" + rr.getRequest().getResourceName() + "' Type='" + rr.getRequest().getType() + "' found='"
          + rr.isFound() + "'";
      output += "\n";
      ResourceLoaderSequence.Entry lastEntry = rr.getRequest().getResourceLoaderSequence().getLastEntry();
      if (lastEntry == null) {
        System.err.println();
        continue;
      }
      output += "ResourceLoader: Class='" + lastEntry.getClassName();
      output += "' Description='" + lastEntry.getDescription();
      output += "' Parameters=[";
      for (Parameter p : lastEntry.getParameters()) {
        output += " " + p.toString();
      }
      output += "]\n";
    }
    output += "===========================";
    System.err.println(output);
  }

  /**
   * Adds one Resource node per entry, holding name, type and a State child with the found flag.
   * Found resources also get a Match-Loader node taken from the last loader entry, and every
   * resource gets the full Loader-Sequence list.
   */
  public void addReferencedResourcesToMetaData(MutableMetadataNode node) {
    try {
      for (Key k : referencedResources.keySet()) {
        ReferencedResource r = referencedResources.get(k);

        MutableMetadataNode resourceNode = node.addNode("Resource");
        resourceNode.addAttribute("name", r.getRequest().getResourceName());
        resourceNode.addAttribute("type", r.getRequest().getType());

        MutableMetadataNode stateNode = resourceNode.addNode("State");
        boolean found = r.isFound();
        stateNode.addAttribute("found", found);

        // if resource has been found - add additional information
        if (found) {
          MutableMetadataNode loaderNode = stateNode.addNode("Match-Loader");
          loaderNode.addAttribute("class", r.getRequest().getResourceLoaderSequence().getLastEntry().getClassName());
          String source = null;
          String suffix = null;
          // Later parameters overwrite earlier ones, so if both a file location and a node
          // specifier appear, whichever comes last supplies the source.
          for (Parameter p : r.getRequest().getResourceLoaderSequence().getLastEntry().getParameters()) {
            if (p instanceof ParameterFileLocation) {
              source = ((ParameterFileLocation) p).getLocation();
            }
            if (p instanceof ParameterFileExtension) {
              suffix = ((ParameterFileExtension) p).getExtension();
            }
            if (p instanceof ParameterNodeSpecifier) {
              ParameterNodeSpecifier pns = (ParameterNodeSpecifier) p;
              source = "Internal resource group (BRG offset=" + pns.getNodeSpecifier().getOffset() + ")";
            }
          }
          if (source != null) loaderNode.addAttribute("source", source);
          if (suffix != null) loaderNode.addAttribute("fileExtension", suffix);
          loaderNode.addAttribute("description", r.getRequest().getResourceLoaderSequence().getLastEntry().getDescription());
        }

        // dump the list of ResourceLoader classes that have been checked..
        r.getRequest().getResourceLoaderSequence().addResourcesSequenceToMetaData(stateNode);
      }
    } catch (Exception ex) {
      // Any exception ends the whole loop here; nodes already added for earlier resources stay in
      // the metadata tree.
      LOG.error( ModcaLogMessages.METADATA_ERROR, ex, "Error creating resource metadata node");
    }
  }

  /**
   * Global switch read by dumpLog; when false, no per-resource log lines are written.
   */
  public static boolean DUMP_LOG = true;

  public void dumpLog() {
    if ( ! DUMP_LOG ) return;
    for ( ReferencedResource rr : referencedResources.values()) {
      if ( rr.isFound()) {
        LOG.info( "Resource found: Name='"+rr.getRequest().getResourceName()+"' Type='"+rr.getRequest().getType());
      } else {
        LOG.info( "Resource not found: Name='"+rr.getRequest().getResourceName()+"' Type='"+rr.getRequest().getType());
      }
    }
  }

  /**
   * Static entry points let callers pass a possibly null result collection without checking it
   * first.
   */
  public final static void apply( ReferencedResources resultResources, ReferencedResources referencedResources ) {
    if ( resultResources != null ) {
      resultResources.applyReferencedResources(referencedResources);
    }
  }

  public static final void apply(ReferencedResources resultResources, ReferencedResource referencedResource) {
    if ( resultResources != null ) {
      resultResources.applyReferencedResource(referencedResource);
    }
  }

  /**
   * Stores the data inside the ReferenceResources instance in the cache using the specified cache key for retrieval of this object.
   * @param resources
   * @param sfOTD
   */
  public final static void storeToCache(ReferencedResources resources, Object sfOTD) {
    // Cost starts at 1024 and grows by the byte count read from each found resource, so two found
    // resources of 500 and 300 bytes give 1824. Resources whose stream is null add nothing, and if
    // copying fails only the bytes read before the error count.
    int cacheSize = 1024;
    for (ReferencedResource res : resources.getResources()) {
      if (res.isFound()) {
        // Each call opens a fresh stream through the resource's loader, so every found resource is
        // read once here just to measure it; the stream is closed in the finally block.
        InputStream stream = res.getResource();
        if (stream == null) continue;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
          IOUtils.copy( stream, bos);
        } catch (IOException e) {
          LOG.error(ModcaLogMessages.ERROR_CREATING_RESOURCE, e, res.getRequest().getResourceName());
        } finally {
          try {
            stream.close();
          } catch (IOException e) {
            // nothing more to do
          }
        }
        byte[] array = bos.toByteArray();
        cacheSize += array.length;
      }
    }
    // The class name serves as the second key part, pairing with the caller's key so
    // restoreFromCache can find the entry.
    CacheManager.getDefault().put(sfOTD, ReferencedResources.class.getName(), resources, cacheSize);
  }

  /**
   * Checks whether any ReferencedResources with the given cache key has been registered. If found and resources have been restored,
   * the method returns the resource object, else <b>null</b> is returned.
   * @param sfOTD
   * @return ReferencedResources
   */
  public final static ReferencedResources restoreFromCache(Object sfOTD) {
    // Uses the same class-name key part as storeToCache, so only collections stored there come
    // back.
    return (ReferencedResources) CacheManager.getDefault().get(sfOTD, ReferencedResources.class.getName());
  }

}
