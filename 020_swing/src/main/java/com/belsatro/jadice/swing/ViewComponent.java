package com.belsatro.jadice.swing;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.internal.Conf;
import com.belsatro.jadice.swing.tool.ToolManager;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;
import com.belsatro.util.swing.edt.CallableOffEDT;
import com.belsatro.util.swing.menu.ContributionContext;
import com.belsatro.util.swing.menu.MenuBuilder;
import com.belsatro.util.swing.menu.MenuContributor;

import java.awt.Container;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JViewport;

/**
 * Base class for all view components. This class introduces an
 * abstraction interface for document views.
 * 
 */
public abstract class ViewComponent extends JComponent implements
    MenuContributor {

  private static final long serialVersionUID = 1L;

  protected final ToolManager toolManager;

  /**
   * Constructor for {@link ViewComponent}. <br />
   * Check the configuration library, and warn if needed.
   */
  @CallOnEDT
  public ViewComponent() {
    // This constructor is marked @CallOnEDT. It checks the calling thread and the configuration
    // before creating the tool manager.
    TGASwingUtil.ensureEventDispatchThread();
    Conf.warnUnlessConfigured();

    // Created exactly once here and never reassigned, so getToolManager() never returns null on a
    // constructed component.
    toolManager = new ToolManager(this);
  }

  /**
   * Returns the document currently assigned to the component.
   */
  public abstract Document getDocument();

  /**
   * Cleans up the component so that it can be garbage collected properly when
   * it isn't used anymore (e.g. when the document is switched).
   */
  public abstract void cleanup();

  /**
   * Returns the toolmanager associated with this ViewComponent. <br />
   * The returned manager should not manipulated directly. Use the
   * {@link ToolManager} convenience methods instead.
   * 
   * @return the toolmanager associated with this view component
   */
  @CallableOffEDT
  public final ToolManager getToolManager() {
    // The field is final and set in the constructor, which is why this getter may be called off
    // the EDT.
    return toolManager;
  }

  /**
   * Finds the first Swing ancestor viewport of this component. This is usefull
   * as this component is usually put in a viewport to get scrolling.
   * 
   * @return The first ancestor viewport of this component or <code>null</code>
   *         if this component is not contained in a viewport.
   */
  @CallOnEDT
  public JViewport findViewport() {
    // Walks up the parent chain until a JViewport is found or the top of the hierarchy is passed.
    Container aParent = getParent();
    while (null != aParent && !(aParent instanceof JViewport)) {
      aParent = aParent.getParent();
    }
    // Here aParent is either a JViewport or null, so the result is null when no ancestor is a
    // viewport.
    return (JViewport) (aParent instanceof JViewport ? aParent : null);
  }

  /**
   * Sub classes of {@link ViewComponent} should override this method if they
   * want to contibute something to the application's menu. The default
   * implementation does nothing.
   */
  @Override
  public void contribute(ContributionContext context, MenuBuilder builder) {
    // default implementation does nothing.
  }

  /**
   * Repaints the specified page.
   * @param page the page to repaint.
   */
  @CallOnEDT
  public abstract void repaint(Page page);

  /**
   * Repaints the specified area of the specified page.
   * @param page the page to repaint.
   * @param pageRect the area to repaint in page coordinates that will get converted to component coordinates. 
   */
  @CallOnEDT
  public abstract void repaint(Page page, Rectangle2D pageRect);  
  
}
