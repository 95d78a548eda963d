/*
 * Chooses the icon of document nodes from their load state: a spinning wheel while the state is
 * LOADING, the document icon otherwise, and null for any other node. For each document node,
 * registerTreeCallback creates a bridge that listens on the document. The bridge requests a node
 * refresh whenever the "state" property changes, so the icon is queried again. Disposing the
 * bridge stops the listening.
 */
package com.belsatro.jadice.swing.infotree;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentAdapter;
import com.belsatro.util.base.Disposable;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.flextree.DynamicTreeModule;
import com.belsatro.util.swing.flextree.TreeIconProvider;

import java.beans.PropertyChangeEvent;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class DocumentStateModule implements TreeIconProvider, DynamicTreeModule {

  private static Icon ICON_LOADING = IconManager.getInstance(
      DocumentStateModule.class, "/com/belsatro/jadice/swing/infotree/loading16")
      .getIcon("spinning-wheel");

  private static final Icon ICON_DOCUMENT = IconManager.getInstance(
      DocumentStateModule.class,
      "/com/belsatro/jadice/swing/resources/jadice-viewer16").getIcon(
      "INFO_DOCUMENT");

  private final class DocStateChangeBridge extends DocumentAdapter implements
      Disposable {
    private final Document doc;
    private final TreeCallback callback;

    public DocStateChangeBridge(Document doc, TreeCallback callback) {
      this.doc = doc;
      this.callback = callback;
      // The bridge subscribes itself on construction, so each registerTreeCallback call adds one
      // listener that stays until dispose.
      doc.addDocumentListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      // Only state changes matter here, since they are the only thing the icon depends on.
      if ("state".equals(evt.getPropertyName())) {
        callback.nodeRefreshRequired();
      }
    }

    @Override
    public void dispose() {
      doc.removeDocumentListener(this);
    }
  }

  @Override
  public Disposable registerTreeCallback(TreePath path,
      final TreeCallback callback) {
    if (path.getLastPathComponent() instanceof Document) {
      return new DocStateChangeBridge((Document) path.getLastPathComponent(),
          callback);
    }
    return null;
  }

  @Override
  public Icon getIcon(TreePath path) {
    if (path.getLastPathComponent() instanceof Document) {
      final Document doc = (Document) path.getLastPathComponent();
      // The comparison is made on the constant, so a null state yields the plain document icon.
      if (Document.BasicState.LOADING.equals(doc.getState())) {
        return ICON_LOADING;
      }
      return ICON_DOCUMENT;
    }
    return null;
  }
}
