/*
 * Provides a search strip that rolls out from an edge of the page view. Typed text drives a
 * SearchRequest over the document's pages, and its results flow through a proxied event list into
 * the selection highlighter, where the user steps through them. Typing restarts a 500 ms timer
 * that launches the search. Enter also searches, or with unchanged text and existing results it
 * moves to the next hit. currentResultIndex, the results list and the request state are shared by
 * the actions, the listeners and update(), which recomputes enablement, progress and the status
 * label after each change.
 */
package com.belsatro.jadice.appbase.search;

import com.belsatro.jadice.document.Document;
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
import com.belsatro.util.swing.PopupButton;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.action.ContextUtils;
import com.belsatro.util.swing.action.DefaultMenuComponentFactory;
import com.belsatro.util.swing.componentdecorator.NonFocusedInfo;
import com.belsatro.util.swing.componentdecorator.SelectAllOnFocusGain;
import com.belsatro.util.swing.effect.EffectLayout;
import com.belsatro.util.swing.effect.RolloutBox;
import com.belsatro.util.swing.glazedlists.GlazedListsSwing;
import com.belsatro.util.swing.plaf.LookAndFeelAddons;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.ButtonUI;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

/**
 * Class implementing a rollout searching tool.
 * 
 */
public class RolloutSearch extends RolloutBox {
  static {
    // Runs at class load, before any instance is built, so the RolloutSearch.* UIManager defaults
    // read during construction are already contributed.
    LookAndFeelAddons.contribute( new RolloutSearchComponentAddon() );
  }

  /**
   * Bound to Enter in the search field's keymap; its name is empty, so only the tooltip describes
   * it.
   */
  protected class SearchAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    public SearchAction() {
      super( "" );

      putValue( SHORT_DESCRIPTION, I18N_BUNDLE.getString( "button.search" ) );
    }

    public void actionPerformed( ActionEvent e ) {
      startSearch();
    }
  }

  private static final ResourceBundle I18N_BUNDLE = I18N.getBundle( RolloutSearch.class );

  private final SearchAction searchAction = new SearchAction();

  /**
   * Bound to Escape in the search field and to the cancel button; cancelling disables this
   * component and clears the field.
   */
  protected class CancelAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    public CancelAction() {
      super( "" );

      putValue( SHORT_DESCRIPTION, I18N_BUNDLE.getString( "button.cancel" ) );
      putValue( SMALL_ICON, UIManager.getIcon( "Jadice.icons.close" ) );
    }

    public void actionPerformed( ActionEvent e ) {
      cancelSearch();
    }
  }

  private final CancelAction cancelAction = new CancelAction();

  protected final class SelectPreviousAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    protected SelectPreviousAction() {
      super( "" );

      putValue( SHORT_DESCRIPTION, I18N_BUNDLE.getString( "button.select-previous.tip" ) );
      putValue( SMALL_ICON, UIManager.getIcon( "Jadice.icons.up" ) );
    }

    public void actionPerformed( ActionEvent e ) {
      // Does nothing at the first result or when none is selected, since index -1 is not above
      // zero.
      if ( currentResultIndex > 0 ) {
        setCurrentResultIndex( currentResultIndex - 1 );
      }
    }
  }

  protected final class SelectNextAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    protected SelectNextAction() {
      super( "" );

      putValue( SHORT_DESCRIPTION, I18N_BUNDLE.getString( "button.select-next.tip" ) );
      putValue( SMALL_ICON, UIManager.getIcon( "Jadice.icons.down" ) );
    }

    public void actionPerformed( ActionEvent e ) {
      // Stops at the last result; with an empty list, size minus one is -1, so nothing happens.
      if ( currentResultIndex < results.size() - 1 ) {
        setCurrentResultIndex( currentResultIndex + 1 );
      }
    }
  }

  private static final int START_SEARCH_DELAY = 500;
  private static final long serialVersionUID = 1L;

  /**
   * Prefers a PageView in the context and falls back to a BasicViewer's page view; returns null
   * when neither is found.
   */
  protected PageView getPageView() {
    if ( null == ctx ) return null;
    PageView pageView = ContextUtils.findFirst( ctx, PageView.class );
    if ( null != pageView ) return pageView;
    final BasicViewer basicViewer = ContextUtils.findFirst( ctx, BasicViewer.class );
    return null != basicViewer ? basicViewer.getPageView() : null;
  }

  /**
   * A one-shot timer that is restarted on every edit, so a search starts only after a pause in
   * typing.
   */
  protected final Timer autostartTimer;

  protected final JButton cancelButton;
  protected final JButton selectPreviousButton;
  protected final JButton selectNextButton;
  protected final JTextField searchField;
  protected final Context ctx;
  protected final SearchRequest searchRequest;
  /**
   * The UI-side view of the request's result list; its list listener keeps the highlighter and the
   * index in step.
   */
  protected final EventList<Result> results;
  protected final JLabel statusLabel;
  protected final SelectPreviousAction selectPreviousAction;
  protected final SelectNextAction selectNextAction;
  protected final BackgroundProgressBar progressBar;

  // points to the currently displayed result
  private int currentResultIndex = -1;
  private final JButton popupButton;

  /**
   * Construction order matters here. The request must exist before the result list is derived from
   * it, and the field and status label must exist before the area that holds them.
   */
  public RolloutSearch( EffectLayout.Edge edge ) {
    super( edge );

    setOpaque( false );

    // USE rollout search as context root
    ctx = Context.install( this, Context.Children.NONE, Context.Ancestors.ALL );

    // The listener reads searchField and searchRequest only when it fires, after both have been
    // assigned below.
    autostartTimer = new Timer( START_SEARCH_DELAY, new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        // Any request no longer NEW is reset. A search then starts only if the user is still in a
        // non-empty field, so text changed by code, or a field that has lost focus, starts none.
        if ( searchRequest.getState() != SearchRequest.SearchState.NEW ) {
          searchRequest.reset();
        }

        if ( searchField.hasFocus() && searchField.getText().length() > 0 ) {
          startSearch();
        }
      }
    } );
    autostartTimer.setRepeats( false );
    autostartTimer.stop();

    // Registered in the context so that lookups through ctx, such as the popup menu's, can reach
    // it.
    searchRequest = createSearchRequest();
    ctx.add( searchRequest );
    results = createResultList();

    searchField = createSearchField();
    statusLabel = createStatusLabel();

    cancelButton = createButton( cancelAction );

    selectPreviousAction = new SelectPreviousAction();
    selectPreviousButton = createButton( selectPreviousAction );

    selectNextAction = new SelectNextAction();
    selectNextButton = createButton( selectNextAction );
    // The popup comes from createPopupMenu, so subclasses can supply another menu.
    popupButton = new PopupButton( UIManager.getIcon( "Jadice.icons.menu" ) ) {
      private static final long serialVersionUID = 1L;

      @Override
      protected JPopupMenu createPopup() {
        return createPopupMenu();
      }
    };
    popupButton.setUI( (ButtonUI) LookAndFeelAddons.getUI( this, "HoverButtonUI" ) );

    progressBar = createSearchAndStatusArea();

    attachListeners();
    setContentPane( createUI() );
  }

  /**
   * Menu entries come from the properties resource named in getMenuComponentFactory and are
   * resolved against this component's context.
   */
  protected JPopupMenu createPopupMenu() {
    return getMenuComponentFactory().getContextMenu( "rolloutSearchPopup", ctx );
  }

  protected DefaultMenuComponentFactory getMenuComponentFactory() {
    return DefaultMenuComponentFactory.getInstance( "/com/belsatro/jadice/appbase/search/resources/menucomponents.properties" );
  }

  protected void attachListeners() {
    // Reacts to batches of result changes. It selects the first result once any arrive, pulls the
    // index back if the list shrank below it, and hands the list to the highlighter.
    results.addListEventListener( new ListEventListener<Result>() {
      public void listChanged( ListEvent<Result> changes ) {
        final PageView pageView = getPageView();
        if ( pageView == null ) return;
        final SelectionHighlighterTool tool = SelectionHighlighterTool.get( pageView.getToolManager() );

        if ( !changes.hasNext() ) return;

        if ( currentResultIndex < 0 && !results.isEmpty() ) setCurrentResultIndex( 0 );

        // Example: with the index at 4 and the list cut to 3 entries, the index becomes 2; an
        // emptied list gives -1.
        if ( currentResultIndex >= results.size() ) setCurrentResultIndex( results.size() - 1 );

        tool.setSelections( changes.getSourceList() );
        update();
      }
    } );

    // Typing restarts the autostart timer, while deleting all the text of a request past NEW
    // resets that request instead.
    searchField.getDocument().addDocumentListener( new DocumentListener() {
      public void removeUpdate( DocumentEvent e ) {
        // Clearing the field, for instance through cancelSearch, resets a used request rather than
        // waiting for the timer.
        if ( 0 == searchField.getText().length() && searchRequest.getState() != SearchRequest.SearchState.NEW ) {
          searchRequest.reset();
        } else {
          autostartTimer.restart();
        }
        update();
      }

      public void insertUpdate( DocumentEvent e ) {
        // Inserts made while the field lacks focus, such as those from code, neither schedule a
        // search nor refresh the state.
        if ( searchField.hasFocus() ) {
          autostartTimer.restart();
          update();
        }
      }

      public void changedUpdate( DocumentEvent e ) {}
    } );
  }

  /**
   * Forwards focus to the text field, so activate puts the caret there.
   */
  @Override
  public boolean requestFocusInWindow() {
    return searchField.requestFocusInWindow();
  }

  /**
   * Nests the field area, the previous, next and menu buttons, and the cancel button in a row,
   * which is wrapped in an outer box carrying the rollout border.
   */
  protected Box createUI() {
    JComponent searchAndStatusPanel = new Box( BoxLayout.LINE_AXIS );
    searchAndStatusPanel.setBackground( UIManager.getColor( "TextField.background" ) );
    searchAndStatusPanel.setOpaque( true );
    searchAndStatusPanel.add( progressBar );
    searchAndStatusPanel.setBorder( UIManager.getBorder( "TextField.border" ) );
    searchAndStatusPanel.setAlignmentY( CENTER_ALIGNMENT );

    Box inner = new Box( BoxLayout.LINE_AXIS );
    inner.setOpaque( false );
    inner.add( searchAndStatusPanel );

    inner.add( UI.createRelatedHorizontalGap( inner, searchAndStatusPanel, selectPreviousButton ) );

    selectPreviousButton.setAlignmentY( CENTER_ALIGNMENT );
    inner.add( selectPreviousButton );

    selectNextButton.setAlignmentY( CENTER_ALIGNMENT );
    inner.add( selectNextButton );

    popupButton.setAlignmentY( CENTER_ALIGNMENT );
    inner.add( popupButton );

    inner.add( UI.createRelatedHorizontalGap( inner, popupButton, cancelButton ) );

    cancelButton.setAlignmentY( CENTER_ALIGNMENT );
    inner.add( cancelButton );

    inner.setBorder( UIManager.getBorder( "RolloutSearch.innerBorder" ) );

    Box outer = Box.createVerticalBox();
    outer.setOpaque( false );
    outer.setBorder( UIManager.getBorder( "RolloutSearch.rolloutBorder" ) );
    outer.add( inner );

    return outer;
  }

  /**
   * The box reports the search field's preferred size, so the status label's text does not add to
   * the wanted width.
   */
  protected BackgroundProgressBar createSearchAndStatusArea() {
    Box res = new Box( BoxLayout.LINE_AXIS ) {
      private static final long serialVersionUID = 1L;

      @Override
      public Dimension getPreferredSize() {
        return searchField.getPreferredSize();
      }
    };
    res.add( searchField );
    res.add( UI.createRelatedHorizontalGap( res, searchField, statusLabel ) );
    res.add( statusLabel );
    res.setBorder( UIManager.getBorder( "RolloutSearch.searchAndStatusBorder" ) );
    return createBackgroundProgressBar( res );
  }

  protected BackgroundProgressBar createBackgroundProgressBar( Box res ) {
    BackgroundProgressBar bar = new BackgroundProgressBar( res, UIManager.getColor( "RolloutSearch.progressBarColor" ) );
    bar.setProgress( 0 );
    return bar;
  }

  protected JLabel createStatusLabel() {
    JLabel _statusLabel = new JLabel( "" );
    _statusLabel.setOpaque( true );
    _statusLabel.setBorder( UIManager.getBorder( "RolloutSearch.statusLabelBorder" ) );
    return _statusLabel;
  }

  protected JTextField createSearchField() {
    JTextField searchField = new JTextField( 30 );
    // Borderless and transparent, so the panel's text-field border and background show through and
    // the progress fill is visible behind the text.
    searchField.setBorder( null );
    searchField.setOpaque( false );

    // A fresh keymap that resolves to the field's current one, so Enter and Escape are added
    // without touching the shared default bindings.
    Keymap keymap = JTextComponent.addKeymap( null, searchField.getKeymap() );
    searchField.setKeymap( keymap );
    keymap.addActionForKeyStroke( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), searchAction );
    keymap.addActionForKeyStroke( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), cancelAction );

    // Decorated with the bundle's no-focus text and with select-all on focus gain.
    NonFocusedInfo.decorate( searchField, I18N_BUNDLE.getString( "rolloutSearch.noFocusInfo" ) );
    SelectAllOnFocusGain.decorate( searchField );

    return searchField;
  }

  /**
   * Creates a list for holding results of the current search process
   * (SearchRequest).
   * 
   * @return the result list
   */
  @SuppressWarnings("unchecked")
  protected EventList<Result> createResultList() {
    // The 100 ms delay is handed to the deferred proxy that wraps the request's own result list.
    return (EventList<Result>) GlazedListsSwing.deferredSwingThreadProxyList( searchRequest.getResultList(), 100, TimeUnit.MILLISECONDS );
  }

  /**
   * State changes are forwarded to update(SearchStateChangeEvent), which runs its work later
   * through TGASwingUtil.invokeLater.
   */
  protected SearchRequest createSearchRequest() {
    SearchRequest request = new SearchRequest();
    request.addSearchStateListener( new SearchStateListener() {
      public void searchStateChanged( SearchStateChangeEvent e ) {
        update( e );
      }
    } );

    request.setWholeWordsOnly( false );
    request.setCaseSensitive( false );

    return request;
  }

  /**
   * Moves the active result, scrolls it into view and refreshes the status; -1 means there is no
   * active result.
   */
  protected void setCurrentResultIndex( int idx ) {
    // Clamped to [-1, size-1]: with 3 results, 5 becomes 2; with none, 0 becomes -1.
    currentResultIndex = Math.min( Math.max( idx, -1 ), results.size() - 1 );

    final PageView pageView = getPageView();
    if ( null != pageView ) {
      final SelectionHighlighterTool tool = SelectionHighlighterTool.get( pageView.getToolManager() );
      if ( null != tool ) {
        if ( currentResultIndex < 0 ) {
          tool.setActiveSelection( null );
        } else {
          final Result activeResult = currentResultIndex >= 0 ? results.get( currentResultIndex ) : null;

          // Compared by reference, so the highlighter is re-pointed only when it holds some other
          // list.
          if ( tool.getSelections() != results ) {
            tool.setSelections( results );
          }

          tool.setActiveSelection( activeResult );

          if ( null != activeResult ) {
            pageView.scrollRectToVisible( activeResult.getPage(), activeResult.getBounds() );
          }
        }
      }
    }

    update();
  }

  /**
   * Recomputes action enablement, the progress fill and the status label from the request state,
   * the field text, the results and the current index.
   */
  protected void update() {
    switch ( searchRequest.getState() ) {
      case RUNNING:
        searchAction.setEnabled( false );
        cancelAction.setEnabled( true );
        break;
      case NEW:
      case FINISHED:
      case CANCELLED:
        searchAction.setEnabled( searchField.getText().length() > 0 );
        cancelAction.setEnabled( true );
        // Outside a run the fill is cleared, so a finished search leaves no bar.
        progressBar.setProgress( 0 );
        break;
    }

    if ( results.size() > 0 ) {
      // Example: index 0 of 5 results shows 1, then the bundle's x-of-y text, then 5, because the
      // index is shown one-based.
      statusLabel.setText( ( currentResultIndex + 1 ) + " " + I18N_BUNDLE.getString( "x-of-y" ) + " " + results.size() );
      statusLabel.setForeground( UIManager.getColor( "TextField.inactiveForeground" ) );
      statusLabel.setOpaque( false );
    } else if ( searchRequest.getState() == SearchRequest.SearchState.FINISHED ) {
      statusLabel.setText( I18N_BUNDLE.getString( "no-matches" ) );
      statusLabel.setForeground( Color.WHITE );
      statusLabel.setBackground( Color.RED );
      statusLabel.setOpaque( true );
    } else {
      statusLabel.setText( "" );
      statusLabel.setOpaque( false );
    }
  }

  /**
   * Search state events are handled later on the UI side: update runs first, then a running event
   * sets the fill to its processed share.
   */
  protected void update( final SearchStateChangeEvent e ) {
    TGASwingUtil.invokeLater( new Runnable() {
      public void run() {
        update();

        if ( e.isRunning() ) {
          // Ordered after update, which clears the fill in non-running states; for example, 3 of
          // 12 pages processed gives 0.25.
          progressBar.setProgress( (float) e.getProcessedPagesCount() / (float) e.getTotalPageCount() );
        }
      }
    } );
  }

  /**
   * Enter with unchanged text and existing results steps to the next result, wrapping at the end.
   * Any other text starts a new search over every page of the page view's document.
   */
  public void startSearch() {
    // A search started by Enter makes the pending autostart moot; firing later it would reset
    // the running request.
    autostartTimer.stop();
    String searchText = searchField.getText();
    if ( searchText.length() <= 0 ) return;

    final PageView pageView = getPageView();
    if ( pageView != null ) {

      String[] newSearchStrings = { searchText };

      // Arrays.equals compares the strings by content, so retyping the same text counts as
      // unchanged.
      if ( !results.isEmpty() && Arrays.equals( searchRequest.getSearchStrings(), newSearchStrings ) ) {

        // if the search string has not changed, walk through the results
        if ( currentResultIndex < results.size() - 1 ) {
          setCurrentResultIndex( currentResultIndex + 1 );
        } else {
          // Example: at the last of 3 results, index 2, the next Enter goes back to index 0.
          setCurrentResultIndex( 0 );
        }
      } else {
        setCurrentResultIndex( -1 );

        searchRequest.setSearchStrings( newSearchStrings );

        SelectionHighlighterTool tool = pageView.getToolManager().getTool(
            SelectionHighlighterTool.class );
        if ( tool != null ) {
          tool.clearSelections();
        }

        Document doc = pageView.getDocument();
        if ( doc != null ) {
          // Without a document the new strings are stored, but no search runs.
          searchRequest.setPages( doc.getPages() );
          searchRequest.execute();
        }
      }
    }
  }

  /**
   * Disables this component, which ActivateRolloutSearchCommand treats as closed, and clears both
   * the text and the active result.
   */
  public void cancelSearch() {
    setEnabled( false );

    // Clearing the text triggers the field's removeUpdate, which resets a request past NEW.
    searchField.setText( "" );
    setCurrentResultIndex( -1 );
  }

  protected JButton createButton( Action action ) {
    JButton button = new JButton( action );
    button.setUI( (ButtonUI) LookAndFeelAddons.getUI( this, "HoverButtonUI" ) );
    return button;
  }

  /**
   * ActivateRolloutSearchCommand treats the enabled state as open; focus then goes to the search
   * field.
   */
  public void activate() {
    setEnabled( true );
    requestFocusInWindow();
  }
}
