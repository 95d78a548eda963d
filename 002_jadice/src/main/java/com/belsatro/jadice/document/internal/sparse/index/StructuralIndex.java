package com.belsatro.jadice.document.internal.sparse.index;

/**
 * Read access to the structural index of a sparse document.
 * 
 * <p>
 * The StructuralIndex provides information about the <code>SparseDocument</code>'s structure. This index type is intended to be
 * format specific. Per definition, a document's structural index does not carry any textual or layout information.
 */
public interface StructuralIndex {
    /**
     * Returns <code>true</code> iff this index is in a complete state and can be used to access the document's data.
     * 
     * @return <code>true</code> iff the index is complete
     */
    public boolean isComplete();
}
