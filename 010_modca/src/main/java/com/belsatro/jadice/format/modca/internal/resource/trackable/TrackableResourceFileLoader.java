/*
 * Serves resources as files from one directory. The location and extension parameters added to the
 * observed parameter list are mirrored into the path and extensions fields, and getResourceStream
 * probes candidate file names built from them. Each lookup, whether it finds a file or not, is
 * recorded in the request's loader sequence together with the parameters it used. setPath must be
 * called before the first lookup, because the lookup reads the path.
 */
package com.belsatro.jadice.format.modca.internal.resource.trackable;

import com.belsatro.jadice.format.modca.internal.resource.ResourceRequest;
import com.belsatro.jadice.format.modca.internal.resource.parameter.Parameter;
import com.belsatro.jadice.format.modca.internal.resource.parameter.ParameterFileExtension;
import com.belsatro.jadice.format.modca.internal.resource.parameter.ParameterFileLocation;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;
import com.belsatro.util.base.collections.AbstractListInterceptor;
import com.belsatro.util.base.collections.AbstractListObserver;
import com.belsatro.util.base.collections.InterceptableList;
import com.belsatro.util.base.collections.ObservableList;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackableResourceFileLoader extends TrackableResourceLoader {
	/**
	 * The Logger for this class.
	 */
	private static final Logger log = LoggerFactory.getLogger(TrackableResourceFileLoader.class);

	/**
	 * The parameters.
	 */
	private ParameterFileLocation path;
	private List<ParameterFileExtension> extensions = new ArrayList<ParameterFileExtension>();

	public TrackableResourceFileLoader() {
		super();

		parameters = new InterceptableList<Parameter>(new ObservableList<Parameter>(new CopyOnWriteArrayList<Parameter>(),
				new AbstractListObserver<Parameter>() {
					@Override
					public void elementAdded(int index, Parameter element) {
						// A later location replaces the earlier one; unlike the default loader, no
						// child loaders are rebuilt here.
						if (element instanceof ParameterFileLocation) {
							path = (ParameterFileLocation) element;
						} else if (element instanceof ParameterFileExtension) {
							extensions.add((ParameterFileExtension) element);
						} else {
							// Parameters of other types stay in the list but are otherwise
							// ignored.
							log.warn("Unsupported parameter implementation added: " + element.toString());
						}
					}

					@Override
					public void elementRemoved(int index, Parameter element) {
						if (element instanceof ParameterFileLocation) {
							path = null;
						}
						if (element instanceof ParameterFileExtension) {
							extensions.remove(element);
						}
					}
				}),
				new AbstractListInterceptor<Parameter>() {
				});
	}

	/**
	 * @param newExtensions The extensions to set; {@code null} removes all extensions.
	 */
	public void setExtensions(String[] newExtensions) {
		if (newExtensions == null) {
			// Iterate over a copy, as removing a parameter also removes it from the extensions list
			for (ParameterFileExtension extension : new ArrayList<ParameterFileExtension>(extensions)) {
				parameters.remove(extension);
			}
			return;
		}

		// A non-null array appends to the existing extensions rather than replacing them, so
		// calling this twice with {"fnt"} lists "fnt" twice. The order given is also the order in
		// which extensions are probed.
		for (int i = 0; i < newExtensions.length; i++) {
			parameters.add(new ParameterFileExtension(newExtensions[i]));
		}
	}

	/**
	 * @return The extensions as set with {@link #setExtensions(String[])}.
	 */
	public String[] getExtensions() {
		// A fresh array is returned each time, so changing it does not affect this loader.
		String[] extensionsStr = new String[extensions.size()];
		for (int i = 0; i < extensions.size(); i++) {
			extensionsStr[i] = extensions.get(i).getExtension();
		}
		return extensionsStr;
	}

	@Override
	public InputStream getResourceStream(ResourceRequest resourceRequest) throws IOException {
		List<Parameter> usedParameters = new ArrayList<Parameter>();
		// The path is recorded first, and locateResource appends the matched extension only when
		// it finds a file.
		usedParameters.add(path);
		File fileResource = locateResource(resourceRequest.getResourceName(), resourceRequest.getType(), usedParameters);
		Parameter[] usedParametersArray = new Parameter[usedParameters.size()];
		// The lookup is recorded even when no file is found, so the sequence lists every loader
		// that was tried.
		resourceRequest.getResourceLoaderSequence().add(this, usedParameters.toArray(usedParametersArray));

		if (null != fileResource) {
			log.debug("Resource \"" + fileResource + "\" found.");
			// The caller must close the returned stream, and a null return means this loader has
			// no such resource.
			return new FileInputStream(fileResource);
		}
		return null;
	}

	/*
	 * Tries the resource name without an extension, then with the type's default extension, the configured
	 * extensions and the type's additional extensions. The first readable file found is returned.
	 */
	private File locateResource(String id, ResourceLoader.Type type, List<Parameter> usedParameters) {
		// For example, path "/res" and id "X1" give "/res/X1". The candidates are then the bare
		// name, the type's default extension, each configured extension, and finally the type's
		// additional extensions.
		File testFile = new File(path.getLocation() + File.separator + id);
		List<String> allExtension = new ArrayList<String>();
		// The empty entry makes the bare name without any extension the first candidate.
		allExtension.add("");
		if (null != type) {
			allExtension.add(type.getDefaultExtension());
		}
		if (null != extensions) {
			for (ParameterFileExtension extension : extensions) {
				allExtension.add(extension.getExtension());
			}
		}
		if (null != type) {
			allExtension.addAll(type.getAdditionalExtensions());
		}
		File baseDir = new File(path.getLocation() + File.separator);
		for (String anExtension : allExtension) {
			// An empty extension adds no dot, while "fnt" is appended as ".fnt".
			File based = new File(testFile.getAbsolutePath() + (anExtension.length() > 0 ? ("." + anExtension) : "")); // Name.type
			// Names that resolve outside the base directory, such as "../x", are rejected, and so
			// are directories and unreadable files.
			if (isWithinDirectory(baseDir, based) && based.exists() && !based.isDirectory() && based.canRead()) {
				// The matched extension is recorded, and it is "" when the bare name matched.
				usedParameters.add(new ParameterFileExtension(anExtension));
				return based;
			}
		}

		log.debug("Resource \"" + id + "\" not found.");
		// The candidate names are built again here only so that each one tried can be logged.
		for (String anExtension : allExtension) {
			File based = new File(testFile.getAbsolutePath() + (anExtension.length() > 0 ? ("." + anExtension) : "")); // Name.type
			log.debug(" - Tried : \"" + based + "\"");
		}
		return null;
	}

	/**
	 * Canonical paths resolve ".." segments and links before the comparison. Appending the
	 * separator stops "/res" from matching "/res2/x", and any IOException counts as being outside
	 * the directory.
	 */
	private static boolean isWithinDirectory(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			if (!dirPath.endsWith(File.separator)) {
				dirPath += File.separator;
			}
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @return a descriptive string for this resource loader
	 */
	@Override
	public String toString() {
		String ret = "TrackableResourceFileLoader[";
		ret += "Description='" + getDescription() + "', ";
		ret += "Path='" + (path != null ? (path.getLocation()) : null) + "', ";
		ret += "Extensions='";
		String extStr = "";
		for (String e : getExtensions()) {
			extStr += e + ", ";
		}
		// The extensions are joined with ", " and the final separator is cut off, so an empty list
		// gives Extensions=''.
		if (extStr.length() > 2) {
			ret += extStr.substring(0, extStr.length() - 2);
		}
		ret += "']";
		return ret;
	}

	/**
	 * The path goes through the parameter list, so the observer sets the path field and the new
	 * location also shows up in getParameters.
	 */
	public void setPath(String newPath) {
		parameters.add(new ParameterFileLocation(newPath));
	}
}
