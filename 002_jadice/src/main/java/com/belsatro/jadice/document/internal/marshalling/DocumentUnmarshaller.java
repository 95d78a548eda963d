package com.belsatro.jadice.document.internal.marshalling;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.read.ReaderControls;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * Defines all necessary methods to be implemented by an Document importer based on a certain file format.
 * </p>
 */
public interface DocumentUnmarshaller {
  
  /**
   * Property key for the document meta data that was present in the document when it was unmarshalled.
   * May be used for marshalling again in order to preserve that data.
   * 
   * <p><b>Use this property with care!</b></p>
   */
  public static final String DOCUMENT_META_DATA = "importedDocumentMetaData";
  
  /**
   * Same procedure as with {@link #DOCUMENT_META_DATA}, but with the name of the document
   * ({@link Document#getName()}).
   */
  public static final String DOCUMENT_NAME = "importedDocumentName";
  
  /**
   * Same procedure as with {@link #DOCUMENT_META_DATA}, but with the user properties of the document
   * ({@link Document#getUserProperties()}).
   */
  public static final String DOCUMENT_USER_PROPERTIES = "importedDocumentUserProperties";

	/**
	 * Unmarshal a document.
	 * After the unmarshalling has finished the document may still be cropped
	 * or otherwise modified by setting the parameters.
	 * @param in Where of read the data from.
   * @throws JadiceException If Unmarshalling failed
   * @throws IOException In case of I/O-Problems
	 * @return An imported document.
	 */
	public Document unmarshal(InputStream in) throws IOException, JadiceException;

	/**
	 * Unmarshal a document into the given target document.
	 * @param target The target document
	 * @param in Where of read the data from.
	 * @param options Options to the underlying DocumentUnmarshaller
	 * @param withLayers Whether the document layers should be unmarshalled.
   * @param withPages Whether the document pages should be unmarshalled.
	 */
	public void unmarshal(Document target, InputStream in, int options, boolean withLayers, boolean withPages) throws IOException, JadiceException;
	
	/**
	 * Unmarshal a document in a light weight way.  That is, the document-
	 * object will be returned as soon as the page-information is available 
	 * and the embedded page-segments will be linked but not imported immediately.
	 * This has the advantage of reduced memory consumption, but fully access to
	 * the document is possible, if all data is available (such as from a 
	 * buffer).  
	 * @param in Where to read the data from.
	 * @return The imported document.
	 * @throws IOException If any I/O-Error occurs.
	 */
	public Document unmarshalLightweight(InputStream in)
	throws IOException;
  
  /**
   * Sets the {@link ReaderControls} used to control the process of unmarshalling.
   * <p>
   * Note: A {@link ReaderControls}-instance is only allowed to be set onto one {@link DocumentUnmarshaller}!
   * </p>
   * 
   * @param controls the {@link ReaderControls} to use.
   */
  public void setReaderControls(ReaderControls controls);

  /**
   * Returns the {@link ReaderControls} used to control the process of unmarshalling.
   * 
   * @return the {@link ReaderControls} used to control the process of unmarshalling.
   */
  public ReaderControls getReaderControls();
}
