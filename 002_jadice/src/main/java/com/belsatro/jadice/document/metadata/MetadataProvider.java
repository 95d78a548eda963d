package com.belsatro.jadice.document.metadata;

/**
 * A {@link MetadataProvider} holds (or builds) a set of metadata and provides access to it.
 */
public interface MetadataProvider {

    /**
     * Returns the underlying {@linkplain Metadata}.
     * 
     * @return the metadata
     */
    public Metadata getMetadata();
}
