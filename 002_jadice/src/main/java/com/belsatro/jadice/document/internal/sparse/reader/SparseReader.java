package com.belsatro.jadice.document.internal.sparse.reader;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.sparse.WritableSparseDocument;
import com.belsatro.jadice.document.internal.sparse.index.GenericIndex;
import com.belsatro.jadice.document.internal.sparse.index.StructuralIndex;
import com.belsatro.jadice.document.internal.sparse.index.WritableGenericIndex;
import com.belsatro.jadice.document.internal.sparse.index.WritableStructuralIndex;
import com.belsatro.jadice.document.read.ReaderParameters;

import java.io.IOException;

/**
 * Reader for sparse documents, working on a structural index.
 */
public interface SparseReader<I extends StructuralIndex, W extends WritableStructuralIndex> {
  /**
   * Opens the document for reading. May throw an IOException
   * 
   * @param params
   *          the params
   * @param index
   *          the structural index
   * @param document
   *          the document
   * @throws JadiceException
   *           if the provided index parameter is null.
   * @throws IOException
   *           if reading from the underlying source throws an exception
   */
  public void open (ReaderParameters params, I index, WritableSparseDocument document) throws IOException, JadiceException;

  /**
   * Retrieves the textContent, structure index provided for this sparse document.
   * 
   * <p>
   * It might be empty in case there is no textual and structural information present. Index creation is usually done by a
   * {@code SparseLoader} during the callback from {@link #read(ReaderParameters, WritableStructuralIndex, WritableSparseDocument)}.
   * Once the index creation is finished (or after it has been read from an opened input source)
   * {@link WritableStructuralIndex#indexComplete()} is called and the index is written
   * @return the index with any structure index, textContent encountered so far.
   */
  public I createDefaultIndex(GenericIndex genericIndex);

  public W createDefaultWritableIndex(WritableGenericIndex firstParam);

  /**
   * Reads the data from the source provided in {@link #open(ReaderParameters, StructuralIndex, WritableSparseDocument)}
   * 
   * <p>
   * Reading the data from the source will do structure analysis, create all the
   * {@link com.belsatro.jadice.document.internal.sparse.SparseDocumentEntry SparseDocumentEntries} as required and pass them to the supplied
   * {@code SparseDocument} instance via
   * {@link WritableSparseDocument#addRoot(com.belsatro.jadice.document.internal.sparse.SparseDocumentEntry)} and also construct all the different
   * {@link com.belsatro.jadice.document.internal.sparse.SparseDocumentListener index views}.
   * </p>
   * <p>
   * Once finished, {@link WritableSparseDocument#setFullyLoaded()} must be called to ensure that all {@code SparseEntries} are release and the
   * {@code SparseDocument} instance enters the "finished" state.
   * </p>
   * 
   * @param params
   *          the set of {@link ReaderParameters} defining the read operation (i.e. offset)
   * @param document
   *          sparseDocument
   * @param genericIndex
   *          the writable structural index
   * 
   * @throws IOException
   *           if reading from the underlying source fails
   * @throws JadiceException
   *           if reading from the underlying source fails
   */
  public void read (ReaderParameters params, W genericIndex, WritableSparseDocument document) throws IOException, JadiceException;

}
