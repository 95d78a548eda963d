/*
 * Toggles case-sensitive matching on the injected SearchRequest and reports the current flag as
 * its selected state, so a bound checkbox shows the setting.
 */
package com.belsatro.jadice.appbase.search;

import com.belsatro.jadice.search.SearchRequest;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.action.injection.AllArguments;
import com.belsatro.util.swing.action.injection.Argument;
import com.belsatro.util.swing.action.injection.InjectedCommand;

public class ToggleCaseSensitiveCommand extends InjectedCommand {
    private Context context;

    private SearchRequest searchRequest;

    @Override
	protected void execute() {
	searchRequest.setCaseSensitive( ! searchRequest.isCaseSensitive() );
	// Signals the context after the flip so components bound to it can read isSelected again.
	context.contextChanged();
    }

    @Override
	protected boolean isSelected() {
	return searchRequest.isCaseSensitive();
    }

    @Argument( optional=false )
    public void setSearchRequest( final SearchRequest searchRequest ) {
	this.searchRequest = searchRequest;
    }

    @AllArguments
    public void setContext( final Context context ) {
	this.context = context;
    }
}
