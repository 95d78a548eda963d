package com.belsatro.jadice.document;

import com.belsatro.jadice.document.metadata.Metadata;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An utility class implementing some of the methods of the {@link FormatReaderProcessor} interface with the following
 * rules:
 * <ul>
 * <li> {@link #processPageSegment(PageSegment, int, DocumentLayer, Map, Metadata)} does nothing</li>
 * <li>{@link #processDocumentMetadata(Metadata)} does nothing</li>
 * <li>{@link #processDocumentProperty(String, Object)} does nothing</li>
 * <li>The {@link #cancel} flag is managed and evaluated by {@link #isCancelRequested} and {@link #cancel()}</li>
 * </ul>
 * <p>
 * Full {@link FormatReaderProcessor} implementations may extend this class.
 * </p>
 */
public abstract class AbstractFormatReaderProcessor implements FormatReaderProcessor
{
  /**
   * The flag is atomic, so a cancel issued on one thread is seen by a reader polling
   * isCancelRequested on another. Nothing resets it, so a cancelled instance stays cancelled.
   */
  private final AtomicBoolean cancelRequested = new AtomicBoolean(false);

  /** {@inheritDoc} */
  public void processPageSegment(PageSegment segment, int pageNumber, DocumentLayer layer, Map<String, Object> userData, Metadata metadata)
  {
    // do nothing
  }

  /** {@inheritDoc} */
  public void processDocumentProperty(String key, Object value)
  {
    // do nothing
  }

  /** {@inheritDoc} */
  public void processDocumentMetadata(Metadata metadata)
  {
    // do nothing
  }

  /** returns the cancelRequested flag's value */
  public boolean isCancelRequested()
  {
    return cancelRequested.get();
  }

  /** Performs <code>cancelRequested.set(true)</code> */
  public void cancel()
  {
    // Repeated calls have no further effect.
    cancelRequested.set(true);
  }
}
