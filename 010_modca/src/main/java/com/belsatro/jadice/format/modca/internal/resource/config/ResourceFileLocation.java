package com.belsatro.jadice.format.modca.internal.resource.config;

/**
 * A directory holding resource files and resource group files.
 */
public class ResourceFileLocation extends ResourceLocation {

	private String path;

	public ResourceFileLocation() {
		super();
	}

	public String getPath() {
		return path;
	}

	public void setPath( String path ) {
		this.path = path;
	}

	@Override
	public String getLocationString() {
		return getPath();
	}
}
