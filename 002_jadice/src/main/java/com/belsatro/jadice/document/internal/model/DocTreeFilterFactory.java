package com.belsatro.jadice.document.internal.model;

import com.belsatro.jadice.document.render.RenderControls;

/**
 * Factory for {@link DocTreeProcessor}s.
 * <p>
 * This kind of factory creates filters wrapping other
 * {@link DocTreeProcessor}s.
 */
public interface DocTreeFilterFactory {

  /**
   * Create a filter wrapping the given <code>filter</code>.
   * 
   * @param filter
   *          the filter to be wraped
   * @param renderControls
   * @return a filter wrapping the given <code>filter</code>
   */
  DocTreeProcessor filter(DocTreeProcessor filter, RenderControls renderControls);
}
