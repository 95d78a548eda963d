/*
 * Describes one resource map: the resource type, name prefix and extension it covers, a validity
 * period, a mapping strategy with an optional script location, a sorted list of resource locations
 * and a set of attached child maps. Links to locations and child maps are held twice, as objects
 * for use in code and as tid strings for XML. The add and remove methods update both forms, and
 * loadConfiguration rebuilds the objects from the ids after loading. Identity is the tid alone.
 */
package com.belsatro.jadice.format.modca.internal.resource.config;

import com.belsatro.jadice.format.modca.resource.ResourceLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class ResourceMap implements Comparable<ResourceMap> {

	public static enum MappingStrategy {
		ORDERED,
		SCRIPTED
	}
	
	
	private String tid;
	private String label;
	private ResourceLoader.Type resourceType;
	private String prefix;
	private String extension;
	private Date validFrom;
	private Date validTo;
	private SortedSet<ResourceLocationForMap> resourceLocations;
	private Set<String> resourceMapIds;
	private Set<ResourceMap> resourceMaps;
	private MappingStrategy mappingStrategy;
	private String scriptLocation;

	public ResourceMap() {
		super();
	}

	public ResourceMap( String label, ResourceLoader.Type resourceType, String prefix, String extension,
	                    Date validFrom, Date validTo,
	                    MappingStrategy mappingStrategy, String scriptLocation
	) {
		this.label = label;
		this.resourceType = resourceType;
		this.prefix = prefix;
		this.extension = extension;
		this.validFrom = validFrom;
		this.validTo = validTo;
		this.mappingStrategy = mappingStrategy;
		this.scriptLocation = scriptLocation;
	}

	public String getTid() {
		return tid;
	}

	public void setTid( String tid ) {
		this.tid = tid;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel( String label ) {
		this.label = label;
	}

	public ResourceLoader.Type getResourceType() {
		return resourceType;
	}

	public void setResourceType( ResourceLoader.Type resourceType ) {
		this.resourceType = resourceType;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix( String prefix ) {
		this.prefix = prefix;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension( String extension ) {
		this.extension = extension;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom( Date validFrom ) {
		this.validFrom = validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo( Date validTo ) {
		this.validTo = validTo;
	}
	/**
	 * Child maps are kept out of the XML, where the attachedResourceMapId elements carry them
	 * instead. The set is created lazily, so callers never get null.
	 */
	@XmlTransient
	public Set<ResourceMap> getResourceMaps() {
		if( resourceMaps == null )
			resourceMaps = new HashSet<ResourceMap>();
		return resourceMaps;
	}

	public void setResourceMaps( SortedSet<ResourceMap> resourceMaps ) {
		this.resourceMaps = resourceMaps;
	}

	/**
	 * The child's tid must already be set, since it is recorded in the id set; loadConfiguration
	 * also calls this once for each stored id.
	 */
	public void addResourceMap( ResourceMap resourceMap ) {
		getResourceMaps().add( resourceMap );
		addResourceMapId( resourceMap.getTid() );
	}

	/**
	 * Removes by tid from both sets; equals compares tid only, so any map with the same tid is
	 * removed.
	 */
	public void removeResourceMap( ResourceMap resourceMap ) {
		getResourceMapIds().remove( resourceMap.getTid() );
		getResourceMaps().remove( resourceMap );
	}

	public MappingStrategy getMappingStrategy() {
		return mappingStrategy;
	}

	public void setMappingStrategy( MappingStrategy mappingStrategy ) {
		this.mappingStrategy = mappingStrategy;
	}

	/**
	 * Lazily creates a TreeSet so entries iterate in orderNo order; for example, entries added
	 * with orderNo 3, 1, 2 come back as 1, 2, 3.
	 */
	@XmlElement(name = "resourceLocation")
	public SortedSet<ResourceLocationForMap> getResourceLocations() {
		if( resourceLocations == null ) {
			setResourceLocations( new TreeSet<ResourceLocationForMap>() );
		}
		return resourceLocations;
	}
	
	public void setResourceLocations( SortedSet<ResourceLocationForMap> resourceLocations ) {
		this.resourceLocations = resourceLocations;
	}
	@XmlTransient
	public Collection<ResourceLocation> getResourceLocationsAsResourceLocation() {
		List<ResourceLocation> list = new ArrayList<ResourceLocation>();
		for (ResourceLocationForMap location : getResourceLocations()){
			list.add(location.getResourceLocation());
		}
		
		return list;
	}
	
	public void addResourceLocation( final ResourceLocation resourceLocation, Integer orderNo ) {
		getResourceLocations().add( new ResourceLocationForMap( resourceLocation, orderNo ) );
	}

	/**
	 * Uses the iterator's remove so entries can be dropped while iterating; every entry with the
	 * given id is removed, and each entry's id must be non-null.
	 */
	public void removeResourceLocation( final String tid ) {
		Iterator<ResourceLocationForMap> it = getResourceLocations().iterator();
		while( it.hasNext() ) {
			ResourceLocationForMap l = it.next();
			if( l.getResourceLocationId().equals( tid ) ) {
				it.remove();
			}
		}
	}
	
	@XmlElement(name = "attachedResourceMapId")
	public Set<String> getResourceMapIds() {
		if( resourceMapIds == null ) {
			resourceMapIds = new HashSet<String>();
		}
		return resourceMapIds;
	}
	
	public void setResourceMapIds( SortedSet<String> resourceMapIds ) {
		this.resourceMapIds = resourceMapIds;
	}
	
	public void addResourceMapId( final String id ) {
		getResourceMapIds().add( id );
	}

	public String getScriptLocation() {
		return scriptLocation;
	}

	public void setScriptLocation( String scriptLocation ) {
		this.scriptLocation = scriptLocation;
	}

	/**
	 * Hash and equality use tid only, so a map's tid should be set before it goes into a hash set
	 * and not changed afterwards.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((tid == null) ? 0 : tid.hashCode());
		return result;
	}

	@Override
	public boolean equals( Object obj ) {
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		if( getClass() != obj.getClass() )
			return false;
		ResourceMap other = (ResourceMap) obj;
		if( tid == null ) {
			if( other.tid != null )
				return false;
		} else if( !tid.equals( other.tid ) )
			return false;
		return true;
	}

	/**
	 * Sorts by resource type, with a null type placed after any non-null one, then by prefix,
	 * where a blank or null prefix sorts after a non-blank one. Example: with the same type,
	 * prefixes "A" and "B" give a negative value, "A" against "  " gives -1, and two blank
	 * prefixes give 0. Only type and prefix are compared, so two maps with different tids can
	 * compare as equal.
	 */
	@Override
	public int compareTo( ResourceMap o ) {
		int value = 0;

		if (getResourceType() == null) {
			value = o.getResourceType()==null ? 0 : 1;
		} else {
			value = o.getResourceType()!=null ? getResourceType().compareTo( o.getResourceType() ) : -1;
		}
			
		if (value == 0) {
			if (getPrefix() != null && !getPrefix().trim().isEmpty()) {
				value = o.getPrefix() != null && !o.getPrefix().trim().isEmpty() ? getPrefix().compareTo( o.getPrefix() ) : -1;
			} else {
				value = o.getPrefix() != null && !o.getPrefix().trim().isEmpty() ? 1 : 0;
			}
		}
		
		return value;
	}
	
	@Override
	public String toString() {
		return getLabel();
	}
	
}
