/*
 * Gives Page nodes of an info tree an icon and a 1-based page number label. On lead selection of a
 * page, it switches a page view to that page. The document of a node is found by walking up its
 * tree path to the nearest Document ancestor. The page view is optional and stays null until it is
 * set, so each method checks for null before using it.
 */
package com.belsatro.jadice.afptrees;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.swing.infotree.PageViewModule;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.flextree.FlexibleTree;
import com.belsatro.util.swing.flextree.TreeIconProvider;
import com.belsatro.util.swing.flextree.TreeLabelProvider;
import com.belsatro.util.swing.flextree.TreeSelectionHandler;

import javax.swing.Icon;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;

/**
 * <p>PageViewModule which automatically activates the associated <code>{@link PageView}</code>.</p>
 * 
 * @see PageViewModule
 * @see TreeIconProvider
 * @see TreeLabelProvider
 * @see TreeSelectionHandler
 * 
 */
public class SparsePageModule implements TreeIconProvider, TreeLabelProvider, TreeSelectionHandler, PageViewModule {
  private static final Icon ICON = IconManager.getInstance(SparsePageModule.class, "/com/belsatro/jadice/swing/resources/jadice-viewer16").getIcon("INFO_PAGE");

  /**
   * May be null. In that case updateLabel uses only the path's document, and pathSelected does
   * nothing.
   */
  private PageView pageView;
  
  public SparsePageModule() {
    this(null);
  }
  
  public SparsePageModule(final PageView pageView) {
    setPageView(pageView);
  }
  
  @Override
  public Icon getIcon(TreePath treePath) {
    if (treePath.getLastPathComponent() instanceof Page) {
      return ICON;
    } else {
      return null;
    }
  }

  @Override
  public void updateLabel(TreePath treePath, StyledDocument doc) throws BadLocationException {
    if (treePath.getLastPathComponent() instanceof Page) {
      // Shows the 1-based page number, so index 0 reads as page 1. The index is taken from the
      // path's document, or from the page view's document when the path has none.
      Document document = getDocument(treePath);
      if (null == document && null != getPageView()) {
        document = getPageView().getDocument();
      }
      if (null == document) {
        return;
      }
      final int idx = document.getPageIndex((Page) treePath.getLastPathComponent());
      if (idx < 0) {
        return;
      }
      // The label text comes from PageMetaDataModule's bundle, with the page number as the format
      // argument.
      doc.insertString(doc.getLength(), I18N.getBundle(PageMetaDataModule.class).getString("afpTrees.pageNumbering.PageNumber", idx+1), null);
    }
  }

  @Override
  public void pathSelected(TreePath path, FlexibleTree flexTree, boolean isLeadSelection) {
    // Acts only on the lead selection, so selecting several pages moves the view just once.
    if (path.getLastPathComponent() instanceof Page && isLeadSelection) {
      if (null == getPageView()) {
        return;
      }
      final Document document = getDocument(path);
      // The view's document is replaced only when the path has a document and it differs from the
      // current one. Without one, the page is looked up in the document already shown. An index
      // below 0 means the page is not in that document, and the current page then stays unchanged.
      if (getPageView().getDocument() != document && document!=null) {
        getPageView().setDocument(document);
      }
      
      if (null == getPageView().getDocument()) {
        return;        
      }
      final Page selectedPage = (Page) path.getLastPathComponent();
      final int idx = getPageView().getDocument().getPageIndex(selectedPage);
      if (idx >= 0) {
        getPageView().setCurrentPageIndex(idx);
      }
    }
  }

  /**
   * Checks the last component first and then recurses through the parent paths. For a path of
   * root, document and page, it returns the document. It returns null once the root is passed
   * without finding a Document.
   */
  private Document getDocument(final TreePath path) {
    if (path.getLastPathComponent() instanceof Document) {
      return (Document) path.getLastPathComponent();
    } else if (path.getParentPath() != null) {
      return getDocument(path.getParentPath());
    }
    return null;
  }

  @Override
  public void pathDeselected(TreePath path, FlexibleTree flexTree, boolean wasLeadSelectionPath) {
  }

  @Override
  public void setPageView(final PageView pageView) {
    this.pageView = pageView;
  }

  public PageView getPageView() {
    return pageView;
  }
}
