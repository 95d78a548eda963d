package com.belsatro.jadice.search;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.internal.sparse.VirtualPage;
import com.belsatro.jadice.document.internal.text.TextContentServiceInternal;
import com.belsatro.jadice.document.internal.text.TextExtract;
import com.belsatro.jadice.search.SearchRequest.SearchState;
import com.belsatro.jadice.search.internal.InternalSearchRequestListenerHook;
import com.belsatro.jadice.search.internal.engine.PositionAwareMatchProcessor;
import com.belsatro.jadice.search.internal.engine.SearchEngine;
import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;
import com.belsatro.util.concurrent.tasks.CancelableTask;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base for requests that search a list of pages with a CharSequenceMatcher and collect the hits as
 * Results. The state moves from NEW to RUNNING, then to FINISHED, CANCELLED or FAILED.
 */
public abstract class AbstractCharSequenceSearchRequest {
  /** Marker for property changes to the pages to search in */
  public static final String PROPERTY_PAGES = "pages";
  private static final Logger log = LoggerFactory
      .getLogger(AbstractCharSequenceSearchRequest.class);
  
  private final Hook searchEngineHook;
  private final EventList<Result> resultList;
  /**
   * Copy-on-write, so listeners can be added while the search thread is iterating over them in
   * fireProgressEvent.
   */
  private List<SearchStateListener> listeners = new CopyOnWriteArrayList<SearchStateListener>();
  private List<com.belsatro.jadice.document.Page> pages;
  private volatile SearchState state = SearchState.NEW;
  private Future<SearchState> future;
  /** Guards currentTask together with the result list and state updates of a run. */
  private final Object lock = new Object();
  /** The task of the current run, or null after a reset. */
  private SearchTask currentTask;
  
  protected AbstractCharSequenceSearchRequest() {
    // Results are added from the search thread while callers read the list, hence the thread-safe
    // wrapper.
    resultList = GlazedLists.threadSafeList(new BasicEventList<Result>());
    searchEngineHook = new Hook();
  }
  
  /**
   * Adds a {@link SearchStateListener}
   */
  public final void addSearchStateListener(final SearchStateListener listener) {
    this.listeners.add(listener);
  }
  
  /**
   * If the <code>SearchRequest</code> {@link #isRunning} this initiates a cancel-operation and
   * clears the result list.
   * 
   * @throws IllegalStateException If <code>isRunning()</code> is <code>false</code> when the
   *           canceleration is tried.
   */
  public void cancel() {
    if (!isRunning()) throw new IllegalStateException("the search request is not running");
    
    // Read the field once, so the null check and the cancel act on the same future.
    final Future<SearchState> future = this.future;
    if (null != future) future.cancel(true);
    
    synchronized (lock) {
      if (null != currentTask) currentTask.cancel();
      resultList.clear();
    }
  }
  
  /**
   * Cancels a running request, clears the results and changes the state to
   * <code>SearchState.NEW</code>.
   */
  public void reset() {
    if (isRunning()) cancel();
    synchronized (lock) {
      // The cancelled run, if any, stops reporting results and state from here on.
      currentTask = null;
      resultList.clear();
      // Returns to NEW from any state, including FINISHED, CANCELLED and FAILED.
      state = SearchState.NEW;
    }
  }
  
  /**
   * Predicate to ensure the request is not running.
   * 
   * @throws IllegalStateException
   */
  protected void ensureModifiable() {
    if (!isModifiable())
      throw new IllegalStateException("search is working, request is not modifiable");
  }
  
  /**
   * Kicks searching the submitted pages for the configured search string asynchronuos.
   * 
   * The search state is changed to <code>SearchState.RUNNING</code>.
   * 
   * Every change of the state during search time is notified to registered listeners.
   * 
   * @throws IllegalStateException If this <code>SearchRequest</code> is not valid or it is already
   *           running.
   */
  public void execute() {
    ensureValid();
    ensureNotRunning();
    
    // Old results are cleared first so they never mix with the new run. RUNNING is set before the
    // task is submitted, so setters and a second execute are refused at once.
    resultList.clear();
    state = SearchState.RUNNING;
    future = SearchEngine.getInstance().getTaskExecutor().execute(newCurrentTask());
  }
  
  /**
   * Predicate to ensure the request is not running.
   * 
   * @throws IllegalStateException
   */
  protected void ensureNotRunning() {
    if (isRunning()) throw new IllegalStateException("the search request has already been started");
  }
  
  /**
   * Predicate to ensure the request is valid.
   * 
   * @throws IllegalStateException
   */
  protected void ensureValid() {
    if (!isValid()) throw new IllegalStateException("search request is invalid");
  }
  
  /**
   * Kicks searching the submitted pages for the configured search string syncron.
   * 
   * The search state is changed to <code>SearchState.RUNNING</code>.
   * 
   * Every change of the state during search time is notified to registered listeners.
   * 
   * @throws IllegalStateException If this <code>SearchRequest</code> is not valid or it is already
   *           running.
   */
  public void executeSync() {
    ensureValid();
    ensureNotRunning();
    
    resultList.clear();
    state = SearchState.RUNNING;
    // Runs the task on the calling thread. The future is stored before run() so that cancel()
    // called from a listener during the run finds it.
    FutureTask<SearchState> task = new FutureTask<SearchState>(newCurrentTask());
    future = task;
    task.run();
  }
  
  /**
   * @return a new task, made the current run, so the runs before it no longer report
   */
  private SearchTask newCurrentTask() {
    final SearchTask searchTask = new SearchTask();
    synchronized (lock) {
      currentTask = searchTask;
    }
    return searchTask;
  }
  
  private final void fireProgressEvent(final int currentValue, final int maxValue,
      final SearchState state) {
    // This is where the state leaves RUNNING: the task's last progress call carries the final
    // state.
    this.state = state;
    final SearchStateChangeEvent event = new SearchStateChangeEvent(this, currentValue, maxValue,
        state);
    
    for (SearchStateListener listener : listeners) {
      listener.searchStateChanged(event);
    }
  }
  
  @SuppressWarnings("unchecked")
  public <T> T getInternalHook(Class<T> type) {
    // Only the InternalSearchRequestListenerHook type yields the hook. Any other type, or null,
    // returns null.
    if (type != null && InternalSearchRequestListenerHook.class.equals(type))
      return (T) searchEngineHook;
    return null;
  }
  
  /**
   * Returns an unmodifiable view of the pages of the <code>SearchRequest</code>.
   * 
   * @return List of <code>Page</code>
   */
  public List<com.belsatro.jadice.document.Page> getPages() {
    return pages == null ? null : Collections.unmodifiableList(pages);
  }
  
  /**
   * Returns if the <code>SearchRequest</code> is modifiable.
   * 
   * @return <code>true</code> if the <code>SearchRequest</code> is modifiable
   */
  public boolean isModifiable() {
    return !isRunning();
  }
  
  /**
   * Returns if the <code>SearchRequest</code> is currently running.
   * 
   * @return <code>true</code> if the <code>SearchRequest</code> is running
   */
  public boolean isRunning() {
    return state == SearchState.RUNNING;
  }
  
  /**
   * Returns if the <code>SearchRequest</code> is in a valid state.
   * 
   * @return <code>true</code> if the <code>SearchRequest</code> is valid, <code>false</code>
   *         otherwise
   */
  public boolean isValid() {
    return this.pages != null && !this.pages.isEmpty();
  }
  
  /**
   * Set the pages to search in.
   * 
   * @throws IllegalStateException if the SearchRequest is not modifable
   * @param pages {@link List} of {@link Page}
   */
  public void setPages(List<com.belsatro.jadice.document.Page> pages) {
    ensureModifiable();
    if (pages == null || pages.size() == 0)
      throw new IllegalArgumentException("pages must not be null, or of zero length");
    // Copied, so later changes to the caller's list do not alter the pages being searched.
    this.pages = new ArrayList<com.belsatro.jadice.document.Page>(pages);
  }
  
  protected abstract CharSequenceMatcher createMatcher();
  
  /**
   * @return the resultList
   */
  public EventList<Result> getResultList() {
    return resultList;
  }
  
  /**
   * @return the state
   */
  public SearchState getState() {
    return state;
  }
  
  private final class Hook implements InternalSearchRequestListenerHook {
    /** The run this hook reports for, or null for the hook returned by getInternalHook. */
    private final SearchTask owner;
    
    Hook() {
      this(null);
    }
    
    Hook(final SearchTask owner) {
      this.owner = owner;
    }
    
    /**
     * Synchronized so state updates and listener notifications from concurrent progress calls do
     * not interleave.
     */
    public synchronized void progress(final int i, final int maxCount,
        final com.belsatro.jadice.search.SearchRequest.SearchState state) {
      synchronized (lock) {
        // A run that has been reset or replaced no longer changes the state.
        if (owner != null && owner != currentTask) return;
        fireProgressEvent(i, maxCount, state);
      }
    }
    
    public void foundResult(final Result result) {
      synchronized (lock) {
        if (owner == null || (owner == currentTask && !owner.isCanceled.get())) resultList.add(result);
      }
    }
    
    public CharSequenceMatcher getCharSequenceMatcher() {
      // Builds a new matcher on every call. The task asks for one per page, so each page reads the
      // request's current settings.
      return createMatcher();
    }
  }
  
  /**
   * Searches the pages one after another and reports progress through the internal hook.
   */
  private final class SearchTask implements CancelableTask<SearchState> {
    private final AtomicBoolean isCanceled = new AtomicBoolean();
    
    public SearchState call() throws Exception {
      InternalSearchRequestListenerHook internalHook = getInternalHook(InternalSearchRequestListenerHook.class);
      if (internalHook == null) {
        if (log.isFatalEnabled()) log
            .fatal("internal search request structure is corrupt. This is a bug. Please report it.");
        return SearchState.FAILED;
      }
      // Each run reports through its own hook, so a run that was reset or replaced no longer
      // reaches the results or the state.
      internalHook = new Hook(this);
      
      final List<com.belsatro.jadice.document.Page> pages = getPages();
      
      if (pages == null) return SearchState.FAILED;
      
      // The first event reports 0 of n pages.
      internalHook.progress(0, pages.size(), SearchState.RUNNING);
      
      int index = 0;
      for (Page page : pages) {
        // test for cancelation
        if (isCanceled.get()) break;
        
        // Counts pages started, so after the third of ten pages the progress event reads 3 of 10.
        index++;
        
        try {
          // A page of a sparse document is searched once its content provider has filled it.
          if (page instanceof VirtualPage) page = ((VirtualPage) page).materialize().get();
          final TextExtract textExtract = TextContentServiceInternal.getInstance()
              .getTextContent(page, TextContentServiceInternal.Priority.LOW)
              .getTextExtract(null, null);
          
          final CharSequenceMatcher matcher = internalHook.getCharSequenceMatcher();
          matcher.findMatches(textExtract, new PositionAwareMatchProcessor(textExtract, internalHook));
          
          // again test for cancelation
          if (!isCanceled.get()) internalHook.progress(index, pages.size(), SearchState.RUNNING);
        } catch (Exception e) {
          // A page that fails is logged and skipped, and the search goes on. No progress event is
          // sent for it.
          log.error("searching failed", e);
        }
      }
      
      // The final event always reports pages.size() of pages.size(), even when canceled.
      SearchState finalState = isCanceled.get() ? SearchState.CANCELLED : SearchState.FINISHED;
      internalHook.progress(pages.size(), pages.size(), finalState);
      return finalState;
    }
    
    public void cancel() {
      isCanceled.set(true);
    }
  }
}
