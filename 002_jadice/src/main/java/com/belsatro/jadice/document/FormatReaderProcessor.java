package com.belsatro.jadice.document;

import com.belsatro.jadice.document.metadata.Metadata;

import java.util.Map;

/**
 * The interface for a {@link FormatReaderProcessor} to be used, to process the results of a
 * {@link FormatReader#read(ReaderParameters, FormatReaderProcessor)}.
 * <p>
 * Implementations should recover safely from {@link RuntimeException}s and always process the whole reading
 * process.
 */
public interface FormatReaderProcessor
{
  /**
   * Attach one page segment page to a page of the document, doing all special magic (like setting auxiliary flag if
   * required)
   */
  void attachPageSegment(PageSegment pageSegment, int pageIndex, int segmentIndex, DocumentLayer documentLayer,
      Map<String, Object> propertiesOfSegment, Metadata metaData);

  /** 
   * Has to be checked <b>very</b> often.
   * @return true if cancel is requested, false otherwise.
   */
  boolean isCancelRequested();

  /**
   * Set meta data for the complete document.
   */
  void processDocumentMetadata(Metadata metadata);
  
  /**
   * Set a property for the document.
   * @param propertyName The name.
   * @param propertyValue The value
   */
  void processDocumentProperty(String propertyName, Object propertyValue);

  /**
   * A dedicated method to process a pageSegment. The typical scenarios are:
   * <p>(in no particular order)</p>
   * <ul>
   * <li>The pageSegment has to be added to a new layer</li>
   * <li>The pageSegment has to replace an existing</li>
   * <li>The pageSegment has to replace another library specific pageSegment type</li>
   * <li>The pageSegment has to be auxiliary</li>
   * <li>etc.</li>
   * </ul>
   * @param pageSegment The pageSegment to process
   * @param pageIndex The pageIndex to put the {@link PageSegment} on
   */
  void processPageSegment(PageSegment pageSegment, int pageIndex, DocumentLayer documentLayer, Map<String, Object> propertiesOfSegment, Metadata metaData);

  /**
   * Tells that the reading process started
   * @param pageNumber -1 if the number of pages is unknown, otherwise the number of pages that will
   * be read
   */
  void readStarted(int pageNumber);

  /**
   * Has to be called directly after the expected page count is determined.
   */
  void expectedPageCountDetermined(int expectedPageCount);
}
