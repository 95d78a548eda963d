package com.belsatro.jadice.document.metadata;

/**
 * A {@link MutableMetadataProvider} is a special {@link MetadataProvider} that has apart from every other
 * {@linkplain MetadataProvider write access to the metdata}.
 */
public interface MutableMetadataProvider extends MetadataProvider {

    /**
     * Returns the underlying {@linkplain Metadata} as a {@linkplain MutableMetadataNode}.
     *
     * @return the root node of the underlying metadata
     */
    public MutableMetadataNode getMutableMetadataRoot();

}
