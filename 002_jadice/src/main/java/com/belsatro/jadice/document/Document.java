package com.belsatro.jadice.document;

import com.belsatro.jadice.document.metadata.MetadataProvider;
import ca.odell.glazedlists.EventList;

/**
 * A document consisting of a mutable list of {@link Page}s.
 */
public interface Document
    extends PermissionsProvider<Document>, Item, MetadataProvider
{
  /**
   * {@link com.belsatro.glazedlists.PropertyChangeSupported PropertyChangeEvent} and
   * {@link com.belsatro.jadice.document.metadata.MetadataSupported MetadataEvent} property name.
   */
  public static final String PROPERTY_STATE = "state";

  /**
   * {@link com.belsatro.glazedlists.PropertyChangeSupported PropertyChangeEvent} and
   * {@link com.belsatro.jadice.document.metadata.MetadataSupported MetadataEvent} property name.
   */
  public static final String PROPERTY_NAME = "name";

  /**
   * Prefix for the {@link com.belsatro.glazedlists.PropertyChangeSupported PropertyChangeEvent} and
   * {@link com.belsatro.jadice.document.metadata.MetadataSupported MetadataEvent} property name of page property.
   */
  public static final String PROPERTY_PREFIX_PAGE = "page.";

  /**
   * Prefix for the {@link com.belsatro.glazedlists.PropertyChangeSupported PropertyChangeEvent} and
   * {@link com.belsatro.jadice.document.metadata.MetadataSupported MetadataEvent} property name of user defined page
   * property.
   */
  public static final String PROPERTY_PREFIX_USER_PROPERTY = "property.";

  /**
   * The standard property name for specifying the file name portion (w/o
   * path) of a document file.
   */
  public static final String PROPERTY_KEY_FILE_NAME = "fileName";

  /**
   * The standard property name for specifying a user friendly display name.
   */
  public static final String PROPERTY_KEY_DISPLAY_NAME = "displayName";

  /**
   * Recommended key for the documentID in the metadata of a document.
   * The value of this key is the documentID within the source document.
   */
  public static final String PROPERTY_KEY_DOCUMENT_ID = "documentID";

  /**
   * The base resolution of a document in device units per inch, often referred to as DPI (dots per inch).
   * One device unit corresponds to 1/{@code BASE_RESOLUTION} inch and to approximately 1/{@code
   * BASE_RESOLUTION}*2.54 centimeters.
   * <p>
   * Normally, all geometry is given in device units if resolution-dependent.
   */
  public static final int BASE_RESOLUTION = 7200;

  /**
   * Adds an interceptor to this document. Interceptors are used to allow or disallow modifications of the document.
   * Therefore, e.g. an authentication stack can integrate here. Each time any modification takes place at this
   * document or the whole document is close, every interceptor will be called.
   * 
   * @param interceptor
   *        The interceptor
   */
  void addDocumentInterceptor(DocumentInterceptor interceptor);

  /**
   * Registeres a listener to get notified on page changes.
   * 
   * @param listener
   *        the listener
   */
  void addDocumentListener(DocumentListener listener);

  /**
   * Closes the document and releases all associated resources.
   * <p>
   * This action may throw an exception when the state cannot be set to {@link BasicState#CLOSED}.
   * 
   * @return true, if the document was closed, false otherwise
   */
  boolean close();

  /**
   * Disposes this document.
   */
  void dispose();

  /**
   * Returns whether this document has been disposed.
   * 
   * @return true, if the document is disposed
   */
  boolean isDisposed();

  /**
   * Returns the document name.
   * 
   * @return the document name
   * @see #setName(String)
   */
  @Override
  String getName();

  /**
   * Returns the page object at the given position or null if the specified position is outside the range of <code>0 -
   * getPageCount ()</code>.
   * <p>
   * Implementations may be aware that the client will ask for pages close to the returned one, so a caching strategy
   * may be appropriate.
   * 
   * @param index
   *        the position of the page.
   * @return the page at the given position or null if the specified position is outside the range.
   */
  Page getPage(int index);
  
  /**
   * Returns the page object at the given position or null if the specified position is outside the range of <code>0 -
   * getPageCount ()</code>.
   * <p>
   * Implementations may be aware that the client will ask for pages close to the returned one, so a caching strategy
   * may be appropriate.
   * 
   * @param index
   *        the position of the page.
   * @param createIfNotExist
   *        If true and no page object exists at 'index' a new one will be created and returned, if false and no page
   *        object exists at 'index' null is returned.
   * @return the page at the given position or null if the specified position is outside the range.
   */
  Page getPage(int index, boolean createIfNotExist);

  /**
   * Returns the size of the document in the number of pages it consists of.
   * 
   * @return the document size
   * @see #getPage(int)
   */
  int getPageCount();

  /**
   * Returns the index of the given {@link Page}.
   * 
   * @param page
   *        The page the index should be calculated for.
   * @return -1 if the page is not part of this document, the page number otherwise.
   * 
   * @see #getPageCount()
   */
  int getPageIndex(Page page);

  /**
   * Returns the backing list of pages for this document.
   * <p>
   * By means of this method, it is possible to add, remove or move pages.
   * 
   * @return list representation of the pages of this document.
   */

  EventList<Page> getPages();

  /**
   * Remove a previously added {@link DocumentInterceptor}.
   * 
   * @param interceptor
   *        The interceptor to remove.
   * @see #addDocumentInterceptor(DocumentInterceptor)
   */
  void removeDocumentInterceptor(DocumentInterceptor interceptor);

  /**
   * Remove the given page listener (no longer notice page changes).
   * 
   * @param listener
   *        the page listener to remove.
   */
  void removeDocumentListener(DocumentListener listener);

  /**
   * Sets the document name.
   * <p>
   * Upon change, the document fires a change event.
   * <p>
   * This action may throw an exception when renaming is not allowed.
   * 
   * @param name
   *        the new document name
   * @throws DocumentStateException
   *         in case that this is not possible at the moment.
   * @see #getName()
   */

  void setName(String name);

  /**
   * Retrieves the current document state.
   * 
   * @see #setState(State)
   * @return the current state.
   */
  State getState();
  
  /**
   * Changes the document state.
   * <p>
   * It is the caller's responsibility to check whether this is currently possible.
   * <p>
   * This action may throw an exception when the state cannot be set.
   * 
   * @param state
   *        the new document state
   * @see #getState()
   * @return TRUE, if the document state could be changed, FALSE otherwise
   */
  boolean setState(State state);

  /** Actual base implementations may create more intermediate type states. */
  public static enum BasicState implements Document.State
  {
    /** Default State */
    READY,

    /** State used to indicate that asynchronous loading is in progress */
    LOADING,

    /** This document is maybe partially usable but more work is in progress */
    BUSY,

    /** This document is not usable, it may not be modified */
    CLOSED,

    /** The state is not known */
    UNKNOWN
  }

  /**
   * States for document instances, representing different stages of the construction process.
   * The state can be altered by an interceptor hence this marker interface.
   */
  public interface State
  {
    // !!no defined states!!
  }
}
