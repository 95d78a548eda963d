/*
 * Opens a chosen file in a page view after detecting its format from the file's bytes. MO:DCA and
 * AFP files go through a format-specific sparse reader when one is registered. In that case the
 * view gets an empty sparse document at once, and a background thread fills it, either by opening
 * a complete on-disk structural index or by building one while reading. Without a sparse reader,
 * the file is read asynchronously through a fluent read configuration, and the first document is
 * set on the view on the Swing thread. Line-mode AFP and all other formats are rejected with
 * exceptions after the detection stream is closed.
 */
package com.belsatro.jadice.afpViewer.pageView;

import com.belsatro.jadice.afpViewer.sparse.MapDBStructuralIndex;
import com.belsatro.jadice.afpViewer.tools.AfpLineModeNotSupportedException;
import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.FormatRegistry;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.codec.InvalidFormatException;
import com.belsatro.jadice.document.internal.plugins.JadicePluginRegistry;
import com.belsatro.jadice.document.internal.sparse.BasicSparseDocument;
import com.belsatro.jadice.document.internal.sparse.SparseReaderServicesRegistry;
import com.belsatro.jadice.document.internal.sparse.index.StructuralIndex;
import com.belsatro.jadice.document.internal.sparse.index.WritableGenericIndex;
import com.belsatro.jadice.document.internal.sparse.index.WritableStructuralIndex;
import com.belsatro.jadice.document.internal.sparse.reader.SparseReader;
import com.belsatro.jadice.document.io.FileStreamProvider;
import com.belsatro.jadice.document.io.RandomAccessFileInputStream;
import com.belsatro.jadice.document.metadata.MetadataBuilder;
import com.belsatro.jadice.document.read.DefaultReaderControls;
import com.belsatro.jadice.document.read.ReaderParameters;
import com.belsatro.jadice.document.read.fluent.AsyncReadConfigurer;
import com.belsatro.jadice.document.read.fluent.Read;
import com.belsatro.jadice.document.read.fluent.ReadConfiguration;
import com.belsatro.jadice.format.modca.AFPFormat;
import com.belsatro.jadice.format.modca.AfpLineModeFormat;
import com.belsatro.jadice.format.modca.MODCAReaderSettings;
import com.belsatro.jadice.format.modca.ModcaFormat;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceMap;
import com.belsatro.jadice.format.modca.internal.resource.trackable.TrackableResourceLoaderFactory;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;
import com.belsatro.jadice.netbeans.filetypes.JadiceFileOpener;
import com.belsatro.jadice.netbeans.utilities.ResourceProfileSelector;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.base.OS;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.TGASwingUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JOptionPane;

import org.openide.util.Lookup;

public class AfpFileOpener implements JadiceFileOpener {
	private static final Logger log = LoggerFactory.getLogger(AfpFileOpener.class);

	/**
	 * Read configuration that produces one document named after the file, with a single read task
	 * streaming the file's contents.
	 */
	public final class FileOpenerReadConfiguration extends ReadConfiguration {
		private final File file;

		public FileOpenerReadConfiguration( File file ) {
			this.file = file;
		}

		@Override
		protected void doConfigure() {
			newDocument( file.getName() ).append(
					task( new FileStreamProvider( file ) ) );
		}
	}

	/**
	 * Installs a resource loader for the selected resource profile into the MO:DCA settings. If no
	 * ResourceProfileSelector is registered in the global lookup, or no profile is selected, the
	 * settings stay unchanged.
	 */
	private void configureReaderSettings( final MODCAReaderSettings mrs ) {
		ResourceProfileSelector rps = Lookup.getDefault().lookup( ResourceProfileSelector.class );
		ResourceMap selected = null;
		//if the option has been configured we get the selected map
		if ( rps != null ) {
			selected = rps.getSelectedProfile();
		}

		if ( selected != null ) {
			TrackableResourceLoaderFactory irl = new TrackableResourceLoaderFactory();
			ResourceLoader pl = irl.getResourceLoader( selected );
			mrs.setResourceLoader( pl );
		}
	}

	/**
	 * Creates an ReadConfiguration for viewing an MODCA file
	 * 
	 * @param file
	 *            the file to read
	 */
	protected ReadConfiguration createReadConfiguration( File file ) {
		return new FileOpenerReadConfiguration( file );
	}

	//------------------------------------------------------
	// Instance Variables
	//------------------------------------------------------

	protected PageView view = null;

	//------------------------------------------------------
	// Constructors
	//------------------------------------------------------

	/**
	 * Creates an instance of this FileOpener and sets the PageView in which the
	 * Documents are displayed.
	 * 
	 * @param forView
	 */
	public AfpFileOpener( PageView forView ) {

		// Every open path dereferences view, so a null page view is rejected here rather than
		// failing later on a worker or Swing thread.
		if (forView == null) {
			throw new IllegalArgumentException ("forView must not be null.");
		}
		view = forView;
	}


	/**
	 * Does nothing for a null, missing or non-regular file. On the sparse path the detection
	 * stream stays open and is owned by the reader thread; on every other path it is closed here.
	 */
	public void openDocumentFromFile( final File fSelected ) throws IOException {
		if (fSelected != null && fSelected.exists() && fSelected.isFile()) {
			RandomAccessFileInputStream is = new RandomAccessFileInputStream( fSelected );

			// Detection may move the stream's position, which is why the sparse reader thread
			// seeks back to offset 0 before reading.
			Format format = FormatRegistry.detectFileFormat( is );
			if (format instanceof ModcaFormat || format instanceof AFPFormat) {
				// The registry yields a reader for the detected format or null. Null falls back to
				// a full asynchronous read.
				SparseReader<StructuralIndex, WritableStructuralIndex> sparseReader
						= (SparseReader<StructuralIndex, WritableStructuralIndex>) JadicePluginRegistry.getRegistry( SparseReaderServicesRegistry.class ).getSparseReaderForFormat( format );

				if ( sparseReader != null ) {
					openDocumentSparsely( fSelected, sparseReader, is );
				} else {
					// The asynchronous read opens the file through its own FileStreamProvider, so
					// the detection stream is no longer needed.
					is.close();
					final AsyncReadConfigurer r = Read.asynchronously();
					r.add( createReadConfiguration( fSelected ) );
					r.execute();
					// The document is set from the Swing event thread, because the page view is a
					// Swing component.
					TGASwingUtil.invokeLater( new Runnable() {
						@Override
						public void run() {
							 view.setDocument( r.getFirstDocument());
						}
					} );
				}
			} else if ( format instanceof AfpLineModeFormat){
				// The stream is closed before throwing so that rejected files do not keep a file
				// handle open.
				is.close();
				throw new AfpLineModeNotSupportedException( "The selected File " + fSelected + " is of type Line Mode");
			} else {
				is.close();
				throw new InvalidFormatException( "The selected File " + fSelected + " is not a afp- or modca file" );
			}
		}
	}

	private static final boolean USE_SPARSE_READ = true;

	/**
	 * Shows an empty document immediately, then fills it on a new thread that reuses or builds a
	 * persistent structural index for this file.
	 */
	private void openDocumentSparsely( final File docFile, final SparseReader<StructuralIndex, WritableStructuralIndex> sparseReader, final RandomAccessFileInputStream is) {
		DefaultReaderControls controls = new DefaultReaderControls();
		// Reader controls carry the MO:DCA settings, including any profile-specific resource
		// loader, into the reader parameters below.
		configureReaderSettings( controls.getSettings( MODCAReaderSettings.class ) );
		File jadiceDir;
		// Index storage lives under LOCALAPPDATA/jadice on Windows and under ~/.jadice elsewhere.
		// mkdirs also creates any missing parents.
		if (OS.isWindows()){
			jadiceDir = new File(System.getenv("LOCALAPPDATA"), "jadice" );
		} else {
			jadiceDir = new File(System.getProperty("user.home"), ".jadice" );
		}
		jadiceDir.mkdirs();

		File sIndexDir = new File( jadiceDir, "sindex" );
		// A plain mkdir suffices because jadiceDir was just created.
		sIndexDir.mkdir();
		// The index is keyed by absolute path, file length and modification time. Editing or
		// replacing the file therefore changes the key and forces a fresh index rather than
		// reusing a stale one.
		WritableGenericIndex structIndex
				= new MapDBStructuralIndex( sIndexDir, docFile.getAbsolutePath(), Long.toString( docFile.length() ), new Date( docFile.lastModified() ).toString() );
		// The metadata is a new document with a single root node named doc.
		ReaderParameters parameters =
				new ReaderParameters( is,
						MetadataBuilder.newDocument( false ).addRoot( "doc" ).getDocument(),
						new HashMap<>(),
						docFile.getAbsolutePath(),
						0,
						new HashMap<>(),
						controls
				);
		final BasicSparseDocument sparseDocument = new BasicSparseDocument( docFile.getName() );
		// The document is attached before reading starts, so the view shows it while the thread
		// below fills it in.
		view.setDocument( sparseDocument );
		new Thread() {
			@Override
			public void run() {
				try {
					is.seek( 0 );
					// Fast path: a stored index is used only if both the raw store and the
					// reader's derived index report complete. Otherwise control falls through to a
					// full read.
					if ( structIndex.isComplete() ) {
						StructuralIndex idx = sparseReader.createDefaultIndex( structIndex );
						if (idx.isComplete()){
							sparseReader.open( parameters, idx, sparseDocument );
							// Returning here skips the full read below.
							return;
						}
					}

					// The full read builds the index into the writable store while it populates
					// the document.
					sparseReader.read( parameters, sparseReader.createDefaultWritableIndex( structIndex ), sparseDocument );
				} catch (JadiceException | IOException e ) {
					// The failure is logged, and an error dialog is shown on the Swing thread. The
					// document stays in the view with whatever content was read before the error.
					log.error( "Fehler beim erstellen eines Sparse Index.", e );
					TGASwingUtil.invokeLater( new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog( null, "Es ist ein Fehler beim Erstellen des Sparse Index aufgetreten." +
									" Dadurch können Fehler bei der Anzeige des Dokuments oder der Baumansichten zum Dokument auftreten.",
									"Fehler bei Indexerstellung", JOptionPane.ERROR_MESSAGE );
						}
					} );
				}
			}
		}.start();
	}
}
