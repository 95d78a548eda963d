/*
 * Decides which formats the sparse MO:DCA reader handles and supplies a new reader for each
 * request.
 */
package com.belsatro.jadice.format.modca.internal.sparse;

import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.internal.sparse.SparseReaderFactory;
import com.belsatro.jadice.document.internal.sparse.reader.SparseReader;
import com.belsatro.jadice.format.modca.AFPFormat;
import com.belsatro.jadice.format.modca.ModcaFormat;

public class SparseModcaReaderFactory implements SparseReaderFactory {

  public boolean isFormatSupported(final Class<? extends Format> formatClass) {
    if (formatClass == null)
      return false;

    // Accepts ModcaFormat, AFPFormat and any of their subclasses. A null class was already refused
    // above.
    return ModcaFormat.class.isAssignableFrom(formatClass) || AFPFormat.class.isAssignableFrom(formatClass);
  }

  public SparseReader<?, ?> createSparseReader() {
    return new SparseModcaReader();
  }

}
