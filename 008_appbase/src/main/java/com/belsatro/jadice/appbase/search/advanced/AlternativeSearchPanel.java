/*
 * A search panel that places a text field inside a progress bar, a search/cancel button and a
 * tabbed pane of options, a preview list and a plain result list. The panel owns one SearchRequest
 * and adds it to its own Context, where the option checkboxes' actions are looked up. The
 * request's results reach the Swing lists through a proxy list, and each change to that list
 * pushes every hit to the page view's SelectionHighlighterTool. Choosing a hit makes it the active
 * selection and scrolls the page view to it. Search state events come back through update(event)
 * on the Swing thread, which swaps the button between search and cancel and drives the progress
 * fill. Components are created lazily by their getters, but update() and startSearch() read
 * searchField directly, so the progress bar (which builds the field) must exist before either
 * runs.
 */
package com.belsatro.jadice.appbase.search.advanced;

import com.belsatro.jadice.appbase.search.BackgroundProgressBar;
import com.belsatro.jadice.appbase.search.RolloutSearchComponentAddon;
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

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AlternativeSearchPanel extends JPanel {
  
  static {
    // Runs once when the class loads, so it happens before any instance reads the RolloutSearch
    // UIManager values in its constructor.
    LookAndFeelAddons.contribute(new RolloutSearchComponentAddon());
  }
  
  /**
   * While the request is RUNNING, update() puts this action on the search button in place of
   * SearchAction.
   */
  protected class CancelAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    public CancelAction() {
      putValue(SMALL_ICON, new ImageIcon(AlternativeSearchPanel.class.getResource("/com/belsatro/jadice/addon/search/resources/cancel.png")));
      putValue(SHORT_DESCRIPTION, I18N_BUNDLE.getString("button.cancel"));
    }
    public void actionPerformed(ActionEvent e) {
      cancelSearch();
    }
  }

  /**
   * Bound to the search button whenever the request is not running; update() enables it only while
   * the field holds text.
   */
  protected class SearchAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    public SearchAction() {
      putValue(SMALL_ICON, new ImageIcon(AlternativeSearchPanel.class.getResource("/com/belsatro/jadice/addon/search/resources/zoom.png")));
      putValue(SHORT_DESCRIPTION, I18N_BUNDLE.getString("button.search"));
    }
    public void actionPerformed(ActionEvent e) {
      startSearch();
    }
  }
  
  /**
   * Moves the list selection one step down through setCurrentResultIndex, so the highlight and
   * page scroll follow.
   */
  protected final class SelectNextAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
  
    protected SelectNextAction() {
      super(""); //$NON-NLS-1$
      putValue(SHORT_DESCRIPTION, I18N_BUNDLE.getString("button.select-next.tip")); //$NON-NLS-1$
      putValue(SMALL_ICON, IM.getIcon("down", 3)); //$NON-NLS-1$
    }
  
    public void actionPerformed(ActionEvent e) {
      // With nothing selected (-1) and three results, this moves to index 0. At index 2 of three,
      // nothing happens.
      if (getList().getSelectedIndex() < results.size() - 1) {
        setCurrentResultIndex(getList().getSelectedIndex() + 1);
      }
    }
  }
  
  protected final class SelectPreviousAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
  
    protected SelectPreviousAction() {
      super(""); //$NON-NLS-1$
      putValue(SHORT_DESCRIPTION, I18N_BUNDLE.getString("button.select-previous.tip")); //$NON-NLS-1$
      putValue(SMALL_ICON, IM.getIcon("up", 3)); //$NON-NLS-1$
    }
  
    public void actionPerformed(ActionEvent e) {
      // Stops at index 0 and at -1, so this action never clears the selection.
      if (getList().getSelectedIndex() > 0) {
        setCurrentResultIndex(getList().getSelectedIndex() - 1);
      }
    }
  }

  private static final IconManager IM = IconManager.getInstance(RollingMessagePanel.class, "fancy-messages"); //$NON-NLS-1$

  /**
   * Tooltip texts for the actions come from the bundle tied to Result.
   */
  private static final ExtResourceBundle I18N_BUNDLE = I18N.getBundle(Result.class);
  
  /** Serial version UID */
  private static final long serialVersionUID = 1L;
  
  private JCheckBox caseSensitiveOption;

  /**
   * getPageView looks up the viewer through this context, and the option actions are created
   * against it.
   */
  private final Context ctx = Context.install(this, Context.Children.NONE, Context.Ancestors.ALL);

  private JList list;
  
  /**
   * Swing-side proxy of the request's result list, built in getResultList. Both lists display it,
   * and all index math refers to it.
   */
  private EventList<Result> results;

  private JPanel resultSection;

  private JScrollPane scrollPane;
  
  private SearchAction searchAction;
  
  private CancelAction cancelAction;
  
  private JTextField searchField;
  
  private JButton searchButton;
  
  private SearchRequest searchRequest;
  
  private JPanel searchSection;
  
  private Action selectNextAction;
  private JButton selectNextButton;
  
  private Action selectPreviousAction;
  
  private JButton selectPreviousButton;
  
  private JCheckBox wholeWordsOption;
  
  /**
   * Wraps the box holding the search field. Its progress is a fraction set from search events and
   * reset to 0 when the search is not running.
   */
  protected BackgroundProgressBar progressBar;
  private JTabbedPane tabbedPane;
  private JScrollPane previewResultListPane;
  private PreviewResultList previewResultList;

  /**
   * The request goes into the context first, so it is already there when getTabbedPane later
   * creates the checkbox actions from ctx.
   */
  public AlternativeSearchPanel() {
    ctx.add(getSearchRequest());
    GridBagLayout gridBagLayout = new GridBagLayout();
    // Only row 2 takes extra height. The tabbed pane spans rows 1 to 3, so it absorbs vertical
    // growth while the search row keeps its preferred height.
    gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 1.0, 0.0 };
    gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0 };
    gridBagLayout.columnWeights = new double[] { 1.0 };
    gridBagLayout.columnWidths = new int[] {0};
    setLayout(gridBagLayout);
    final GridBagConstraints gbc_textField = new GridBagConstraints();
    gbc_textField.insets = new Insets(5, 5, 0, 0);
    gbc_textField.fill = GridBagConstraints.BOTH;
    gbc_textField.gridx = 0;
    gbc_textField.gridy = 0;
    
    // The box is painted with the text-field border and background, so the progress bar and the
    // borderless field read as one input.
    final Box box = Box.createHorizontalBox();
    box.setBorder(UIManager.getBorder("TextField.border"));
    box.setBackground(UIManager.getColor("TextField.background"));
    box.setOpaque(true);
    // Building the progress bar also creates searchField. update() at the end of the constructor
    // relies on that.
    box.add(getProgressBar());
    add(box, gbc_textField);
    
    final GridBagConstraints gridBagConstraints_1 = new GridBagConstraints();
    gridBagConstraints_1.gridx = 1;
    gridBagConstraints_1.gridy = 0;
    gridBagConstraints_1.insets = new Insets(5, 5, 5, 5);
    // The button sits in column 1. Only column 0 has a weight, so the field takes all extra width.
    add(getSearchButton(), gridBagConstraints_1);
    
    final GridBagConstraints gridBagConstraints_2 = new GridBagConstraints();
    gridBagConstraints_2.gridheight = 3;
    gridBagConstraints_2.insets = new Insets(5, 5, 5, 5);
    gridBagConstraints_2.fill = GridBagConstraints.BOTH;
    gridBagConstraints_2.gridwidth = 2;
    gridBagConstraints_2.gridx = 0;
    gridBagConstraints_2.gridy = 1;
    add(getTabbedPane(), gridBagConstraints_2);
    
    
    // Sets the initial enabled states. With the field empty, the search action starts disabled.
    update();
    
  }
  
  /**
   * Three icon-only tabs: options, preview list and plain result list. Both lists show the same
   * proxied result list.
   */
  protected JTabbedPane getTabbedPane() {
    if (tabbedPane == null) {
      tabbedPane = new JTabbedPane(JTabbedPane.TOP);
      
      Icon searchIcon = new ImageIcon(AlternativeSearchPanel.class.getResource("/com/belsatro/jadice/addon/search/resources/page_edit.png"));
      
      tabbedPane.addTab(null, searchIcon, getSearchSection(), null);
      
      Icon mapIcon =  new ImageIcon(AlternativeSearchPanel.class.getResource("/com/belsatro/jadice/addon/search/resources/text_list_group.png"));
      
      tabbedPane.addTab(null, mapIcon, getPreviewResultListPane(), null);
      
      
      Icon listIcon =  new ImageIcon(AlternativeSearchPanel.class.getResource("/com/belsatro/jadice/addon/search/resources/text_list_bullets.png"));
      
      tabbedPane.addTab(null, listIcon, getResultSection(), null);
      
    }
    return tabbedPane;
  }

  private JScrollPane getPreviewResultListPane() {
    if (previewResultListPane == null) {
      previewResultListPane = new JScrollPane();
      previewResultListPane.setBackground(Color.WHITE);
      previewResultListPane.setBorder(new EmptyBorder(2, 2, 2, 2));
      previewResultListPane.setViewportView(getPreviewResultList());
    }
    return previewResultListPane;
  }
  
  /**
   * Built on the same proxied results. Its selection goes straight to selectResult, so the plain
   * list's selected index and the next/previous buttons do not change with it.
   */
  protected PreviewResultList getPreviewResultList() {
    if (previewResultList == null) {
      previewResultList = new PreviewResultList(getResultList());

      previewResultList.addSelectionListener(new PreviewResultList.SelectionListener() {

        public void selectionChanged(Result selectedResult) {
          selectResult(selectedResult);
        }
        
      });
    }
    return previewResultList;
  }

  private JButton getSearchButton() {
    if(searchButton == null) {
      searchButton = createButton(getSearchAction());
    }
    return searchButton;
  }
  
  /**
   * Produces a flat button with no content fill and no focus ring, which shows only its icon and
   * rollover.
   */
  protected JButton createButton(Action action) {
    final JButton b = new JButton(action);
    b.setContentAreaFilled(false);
    b.setBorder(new EmptyBorder(0,5,0,5));
    b.setFocusPainted(false);
    b.setRolloverEnabled(true);
    return b;
  }

  /**
   * The exception is swallowed. The -1 index then clears the list selection and the highlighter's
   * active selection, and refreshes the actions.
   */
  public void cancelSearch() {
    try {
      // cancel() throws IllegalStateException when the search has just ended.
      getSearchRequest().cancel();
    } catch (IllegalStateException e) {
      // there was no active search in progress
    }
    setCurrentResultIndex(-1);
  }
  
  protected ActionFactory getActionFactory () {
    return DefaultActionFactory.getInstance ("/com/belsatro/jadice/addon/search/resources/actions.properties");
  }
  
  protected JCheckBox getCaseSensitiveOption() {
    if(caseSensitiveOption == null) {
      // The action is looked up in ctx, so this depends on the request having been added in the
      // constructor.
      caseSensitiveOption = new JCheckBox(getActionFactory().getAction(ctx, "ToggleCaseSensitive"));
    }
    return caseSensitiveOption;
  }

  protected JList getList() {
    if (list == null) {
      list = new JList(new EventListModel<Result>(getResultList()));
      list.setBorder(null);
      list.setVisibleRowCount(25);
      // Every selection change, including ones made by setCurrentResultIndex itself, comes back
      // here. Re-entry settles because the default selection model fires nothing when the index is
      // unchanged.
      list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
          setCurrentResultIndex(getList().getSelectedIndex());
        }
      });
    }
    return list;
  }
  
  /**
   * Prefers a PageView found in the context and falls back to a BasicViewer's page view. A null
   * result makes callers skip highlighting and scrolling.
   */
  protected PageView getPageView () {
    if (null == ctx) {
      return null;
    }
    
    PageView view = ContextUtils.findFirst(ctx, PageView.class);
    if (null != view) {
      return view;
    }
    
    BasicViewer v = ContextUtils.findFirst(ctx, BasicViewer.class);
    if (null != v) {
      return v.getPageView();
    }
    
    return null;
  }
  
  protected EventList<Result> getResultList() {
    if (null == results) {
      // Wraps the request's own result list with a 100 ms period, so the JList and this listener
      // work on the proxy rather than the source list.
      results = GlazedListsSwing.deferredSwingThreadProxyList(getSearchRequest().getResultList(), 100, TimeUnit.MILLISECONDS);
      results.addListEventListener(new ListEventListener<Result>() {

        // Returns without action when there is no page view or no change. Otherwise it keeps the
        // selection valid and hands the whole list to the highlighter.
        public void listChanged(ListEvent<Result> listChanges) {
          
          // Get PageView to get the SelectionHighlighterTool
          final PageView pv = getPageView();
          if (pv == null) {
            return;
          }
          
          SelectionHighlighterTool highlighter = SelectionHighlighterTool.get(pv.getToolManager());
          if (!listChanges.hasNext()) {
            return;
          }
          
          // The first hit to arrive gets selected. For example, going from 0 to 3 results with
          // nothing selected selects index 0 and scrolls to it.
          if(getList().getSelectedIndex() < 0 && !results.isEmpty()) {
            setCurrentResultIndex(0);  
          }
          
          // If the list shrinks below the selection, for example from 5 to 2 results at index 4,
          // the selection moves to index 1.
          if (getList().getSelectedIndex() >= results.size()) {
            setCurrentResultIndex(results.size() - 1);
          }
          highlighter.setSelections(listChanges.getSourceList());
        }
        
      });
    }
    return results;
  }
  
  /**
   * The result list sits in a scroll pane, with the previous/next buttons right-aligned beneath
   * it.
   */
  protected JPanel getResultSection() {
    if (resultSection == null) {
      resultSection = new JPanel();
      resultSection.setLayout(new BorderLayout());
      resultSection.add(getScrollPane(), BorderLayout.CENTER);
      final JPanel gotoPanel = new JPanel();
      gotoPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      gotoPanel.add(getSelectPreviousButton());
      gotoPanel.add(getSelectNextButton());
      resultSection.add(gotoPanel, BorderLayout.SOUTH);
    }
    return resultSection;
  }
  
  protected JScrollPane getScrollPane() {
    if (scrollPane == null) {
      scrollPane = new JScrollPane();
      scrollPane.setViewportView(getList());
    }
    return scrollPane;
  }

  protected SearchAction getSearchAction() {
    if(searchAction == null) {
      searchAction = new SearchAction();
    }
    return searchAction;
  }
  
  protected CancelAction getCancelAction() {
    if(cancelAction == null) {
      cancelAction = new CancelAction();
    }
    return cancelAction;
  }
  
  protected BackgroundProgressBar getProgressBar() {
    if(progressBar == null) {
      progressBar = createSearchAndStatusArea();
    }
    return progressBar;
  }
  
  protected BackgroundProgressBar createSearchAndStatusArea() {
    // The box reports the search field's preferred size, so the progress bar is sized by the field
    // alone. This works because searchField is assigned at the add call below, before any layout
    // asks for sizes.
    final Box box = new Box(BoxLayout.LINE_AXIS) {
      /** Serial version UID */
      private static final long serialVersionUID = 1L;

      @Override
      public Dimension getPreferredSize() {
        return searchField.getPreferredSize();
      };
    };
    box.add(getSearchField());
    
    box.setBorder(UIManager.getBorder("RolloutSearch.searchAndStatusBorder"));
    
    return createBackgroundProgressBar(box);
  }

  /**
   * Overridable hook that wraps the box in a bar coloured from UIManager and starting at progress
   * 0.
   */
  protected BackgroundProgressBar createBackgroundProgressBar(final Box box) {
    final BackgroundProgressBar b = new BackgroundProgressBar(box, UIManager.getColor("RolloutSearch.progressBarColor"));
    b.setProgress(0);
    return b;
  }

  /**
   * The field has no border and is not opaque, so the surrounding box's text-field look shows
   * through. It shows a placeholder while unfocused and selects all text on focus.
   */
  protected JTextField getSearchField() {
    if (searchField == null) {
      searchField = new JTextField();
      searchField.setBorder(null);
      searchField.setOpaque(false);
      searchField.setEditable(true);
      NonFocusedInfo.decorate(searchField, "Suche...", true);
      SelectAllOnFocusGain.decorate(searchField);
      // Inserts and removals rerun update(), so the search action's enabled state tracks whether
      // the text is empty. changedUpdate reports only attribute changes and is ignored.
      searchField.getDocument().addDocumentListener(new DocumentListener() {
        public void changedUpdate(DocumentEvent e) {
        }
  
        public void insertUpdate(DocumentEvent e) {
          update();
        }
  
        public void removeUpdate(DocumentEvent e) {
          update();
        }
      });
    }
    return searchField;
  }

  /**
   * One request is created and reused for every search. Its state events go to update(event),
   * which defers the work with invokeLater.
   */
  protected SearchRequest getSearchRequest() {
    if (null == searchRequest) {
      searchRequest = new SearchRequest();
      
      searchRequest.addSearchStateListener(new SearchStateListener() {
  
        public void searchStateChanged(SearchStateChangeEvent event) {
          update(event);
        }
  
      });
    }
    return searchRequest;
  }

  protected JPanel getSearchSection() {
    if (searchSection == null) {
      searchSection = new JPanel();
      searchSection.setBackground(Color.WHITE);
      final GridBagLayout gridBagLayout = new GridBagLayout();
      // There is a single fixed column 445 wide. The two checkboxes are stacked in rows 0 and 1,
      // anchored to the top.
      gridBagLayout.columnWidths = new int[] { 445, 0 };
      gridBagLayout.rowHeights = new int[] { 23, 23, 23, 0 };
      gridBagLayout.columnWeights = new double[] { 0.0, Double.MIN_VALUE };
      gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };
      searchSection.setLayout(gridBagLayout);
  
      final GridBagConstraints gridBagConstraints_2 = new GridBagConstraints();
      gridBagConstraints_2.anchor = GridBagConstraints.NORTH;
      gridBagConstraints_2.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints_2.insets = new Insets(0, 0, 5, 0);
      gridBagConstraints_2.gridx = 0;
      gridBagConstraints_2.gridy = 0;
      searchSection.add(getCaseSensitiveOption(), gridBagConstraints_2);
  
      final GridBagConstraints gridBagConstraints_3 = new GridBagConstraints();
      gridBagConstraints_3.anchor = GridBagConstraints.NORTH;
      gridBagConstraints_3.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints_3.insets = new Insets(0, 0, 5, 0);
      gridBagConstraints_3.gridx = 0;
      gridBagConstraints_3.gridy = 1;
      searchSection.add(getWholeWordsOption(), gridBagConstraints_3);
      
      getCaseSensitiveOption().setBackground(Color.WHITE);
      getWholeWordsOption().setBackground(Color.WHITE);
           
    }
    return searchSection;
  }
  
  protected Action getSelectNextAction() {
    if (selectNextAction == null) {
      selectNextAction = new SelectNextAction();
    }
    return selectNextAction;
  }
  
  protected JButton getSelectNextButton() {
    if (selectNextButton == null) {
      // The placeholder label is replaced when setAction applies the action's empty name and its
      // icon.
      selectNextButton = new JButton("New button"); //$NON-NLS-1$
      selectNextButton.setAction(getSelectNextAction());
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
      selectPreviousButton = new JButton("New button"); //$NON-NLS-1$
      selectPreviousButton.setAction(getSelectPreviousAction());
    }
    return selectPreviousButton;
  }

  protected JCheckBox getWholeWordsOption() {
    if(wholeWordsOption  == null) {
      wholeWordsOption = new JCheckBox(getActionFactory().getAction(ctx, "ToggleWholeWordsOnly"));
    }
    return wholeWordsOption;
  }
  
  /**
   * Clamps to the range -1 to size-1. With 3 results, 5 becomes 2 and -4 becomes -1. With no
   * results, any value becomes -1. The result at the index the list actually holds is then
   * activated, and the actions are refreshed.
   */
  protected void setCurrentResultIndex(final int i) {
    getList().setSelectedIndex(Math.min(Math.max(i, -1), getResultList().size() - 1));
    selectResult(getList().getSelectedIndex() >= 0 ?results.get(getList().getSelectedIndex()): null);
    update();
  }

  /**
   * A null result clears the active highlight. Otherwise the hit is made active and its bounds are
   * scrolled into view on its page. Nothing happens without a page view or a highlighter.
   */
  private void selectResult(final Result asr) {
    final PageView pv = getPageView();
    if (pv != null) {
      final SelectionHighlighterTool highlighter = SelectionHighlighterTool.get(pv.getToolManager());
      if (null != highlighter) {
        if (asr == null) {
          highlighter.setActiveSelection(null);
        }
        else {
          highlighter.setActiveSelection(asr);
          pv.scrollRectToVisible(asr.getPage(), asr.getBounds());
        }
      }
    }
  }
  
  /**
   * Does nothing for empty text. The selection is cleared before the request is reconfigured, and
   * without a page view or a loaded document no search starts.
   */
  public void startSearch() {
    final Object obj = searchField.getText();
    if (null == obj || obj.toString().length() <= 0) {
      // No need to look for empty strings
      return;
    }
    final String searchString = obj.toString();
    setCurrentResultIndex(-1);
    final PageView pv = getPageView();
    if (pv != null) {
      final SearchRequest request = getSearchRequest();
      // Each search uses exactly one search string. Earlier highlights are cleared, and every page
      // of the current document is searched.
      request.setSearchStrings(new String[] { searchString });
      final SelectionHighlighterTool t = pv.getToolManager().getTool(SelectionHighlighterTool.class); 
      if (t != null) {
        t.clearSelections();
      }
      final Document document = pv.getDocument();
      if (document != null) {
        request.setPages(document.getPages());
        request.execute();
      }
    }
  }

  @Override
  public Dimension getPreferredSize() {
    // The result section is made visible only while measuring, so the preferred size reserves room
    // for it. The finally block restores its previous visibility even if measuring throws.
    final boolean wasVisible = getResultSection().isVisible();
    getResultSection().setVisible(true);
    try {
      return super.getPreferredSize();
    } finally {
      getResultSection().setVisible(wasVisible);
    }
  }
  
  /**
   * Previous is enabled when the index is above 0, and next when it is below size-1. With 3
   * results, index 1 enables both and index 2 disables next. With an empty list at index -1, next
   * stays off.
   */
  protected void update() {
    final String srchtext = searchField.getText();
    getSearchAction().setEnabled(null != srchtext && srchtext.toString().length() > 0);
    getSelectPreviousAction().setEnabled(getList().getSelectedIndex() > 0);
    getSelectNextAction().setEnabled(getResultList().size() - 1 > getList().getSelectedIndex());

    
    // While running, both options are locked and the button shows cancel. The other listed states
    // unlock the options, zero the progress and restore the search action.
    switch (getSearchRequest().getState()) {
    case RUNNING:
      getWholeWordsOption().setEnabled(false);
      getCaseSensitiveOption().setEnabled(false);
      getSearchButton().setAction(getCancelAction());
      break;
    case CANCELLED:
    case NEW:
    case FINISHED:
      getWholeWordsOption().setEnabled(true);
      getCaseSensitiveOption().setEnabled(true);
      getProgressBar().setProgress(0);
      getSearchButton().setAction(getSearchAction());
      break;
    }
  }
  
  /**
   * The work is queued on the Swing thread. Progress is processed pages over total pages as a
   * float, so 12 of 48 gives 0.25.
   */
  protected void update(final SearchStateChangeEvent event) {
    TGASwingUtil.invokeLater(new Runnable() {
      public void run() {
        update();
        if (event.isRunning()) {
          getProgressBar().setProgress((float) event.getProcessedPagesCount() / event.getTotalPageCount());
        } else {
          getProgressBar().setProgress(0);
        }
      }
    });
  }
  
  /**
   * Cancels the request and empties the displayed result list.
   */
  public void reset() {
    getSearchRequest().cancel();
    getResultList().clear();
  }
  
}
