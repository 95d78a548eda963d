/*
 * Supplies ProcSet resources on demand. Only the name CIDInit is recognized, producing a read-only
 * dictionary holding the CMap operators; any other name, including null, raises UNDEFINEDRESOURCE.
 */
package com.belsatro.jadice.format.ps.internal.procSet;

import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.cmap.CMapOperators;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.resource.IResourceLoader;

public class ProcSetResourceLoader implements IResourceLoader {

	@Override
	public PSObject loadResource (PSNameObject name) {

		if (name != null && name.equals (PSUtils.getNameFromString ("CIDInit"))) {
			final PSDictionaryObject dict = new PSDictionaryObject ();

			// Install the CMap operators
			CMapOperators.installOps (dict);

			// Each call builds a new dictionary. AbstractCategory.getNamedResource stores the
			// result, so a category asks the loader once per name.
			dict.makeReadonly ();

			return dict;
		}

		throw new PostscriptException (PostscriptException.Type.UNDEFINEDRESOURCE, "could not load resource " + name);
	}

}
