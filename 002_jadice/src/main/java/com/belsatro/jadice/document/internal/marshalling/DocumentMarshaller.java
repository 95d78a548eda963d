package com.belsatro.jadice.document.internal.marshalling;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * <p>
 * Defines all necessary methods to be implemented by an Document exporter based on a certain file format.
 * </p>
 */
public interface DocumentMarshaller {
  /**
   * Marshal a document.
   * 
   * @param in
   *          The document to marshal.
   * @param pages
   *          The list of pages of the document to export. Note that this is a separate parameter because
   *          not necessarily all pages of the document have to be exported.
   * @param out
   *          Where to write the data.
   */
  public void marshal(Document in, List<Page> pages, OutputStream out) throws IOException;

  /**
   * Returns the fully qualified classname of the associated unmarshaller.
   * 
   * @return the fully qualified classname of the associated unmarshaller.
   */
  public String getUnmarshallerClassName();

  /**
   * Returns the {@link MarshallingControls} of this {@link DocumentMarshaller}. The marshaller may make a
   * snapshot of the contols to only change the marshallers behaviour by setting new controls.
   * <p>
   * Note: A {@link ProcessingControls}-instance is only allowed to be set onto one {@link DocumentMarshaller}!
   * </p>
   * 
   * @return the {@link MarshallingControls} of this {@link DocumentMarshaller}.
   */
  public MarshallingControls getMarshallingControls();
}
