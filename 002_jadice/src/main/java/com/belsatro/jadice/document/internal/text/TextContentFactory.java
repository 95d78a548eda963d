package com.belsatro.jadice.document.internal.text;

import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.internal.Qualification;

import java.awt.geom.Rectangle2D;

/**
 * <p>A TextContentFactory participates in the strategy for getting the TextContent for a
 * PageSegement from the {@link TextContentServiceInternal}.</p>
 * 
 * <p>A factory implementation is asked for its {@link #getQualification(PageSegment)} the request
 * a certain <tt>PageSegment</tt>.</p>
 * 
 * <p>Implementors do not have to care for any caching or re-organizing of the {@link TextContent}.
 * If, for example, the <tt>Decoder</tt> creates a one word-one line document, the
 * {@link TextContentServiceInternal} does a line recognition and a word grouping if needed.</p>
 *
 *  
 * @see TextContentServiceInternal
 */
public interface TextContentFactory {

  /**
   * Returns the qualification of this factory for a certain <tt>PageSegment</tt>.
   * 
   * @param segment
   *          has to be not <tt>null</tt>
   * @return The qualification. Never <tt>null</tt>.
   */
  Qualification getQualification (PageSegment segment);

  /**
   * <p>Returns the a collection of {@link Block}, lying inside
   * area.</p>
   * <p>It's <em>required</em>, that the values in this list are
   * <em>not</em> mutated by any caller.</p>
   * 
   * @param segment
   *          identifies, the storage containing this segment to read from.
   *          <tt>segment</tt> MUST NOT be <tt>null</tt>.
   * 
   * @param area
   *          the area to get the text from.
   *          <tt>area</tt> MUST NOT be <tt>null</tt>.
   *          
   *          <tt>area</tt> is interpreted in a coordinate system with the origin
   *          in <em>top, left</em>.
   * 
   * @return <tt>The text blocks as a list in the order they should be
   *         appended to an output.<tt> This call <strong>may return an empty
   *         list</strong> if there is no text in <tt>source</tt>.
   *         The returned Blocks are <em>contained</em> in <tt>area</tt>. They
   *         might be <strong>completely</strong> contained (<i>true containment</i>) or
   *         <strong>partly</strong> contained (<i>cut containment</i>).
   * 
   * @throws IllegalArgumentException
   *           if one of the parameters is <code>null</code>
   */
  TextContentRequestResult getTextContent (PageSegment segment, Rectangle2D area);
  
  /**
   * Is it eligible for this factory to respond to request in the specified area?
   * 
   * @param segment
   *          identifies, the storage containing this segment to read from.
   *          <tt>segment</tt> MUST NOT be <tt>null</tt>.
   * 
   * @param area
   *          The area to check the eligibility for
   *          <tt>area</tt> MUST NOT be <tt>null</tt>.
   *          
   *          <tt>area</tt> is interpreted in page coordinates.
   * 
   * @param priority
   *          The priority the eventually used TextProxy is requested with.
   * 
   * @return <code>true</code> if the area is eligible, <code>false</code>, otherwise.
   */
  boolean isEligible (PageSegment segment, Rectangle2D area, TextContentServiceInternal.Priority priority);

  
}
