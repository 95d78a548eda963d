package com.belsatro.jadice.format.modca.internal.resource.config;

/**
 * A place resources are loaded from, stored in {@link ResourcesConfiguration} under its tid.
 * Identity (equals and hashCode) rests on tid alone, as for {@link ResourceMap}.
 */
public abstract class ResourceLocation {

	private String tid;
	private String label;

	public ResourceLocation() {
		super();
	}

	public ResourceLocation( final String tid ) {
		setTid( tid );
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

	/**
	 * @return where the resources are found, for display
	 */
	public abstract String getLocationString();

	@Override
	public int hashCode() {
		return tid == null ? 0 : tid.hashCode();
	}

	@Override
	public boolean equals( Object obj ) {
		if( this == obj )
			return true;
		if( obj == null || getClass() != obj.getClass() )
			return false;
		ResourceLocation other = (ResourceLocation) obj;
		return tid == null ? other.tid == null : tid.equals( other.tid );
	}

	@Override
	public String toString() {
		return getLabel();
	}
}
