/*
 * Describes one lookup by name, type and optional fallback name, and owns a fresh loader sequence
 * in which the loaders tried for this lookup are recorded.
 */
package com.belsatro.jadice.format.modca.internal.resource;

import com.belsatro.jadice.format.modca.resource.ResourceLoader;

public class ResourceRequest {

  private String resourceName;
  private ResourceLoader.Type type;
  private String fallbackResourceName;
  private ResourceLoaderSequence sequence;

  public ResourceRequest(String n, ResourceLoader.Type t) {
    sequence = new ResourceLoaderSequence();
    resourceName = n;
    type = t;
  }

  public ResourceRequest(String n, ResourceLoader.Type t, String fB) {
    sequence = new ResourceLoaderSequence();
    resourceName = n;
    type = t;
    fallbackResourceName = fB;
  }

  /**
   * Names are stored as given but trimmed on each read, so " FONT1 " is returned as "FONT1", while
   * toString shows the stored form.
   */
  public String getResourceName() {
    return resourceName.trim();
  }

  public ResourceLoader.Type getType() {
    return type;
  }

  public String getFallbackResourceName() {
    return fallbackResourceName.trim();
  }

  public ResourceLoaderSequence getResourceLoaderSequence() {
    return sequence;
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("ResourceName='").append(resourceName).append("' Type='").append(type).append("'");
    sb.append("[").append(super.toString()).append("]");
    return sb.toString();
    
  }

}
