/*
 * Names a resource held inside another location, the group location. The group location object is
 * kept out of the XML and only its tid is written; after unmarshalling, loadConfiguration looks
 * that tid up and calls setGroupLocation to restore the object.
 */
package com.belsatro.jadice.format.modca.internal.resource.config;

import javax.xml.bind.annotation.XmlTransient;

public class ResourceGroupLocation extends ResourceLocation {

	private String resourceName;
	private String groupLocationId;
	private ResourceLocation groupLocation;
	
	public ResourceGroupLocation() {
		super();
	}
	
	public ResourceGroupLocation( final String tid, final String resourceName, final ResourceLocation groupLocation ) {
		super( tid );
		setResourceName( resourceName );
		
		setGroupLocation( groupLocation );
	}
	
	public String getGroupLocationId() {
		return groupLocationId;
	}
	public void setGroupLocationId( String groupLocation ) {
		this.groupLocationId = groupLocation;
	}

	@XmlTransient
	public ResourceLocation getGroupLocation() {
		return groupLocation;
	}

	/**
	 * Keeps the object and its id in step; groupLocation must not be null because its tid is read
	 * here.
	 */
	public void setGroupLocation( ResourceLocation groupLocation ) {
		this.groupLocation = groupLocation;
		setGroupLocationId( groupLocation.getTid() );
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName( String resourceName ) {
		this.resourceName = resourceName;
	}

	@Override
	public String getLocationString() {
		return getResourceName() + " @ " + getGroupLocation().getLocationString();
	}
	
}
