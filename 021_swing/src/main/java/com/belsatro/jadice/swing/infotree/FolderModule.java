/*
 * Makes folders expandable in the tree and labels them. For a path ending in a Folder, the
 * children are the folder's content list and the label is the folder's name, or a localized
 * placeholder when the name is null. Paths ending in anything else give null children, no children
 * flag and no label text, leaving those nodes to other modules.
 */
package com.belsatro.jadice.swing.infotree;

import com.belsatro.jadice.document.Folder;
import com.belsatro.jadice.document.util.I18N;
import ca.odell.glazedlists.EventList;
import com.belsatro.util.swing.flextree.TreeContentProvider;
import com.belsatro.util.swing.flextree.TreeLabelProvider;

import java.util.ResourceBundle;

import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;

/**
 * A simple {@link TreeContentProvider} that makes the dataModel traversable
 * through {@link Folder}s.
 */
public class FolderModule implements TreeContentProvider, TreeLabelProvider {

  private static final ResourceBundle bundle = I18N.getBundle(FolderModule.class);

  /**
   * @see TreeContentProvider#getChildren(TreePath)
   */
  @Override
  public EventList<? extends Object> getChildren(TreePath path) {
    // The path count is checked before the last component is read.
    if (path.getPathCount() > 0
        && path.getLastPathComponent() instanceof Folder) {
      return ((Folder) path.getLastPathComponent()).getContent();
    } else {
      return null;
    }
  }

  /**
   * @see com.belsatro.util.swing.flextree.TreeContentProvider#hasChildren(javax.swing.tree.TreePath)
   */
  @Override
  public boolean hasChildren(TreePath path) {
    if (path.getPathCount() > 0
        && path.getLastPathComponent() instanceof Folder) {
      // A folder always reports children, even when its content is empty; an expansion then simply
      // shows nothing.
      return true;
    } else {
      return false;
    }
  }

  /**
   * @see com.belsatro.util.swing.flextree.TreeLabelProvider#updateLabel(javax.swing.tree.TreePath,
   *      javax.swing.text.StyledDocument)
   */
  @Override
  public void updateLabel(TreePath path, StyledDocument doc)
      throws BadLocationException {
    if (path.getPathCount() > 0
        && path.getLastPathComponent() instanceof Folder) {
      final String name = ((Folder) path.getLastPathComponent()).getName();
      if (name != null) {
        // The name is inserted at offset 0, so it precedes any text already in the label, unlike
        // modules that append at the end.
        doc.insertString(0, name, null);
      } else {
        // This literal is used only when the bundle has no "unnamed folder" entry.
        String unnamedFolderLabel = "<unnamed folder>";
        doc.insertString(
            0,
            bundle.containsKey("infotree.module.folder.unnamed.folder") ? bundle
                .getString("infotree.module.folder.unnamed.folder") : unnamedFolderLabel,
            null);
      }
    }
  }
}
