package com.belsatro.jadice.format.ps.internal.resource;

import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;

/**
 * A ResourceLoader translates a name into an object.
 */
public interface IResourceLoader {

	/**
	 * Translates <code>name</code> into the <code>PSObject</code> referenced
	 * by the name.
	 * 
	 * @param name
	 *          The <code>PSNameObject</code> which resource we want to load.
	 * @return The loaded <code>PSObject</code>.
	 */
	public PSObject loadResource (PSNameObject name);

}
