package com.belsatro.jadice.netbeans.license;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.internal.Q4Jad;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * provides the license file for a class, all licenses have to be placed in a "licenses" folder in the netbeans user directory.
 * Those licenses must have the simple classname of the component as filename and end with ".lic".
 */
public class PluginLicenseProvider implements Q4Jad {
	public static final String LICENSE_FOLDER = "licenses"; //$NON-NLS-1$
	public static final String LICENSE_FILE_ENDING = ".lic"; //$NON-NLS-1$
	private static final Logger logger = LoggerFactory.getLogger(PluginLicenseProvider.class);

	@Override
	public boolean provides(Class<?> componentClass) {
		// Complement of Platform.provides: every class that is not a Page gets its license from a
		// file.
		return !Page.class.isAssignableFrom(componentClass);
	}

	@Override
	public InputStream provide(Class<?> componentClass) {
		File file = getLicenseFile(componentClass);

		try {
			// The caller owns the returned stream and has to close it.
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			if (logger.isInfoEnabled())
				logger.info("Could not find license file for " + componentClass.getName() + "."); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// A missing file yields null, not an exception.
		return null;
	}

	/**
	 * Example: com.example.Viewer maps to <netbeans.user>/licenses/Viewer.lic; classes with the
	 * same simple name share one file.
	 */
	public static File getLicenseFile(Class<?> clazz) {
		StringBuilder filePath = new StringBuilder(getLicenseFilePath());
		filePath.append(File.separatorChar);
		filePath.append(clazz.getSimpleName());
		filePath.append(LICENSE_FILE_ENDING);

		return new File(filePath.toString());
	}

	public static String getLicenseFilePath() {
		// Requires the netbeans.user property; if it is unset, the StringBuilder constructor
		// throws a NullPointerException.
		StringBuilder filePath = new StringBuilder(System.getProperty("netbeans.user")); //$NON-NLS-1$
		filePath.append(File.separatorChar);
		filePath.append(LICENSE_FOLDER);

		return filePath.toString();
	}
}
