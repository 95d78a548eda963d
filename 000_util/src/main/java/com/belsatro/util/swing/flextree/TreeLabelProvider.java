package com.belsatro.util.swing.flextree;

import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;

/**
 * Writes (part of) a node's label. All label providers write into the same document, in module
 * order; italic and bold runs are shown as such.
 */
public interface TreeLabelProvider extends TreeModule {
	void updateLabel(TreePath treePath, StyledDocument descriptionDoc) throws BadLocationException;
}
