/*
 * Builds the Swing panel that hosts a jadice BasicViewer, adding a page-navigation scroll bar
 * snap-in, a status bar of page, zoom, layout and message snap-ins, presentation rules and a
 * standard set of page-view tools. The field initializer creates the viewer before the constructor
 * body runs, so createContext, initGui, addPresentationRules and fillupToolManager can all use it.
 * createContext installs a Context on the panel and turns every PageView property change into a
 * contextChanged notification, which the hosting ViewerTopComponent receives.
 */
package com.belsatro.jadice.netbeans.filetypes;

import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.netbeans.tools.viewer.MouseGestureTool;
import com.belsatro.jadice.netbeans.tools.viewer.PageNavScrollBarSnapIn;
import com.belsatro.jadice.netbeans.tools.viewer.SnapInFactory;
import com.belsatro.jadice.netbeans.tools.viewer.SpacePanBehaviour;
import com.belsatro.jadice.search.TextSelectionTool;
import com.belsatro.jadice.swing.BasicViewer;
import com.belsatro.jadice.swing.dnd.CompositeExportHandler;
import com.belsatro.jadice.swing.dnd.ExportHandler;
import com.belsatro.jadice.swing.dnd.RasterizedSelectionExportHandler;
import com.belsatro.jadice.swing.dnd.SelectedTextExportHandler;
import com.belsatro.jadice.swing.pageview.ApplyDynamicZoomRule;
import com.belsatro.jadice.swing.pageview.AreaSelectionTool;
import com.belsatro.jadice.swing.pageview.KeyboardNavigationTool;
import com.belsatro.jadice.swing.pageview.MouseWheelTool;
import com.belsatro.jadice.swing.pageview.MouseWheelZoomTool;
import com.belsatro.jadice.swing.pageview.PanTool;
import com.belsatro.jadice.swing.pageview.PresentationRule;
import com.belsatro.jadice.swing.pageview.SwitchToSinglePageOnFit;
import com.belsatro.jadice.swing.status.StatusBar;
import com.belsatro.jadice.swing.tool.DefaultToolActivationPolicy;
import com.belsatro.jadice.swing.tool.PopupMenuTool;
import com.belsatro.jadice.swing.tool.ToolManager;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.action.DefaultActionFactory;
import com.belsatro.util.swing.infobar.DrawerContainer;
import com.belsatro.util.swing.menu.ActionFactoryMenuContributor;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JToolBar;

@SuppressWarnings("serial")
public class BasicViewerContainer extends JPanel {

  protected JToolBar mainTools;
  /**
   * Field initializers run before the constructor body, so the viewer already exists when
   * createContext and initGui use it; createViewer also assigns this field itself.
   */
  public BasicViewer viewer = createViewer();

  private DrawerContainer flyout;

  protected StatusBar snapInStatusBar;
  private JPanel statusBarPanel;
  private JPanel toolbarPanel;

  private static final Logger LOG = Logger.getLogger(BasicViewerContainer.class.getName());

  public BasicViewerContainer() {

    // The context must be installed before getContext is used; ViewerTopComponent registers its
    // listener on it right after constructing this panel.
    createContext();
    initGui();

    addPresentationRules();
    fillupToolManager();

  }

  private BasicViewer createViewer() {
    viewer = new BasicViewer();

    PageNavScrollBarSnapIn pnsi = new PageNavScrollBarSnapIn();
    // Places the page navigation snap-in at the bottom of the vertical scroll bar; an empty panel
    // fills the lower-right corner.
    viewer.getScrollPane().setSnapIn("verticalBottom", pnsi);
    viewer.getScrollPane().setCorner("LOWER_RIGHT_CORNER", new JPanel());

    return viewer;
  }

  private StatusBar createSnapInStatusBar() {
    // Each call builds a new bar and replaces the field.
    snapInStatusBar = new StatusBar();

    snapInStatusBar.add(SnapInFactory.createPageSnapIn());
    snapInStatusBar.add(SnapInFactory.createZoomSnapIn());
    snapInStatusBar.add(SnapInFactory.createPageLayoutSnapIn());
    // GROW lets the message snap-in take the width the other snap-ins leave over.
    snapInStatusBar.add(SnapInFactory.createDocumentStatusMessageSnapIn(), StatusBar.SnapInConstraint.GROW);

    return snapInStatusBar;
  }

  private void initGui() {

    setLayout(new BorderLayout());

    // The viewer is wrapped in a DrawerContainer rather than added directly. The nesting is this
    // panel, then statusBarPanel in the center, then toolbarPanel in its center, then the flyout,
    // with the status bar at the south of statusBarPanel.
    flyout = new DrawerContainer(viewer);

    toolbarPanel = new JPanel(new BorderLayout());
    toolbarPanel.add(flyout, BorderLayout.CENTER);

    statusBarPanel = new JPanel(new BorderLayout());

    add(statusBarPanel, BorderLayout.CENTER);
    StatusBar bar = createSnapInStatusBar();
    if(bar != null) { statusBarPanel.add(bar, BorderLayout.SOUTH); }

    statusBarPanel.add(toolbarPanel, BorderLayout.CENTER);

  }

  // GETTER

  public StatusBar getSnapInStatusBar() {
    // initGui has already built the bar during construction, so this normally returns the existing
    // one.
    return (snapInStatusBar == null) ? createSnapInStatusBar() : snapInStatusBar;
  }

  public Context getContext() {
    // Null unless createContext has stored a Context on this panel under Context.PROPERTY_KEY.
    return (Context) getClientProperty(Context.PROPERTY_KEY);
  }

  // CONTEXT

  protected Context createContext() {
    // Context.install stores the context as a client property of this panel; the viewer, its
    // PageView and the panel itself become its contents.
    Context context = Context.install(this, Context.Children.ACTIVE, Context.Ancestors.ALL);
    context.add(viewer);
    context.add(viewer.getPageView());
    context.add(this);

    // context has changed, if document changes

    viewer.getPageView().addPropertyChangeListener(new PropertyChangeListener() {
      // Fires on any PageView property, not only on a document change; ViewerTopComponent reacts
      // by retitling its tab.
      public void propertyChange(PropertyChangeEvent evt) {
        getContext().contextChanged();
      }
    });

    return context;
  }

  private void addPresentationRules() {
    final List<PresentationRule> rules = viewer.getPageView().getPresentationRuleManager().getRules();
    rules.add(new SwitchToSinglePageOnFit());
    rules.add(new ApplyDynamicZoomRule());
  }

  private void fillupToolManager() {
    final ToolManager tm = viewer.getPageView().getToolManager();
    // Each tool is registered with activation on registration; PanTool is then activated
    // explicitly as well.
    tm.register(MouseGestureTool.class, /* activateOnRegister */true);
    tm.register(TextSelectionTool.class, true);
    tm.register(AreaSelectionTool.class, /* activateOnRegister */true);
    tm.register(MouseWheelZoomTool.class, /* activateOnRegister */true);
    tm.register(MouseWheelTool.class, /* activateOnRegister */true);
    tm.register(KeyboardNavigationTool.class, /* activateOnRegister */true);
    tm.register(PanTool.class, /* activateOnRegister */true);
    tm.register(PopupMenuTool.class, /* activateOnRegister */true);
    tm.activate(PanTool.class);

    // These tool classes were registered just above.
    configureAreaSelectionTool(tm.getTool(AreaSelectionTool.class));
    configureTextSelectionTool(tm.getTool(TextSelectionTool.class));

    final SpacePanBehaviour spacePanBehaviour = new SpacePanBehaviour();
    spacePanBehaviour.setDecoratedToolActivationPolicy(new DefaultToolActivationPolicy());
    spacePanBehaviour.install(viewer.getPageView());
  }

  /**
   * Set up an {@link AreaSelectionTool}.
   * 
   * @param areaSelectionTool The tool to set up.
   */
  private static void configureAreaSelectionTool(AreaSelectionTool areaSelectionTool) {
    DefaultActionFactory viewerSwingActionFactory = DefaultActionFactory.getInstance("/com/belsatro/jadice/swing/resources/actions.properties");
    // The area-selection popup takes ZoomToSelection from the viewer's swing action set and the
    // two copy actions from the appbase set.
    areaSelectionTool.getMenuContributors().add(new ActionFactoryMenuContributor(viewerSwingActionFactory, "ZoomToSelection"));

    viewerSwingActionFactory = DefaultActionFactory.getInstance("/com/belsatro/jadice/appbase/resources/actions.properties");
    areaSelectionTool.getMenuContributors().add(
        new ActionFactoryMenuContributor(viewerSwingActionFactory, "CopyRasterizedSelection", "CopySelectedText"));

    final List<ExportHandler<Selection>> handlers = new ArrayList<ExportHandler<Selection>>();

    handlers.add(new RasterizedSelectionExportHandler());
    handlers.add(new SelectedTextExportHandler());

    // Both handlers are combined into one CompositeExportHandler, with the rasterized-image
    // handler listed before the text handler.
    areaSelectionTool.setExportHandler((ExportHandler) new CompositeExportHandler<Selection>(handlers));
  }

  /**
   * Set up an {@link TextSelectionTool}.
   * 
   * @param textSelectionTool The tool to set up.
   */
  private static void configureTextSelectionTool(TextSelectionTool textSelectionTool) {
    DefaultActionFactory viewerSwingActionFactory = DefaultActionFactory.getInstance("/com/belsatro/jadice/appbase/resources/actions.properties");
    // The text selection popup offers only copying the text, and export uses the selected-text
    // handler alone.
    textSelectionTool.getMenuContributors().add(new ActionFactoryMenuContributor(viewerSwingActionFactory, "CopySelectedText"));
    textSelectionTool.setExportHandler((ExportHandler) new SelectedTextExportHandler());
  }
}
