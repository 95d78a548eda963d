package com.belsatro.jadice.document.filter;

import com.belsatro.jadice.document.AbstractDocument;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.metadata.Metadata;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;

import java.util.Map;

/**
 * Decorates a {@link Document} with a {@link Filter}
 * 
 */
@Deprecated
public class FilteredDocument extends AbstractDocument {

  private final Document source;
  private final Filter filter;

  /**
   * Constructs a new {@code FilteredDocument} Document wrapper around a {@code source} document and a filter.
   * 
   * @param source
   *          the source document to wrap around
   * @param filter
   *          the filter to apply on the pages of the document
   */
  public FilteredDocument( Document source, Filter filter ) {
    super();

    // Only the source is checked. The filter may be null, and then getFilterFromClass returns
    // null.
    if (source == null) {
      throw new IllegalArgumentException( "source document must not be null" );
    } else if (source.isDisposed()) {
      throw new IllegalStateException( "Operation not possible. Source Document has been disposed of." );
    }
    this.source = source;
    this.filter = filter;
  }

  /**
   * @return the current {@code Filter} to manipulate {@code Document} content
   */
  public Filter getFilter() {
    exceptionIfDisposed();
    return filter;
  }

  /**
   * Returns the source {@code Document} on which the {@code Filter} is applied
   * 
   * @return the source {@code Document}
   */
  public Document getSource() {
    // There is no disposal check here, so the source stays reachable after this wrapper is
    // disposed.
    return source;
  }

  @Override
  public EventList<Page> getPages() {
    exceptionIfDisposed();

    // Filtering runs anew on every call. Each call wraps a fresh result that reflects the source's
    // current pages and the filter's current state.
    if (filter == null) {
      return GlazedLists.eventList( source.getPages() );
    }
    return GlazedLists.eventList( filter.filter( source.getPages() ) );
  }

  /**
   * Will try to find a specific {@code Filter} by its class.
   * Basically it is only a proxy to {@link FilterChain#getFilterFromClass(Class)}.
   * <p>
   * Since a {@code FilteredDocument} can only be associated with one {@code FilterChain}, we can just forward this method call.
   * <p>
   * If more detailed workings are required it is best to work with a {@link FilterChain} and the {@link com.belsatro.jadice.document.filter.Filter} it self.
   * 
   * @param clazz
   *          the class of the {@code Filter}
   * @return the filter or null, if it wasn't found
   * 
   * @see FilterChain#getFilterFromClass(Class)
   */
  public <F extends Filter> F getFilterFromClass( Class<F> clazz ) {
    exceptionIfDisposed();

    // Only a FilterChain is searched. A single filter that is not a chain is never returned, even
    // when its class is clazz.
    if (this.filter != null && this.filter instanceof FilterChain) {
      return ( (FilterChain) this.filter ).getFilterFromClass( clazz );
    }

    return null;
  }

  /*
   * Delegate to the source document
   */
  @Override
  public Map<String, Object> getProperties() {
    // Properties and metadata are the source's own, not filtered, and are read without a disposal
    // check.
    return source.getProperties();
  }

  /*
   * Delegate to the source document
   */
  @Override
  public Metadata getMetadata() {
    return source.getMetadata();
  }

}
