/*
 * Flips the whole-words-only flag on an injected search request and reports that flag as the
 * selected state, so a checkbox bound to the command mirrors the request.
 */
package com.belsatro.jadice.appbase.search;

import com.belsatro.jadice.search.SearchRequest;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.action.injection.AllArguments;
import com.belsatro.util.swing.action.injection.Argument;
import com.belsatro.util.swing.action.injection.InjectedCommand;

/**
 * Toggles the flag that defines whether or not only whole words should be
 * searched for.
 */
public class ToggleWholeWordsOnlyCommand extends InjectedCommand {

  private Context context;  
  private SearchRequest searchRequest;

  protected void execute() {
    searchRequest.setWholeWordsOnly(!searchRequest.isWholeWordsOnly());
    // Signals the context after the flip, so anything watching it can pick up the new value.
    context.contextChanged();
  }

  protected boolean isSelected() {
    return searchRequest.isWholeWordsOnly();
  }

  @Argument(optional = false)
  public void setSearchRequest(SearchRequest searchRequest) {
    this.searchRequest = searchRequest;
  }
  @AllArguments
  public void setContext(Context context) {
    this.context = context;
  }

}
