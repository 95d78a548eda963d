/*
 * Entry that places a resource location in a map at the position given by orderNo. Only the
 * location's id goes into the XML, and loadConfiguration swaps the id back for the object after
 * unmarshalling.
 */
package com.belsatro.jadice.format.modca.internal.resource.config;

import javax.xml.bind.annotation.XmlTransient;

public class ResourceLocationForMap implements Comparable<ResourceLocationForMap> {

	private ResourceLocation resourceLocation;
	private String resourceLocationId;
	/**
	 * Used for ordering the locations within a map.
	 */
	private Integer orderNo;

	public ResourceLocationForMap() {
		super();
	}

	public ResourceLocationForMap( final ResourceLocation resourceLocation, final Integer orderNo ) {
		setResourceLocation( resourceLocation );
		setOrderNo( orderNo );
	}

	public String getResourceLocationId() {
		return resourceLocationId;
	}

	public void setResourceLocationId( String resourceLocationId ) {
		this.resourceLocationId = resourceLocationId;
	}

	@XmlTransient
	public ResourceLocation getResourceLocation() {
		return resourceLocation;
	}

	/**
	 * Also copies the tid into resourceLocationId, so the location must be non-null and already
	 * carry its tid.
	 */
	public void setResourceLocation( ResourceLocation resourceLocation ) {
		this.resourceLocation = resourceLocation;
		setResourceLocationId( resourceLocation.getTid() );
	}

	public Integer getOrderNo() {
		return orderNo;
	}

	public void setOrderNo( Integer orderNo ) {
		this.orderNo = orderNo;
	}

	/**
	 * Orders by orderNo alone, so in a TreeSet two entries with equal orderNo count as one and the
	 * second add is ignored; a null orderNo throws.
	 */
	@Override
	public int compareTo( ResourceLocationForMap o ) {
		return getOrderNo().compareTo( o.getOrderNo() );
	}
	
	@Override
	public String toString() {
		return getResourceLocation()!= null ? getResourceLocation().getLabel() : super.toString();
	}
}
