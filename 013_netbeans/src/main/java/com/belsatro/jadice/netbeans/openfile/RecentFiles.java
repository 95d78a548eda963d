package com.belsatro.jadice.netbeans.openfile;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.NbPreferences;
import org.openide.windows.TopComponent;

/**
 * The files opened last, most recent first: a file joins the list when a window showing its data
 * object opens. The list is kept in this module's preferences, so it outlives the session.
 */
public final class RecentFiles {
	private static final int MAX_FILES = 10;
	private static final String NODE = "RecentFiles"; //$NON-NLS-1$

	private RecentFiles() {
	}

	/**
	 * Starts watching the windows that open.
	 */
	static void init() {
		TopComponent.getRegistry().addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (TopComponent.Registry.PROP_TC_OPENED.equals(evt.getPropertyName())) {
					DataObject dob = ((TopComponent) evt.getNewValue()).getLookup().lookup(DataObject.class);
					File file = dob != null ? FileUtil.toFile(dob.getPrimaryFile()) : null;
					if (file != null) {
						addFile(file.getAbsolutePath());
					}
				}
			}
		});
	}

	/**
	 * @return the paths of the files opened last that still exist, most recent first
	 */
	public static List<String> getRecentFiles() {
		final List<String> files = new ArrayList<String>();
		for (int i = 0; i < MAX_FILES; i++) {
			String path = prefs().get(Integer.toString(i), null);
			if (path != null && new File(path).isFile()) {
				files.add(path);
			}
		}
		return files;
	}

	private static synchronized void addFile(String path) {
		final List<String> files = getRecentFiles();
		files.remove(path);
		files.add(0, path);
		final Preferences prefs = prefs();
		for (int i = 0; i < MAX_FILES; i++) {
			if (i < files.size()) {
				prefs.put(Integer.toString(i), files.get(i));
			} else {
				prefs.remove(Integer.toString(i));
			}
		}
		try {
			// written at once, so an ended process keeps the list
			prefs.flush();
		} catch (BackingStoreException ex) {
			// the list stays in memory and is written on exit
		}
	}

	private static Preferences prefs() {
		return NbPreferences.forModule(RecentFiles.class).node(NODE);
	}
}
