package com.belsatro.jadice.document.internal.text;

import com.belsatro.jadice.document.Page;

/**
 * Clients of the <tt>TextContentServiceInternal</tt> who are interested in getting notified about changes to the <tt>PageTextContent</tt> of a <tt>Page</tt>
 * should implement this interface.
 * Clients have to register at the service in order to get these notifications. 
 */
public interface TextContentServiceListener {

  /**
   * This method is called whenever a <tt>Pages</tt> text content has been (partly) changed. 
   * The obligatory parameter <tt>textContent</tt> contains the actual text content.
   * 
   * @param page
   *          The page having a new text content.
   *          
   * @param changedTextContent
   *          The text content of <tt>page</tt>. In case only a certain area has been 
   *          retrieved, this parameter contains only the text contents for this <tt>area</tt>
   *          that has been changed.
   *          
   *
   */
  void pageTextContentChanged (Page page, PageTextContent changedTextContent);
  
  
}
