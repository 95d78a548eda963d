package com.belsatro.jadice.appbase.search;

import com.belsatro.jadice.appbase.commands.AddOnContextWindowAdapter;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.action.injection.Argument;

/**
 * Toggles the visibility of a {@link SearchFrame} which searches the document
 * shown in the current {@link PageView}. The frame is created on first use and
 * added to the context of the {@link PageView}.
 */
public class ToggleExtendedSearchCommand extends AbstractToggleSearchCommand {

    /**
     * Injected from the context when a frame was registered there earlier, so later invocations
     * reuse that frame instead of creating another.
     */
    private SearchFrame searchFrame = null;

    @Argument( optional = true )
    public void setSearchFrame(SearchFrame searchFrame) {
        this.searchFrame = searchFrame;

    }

    protected void execute() {
        final PageView pageView = getPageView();
        if (searchFrame == null) {
            searchFrame = new SearchFrame();
            final Context ctx = Context.get( pageView );
            // Without a context on the page view the frame is still created but is not registered
            // for injection.
            if (null != ctx) {
                searchFrame.addWindowListener( new AddOnContextWindowAdapter( ctx ) );
                ctx.add( searchFrame );
            }
        }
        // Showing the frame binds it to the current page view. Hiding it detaches the frame from
        // the page view.
        final boolean newValue = !searchFrame.isVisible();
        if (newValue) {
            searchFrame.setPageView( pageView );
        } else {
            searchFrame.setPageView( null );
        }
        searchFrame.setVisible( newValue );
        // Tells the context about the change so bound toggle actions re-evaluate isSelected.
        Context.changed( getPageView() );
    }

    @Override
	protected boolean isSelected() {
        return super.isSelected() && searchFrame != null && searchFrame.isVisible();
    }
}
