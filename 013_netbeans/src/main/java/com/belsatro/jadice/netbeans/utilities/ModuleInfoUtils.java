package com.belsatro.jadice.netbeans.utilities;

import org.openide.modules.ModuleInfo;
import org.openide.util.Lookup;

public class ModuleInfoUtils {

	private static final String DEFAULT_VERSION = "SNAPSHOT";

	/**
	 * Determine the Implementation Version of the Given Module. If the module
	 * cannot be found, the default version is returned.
	 */
	public static final String getModuleVersion(final String moduleName) {
		// Returns DEFAULT_VERSION only when no registered module has this code name. The lookup
		// runs twice.
		return getModuleInfo(moduleName) != null ? getModuleInfo(moduleName).getImplementationVersion() : DEFAULT_VERSION;
	}

	/**
	 * Determine the ModulInfo of the Given Module.
	 *
	 */
	public static final ModuleInfo getModuleInfo(final String moduleName) {
		// moduleName must not be null. The first module with an equal code name wins.
		for (final ModuleInfo info : Lookup.getDefault().lookupAll(ModuleInfo.class)) {
			if (moduleName.equals(info.getCodeName())) {
				return info;
			}
		}
		return null;
	}

}
