/*
 * Labels each tree node whose last path component is a Document with a localized "document" word,
 * a separator and the document's name, and keeps that label current. For such a node,
 * registerTreeCallback attaches a listener to the document. The listener asks the tree to refresh
 * the node whenever the document's "name" property changes. Disposing the returned object removes
 * that listener again.
 */
package com.belsatro.jadice.swing.infotree;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentAdapter;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.util.base.Disposable;
import com.belsatro.util.swing.flextree.DynamicTreeModule;
import com.belsatro.util.swing.flextree.TreeLabelProvider;

import java.beans.PropertyChangeEvent;
import java.util.ResourceBundle;

import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;

/**
 * InfoTree module that displays the name of a document.
 */
public class DocumentNameModule implements TreeLabelProvider, DynamicTreeModule {
  private static final ResourceBundle bundle = I18N
      .getBundle(DocumentNameModule.class);

  @Override
  public void updateLabel(TreePath path, StyledDocument doc)
      throws BadLocationException {

    if (path.getLastPathComponent() instanceof Document) {
      // Text is appended at the end, after anything other modules already wrote into the label;
      // each piece falls back to a literal when the bundle lacks its key, so a document named
      // "a.pdf" gives "Dokument a.pdf".
      doc.insertString(doc.getLength(), (bundle
          .containsKey("infotree.module.documentname.document") ? bundle
          .getString("infotree.module.documentname.document") : "Dokument")
          + (bundle.containsKey("infotree.module.documentname.blank") ? bundle
              .getString("infotree.module.documentname.blank") : " ")
          + ((Document) path.getLastPathComponent()).getName(), null);
    }
  }

  @Override
  public Disposable registerTreeCallback(TreePath path,
      final TreeCallback callback) {
    // Any other node gets null, meaning no callback is registered for it.
    if (path.getLastPathComponent() instanceof Document) {
      final Document doc = (Document) path.getLastPathComponent();

      final DocumentNameBridge bridge = new DocumentNameBridge(doc, callback);
      // Observe property changes
      doc.addDocumentListener(bridge);

      return bridge;
    }

    return null;
  }

  private final class DocumentNameBridge extends DocumentAdapter implements
      Disposable {
    private final Document doc;
    private final TreeCallback callback;

    public DocumentNameBridge(Document doc, TreeCallback callback) {
      this.doc = doc;
      this.callback = callback;
    }

    @Override
    public void dispose() {
      doc.removeDocumentListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      // Only name changes trigger a refresh; all other property events are ignored.
      if ("name".equals(evt.getPropertyName())) {
        callback.nodeRefreshRequired();
      }
    }
  }
}
