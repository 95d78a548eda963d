/*
 * Presents a document's bookmark outline in the tree and navigates to a bookmark when it is
 * clicked. For a Document node, getChildren returns a live list holding the root outline node of
 * the configured type, and a listener rebuilds that list when the document's outline property
 * changes. Outline nodes supply their own child lists, and per-node bridges refresh a node's label
 * on any of its property changes. Clicking an already-selected bookmark that has instructions runs
 * an InstructionExecutorCommand. The command's context holds the tree's context, the page view,
 * the enclosing document and the instructions. setPageView must be called first; otherwise
 * selections are only logged.
 */
package com.belsatro.jadice.swing.infotree;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentAdapter;
import com.belsatro.jadice.document.internal.outline.OldOutline;
import com.belsatro.jadice.document.internal.outline.OldOutlineNode;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.swing.internal.executor.InstructionExecutorCommand;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.base.Disposable;
import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.flextree.DynamicTreeModule;
import com.belsatro.util.swing.flextree.FlexTreeUtils;
import com.belsatro.util.swing.flextree.FlexibleTree;
import com.belsatro.util.swing.flextree.TreeContentProvider;
import com.belsatro.util.swing.flextree.TreeIconProvider;
import com.belsatro.util.swing.flextree.TreeLabelProvider;
import com.belsatro.util.swing.flextree.TreeSelectionHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;

/**
 * An InfoTree module that displays the outline and provides navigation
 * functionality. It implements a {@link TreeContentProvider} that displays the
 * {@link OldOutlineNode bookmarks} contained in an {@link OldOutline}, a
 * {@link TreeLabelProvider} and a {@link TreeSelectionHandler} delivering an
 * {@link InstructionExecutorCommand} for each of the outline nodes leading to a
 * registered {@link PageView} jumping to the page associated with this outline
 * node.
 *
 * The module will request the current outline from each {@link Document}
 * and display it as children of the document.
 *
 * Note that the module needs to be registered with a {@link PageView} in order
 * to be able to work! If not being registered, it won't be able to handle
 * selection events.
 *
 */
public class OutlineModule implements TreeContentProvider, TreeIconProvider,
    TreeLabelProvider, TreeSelectionHandler, DynamicTreeModule, PageViewModule {
  private static final Logger LOGGER = LoggerFactory
      .getLogger(OutlineModule.class);

  private static final Icon NODE_ICON = IconManager.getInstance(
      UserPropertiesModule.class,
      "/com/belsatro/jadice/swing/resources/jadice-viewer16").getIcon(
      "INFO_BOOKMARK");

  private static final ResourceBundle bundle = I18N
      .getBundle(OutlineModule.class);

  /**
   * The type of outline that is supported by this module
   */
  private final String outlineType;

  /**
   * Create a new OutlineModule for the default outline type (the embedded).
   *
   */
  public OutlineModule() {
    // "Embedded" is the type passed to OldOutline.get and used to build the property name the
    // listener watches.
    outlineType = "Embedded";
  }

  /**
   * Create a new OutlineModule for a certain outline type.
   *
   * @param outlineType the type of the outline to process
   */
  @Deprecated
  public OutlineModule(final String outlineType) {
    this.outlineType = outlineType;
  }

  @Override
  public Icon getIcon(final TreePath path) {
    if (path.getLastPathComponent() instanceof OldOutlineNode) {
      return NODE_ICON;
    }
    return null;
  }

  @Override
  public boolean hasChildren(final TreePath path) {
    final Object lastPathComponent = path.getLastPathComponent();

    // Every Document reports children, even one without an outline; its list is then simply empty.
    if (lastPathComponent instanceof Document) {
      return true;
    } else if (lastPathComponent instanceof OldOutlineNode) {
      return !((OldOutlineNode) lastPathComponent).getChildren().isEmpty();
    }
    return false;
  }

  /**
   * Keeps the document's outline root in a list that is held only weakly, so the list can be
   * collected once the tree drops it. The listener itself stays reachable through the document's
   * listener registration until it detaches on a later event.
   */
  private static class OutlineNodeListener extends DocumentAdapter {

    final WeakReference<EventList<OldOutlineNode>> nodeListRef;

    private final Document document;
    private final String outlineType;

    public OutlineNodeListener(final Document document,
        final String outlineType, final EventList<OldOutlineNode> nodeList) {
      this.document = document;
      this.outlineType = outlineType;
      this.nodeListRef = new WeakReference<>(nodeList);

      // Initial fill: at most the single root node is added, and only when both outline and root
      // exist.
      final OldOutline outline = OldOutline.get(document, outlineType);
      if (null != outline && null != outline.getRoot()) {
        nodeList.add(outline.getRoot());
      }

      // Registering in the constructor is what keeps this otherwise unreferenced listener alive.
      document.addDocumentListener(this);
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
      // Once the list has been collected, the listener detaches itself on the next event.
      if (null == nodeListRef.get()) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER
              .debug("Child list has been collected - removing the listener");
        }

        document.removeDocumentListener(this);
        return;
      }

      // The watched event name is "property." followed by the document property key for this
      // outline type; any other event is ignored.
      if (evt.getPropertyName().equals(
          "property." + OldOutline.getDocumentPropertyKey(outlineType))) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Outline changed");
        }

        // The reference is read again because it can be cleared between the check above and this
        // point.
        EventList<OldOutlineNode> list = nodeListRef.get();
        if (null != list) {
          // Clearing and re-adding happen under one write lock, so readers of this Glazed Lists
          // list holding the read lock see either the old root or the new one, never a
          // half-updated list.
          list.getReadWriteLock().writeLock().lock();
          try {
            list.clear();
            final OldOutline outline = OldOutline
                .get(document, outlineType);
            if (null != outline && null != outline.getRoot()) {
              list.add(outline.getRoot());
            }
          } finally {
            list.getReadWriteLock().writeLock().unlock();
          }
        }
      }
    }
  }

  /**
   * Subscribes on construction and requests a refresh on every property change of the node,
   * whatever the property.
   */
  private final class OutlineNodeChangeBridge implements PropertyChangeListener, Disposable {
    private final OldOutlineNode node;
    private final TreeCallback callback;

    public OutlineNodeChangeBridge(OldOutlineNode node, TreeCallback callback) {
      this.node = node;
      this.callback = callback;
      node.addPropertyChangeListener(this);
    }

    @Override
    public void dispose() {
      node.removePropertyChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      callback.nodeRefreshRequired();
    }
  }

  @Override
  public EventList<? extends Object> getChildren(final TreePath path) {
    final Object lastPathComponent = path.getLastPathComponent();
    if (lastPathComponent instanceof Document) {
      final BasicEventList<OldOutlineNode> list = new BasicEventList<>();
      // Each call creates a fresh list and a fresh listener; nothing here stores them, and the
      // listener stays reachable only through the document's listener registration.
      new OutlineNodeListener((Document) lastPathComponent, outlineType, list);
      return list;
    } else if (lastPathComponent instanceof OldOutlineNode) {
      return ((OldOutlineNode) lastPathComponent).getChildren();
    }
    return null;
  }

  @Override
  public void updateLabel(final TreePath path, final StyledDocument doc)
      throws BadLocationException {
    final Object lastPathComponent = path.getLastPathComponent();
    if (lastPathComponent instanceof OldOutlineNode) {
      final OldOutlineNode node = (OldOutlineNode) lastPathComponent;
      // The root outline node sits directly below the document and gets the bookmark caption
      // instead of its description.
      if (path.getParentPath().getLastPathComponent() instanceof Document) {

        // When the bundle has the caption key, only that caption is shown; the description is
        // appended only in the "Lesezeichen " fallback.
        doc.insertString(doc.getLength(),
            bundle.containsKey("infotree.module.outline.bookmark") ? bundle
                .getString("infotree.module.outline.bookmark")
                : "Lesezeichen " + node.getDescription(), null);
      } else {
        final String desc = node.getDescription();
        // A null or empty description shows an italic placeholder, styled from a copy of the
        // attributes at the end of the label.
        if (desc == null || desc.isEmpty()) {
          // make italic
          SimpleAttributeSet sas = new SimpleAttributeSet(doc
              .getCharacterElement(doc.getLength()).getAttributes());
          StyleConstants.setItalic(sas, true);
          doc.insertString(
              doc.getLength(),
              bundle
                  .containsKey("infotree.module.outline.unnamed.bookmark") ? bundle
                  .getString("infotree.module.outline.unnamed.bookmark")
                  : "<unbenanntes Lesezeichen>", sas);
        } else {
          doc.insertString(doc.getLength(), desc, null);
        }
      }
    }
  }

  private PageView view;

  @Override
  public void pathSelected(final TreePath path, final FlexibleTree tree,
      final boolean alreadySelected) {
    // Without a page view there is nothing to navigate, so the selection is only logged.
    if (null == view) {
      LOGGER.warn("Can't handle path selection: no PageView set");
      return;
    }

    // Navigation happens only when an already-selected outline node is selected again and that
    // node carries instructions.
    if (alreadySelected && path.getLastPathComponent() instanceof OldOutlineNode) {
      final OldOutlineNode node = (OldOutlineNode) path.getLastPathComponent();
      if (node.getInstructions() != null) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Trying to navigate to outline node "
              + node.getDescription());
        }

        // A fresh context with no children or ancestors is filled with the tree's context, the
        // view, the Document located on the path if one is found, and the node's instructions.
        Context context = Context.create(Context.Children.NONE,
            Context.Ancestors.NONE);

        context.addAll(Context.get(tree));
        context.add(view);
        final Document doc = FlexTreeUtils.locateLast(path, Document.class);
        if (doc != null) {
          context.add(doc);
        }
        context.add(node.getInstructions());

        InstructionExecutorCommand cmd = new InstructionExecutorCommand();
        // When the command cannot run in this context, the selection is logged at info level and
        // otherwise ignored.
        if (cmd.canExecute(context)) {
          cmd.execute(context);
        } else {
          if (LOGGER.isInfoEnabled()) {
            LOGGER
                .info("Unable to execute InstructionExecutorCommand upon tree selection path "
                    + path);
          }
        }
      }
    }
  }

  @Override
  public void pathDeselected(final TreePath path, final FlexibleTree tree,
      final boolean alreadyDeselected) {
    // nothing to do
  }

  @Override
  public void setPageView(PageView view) {
    // The view is read by pathSelected; setting null turns navigation off again.
    this.view = view;
  }

  @Override
  public Disposable registerTreeCallback(TreePath path,
      final TreeCallback callback) {
    Object lastPathComponent = path.getLastPathComponent();
    // Only outline nodes are watched, each through its own bridge that the tree disposes.
    if (lastPathComponent instanceof OldOutlineNode) {
      return new OutlineNodeChangeBridge((OldOutlineNode) lastPathComponent, callback);
    }

    return null;
  }

}
