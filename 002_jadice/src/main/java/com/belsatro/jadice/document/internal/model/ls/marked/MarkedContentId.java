package com.belsatro.jadice.document.internal.model.ls.marked;

/**
 * An opaque id referring to marked-content within a PDF page. MarkedContentIds are used in two ways:
 * <ul>
 * <li>Within the logical structure of a page, as targets for marked-content references.</li>
 * <li>Within rendering models, by {@linkplain StartMarker}s to indicate when a portion of the rendering model is to be considered a
 * marked-content sequence.</li>
 * </ul>
 */
public interface MarkedContentId {
    /**
     * @see Object#equals(Object)
     */
    @Override
    boolean equals(Object obj);

    /**
     * @see Object#hashCode()
     */
    @Override
    int hashCode();
}
