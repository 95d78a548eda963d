/*
 * Bundles what a format reader is given for one source stream: the seekable stream, optional
 * metadata and properties, the read ID, the stream index, a shared-state map and the reader
 * controls. All fields are final and set once in the constructor, and the getters return them
 * unchanged.
 */
package com.belsatro.jadice.document.read;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.metadata.MetadataProvider;
import com.belsatro.jadice.document.util.PropertiesProvider;

import java.util.Map;

public class ReaderParameters implements PropertiesProvider, MetadataProvider {
  private final SeekableInputStream stream;
  private final Metadata metadata;
  private final Map<String, Object> properties;
  private final int streamIndex;
  private final String readID;
  /**
   * Held by reference, not copied, so entries written through getSharedState are visible to the
   * code that passed the map in.
   */
  private final Map<String, Object> sharedState;
  private final ReaderControls controls;
  
  public ReaderParameters (SeekableInputStream stream, Metadata metadata, Map<String, Object> properties, String readID, int streamIndex, Map<String, Object> sharedState, ReaderControls controls) {
    if (null == stream) {
      throw new NullPointerException ("The input stream must not be null");
    }
    if (null == sharedState) {
      throw new NullPointerException ("The shared state map must not be null");
    }
    this.stream = stream;
    // Metadata and properties are not checked, so either may be null and callers of their getters
    // must allow for that.
    this.metadata = metadata;
    this.properties = properties;
    this.readID = readID;
    this.streamIndex = streamIndex;
    this.sharedState = sharedState;
    // A null argument is replaced with fresh default controls, so getControls never returns null.
    this.controls = (controls != null) ? controls : new DefaultReaderControls();
  }

  /**
   * Returns the source stream
   * 
   * @return the source stream
   */
  public SeekableInputStream getStream () {
    return stream;
  }

  /* (non-Javadoc)
   * @see com.belsatro.jadice.document.metadata.MetadataProvider#getMetadata()
   */
  public Metadata getMetadata () {
    return metadata;
  }

  /* (non-Javadoc)
   * @see com.belsatro.jadice.document.util.PropertiesProvider#getProperties()
   */
  public Map<String, Object> getProperties () {
    return properties;
  }

  public String getReadID () {
    return readID;
  }

  public int getStreamIndex () {
    return streamIndex;
  }

  public Map<String, Object> getSharedState () {
    return this.sharedState;
  }

  public ReaderControls getControls () {
    return controls;
  }
}
