/*
 * Records, in the order they were consulted, the loaders tried for one resource request. Each
 * Entry keeps a loader's class name, description and parameters. Callers read the last entry as
 * the loader of a found resource, and addResourcesSequenceToMetaData writes the whole list out as
 * metadata.
 */
package com.belsatro.jadice.format.modca.internal.resource;

import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.jadice.format.modca.internal.resource.parameter.Parameter;
import com.belsatro.jadice.format.modca.internal.resource.parameter.ParameterFileLocation;
import com.belsatro.jadice.format.modca.internal.resource.parameter.ParameterNodeSpecifier;
import com.belsatro.jadice.format.modca.internal.resource.trackable.TrackableResourceLoader;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class ResourceLoaderSequence {

  /**
   * Snapshot of one attempt; the parameter array passed in is stored as is, and it is empty rather
   * than null when the constructor is called with no parameters.
   */
  public class Entry {

    private final String className;
    private final String description;
    private final Parameter[] parameters;

    public Entry(String className, String description, Parameter... parameter) {
      this.className = className;
      this.description = description;
      this.parameters = parameter;
    }

    public String getClassName() {
      return className;
    }

    public String getDescription() {
      return description;
    }

    public Parameter[] getParameters() {
      return parameters;
    }

  }
  
  private final LinkedList<Entry> sequence = new LinkedList<Entry>();
  
  public ResourceLoaderSequence() {}
  
  public void add(TrackableResourceLoader resourceLoader, Parameter... parameter) {
    String loaderClassName = resourceLoader.getClass().getName();
    String description = resourceLoader.getDescription();
    Entry entry = new Entry(loaderClassName, description, parameter);
    sequence.add(entry);
  }
  
  /**
   * Trackable loaders supply their own description and have their current parameter list copied
   * into an array, so the description argument goes unused for them; other loaders are recorded
   * with the given description and no parameters.
   */
  public void add(ResourceLoader resourceLoader, String description) {
    if (resourceLoader instanceof TrackableResourceLoader) {
      TrackableResourceLoader trackable = ((TrackableResourceLoader)resourceLoader);
      add(trackable, trackable.getParameters().toArray(new Parameter[trackable.getParameters().size()]));
    } else {
      String loaderClassName = resourceLoader.getClass().getName();
      Entry entry = new Entry(loaderClassName, description);
      sequence.add(entry);
    }
  }

  /**
   * Returns null for an empty sequence instead of throwing, so callers must check the result.
   */
  public Entry getLastEntry() {
    try {
      return sequence.getLast();
    } catch ( NoSuchElementException e ) {
      return null;
    }
  }
  
  public void addResourcesSequenceToMetaData(MutableMetadataNode node) {
    MutableMetadataNode seqNode = node.addNode("Loader-Sequence");
    for (Entry e : sequence) {
      MutableMetadataNode loaderNode = seqNode.addNode("Loader");
      loaderNode.addAttribute("class", e.className);
      loaderNode.addAttribute("description", e.description);
      String source = null;
      // Only the first file location or node specifier becomes the source; the loop stops at
      // whichever of the two appears first.
      for ( Parameter p : e.getParameters()) {
        if (p instanceof ParameterFileLocation) {
          source = ((ParameterFileLocation)p).getLocation();
          break;
        }
        if (p instanceof ParameterNodeSpecifier) {
          ParameterNodeSpecifier pns = (ParameterNodeSpecifier) p;
          source = "Internal resource group (BRG offset="+pns.getNodeSpecifier().getOffset()+")";
          break;
        }
      }
      if (source != null) loaderNode.addAttribute("source", source);
    }
  }

  public boolean isEmpty() {
    return sequence.isEmpty();
  }
  
}
