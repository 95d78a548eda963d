/*
 * Turns a semicolon-separated location parameter and any extension parameters into child loaders.
 * For each existing directory in the location it adds one group loader per candidate group file
 * and then one file loader. The parameter list is observed, so adding a location or extension, or
 * removing any parameter, clears and rebuilds all child loaders from the current path and
 * extensions. Because every change causes a full rebuild, the final set of loaders does not depend
 * on the order in which the parameters arrive.
 */
package com.belsatro.jadice.format.modca.internal.resource.trackable;

import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.jadice.format.modca.internal.resource.parameter.Parameter;
import com.belsatro.jadice.format.modca.internal.resource.parameter.ParameterFileExtension;
import com.belsatro.jadice.format.modca.internal.resource.parameter.ParameterFileLocation;
import com.belsatro.util.base.collections.AbstractListInterceptor;
import com.belsatro.util.base.collections.AbstractListObserver;
import com.belsatro.util.base.collections.InterceptableList;
import com.belsatro.util.base.collections.ObservableList;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Resource loader that creates a file loader and resource group loaders for each path of a semicolon-separated
 * location. Group files are files ending in .res or .fde or starting with "F".
 */
public class TrackableDefaultResourceLoader extends TrackableResourceMultiLoader {
	private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(TrackableDefaultResourceLoader.class);

	private void createLoaders(ParameterFileLocation path, List<ParameterFileExtension> extensions) {
		// Clearing first makes every call a full rebuild, so a null path leaves this loader with
		// no children at all.
		loaders.clear();
		if (null == path) {
			return;
		}

		// Parse the location String and extract the paths it contains.
		String pathesStr = path.getLocation();
		// Convert the extensions list to an array of strings
		String[] extensionsStr = new String[extensions.size()];
		// The extension strings are copied once here and handed to every file loader built in this
		// pass.
		for (int i = 0; i < extensionsStr.length; i++) {
			extensionsStr[i] = extensions.get(i).getExtension();
		}

		// For example, "/a/res;/b/fonts/" yields two path strings, and the trailing separator of
		// the second is trimmed below.
		String[] pathStrings = pathesStr.split(";");

		// For each path string create a new resource loader.
		for (String pathString : pathStrings) {
			File pathFile;
			// This removes any run of trailing slashes or backslashes, so "/b/fonts//" becomes
			// "/b/fonts".
			pathString = pathString.replaceAll("[\\\\/]+$", "");
			pathFile = new File(pathString);
			// A missing path is only logged; the remaining path strings are still processed.
			if (!pathFile.exists()) {
				log.warn(ModcaLogMessages.NO_SUCH_PATH, new Object[]{pathString});
			} else if (!pathFile.isDirectory()) {
				log.warn(ModcaLogMessages.NOT_A_DIRECTORY, new Object[]{pathString});
				// If the configured path is a file, its parent directory is used instead.
				try {
					String parentDir = pathFile.getAbsolutePath();
					// This keeps everything up to and including the last separator, so
					// "/data/res/font.fnt" becomes "/data/res/".
					parentDir = parentDir.substring(0, parentDir.lastIndexOf(File.separator) + 1);
					log.info("Path stripped to " + parentDir);
					// Groups are allowed in this scenario
					createResourceGroupLoader(parentDir);
					TrackableResourceFileLoader fileLoader = new TrackableResourceFileLoader();
					fileLoader.setPath(parentDir);
					fileLoader.setExtensions(extensionsStr);
					addLoader(fileLoader);
				} catch (IndexOutOfBoundsException e) {
					log.error(ModcaLogMessages.PATH_NOT_FOUND, new Object[]{pathString});
				} catch (NullPointerException e) {
					log.error(ModcaLogMessages.PATH_NOT_FOUND, new Object[]{pathString});
				}
			} else {
				String workDir = pathFile.getAbsolutePath();
				// The group loaders for a directory are added before its file loader, so they come
				// first among the children.
				createResourceGroupLoader(workDir);
				TrackableResourceFileLoader fileLoader = new TrackableResourceFileLoader();
				fileLoader.setPath(workDir);
				fileLoader.setExtensions(extensionsStr);
				addLoader(fileLoader);
			}
		}
	}

	/**
	 * @param workDir the work dir
	 */
	private void createResourceGroupLoader(String workDir) {
		File dir = new File(workDir);
		if (dir.isDirectory()) {
			// The match ignores case and accepts only regular files that end in .res or .fde or
			// whose names start with F. For example, "Fonts.RES" and "f1abc.txt" both qualify.
			File[] detectedGroupFiles = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return (file.isFile() &&
							(file.getName().toLowerCase().endsWith(".res") ||
							file.getName().toLowerCase().endsWith(".fde") ||
							file.getName().toUpperCase().startsWith("F")));  // Group files
				}
			});

			for (File groupFile : detectedGroupFiles) {
				// Each group file gets its own group loader, configured only by the group file's
				// absolute path added as a location parameter.
				TrackableResourceGroupLoader groupLoader = new TrackableResourceGroupLoader();
				List<Parameter> parameters = groupLoader.getParameters();
				parameters.add(new ParameterFileLocation(groupFile.getAbsolutePath()));
				addLoader(groupLoader);
			}
		}
	}

	private ParameterFileLocation path;
	/**
	 * Field initializers run before the constructor body, so extensions is already non-null when
	 * the observer first fires.
	 */
	private List<ParameterFileExtension> extensions = new ArrayList<ParameterFileExtension>();

	public TrackableDefaultResourceLoader() {
		super();

		// The observer looks only at location and extension elements. Any other parameter is
		// stored but triggers no rebuild when added, although removing any parameter triggers a
		// rebuild.
		parameters =
				new InterceptableList<Parameter>(new ObservableList<Parameter>(new CopyOnWriteArrayList<Parameter>(),
						new AbstractListObserver<Parameter>() {
							@Override
							public void elementAdded(int index, Parameter element) {
								if (element instanceof ParameterFileLocation) {
									// A new location replaces the previous one instead of being
									// merged with it.
									path = (ParameterFileLocation) element;
									createLoaders(path, extensions);
								}
								if (element instanceof ParameterFileExtension) {
									// Duplicates are kept, so the same extension added twice is
									// passed twice to every file loader.
									extensions.add((ParameterFileExtension) element);
									createLoaders(path, extensions);
								}
							}

							@Override
							public void elementRemoved(int index, Parameter element) {
								if (element instanceof ParameterFileLocation) {
									path = null;
								}
								if (element instanceof ParameterFileExtension) {
									// The element is removed by ParameterFileExtension.equals, so
									// the first equal extension goes, which need not be the same
									// instance.
									extensions.remove(element);
								}
								createLoaders(path, extensions);
							}
						}),
						new AbstractListInterceptor<Parameter>() {
						});
	}

	/**
	 * Callers configure this loader through the returned list, and each change to it drives
	 * createLoaders.
	 */
	@Override
	public List<Parameter> getParameters() {
		return parameters;
	}
}
