/*
 * Provides a search panel: the user types a term, the panel runs a SearchRequest over the pages of
 * the document shown in the PageView found through its Context, shows progress while it runs, and
 * lists the results. The search action calls startSearch, which sets up and executes the request.
 * State changes come back through a SearchStateListener and are replayed on the Swing thread by
 * update(event). Results reach the JList through a deferred Swing-thread proxy of the request's
 * result list, and a listener on that proxy auto-selects a result, pushes all results to the
 * SelectionHighlighterTool and refreshes the status line. setCurrentResultIndex is the single path
 * for changing the current result, keeping the list selection, the highlighter's active selection,
 * the scroll position and the button states together. Components are created lazily by their
 * getters, but update() and startSearch read the searchField field directly, so the search section
 * must be built before either runs.
 */
package com.belsatro.jadice.appbase.search;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.util.ExtResourceBundle;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.search.Result;
import com.belsatro.jadice.search.SearchRequest;
import com.belsatro.jadice.search.SearchStateChangeEvent;
import com.belsatro.jadice.search.SearchStateListener;
import com.belsatro.jadice.swing.BasicViewer;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.search.tool.SelectionHighlighterTool;
import com.belsatro.jadice.swing.util.UI;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.action.ActionFactory;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.action.ContextUtils;
import com.belsatro.util.swing.action.DefaultActionFactory;
import com.belsatro.util.swing.componentdecorator.NonFocusedInfo;
import com.belsatro.util.swing.componentdecorator.SelectAllOnFocusGain;
import ca.odell.glazedlists.swing.EventListModel;
import com.belsatro.util.swing.glazedlists.GlazedListsSwing;
import com.belsatro.util.swing.infobar.RollingMessagePanel;
import com.belsatro.util.swing.plaf.LookAndFeelAddons;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

/**
 * Lays out three rows: the search section, the progress section and the result section. update()
 * switches the first two between visible and hidden according to the search state.
 */
public class SearchPanel extends JPanel {

    /**
     * An action to cancel the search.
     */
    protected class CancelAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public CancelAction() {
            super(I18N_BUNDLE.getString( "button.cancel" ) );
            putValue( AbstractAction.SHORT_DESCRIPTION, I18N_BUNDLE.getString( "button.cancel" ) );
        }

        /**
         * Also disables the panel and clears the current result, as cancelSearch does for any
         * caller.
         */
        public void actionPerformed( final ActionEvent event ) {
            cancelSearch();
        }
    }

    /**
     * An action to start the search.
     */
    protected class SearchAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public SearchAction() {
            super( I18N_BUNDLE.getString( "button.search" ) );
            putValue( AbstractAction.SHORT_DESCRIPTION, I18N_BUNDLE.getString( "button.search" ) );
        }

        public void actionPerformed( final ActionEvent event ) {
            startSearch();
        }
    }

    protected final class SelectNextAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        protected SelectNextAction() {
            super( "" );
            putValue( SHORT_DESCRIPTION, I18N_BUNDLE.getString( "button.select-next.tip" ) );
            putValue( SMALL_ICON, IM.getIcon( "down", 3 ) );
        }

        public void actionPerformed( ActionEvent e ) {
            // Moves only while a later result exists. With 5 results, index 4 stays put, and with
            // no selection (-1) the first result is chosen.
            if (getList().getSelectedIndex() < results.size() - 1) {
                setCurrentResultIndex( getList().getSelectedIndex() + 1 );
            }
        }
    }

    protected final class SelectPreviousAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        protected SelectPreviousAction() {
            super( "" );
            putValue( SHORT_DESCRIPTION, I18N_BUNDLE.getString( "button.select-previous.tip" ) );
            putValue( SMALL_ICON, IM.getIcon( "up", 3 ) );
        }

        public void actionPerformed( ActionEvent e ) {
            // Index 0 or no selection (-1) leaves the selection unchanged, so the action never
            // wraps around.
            if (getList().getSelectedIndex() > 0) {
                setCurrentResultIndex( getList().getSelectedIndex() - 1 );
            }
        }
    }

    /**
     * Supplies the button labels, tooltips and the status texts that take a result count or page
     * counts as arguments.
     */
    static final ExtResourceBundle I18N_BUNDLE = I18N.getBundle( SearchPanel.class );

    /**
     * Borrows its icons from the resources registered for RollingMessagePanel. The select actions
     * take their up and down icons from here.
     */
    static final IconManager IM = IconManager.getInstance( RollingMessagePanel.class, "fancy-messages" );

    static {
        // Register Rollout addon stuff
        LookAndFeelAddons.contribute( new RolloutSearchComponentAddon() );
    }

    private static final long serialVersionUID = 1L;

    private Action cancelAction;

    private JButton cancelButton;

    /**
     * getPageView searches this context for the viewer to search in. The constructor adds the
     * search request to it, and getActionFactory creates the option actions against it.
     */
    private final Context ctx = Context.install( this, Context.Children.NONE, Context.Ancestors.ALL );

    private JList list;

    /**
     * A field in which to present the progress of a lengthy search operation.
     */
    private JProgressBar progressBar;

    /**
     * This section contains the progress bar and the little cancel button when a search is in progress.
     */
    private JPanel progressSection;

    /**
     * This is a reference to the GlazedList/Swing-proxy EventList.
     */
    private EventList<Result> results;

    /**
     * Holds the status label, the scrolling result list and the previous and next buttons.
     */
    private JPanel resultSection;

    private JScrollPane scrollPane;

    private Action searchAction;

    private JButton searchButton;

    /**
     * An editable combo box whose list serves as the search history, most recent term first and
     * without duplicates.
     */
    private JComboBox searchField;

    /**
     * Created once by getSearchRequest and kept for the life of the panel. Its result list feeds
     * results, and its state drives update().
     */
    private SearchRequest searchRequest;

    /**
     * This section contains the search field and the search button.
     */
    private JPanel searchLine;

    private Action selectNextAction;

    private JButton selectNextButton;

    private Action selectPreviousAction;

    private JButton selectPreviousButton;
    private JCheckBox caseSensitiveOption;
    private JCheckBox wholeWordsOption;
    private JLabel resultStatus;
    private JPanel searchSection;

    /**
     * Default constructor.
     */
    public SearchPanel() {
        // Runs first so the request and its state listener exist, and the request is in the
        // context, before any component or option action is built.
        ctx.add( getSearchRequest() );

        setLayout( new GridBagLayout() );

        GridBagConstraints gridBagConstraints;

        /*
         * The search section
         */
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets( 11, 10, 5, 10 );
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // The search row has no weight, so it keeps its preferred height and takes no extra space.
        add( getSearchSection(), gridBagConstraints );

        /*
         * The progress section
         */
        gridBagConstraints = new GridBagConstraints();
        // The progress row stretches only horizontally, so the bar widens with the panel but keeps
        // its height.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 11, 10, 5, 10 );
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        add( getProgressSection(), gridBagConstraints );

        /*
         * The result section
         */
        gridBagConstraints = new GridBagConstraints();
        // The result section is the only child with vertical weight, so it receives all extra
        // height.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets( 11, 10, 11, 10 );
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        add( getResultSection(), gridBagConstraints );

        // setup some shortcuts

        getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "go" );
        // This binding is in the panel's own focused input map, so it fires only while the panel
        // itself has focus. The combo box editor gets its own binding in getSearchField.
        getActionMap().put( "go", getSearchAction() );

        // Makes the panel supply its own focus traversal policy, so Tab moves through its children
        // in layout order.
        setFocusTraversalPolicyProvider( true );
        setFocusTraversalPolicy( new LayoutFocusTraversalPolicy() );

        // Must come after the sections are added, because update() reads searchField directly and
        // shows or hides the sections.
        update();
    }

    /**
     * The request's cancel throws IllegalStateException when no search is running, and that case
     * is ignored. The panel is then disabled and the current result cleared in either case.
     */
    public void cancelSearch() {
        try {
            getSearchRequest().cancel();
        } catch (IllegalStateException e) {
            // there was no active search in progress
        }

        setEnabled( false );
        setCurrentResultIndex( -1 );
    }

    protected ActionFactory getActionFactory() {
        // The option checkboxes look up their actions here by name, for example
        // ToggleCaseSensitive.
        return DefaultActionFactory.getInstance( "/com/belsatro/jadice/appbase/search/resources/actions.properties" );
    }

    protected Action getCancelAction() {
        if (cancelAction == null) {
            cancelAction = new CancelAction();
        }
        return cancelAction;
    }

    protected JButton getCancelButton() {
        if (cancelButton == null) {
            cancelButton = new JButton();
            cancelButton.setAction( getCancelAction() );
        }
        return cancelButton;
    }

    protected JList getList() {
        if (list == null) {
            // The model wraps the Swing-thread proxy list, so the list changes only on the event
            // dispatch thread.
            list = new JList( new EventListModel( getResultList() ) );

            list.setVisibleRowCount( 25 );
            // Forwards every selection change, whether from the user or from code, to
            // setCurrentResultIndex, so the highlighter and the scroll position follow the list.
            list.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
                public void valueChanged( ListSelectionEvent e ) {
                    setCurrentResultIndex( getList().getSelectedIndex() );
                }
            } );
        }
        return list;
    }

    /**
     * Prefers a PageView in the context and falls back to the page view of a BasicViewer. It
     * returns null when neither is found, and callers then skip highlighting and searching.
     */
    protected PageView getPageView() {
        PageView pageView;
        BasicViewer basicViewer;

        if (null == ctx) {
            return null;
        }

        pageView = ContextUtils.findFirst( ctx, PageView.class );
        if (null != pageView) {
            return pageView;
        }

        basicViewer = ContextUtils.findFirst( ctx, BasicViewer.class );
        if (null != basicViewer) {
            return basicViewer.getPageView();
        }

        return null;
    }

    protected JProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = new JProgressBar();

            // Shows the page progress text that update(event) sets, in place of a percentage.
            progressBar.setStringPainted( true );
        }
        return progressBar;
    }

    protected JPanel getProgressSection() {
        if (progressSection == null) {
            progressSection = new JPanel();

            progressSection.setLayout( new BoxLayout( progressSection, BoxLayout.LINE_AXIS ) );
            progressSection.add( getProgressBar() );
            // Inserts the standard gap for unrelated controls between the bar and the cancel
            // button.
            progressSection.add( UI.createUnrelatedHorizontalGap( progressSection, getProgressBar(), getCancelButton() ) );
            progressSection.add( getCancelButton() );
        }
        return progressSection;
    }

    protected EventList<Result> getResultList() {
        if (null == results) {

            // Relays changes from the request's result list to the Swing thread in batches, at
            // most one every 100 ms, so a burst of results is applied as one change.
            results = GlazedListsSwing.deferredSwingThreadProxyList( getSearchRequest().getResultList(), 100, TimeUnit.MILLISECONDS );
            results.addListEventListener( new ListEventListener<Result>() {
                public void listChanged( final ListEvent<Result> listChanges ) {
                    // Without a page view there is nothing to highlight, and the selection and
                    // status are left as they are.
                    final PageView pageView = getPageView();

                    if (pageView == null) {
                        return;
                    }

                    final SelectionHighlighterTool highlighter = SelectionHighlighterTool.get( pageView.getToolManager() );

                    // An event that carries no changes needs no update.
                    if (!listChanges.hasNext()) {
                        return;
                    }

                    final EventList<Result> sourceList = listChanges.getSourceList();
                    // If the JList model has not yet caught up with the proxy, for example it
                    // still shows 3 entries while results holds 5, the update is queued behind the
                    // pending model events. Otherwise it runs at once.
                    if (getList().getModel().getSize() != results.size()) {
                        TGASwingUtil.invokeLater( new Runnable() {

                            public void run() {
                                doUpdate( highlighter, sourceList );
                            }
                        } );
                    } else {
                        doUpdate( highlighter, sourceList );
                    }
                }

                // Selects the first result once results arrive and nothing is selected, and pulls
                // the selection back when the list shrinks. If result 7 is selected and the list
                // drops to 4 entries, result 3 becomes current, and if the list is cleared the
                // selection goes to -1.
                private void doUpdate( SelectionHighlighterTool highlighter, EventList<Result> sourceList ) {
                    if (getList().getSelectedIndex() < 0 && !results.isEmpty()) {
                        setCurrentResultIndex( 0 );
                    }

                    if (getList().getSelectedIndex() >= results.size()) {
                        setCurrentResultIndex( results.size() - 1 );
                    }

                    // Passes the whole result list to the highlighter on every change, not only
                    // the added entries.
                    highlighter.setSelections( sourceList );

                    updateStatusLine();
                }
            } );
        }

        return results;
    }

    protected JPanel getResultSection() {
        if (resultSection == null) {
            resultSection = new JPanel();

            GridBagLayout gridBagLayout;
            gridBagLayout = new GridBagLayout();
            resultSection.setLayout( gridBagLayout );

            GridBagConstraints gridBagConstraints;

            /*
             * Result status line
             */
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.insets = new Insets( 0, 0, 5, 0 );
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            // The status label spans both button columns.
            resultSection.add( getResultStatus(), gridBagConstraints );

            /*
             * The result list
             */
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.weighty = 1.0;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
            gridBagConstraints.insets = new Insets( 0, 0, 10, 0 );
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 1;
            // The list is the only row with full vertical weight, so it takes the panel's free
            // height.
            resultSection.add( getScrollPane(), gridBagConstraints );

            /*
             * Glue to force bottom-alignment
             */
            gridBagConstraints = new GridBagConstraints();
            // When the scroll pane is hidden, GridBagLayout skips it and this glue takes all the
            // free height, which pushes the buttons to the bottom. When the list is shown, weights
            // of 1.0 against 0.0001 give nearly all the height to the list.
            gridBagConstraints.weighty = 0.0001;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 2;
            resultSection.add( Box.createVerticalGlue(), gridBagConstraints );

            /*
             * The select-previous button
             */
            gridBagConstraints = new GridBagConstraints();
            // Column 0 absorbs all extra width, and together with the NORTHEAST anchor this places
            // both buttons at the right edge.
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
            gridBagConstraints.insets = new Insets( 0, 0, 0, 5 );
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 3;
            resultSection.add( getSelectPreviousButton(), gridBagConstraints );

            /*
             * The select-next button
             */
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 3;
            resultSection.add( getSelectNextButton(), gridBagConstraints );
        }
        return resultSection;
    }

    protected JScrollPane getScrollPane() {
        if (scrollPane == null) {
            scrollPane = new JScrollPane();
            scrollPane.setViewportView( getList() );
        }
        return scrollPane;
    }

    protected Action getSearchAction() {
        if (searchAction == null) {
            searchAction = new SearchAction();
        }
        return searchAction;
    }

    protected JButton getSearchButton() {
        if (searchButton == null) {
            searchButton = new JButton();
            searchButton.setAction( getSearchAction() );
        }
        return searchButton;
    }

    protected JComboBox getSearchField() {
        if (searchField == null) {
            searchField = new JComboBox();

            // Editable, so the editor's item is the text typed rather than only a history entry.
            searchField.setEditable( true );
            NonFocusedInfo.decorate( searchField.getEditor(), "Suche...", true );
            SelectAllOnFocusGain.decorate( (JTextComponent) searchField.getEditor().getEditorComponent() );

            ( (JTextComponent) searchField.getEditor().getEditorComponent() ).getDocument().addDocumentListener( new DocumentListener() {

                // Only inserts and removals change the text, so changedUpdate has nothing to do.
                public void changedUpdate( DocumentEvent e ) {
                }

                public void insertUpdate( DocumentEvent e ) {
                    // Re-evaluates on each keystroke whether the search action is enabled.
                    update();
                }

                public void removeUpdate( DocumentEvent e ) {
                    update();
                }
            } );

            final JComponent editorComponent = (JComponent) searchField.getEditor().getEditorComponent();
            // The editor holds focus while the user types, so Enter is bound here as well to start
            // the search.
            editorComponent.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "go" );
            editorComponent.getActionMap().put( "go", getSearchAction() );
        }
        return searchField;
    }

    protected SearchRequest getSearchRequest() {
        if (null == searchRequest) {
            searchRequest = new SearchRequest();

            // update(event) moves the work onto the Swing thread with invokeLater, so this
            // listener does not touch components itself.
            searchRequest.addSearchStateListener( new SearchStateListener() {
                public void searchStateChanged( final SearchStateChangeEvent event ) {
                    update( event );
                }
            } );
        }
        return searchRequest;
    }

    protected JPanel getSearchLine() {
        if (searchLine == null) {
            searchLine = new JPanel();

            // Left alignment lines the search line up with the checkboxes in the vertical
            // BoxLayout of the search section.
            searchLine.setAlignmentX( Component.LEFT_ALIGNMENT );
            searchLine.setLayout( new BoxLayout( searchLine, BoxLayout.LINE_AXIS ) );
            searchLine.add( getSearchField() );
            searchLine.add( UI.createUnrelatedHorizontalGap( searchLine, getSearchField(), getSearchButton() ) );
            searchLine.add( getSearchButton() );
        }
        return searchLine;
    }

    protected JCheckBox getCaseSensitiveOption() {
        if (caseSensitiveOption == null) {
            // The action is created against this panel's context, which holds the search request.
            // The checkbox follows the action's state.
            caseSensitiveOption = new JCheckBox( getActionFactory().getAction( ctx, "ToggleCaseSensitive" ) );
        }
        return caseSensitiveOption;
    }

    protected JCheckBox getWholeWordsOption() {
        if (wholeWordsOption == null) {
            wholeWordsOption = new JCheckBox( getActionFactory().getAction( ctx, "ToggleWholeWordsOnly" ) );
        }
        return wholeWordsOption;
    }

    protected Action getSelectNextAction() {
        if (selectNextAction == null) {
            selectNextAction = new SelectNextAction();
        }
        return selectNextAction;
    }

    protected JButton getSelectNextButton() {
        if (selectNextButton == null) {
            selectNextButton = new JButton( "New button" );
            selectNextButton.setAction( getSelectNextAction() );
        }
        return selectNextButton;
    }

    protected Action getSelectPreviousAction() {
        if (selectPreviousAction == null) {
            selectPreviousAction = new SelectPreviousAction();
        }
        return selectPreviousAction;
    }

    protected JButton getSelectPreviousButton() {
        if (selectPreviousButton == null) {
            selectPreviousButton = new JButton( "New button" );
            selectPreviousButton.setAction( getSelectPreviousAction() );
        }
        return selectPreviousButton;
    }

    /**
     * Sets the current result, updates the highlighter and scrolls to it, and refreshes the
     * buttons. The index is clamped to -1 .. size - 1, so with 4 results 9 becomes 3 and -5
     * becomes -1. With no results every index becomes -1 and the selection is cleared.
     */
    protected void setCurrentResultIndex( final int newSelectedIndex ) {
        // clamp the index to the range -1 .. size - 1; setSelectedIndex(-1) would keep the old selection
        final int index = Math.min( Math.max( newSelectedIndex, -1 ), getResultList().size() - 1 );
        if (index < 0) getList().clearSelection(); else getList().setSelectedIndex( index );

        final PageView pageView = getPageView();

        if (pageView != null) {
            final SelectionHighlighterTool selectionTool = SelectionHighlighterTool.get( pageView.getToolManager() );

            if (null != selectionTool) {
                // Reads the index back from the list so that the highlighter follows what the list
                // actually shows.
                final int selectedIndex = getList().getSelectedIndex();

                if (selectedIndex < 0) {
                    selectionTool.setActiveSelection( null );
                } else {
                    final Result selection = selectedIndex >= 0 && selectedIndex < results.size() ? results.get( selectedIndex ) : null;

                    selectionTool.setActiveSelection( selection );

                    if (null != selection) {
                        // Scrolls the page view to the bounds of the result on its page.
                        pageView.scrollRectToVisible( selection.getPage(), selection.getBounds() );
                    }
                }
            }
        }

        // Runs last so the previous and next buttons match the new selection.
        update();
    }

    /**
     * Does nothing for empty text. Otherwise it moves the term to the front of the history and
     * clears the current result. It runs the request only when a page view with a document is
     * found, searching all pages of that document.
     */
    public void startSearch() {
        final Object item = searchField.getEditor().getItem();

        if (null != item && item.toString().length() > 0) {
            final String searchString = item.toString();
            final DefaultComboBoxModel model = (DefaultComboBoxModel) searchField.getModel();

            // Removes an existing copy before inserting at the front, so history [b, a, c] becomes
            // [a, b, c] when a is searched. Because the history is kept unique this way, at most
            // one copy is found.
            for (int i = 0; i < model.getSize(); i++) {
                if (model.getElementAt( i ).equals( searchString )) {
                    model.removeElementAt( i );
                    break;
                }
            }
            model.insertElementAt( searchString, 0 );
            searchField.setSelectedIndex( 0 );

            setCurrentResultIndex( -1 );

            final PageView pageView = getPageView();

            if (pageView != null) {
                searchRequest.setSearchStrings( new String[]{ searchString } );

                final SelectionHighlighterTool selectionTool = pageView.getToolManager().getTool(
                        SelectionHighlighterTool.class );

                if (selectionTool != null) {
                    // Removes the highlights left by the previous search before the new one runs.
                    selectionTool.clearSelections();
                }

                Document document = pageView.getDocument();

                if (document != null) {
                    searchRequest.setPages( document.getPages() );
                    searchRequest.execute();
                }
            }
        }
    }

    
    @Override
	public Dimension getPreferredSize() {
    	// Reports the preferred size as though the result list were shown, so the value is the
    	// same with or without results. The finally block restores the real visibility even if the
    	// size computation throws.
    	final boolean scrollPaneVisible = getScrollPane().isVisible();
    	getScrollPane().setVisible( true );
    	try {
    		return super.getPreferredSize();
    	} finally {
    		getScrollPane().setVisible( scrollPaneVisible );
    	}
    }
    
    /**
     * Derives the action states from the text, the selection and the result count, then shows or
     * hides sections by search state. With 5 results and index 4 selected, next is disabled
     * because 4 > 4 is false. With no selection, next is enabled as soon as there is one result.
     */
    protected void update() {
        // update enabled-ness of buttons
        final Object item = searchField.getEditor().getItem();
        getSearchAction().setEnabled( null != item && item.toString().length() > 0 );
        getSelectPreviousAction().setEnabled( getList().getSelectedIndex() > 0 );
        getSelectNextAction().setEnabled( getResultList().size() - 1 > getList().getSelectedIndex() );

        // update state-sensitive stuff
        switch( getSearchRequest().getState() ) {
            case RUNNING:
                // While a search runs, this overrides the text-based enabling above, so no second
                // search can start.
                getSearchAction().setEnabled( false );
                getCancelAction().setEnabled( true );

                // Swaps the search controls for the progress bar for the duration of the run.
                getSearchSection().setVisible( false );
                getProgressSection().setVisible( true );
                getScrollPane().setVisible( getResultList().size() > 0 );

                getResultStatus().setText( I18N_BUNDLE.getString( "status.running", new Object[]{ Integer.valueOf( getResultList().size() ) } ) );
                break;
            case NEW:
            case CANCELLED:
                getCancelAction().setEnabled( true );
                // Clears any progress left over from a cancelled run.
                getProgressBar().setValue( 0 );

                getSearchSection().setVisible( true );
                getProgressSection().setVisible( false );
                // The list stays hidden until there is at least one result, and getPreferredSize
                // compensates for that when sizing.
                getScrollPane().setVisible( getResultList().size() > 0 );

                getResultStatus().setText( I18N_BUNDLE.getString( "status.new" ) );
                break;
            case FINISHED:
                getSearchSection().setVisible( true );
                getProgressSection().setVisible( false );
                getScrollPane().setVisible( getResultList().size() > 0 );

                getResultStatus().setText( I18N_BUNDLE.getString( "status.finished", new Object[]{ Integer.valueOf( getResultList().size() ) } ) );
                break;
            default:
                break;
        }

        // Set status text
        updateStatusLine();
    }

    /**
     * Chooses the status text by request state. The running and finished texts take the current
     * count from the proxied list.
     */
    private void updateStatusLine() {
        switch( getSearchRequest().getState() ) {
            case RUNNING:
                getResultStatus().setText( I18N_BUNDLE.getString( "status.running", new Object[]{ Integer.valueOf( getResultList().size() ) } ) );
                break;
            case NEW:
            case CANCELLED:
                getResultStatus().setText( I18N_BUNDLE.getString( "status.new" ) );
                break;
            case FINISHED:
                getResultStatus().setText( I18N_BUNDLE.getString( "status.finished", new Object[]{ Integer.valueOf( getResultList().size() ) } ) );
                break;
            default:
                break;
        }
    }

    /**
     * Called from the request's state listener. All work is queued on the Swing thread. For 3 of
     * 10 pages processed, the bar gets maximum 10, value 3, and the searched-x-of-y text formatted
     * with 3 and 10.
     */
    protected void update( final SearchStateChangeEvent event ) {
        TGASwingUtil.invokeLater( new Runnable() {
            public void run() {
                update();

                if (event.isRunning()) {
                    getProgressBar().setString(
                                               I18N_BUNDLE.getString( "searched-x-of-y", new Object[]{ Integer.valueOf( event.getProcessedPagesCount() ),
                                                                      Integer.valueOf( event.getTotalPageCount() ) } ) );
                    getProgressBar().setMaximum( event.getTotalPageCount() );
                    getProgressBar().setValue( event.getProcessedPagesCount() );
                } else {
                    // Clears the page text once the search is no longer running.
                    getProgressBar().setString( "" );
                }
            }
        } );
    }

    /**
     * Cancels any running search, ignoring the case where none is active, then empties the
     * request's result list.
     */
    public void reset() {
        try {
            getSearchRequest().cancel();
        } catch (IllegalStateException e) {
            // there was no active search in progress
        }

        EventList<Result> resultList = getSearchRequest().getResultList();
        // Glazed Lists requires the list's write lock for changes. The clear then reaches the
        // proxy, where doUpdate moves the selection to -1 and hands the empty list to the
        // highlighter.
        resultList.getReadWriteLock().writeLock().lock();
        try {
            resultList.clear();
        } finally {
            resultList.getReadWriteLock().writeLock().unlock();
        }
    }

    protected JLabel getResultStatus() {
        if (resultStatus == null) {
            // This text is replaced by the state-based status as soon as the constructor calls
            // update().
            resultStatus = new JLabel( "Searching..." );
        }
        return resultStatus;
    }

    protected JPanel getSearchSection() {
        if (searchSection == null) {
            searchSection = new JPanel();

            // Stacks the search line, a related-controls gap and the two option checkboxes from
            // top to bottom.
            searchSection.setLayout( new BoxLayout( searchSection, BoxLayout.PAGE_AXIS ) );
            searchSection.add( getSearchLine() );
            searchSection.add( UI.createRelatedVerticalGap( searchSection, getSearchLine(), getWholeWordsOption() ) );
            searchSection.add( getWholeWordsOption() );
            searchSection.add( getCaseSensitiveOption() );
        }
        return searchSection;
    }
}
