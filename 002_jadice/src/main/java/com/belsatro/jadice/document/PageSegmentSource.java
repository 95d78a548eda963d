package com.belsatro.jadice.document;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.metadata.MetadataProvider;
import com.belsatro.jadice.document.util.PropertiesProvider;

import java.util.Map;

/**
 * A {@link PageSegmentSource} stores data about the file that a set of pagesegments
 * comes from. It helps tracking changes back to its origin.
 * 
 * @see Page
 * @see PageSegment
 * @see Document
 */
public interface PageSegmentSource extends PropertiesProvider, MetadataProvider {

  /**
   * The {@link SeekableInputStream} that is the basis for this pagesegment.
   * 
   * @return a {@link SeekableInputStream} representing this document
   *         pagesegment's data
   */
  SeekableInputStream getStream();

  /**
   * Returns the format that was used to load the stream delivered via
   * {@link #getStream()} into a document pagesegment.
   * 
   * @return {@link Format}.
   */
  Format getFormat();

  /**
   * {@inheritDoc}
   */
  @Override
  Metadata getMetadata();

  /**
   * {@inheritDoc}
   */
  @Override
  Map<String, Object> getProperties();

  /**
   * Returns an {@link SourceID identifier} for this {@link PageSegmentSource}.
   * 
   * @return the {@link SourceID}
   */
  SourceID getSourceID();
}
