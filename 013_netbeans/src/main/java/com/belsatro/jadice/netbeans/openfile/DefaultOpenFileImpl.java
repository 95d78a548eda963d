package com.belsatro.jadice.netbeans.openfile;

import com.belsatro.jadice.netbeans.filetypes.JadiceDataObject;
import com.belsatro.jadice.netbeans.filetypes.OpenUnknown;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.event.ActionEvent;
import java.io.File;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.util.Lookup;

/**
 * Opens a document file in its viewer through its data object; any other file gets the
 * {@link OpenUnknown} message. Registered as the {@link OpenFileImpl} service.
 */
public class DefaultOpenFileImpl implements OpenFileImpl {
	private static final Logger logger = LoggerFactory.getLogger(DefaultOpenFileImpl.class);

	/**
	 * Must run on the event dispatch thread, as windows open.
	 */
	public boolean open(FileObject fobj, int options) {
		try {
			DataObject dob = DataObject.find(fobj);
			if (dob instanceof JadiceDataObject) {
				((JadiceDataObject) dob).open();
				return true;
			}
			new OpenUnknown().actionPerformed(new ActionEvent(dob.getNodeDelegate(), ActionEvent.ACTION_PERFORMED, null));
		} catch (DataObjectNotFoundException ex) {
			logger.error("No data object for " + fobj, ex);
		}
		return false;
	}

	/**
	 * Opens a file on disk with the registered {@link OpenFileImpl}.
	 * 
	 * @return false if the file does not exist or was not opened
	 */
	static boolean openFile(File file) {
		FileObject fobj = FileUtil.toFileObject(FileUtil.normalizeFile(file));
		return fobj != null && Lookup.getDefault().lookup(OpenFileImpl.class).open(fobj, 0);
	}
}
