package com.belsatro.jadice.document.metadata;

/**
 * Simple interface that allows the enrichment of document page metadata.
 */
public interface MetadataEnricher{

  /**
   * Enriches the given metadata.
   * 
   * @param node the metadata node to enrich
   */
  public void enrichMetadata(MutableMetadataNode node);
}
