package com.belsatro.jadice.appbase;

import com.belsatro.jadice.appbase.chooser.FileChooser;
import com.belsatro.jadice.appbase.chooser.ReadStrategy;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.io.FileStreamProvider;
import com.belsatro.jadice.document.read.fluent.AsyncReadConfigurer;
import com.belsatro.jadice.document.read.fluent.Read;
import com.belsatro.jadice.document.read.fluent.ReadConfiguration;
import com.belsatro.jadice.document.util.ExtResourceBundle;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.document.util.SystemEnvironment;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.concurrent.tasks.Task;
import com.belsatro.util.concurrent.tasks.TaskExecutor;
import com.belsatro.util.concurrent.tasks.TaskScope;
import com.belsatro.util.concurrent.tasks.ThreadPoolTaskService;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.TGASwingUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Sets up the ability to open new document instances from a filesystem
 */
public class FileOpener extends DropTargetAdapter {
	private static final Logger log = LoggerFactory.getLogger(FileOpener.class);
	
	private static final ExtResourceBundle I18N_BUNDLE = I18N.getBundle(ViewComponent.class);
	
	/**
	 * Standard implementation of the ReadStrategy interface.
	 */
	protected final class SimpleReadStrategy implements ReadStrategy {
		@Override
		public Document read(File f) {
			// Both callbacks do nothing, so a failed read shows only through the returned
			// document.
			TaskExecutor te = ThreadPoolTaskService.getDefault().getExecutor(new TaskScope<List<Document>>() {
				public void taskFailed(Task<List<Document>> aResult, Throwable aError) {
					// NOP
				}
				
				@Override
				public void taskCompleted(List<Document> aResult) {
					// NOP
				}
			});
			final AsyncReadConfigurer configurer = Read.asynchronously();
			ReadConfiguration readConfiguration = createReadConfiguration(f);
			configurer.add(new ReadConfiguration[]{readConfiguration});
			
			te.execute(configurer.asTask());
			
			// The read task is submitted before the first document is requested.
			return configurer.getFirstDocument();
		}
	}
	
	/**
	 * Hook for subclasses; used both by the chooser's read strategy and by openDocumentFromFile.
	 */
	protected ReadConfiguration createReadConfiguration(File f) {
		return new FileOpenerReadConfiguration(f);
	}
	
	/** This class configures a read process to read the provided file */
	public static final class FileOpenerReadConfiguration extends ReadConfiguration {
		private final File f;
		
		/** Creates a new configuration to read the provided file */
		public FileOpenerReadConfiguration(File f) {
			this.f = f;
		}
		
		@Override
		protected void doConfigure() {
			// The document is named after the file, and the absolute path is stored as the
			// "fileName" property.
			newDocument(f.getName()).property("fileName", f.getAbsolutePath()).append(task(new FileStreamProvider(f)));
		}
	}
	
	/** The last used directory */
	private static String directoryName = SystemEnvironment.getUserHome();
	
	/** The active page view */
	protected PageView view = null;
	
	/**
	 * Creates a new FileOpener with the provided PageView
	 * 
	 * @param aForView
	 *            the PageView to load a document in.
	 */
	public FileOpener(PageView aForView) {
		// Rejects null with IllegalArgumentException rather than NullPointerException.
		if (aForView == null) {
			throw new IllegalArgumentException("forView must not be null.");
		}
		this.view = aForView;
	}
	
	/**
	 * Lets the user choose a file.
	 * 
	 * @return the file the user has selected, or null if the dialog was not approved
	 */
	private File getSelectedFile() {
		final File file[] = { null };
		final FileChooser chooser = new FileChooser(directoryName);
		chooser.setReadStrategy(new SimpleReadStrategy());
		chooser.setDialogTitle(I18N_BUNDLE.getString("dialog.title.fileopener"));
		// A cancelled dialog resets the view's "openApproved" client property to FALSE.
		if (chooser.showOpenDialog(view) == FileChooser.ReturnValue.APPROVE) {
			file[0] = chooser.getSelectedFile();
		} else {
			// delete old openApproved state
			view.putClientProperty("openApproved", Boolean.FALSE);
		}
		return file[0];
	}
	
	/**
	 * Tries to open a new document from a file selected by the user.
	 */
	public void openDocumentFromFile() {
		File f = getSelectedFile();
		if (f != null) {
			// Remembered in a static field shared by all instances as the next chooser start
			// location.
			directoryName = f.getPath();
			openDocumentFromFile(f);
		}
	}
	
	/**
	 * Tries to open a new document from the provided file.
	 * 
	 * @param f
	 *            the file to open
	 */
	public void openDocumentFromFile(final File f) {
		// Null, missing files and directories are silently ignored.
		if ((f != null) && (f.exists()) && (f.isFile())) {
			directoryName = f.getPath();
			try {
				final AsyncReadConfigurer configurer = Read.asynchronously();
				configurer.add(new ReadConfiguration[]{createReadConfiguration(f)});
				configurer.execute();
				
				// The read is started first; the view is updated later on the event dispatch
				// thread.
				TGASwingUtil.invokeLater(new Runnable() {
					@Override
					public void run() {
						view.setDocument(configurer.getFirstDocument());
					}
				});
			} catch (Exception e) {
				// Failures are only logged; the view keeps its current document.
				if (log.isErrorEnabled()) {
					log.error("Error opening file " + f, e);
				}
			}
		}
	}
	
	/**
	 * Tries to open a new document from the provided filename.
	 * 
	 * @param filename
	 *            the name of the file to open
	 */
	public void openDocumentFromFile(String filename) {
		File f = new File(filename);
		openDocumentFromFile(f);
	}
	
	@Override
	public void drop(DropTargetDropEvent dtde) {
		if (view == null) {
			return;
		}
		
		try {
			Transferable tr = dtde.getTransferable();
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				// A drop must be accepted before its transfer data is read.
				dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				
				Object o = tr.getTransferData(DataFlavor.javaFileListFlavor);
				if ((o != null) && (o instanceof List)) {
					Iterator<?> it = ((List<?>) o).iterator();
					// Only the first file of a multi-file drop is opened.
					if (it.hasNext()) {
						openDocumentFromFile((File) it.next());
					}
				}
				
				// Reported complete even if the list was empty or the file could not be opened.
				dtde.getDropTargetContext().dropComplete(true);
			} else {
				dtde.rejectDrop();
			}
		} catch (Throwable t) {
			log.error("Problems while processing file drop", t);
			dtde.rejectDrop();
		}
	}
	
	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		// Drags that offer no file list are refused; dragEnter applies the same check.
		if (!dtde.getTransferable().isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			dtde.rejectDrag();
		}
	}
	
	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		if (!dtde.getTransferable().isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			dtde.rejectDrag();
		}
	}
	
}
