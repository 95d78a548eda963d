/*
 * Handles Document nodes in the tree: it adds a page-count suffix to their label, provides the
 * document's page list as children, and refreshes the node when that list changes.
 * registerTreeCallback creates a bridge that listens on the document's SwingUIDocument wrapper and
 * turns list-change events into both a node refresh and a children refresh. Every label fragment
 * comes from the resource bundle, with a built-in default used when a key is missing.
 */
package com.belsatro.jadice.swing.infotree;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentAdapter;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.swing.SwingUIDocument;
import com.belsatro.util.base.Disposable;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.event.ListEvent;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;
import com.belsatro.util.swing.flextree.DynamicTreeModule;
import com.belsatro.util.swing.flextree.TreeContentProvider;
import com.belsatro.util.swing.flextree.TreeLabelProvider;

import java.util.ResourceBundle;

import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;

public class PageListModule implements TreeContentProvider, TreeLabelProvider, DynamicTreeModule
{
  private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(PageListModule.class);
  private final static ResourceBundle bundle = I18N.getBundle(PageListModule.class);

  @Override
  public void updateLabel(TreePath path, StyledDocument document) throws BadLocationException
  {
    if (path.getLastPathComponent() instanceof Document)
    {
      // The page count decides both the number shown and whether the singular or plural wording is
      // used.
      int nLabelCount = ((Document) path.getLastPathComponent()).getPageCount();

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Update label " + ((Document) path.getLastPathComponent()).getName() + "->" + nLabelCount);
      }
      // With the defaults, one page gives " (1 Seite)" and three give " (3 Seiten)". The singular
      // branch hard-codes "1 " instead of using the blank key.
      if (nLabelCount == 1)
      {
        // containsKey is checked first because ResourceBundle.getString throws
        // MissingResourceException for an absent key.
        document.insertString(
          document.getLength(),
          (bundle.containsKey("infotree.module.pagelist.blank") ? bundle
            .getString("infotree.module.pagelist.blank") : " ")
            + (bundle.containsKey("infotree.module.pagelist.bracket.open") ? bundle
              .getString("infotree.module.pagelist.bracket.open") : "(")
            + "1 "
            + (bundle.containsKey("infotree.module.pagelist.page") ? bundle
              .getString("infotree.module.pagelist.page") : "Seite")
            + (bundle.containsKey("infotree.module.pagelist.bracket.close") ? bundle
              .getString("infotree.module.pagelist.bracket.close") : ")"),
          null);
      }
      else
      {
        document.insertString(
          document.getLength(),
          (bundle.containsKey("infotree.module.pagelist.blank") ? bundle
            .getString("infotree.module.pagelist.blank") : " ")
            + (bundle.containsKey("infotree.module.pagelist.bracket.open") ? bundle
              .getString("infotree.module.pagelist.bracket.open") : "(")
            + nLabelCount
            + (bundle.containsKey("infotree.module.pagelist.blank") ? bundle
              .getString("infotree.module.pagelist.blank") : " ")
            + (bundle.containsKey("infotree.module.pagelist.pages") ? bundle
              .getString("infotree.module.pagelist.pages") : "Seiten")
            + (bundle.containsKey("infotree.module.pagelist.bracket.close") ? bundle
              .getString("infotree.module.pagelist.bracket.close") : ")"),
          null);
      }
    }
  }

  @Override
  public boolean hasChildren(TreePath path)
  {
    // Every document counts as having children, even one with zero pages.
    return path.getLastPathComponent() instanceof Document;
  }

  @Override
  public EventList<? extends Object> getChildren(TreePath path)
  {
    // The document's own page list is returned without a copy, so the tree follows it directly.
    // The cast requires the last path component to be a Document.
    return ((Document) path.getLastPathComponent()).getPages();
  }

  @Override
  public Disposable registerTreeCallback(TreePath path, TreeCallback callback)
  {
    if (path.getLastPathComponent() instanceof Document)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("RegisterChangeListener " + ((Document) path.getLastPathComponent()).getName());
      }
      // The bridge registers its listener in its constructor, so events are forwarded from
      // creation until dispose.
      return new PageListChangeBridge((Document) path.getLastPathComponent(), callback);
    }
    return null;
  }

  private final class PageListChangeBridge extends DocumentAdapter implements Disposable
  {
    private final Document doc;
    private final TreeCallback callback;

    public PageListChangeBridge(Document doc, TreeCallback callback)
    {
      this.doc = doc;
      this.callback = callback;
      // The listener is added to the SwingUIDocument wrapper for doc, not to doc itself, and
      // dispose removes it from the same wrapper.
      SwingUIDocument.get(doc).addDocumentListener(this);
    }

    @Override
    public void listChanged(ListEvent<Page> listChanges)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("List Changed " + doc.getName());
      }
      // The node is refreshed so the page-count label updates, and the children are refreshed so
      // the page entries update.
      callback.nodeRefreshRequired();
      callback.childrenRefreshRequired();
    }

    @Override
    public void dispose()
    {
      SwingUIDocument.get(doc).removeDocumentListener(this);
    }
  }
}
