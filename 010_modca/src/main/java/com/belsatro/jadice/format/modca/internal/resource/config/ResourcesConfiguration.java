/*
 * Root of the XML document and registry of all resource maps and locations, each keyed by its tid.
 * Adding an item assigns it a new random UUID as its tid. Removing one also strips references to
 * it from every map, so callers should go through these methods rather than the raw maps. A set of
 * root map ids marks some maps and is stored as rootResourceMapId elements.
 */
package com.belsatro.jadice.format.modca.internal.resource.config;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ResourcesConfiguration {

  private Map<String, ResourceMap> resourceMaps;
  private Map<String, ResourceLocation> resourceLocations;
  private Set<String> rootResourceMapIds;

  public Map<String, ResourceMap> getResourceMaps() {
    if( resourceMaps == null )
      resourceMaps = new HashMap<String, ResourceMap>();
    return resourceMaps;
  }

  public void setResourceMaps( Map<String, ResourceMap> resourceMaps ) {
    this.resourceMaps = resourceMaps;
  }

  public String addResourceMap( final ResourceMap resourceMap ) {
    return addResourceMap( resourceMap, false );
  }

  /**
   * Overwrites any existing tid on the map with a new UUID, so adding the same object twice
   * registers it under two keys.
   */
  public String addResourceMap( final ResourceMap resourceMap, final boolean root ) {
    String tid = createTid();
    resourceMap.setTid( tid );
    getResourceMaps().put( tid, resourceMap );

    if( root ) {
      addRootResourceMapId( tid );
    }
    return tid;
  }

  /**
   * Removes the {@link ResourceMap} and all references to it from the other maps.
   *
   * @param resourceMap
   *     the {@link ResourceMap} to remove
   */
  public void removeResourceMap( final ResourceMap resourceMap ) {
    // Order matters: the map is dropped from the registry before the loop, so only the remaining
    // maps are visited, and each one drops it from its attached ids and objects.
    getResourceMaps().remove( resourceMap.getTid() );
    removeRootResourceMapId( resourceMap.getTid() );
    for( ResourceMap map : getAllResourceMaps() ) {
      map.removeResourceMap( resourceMap );
    }
  }

  public ResourceMap getResourceMap( String tid ) {
    return getResourceMaps().get( tid );
  }

  /**
   * Returns the map's live values view, so removing through it removes from the registry.
   */
  public Collection<ResourceMap> getAllResourceMaps() {
    return getResourceMaps().values();
  }

  public Map<String, ResourceLocation> getResourceLocations() {
    if( resourceLocations == null ) {
      setResourceLocations( new HashMap<String, ResourceLocation>() );
    }
    return resourceLocations;
  }

  public void setResourceLocations( Map<String, ResourceLocation> resourceLocations ) {
    this.resourceLocations = resourceLocations;
  }

  public ResourceLocation getResourceLocation( String tid ) {
    return getResourceLocations().get( tid );
  }

  public String addResourceLocation( ResourceLocation resourceLocation ) {
    String tid = createTid();
    resourceLocation.setTid( tid );
    getResourceLocations().put( tid, resourceLocation );

    return tid;
  }

  /**
   * Also removes every entry pointing at this tid from each map's location list.
   */
  public void removeResourceLocation( final String tid ) {
    getResourceLocations().remove( tid );

    for( ResourceMap concreteResourceMap : getAllResourceMaps() ) {
      concreteResourceMap.removeResourceLocation( tid );
    }

  }

  public void removeResourceLocation( final ResourceLocation resourceLocation ) {
    removeResourceLocation( resourceLocation.getTid() );
  }

  public Collection<ResourceLocation> getAllResourceLocations() {
    return getResourceLocations().values();
  }

  @XmlElement(name = "rootResourceMapId")
  public Set<String> getRootResourceMapIds() {
    if( rootResourceMapIds == null ) {
      rootResourceMapIds = new HashSet<String>();
    }
    return rootResourceMapIds;
  }

  public void setRootResourceMapIds( Set<String> resourceMapIds ) {
    this.rootResourceMapIds = resourceMapIds;
  }

  public void addRootResourceMapId( final String id ) {
    getRootResourceMapIds().add( id );
  }

  public void removeRootResourceMapId( final String id ) {
    getRootResourceMapIds().remove( id );
  }

  /**
   * Random UUID strings make collisions between tids practically impossible without keeping a
   * counter.
   */
  protected static String createTid() {
    return UUID.randomUUID().toString();
  }
}
