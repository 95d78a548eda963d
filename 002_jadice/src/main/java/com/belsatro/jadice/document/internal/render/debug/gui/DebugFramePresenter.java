/*
 * Builds and owns the debug window, and passes results from the renderer into its ResultStore. The
 * store exists from construction, but the window is built later in a Runnable. The left side of a
 * split pane holds the filter controls above the result list, and the right side shows the
 * selected result's image. Closing the window, or failing to build it, switches the store to
 * rejecting every later result.
 */
package com.belsatro.jadice.document.internal.render.debug.gui;

import com.belsatro.jadice.document.internal.render.debug.DebugResult;
import com.belsatro.jadice.document.internal.render.debug.ResultsPresenter;
import ca.odell.glazedlists.matchers.MatcherEditor;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.TGASwingUtil;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * Frame presenting the collected debug results.
 * 
 */
public class DebugFramePresenter extends JFrame implements ResultsPresenter {
	private static final long           serialVersionUID = 1L;
	private static final Logger         LOG              = LoggerFactory.getLogger(DebugFramePresenter.class);

	private static final int						INITIAL_WIDTH		 = 960;
	private static final int						INITIAL_HEIGHT	 = 600;
	
	/**
	 * Created with the frame, so addDebugResult can store results even before the Runnable has
	 * built the GUI; until then the store's default filter decides what is kept.
	 */
	private final ResultStore resultStore = new ResultStore();

	/**
	 * Create the Frame.
	 */
	public DebugFramePresenter() {
    TGASwingUtil.invokeLaterIfNotEDT(new Runnable() {
      @Override
      public void run() {
		    try {
		      initializeGUI();
		      setVisible(true);
		    } catch (Exception e) {
		      LOG.warn("unable to show debug frame!", e);
		      // A null filter makes the store reject everything, so no results pile up for a
		      // window that never appeared.
		      resultStore.setDebugResultFilter(null);
		    }
      }
    });
	}
	
	private void initializeGUI() {
	  setTitle("Partial Results Debug Frame");
    setBounds(100, 100, INITIAL_WIDTH, INITIAL_HEIGHT);
    setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // The frame is only hidden, but from now on the store discards every new result.
        resultStore.setDebugResultFilter(null);
      }
    });
    getContentPane().setLayout(new BorderLayout(0, 0));
    
    final JSplitPane splitPane = new JSplitPane();
    // With the initial width of 960 this puts the divider at 384, and a resize weight of 0.4 gives
    // the list side 40% of any extra width.
    splitPane.setDividerLocation(INITIAL_WIDTH * 2 / 5);
    splitPane.setResizeWeight(0.4);
    getContentPane().add(splitPane, BorderLayout.CENTER);
    
    final JScrollPane scrollPane = new JScrollPane();
    splitPane.setRightComponent(scrollPane);

    final ResultPanel debugImagePanel = new ResultPanel();
    scrollPane.setViewportView(debugImagePanel);
    
    // The buttons panel has to be built before the list panel, because its constructor installs
    // the store's filter and provides the matcher editor that the list filters with.
    final ButtonsPanel buttonsPanel = new ButtonsPanel(resultStore);
    final MatcherEditor<DebugResult> listFilteringMatcher = buttonsPanel.getListFilteringMatcherEditor();
    
    final JScrollPane listScrollPane = new JScrollPane();
    listScrollPane.setViewportView(new ListPanel(debugImagePanel, resultStore, listFilteringMatcher));

    final JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.add(buttonsPanel, BorderLayout.NORTH);
    panel.add(listScrollPane, BorderLayout.CENTER);
    splitPane.setLeftComponent(panel);
  }

  @Override
  public void addDebugResult(DebugResult result) {
    resultStore.addDebugResult(result);
  }
}
