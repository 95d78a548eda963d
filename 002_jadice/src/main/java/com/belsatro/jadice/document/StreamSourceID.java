package com.belsatro.jadice.document;

/**
 * The StreamSourceID provides the basic information for the {@link NonIterableInputStreamDecoder} managing the multiple
 * {@link InputStreamFactory}s. By this it is possible to decide whether a given stream id is loaded through this or not
 * (@see #getReadID()).
 * <p>
 * Besides, the StreamSourceID tells the index of the given stream. For standard usages, this index is always <code>0</code> except if the
 * StreamDecoder is a {@link NonIterableInputStreamDecoder} which sources more than one stream. In this case the given stream index and the
 * index of the encoded page into this stream complement the tuple which makes up the page's identification.
 * 
 * 
 */
public interface StreamSourceID {

  /**
   * Returns the read id of the given stream source.
   * 
   * @return the read id of the given stream source.
   */
  public String getReadID();

  /**
   * Returns the index of the {@link InputStream} associated with the
   * <code>StreamDecoder</code> of the {@link DocumentFactory}. This index
   * corresponds (1:1) to the index of the given {@link InputStreamFactory}s.
   * 
   * <p>
   * This value is usually <code>0</code>.
   * <p>
   * <b>Only if</b> the stream is a <code>NonIterableInputStreamDecoder</code>,
   * the factory will create mappings to multiple streams and then there will be
   * different indices, returned by the underlying
   * {@link InputStreamFactory}. This kind of stream typically are archive
   * files.
   * 
   * @return the given stream index of the stream this page belongs to.
   */
  public int getStreamIndex();

}
