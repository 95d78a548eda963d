/*
 * Gives Page nodes an icon and a label, and lets user selection of a page drive an attached
 * PageView. When the parent node is a Document, the label is the page word followed by the page's
 * one-based index; otherwise it is just the page word. On selection, pathSelected walks up the
 * path to the nearest Document, switches the view to it if needed, and then sets the view's
 * current page index.
 */
package com.belsatro.jadice.swing.infotree;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.flextree.FlexibleTree;
import com.belsatro.util.swing.flextree.TreeIconProvider;
import com.belsatro.util.swing.flextree.TreeLabelProvider;
import com.belsatro.util.swing.flextree.TreeSelectionHandler;

import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;

/**
 * This {@link com.belsatro.util.swing.flextree.FlexibleTree tree module} contributes node
 * icons and labels when encountering {@link com.belsatro.jadice.document.Page} nodes.
 * <p>
 * An {@link com.belsatro.jadice.swing.pageview.PageView} can be attached to this module, too.
 * When registered, selecting a {@link com.belsatro.jadice.document.Page page} node makes this
 * page view show that page.
 */
public class PageModule implements TreeIconProvider, TreeLabelProvider, TreeSelectionHandler, PageViewModule
{
  /**
   * One static icon is shared by every Page node across all instances.
   */
  private static final Icon ICON = IconManager.getInstance(PageModule.class,
    "/com/belsatro/jadice/swing/resources/jadice-viewer16").getIcon("INFO_PAGE");

  private final static ResourceBundle bundle = I18N.getBundle(PageModule.class);
  private PageView pageView;

  public PageModule()
  {
    // With no page view attached, pathSelected ignores selections.
    this(null);
  }

  public PageModule(PageView pageView)
  {
    setPageView(pageView);
  }

  @Override
  public Icon getIcon(TreePath path)
  {
    if (path.getLastPathComponent() instanceof Page)
    {
      return ICON;
    }

    return null;
  }

  @Override
  public void updateLabel(TreePath path, StyledDocument document) throws BadLocationException
  {
    if (path.getLastPathComponent() instanceof Page)
    {
      // The page is numbered only when its direct parent is a Document. For example, index 0 in
      // that document gives "Seite 1" with the defaults.
      if (path.getPathCount() > 1 && path.getPathComponent(path.getPathCount() - 2) instanceof Document)
      {
        document.insertString(document.getLength(),
          (bundle.containsKey("infotree.module.page.page") ? bundle.getString("infotree.module.page.page") : "Seite")
            + (bundle.containsKey("infotree.module.page.blank") ? bundle.getString("infotree.module.page.blank") : " ")
            + (((Document) path.getPathComponent(path.getPathCount() - 2)).getPageIndex(
              (Page) path.getLastPathComponent()) + 1), null);
      }
      else
      {
        document.insertString(document.getLength(),
          bundle.containsKey("infotree.module.page.page") ? bundle.getString("infotree.module.page.page") : "Seite",
          null);
      }
    }
  }

  @Override
  public void pathSelected(final TreePath path, FlexibleTree tree, boolean isUserSelection)
  {
    // Only user-initiated selections of Page nodes act, and only while a page view is attached.
    if (path.getLastPathComponent() instanceof Page && isUserSelection && null != getPageView())
    {
      Document doc = getDocument(path);

      // The document is switched only when one was found on the path and the view shows a
      // different one, so the view is not reset when it already shows that document.
      if (getPageView().getDocument() != doc && doc != null)
      {
        getPageView().setDocument(doc);
      }

      // If no Document was found and the view holds none, there is nothing to navigate in.
      if (null == getPageView().getDocument())
      {
        return;
      }

      Page pg = (Page) path.getLastPathComponent();
      int pageIndex = getPageView().getDocument().getPageIndex(pg);
      // A negative index means the page is not in the view's document, and the selection is then
      // ignored.
      if (pageIndex >= 0)
      {
        getPageView().setCurrentPageIndex(pageIndex);
      }
    }
  }

  /**
   * Recurses through parent paths and returns the nearest Document, or null once the root is
   * passed without finding one.
   */
  private Document getDocument(TreePath path)
  {
    if (path.getLastPathComponent() instanceof Document)
    {
      return (Document) path.getLastPathComponent();
    }
    else if (path.getParentPath() != null)
    {
      return getDocument(path.getParentPath());
    }
    return null;
  }

  @Override
  public void pathDeselected(TreePath path, FlexibleTree tree, boolean isUserSelection)
  {
  }

  @Override
  public void setPageView(PageView pageView)
  {
    // The view can be replaced or set to null at any time; null disables navigation on selection.
    this.pageView = pageView;
  }

  public PageView getPageView()
  {
    return pageView;
  }
}
