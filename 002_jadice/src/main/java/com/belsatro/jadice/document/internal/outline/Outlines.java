package com.belsatro.jadice.document.internal.outline;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.util.PropertiesProvider;
import ca.odell.glazedlists.EventList;

import java.util.Map;

/**
 * Tool class to manage outlines.
 */
public class Outlines {
  

  /** CTOR */
  private Outlines() {
    super();
  }

  /**
   * Returns the Outline with the given <code>type</code>, contained inside
   * a <code>context</code> class that implements {@link PropertiesProvider}.
   * @param context
   *          The {@link PropertiesProvider} with <code>type</code> outline
   *          inside.
   * @param type
   *          The type of {@link Outline} you are looking for.
   * @param canCreate
   *          currently ignored.
   * @return the {@link Outline} or <b>null</b> if not found.
   */
  public static Outline getOutline(PropertiesProvider context, String type, boolean canCreate) {
    if (null == context) {
      throw new IllegalArgumentException("context must not be null.");
    }
    if (null == type) {
      throw new IllegalArgumentException("type must not be null.");
    }
    Map<String, Object> props = context.getProperties();
    // The key is Outline's qualified name plus "[type]", so type "Index" ends in "Outline[Index]".
    // This differs from the OldOutline key, so neither model finds the other's entries. An entry
    // of another kind fails the cast.
    return (Outline) props.get(Outline.class.getName() + "[" + type + "]");
  }

  public static Outline getOutline(Document doc) {
    // The create flag is not used, so null is returned when no custom outline is stored.
    return getOutline(doc, Outline.TYPE_CUSTOM_OUTLINE, true);
  }

  public static Outline getOutline(Document doc, boolean create) {
    return getOutline(doc, Outline.TYPE_CUSTOM_OUTLINE, create);
  }

  public static Outline getOutline(Document doc, String type, boolean create) {
    // The cast selects the PropertiesProvider overload; without it this method would call itself.
    return getOutline((PropertiesProvider) doc, type, create);
  }

  /**
   * Finds the top-node of a tree. If the node is already the root-node,
   * it is returned.
   * 
   * <pre>
   * 	findTopNode(root-Node) => root-Node;
   * 	findTopNode(non-Root-Node) => root-Node;
   * </pre>
   * 
   * @param node
   *          A node towards the root node. The node itself may be the root
   *          node.
   * @return top-node in given tree.
   */
  public static OutlineNode getRootNode(OutlineNode node) {
    if (null == node) {
      throw new IllegalArgumentException("node must not be null.");
    }
    if (node.getParent() == null) {
      return node;
    }
    // Recursion depth equals the node's depth in the tree.
    return getRootNode(node.getParent());
  }

  /**
   * Finds the root node of the given {@link Outline}.
   * 
   * @param outline
   * @return
   */
  public static OutlineNode getRootNode(Outline outline) {
    if (null == outline) {
      throw new IllegalArgumentException("outline must not be null.");
    }
    // The cast routes to the node overload. For an OutlineImpl, which has no parent, this returns
    // the outline itself.
    return getRootNode((OutlineNode) outline);
  }

  /**
   * Finds the next node in the tree.
   * <p>
   * The next node is the first child, if present. Otherwise it's the next node
   * in the current hierarchy level. If there's none more, it's the next node
   * towards the root node, recursively until root is reached. If no node was
   * found, <b>null</b> is returned.
   * 
   * @return The next node in the tree or <b>null</b>.
   */
  public static OutlineNode findNext(OutlineNode node) {
    if (null == node) {
      throw new IllegalArgumentException("node must not be null.");
    }
    return findNext(node, true, true);
  }

  /**
   * Finds the previous node in the tree.
   * <p>
   * The previous node is the last descendant of the previous node in the
   * current hierarchy level, if present. Otherwise it is the parent node. If
   * no node was found, <b>null</b> is returned.
   * 
   * @return The previous node in the tree or <b>null</b>.
   */
  public static OutlineNode findPrevious(OutlineNode node) {
    if (null == node) {
      throw new IllegalArgumentException("node must not be null.");
    }
    return findPrevious(node, true, true);
  }

  /**
   * Finds the very last, lowest descendant of this node. If there's now child
   * node, the current node is the lowest descendant, and may be retuend.
   * 
   * @return The last descendant ond the right-most-decend until a leaf node is
   *         reached.
   */
  public static OutlineNode findLastDescendant(OutlineNode node) {
    if (null == node) {
      throw new IllegalArgumentException("node must not be null.");
    }
    EventList<OutlineNode> children = node.getChildren();
    // Each level's lock is held while descending, so locks are taken top-down.
    children.getReadWriteLock().readLock().lock();
    try {
      if (children.size() <= 0) {
        return node;
      }
      return findLastDescendant(children.get(children.size() - 1));
    } finally {
      children.getReadWriteLock().readLock().unlock();
    }
  }

  // search an node
  private static OutlineNode findNext(OutlineNode start, boolean enterChildren, boolean enterParent) {
    // The first child is read while the child list is locked.
    if (enterChildren) {
      EventList<OutlineNode> children = start.getChildren();
      children.getReadWriteLock().readLock().lock();
      try {
        if (children.size() > 0) {
          return children.get(0);
        }
      } finally {
        children.getReadWriteLock().readLock().unlock();
      }
    }
    OutlineNode parent = start.getParent();
    if (null == parent) {
      return null;
    }
    EventList<OutlineNode> sibbelings = parent.getChildren();
    sibbelings.getReadWriteLock().readLock().lock();
    try {
      // indexOf uses equals, so the first matching entry decides the position.
      int ndx = sibbelings.indexOf(start);
      if (ndx < 0) {
        return null;
      }
      if (ndx < sibbelings.size() - 1) {
        return sibbelings.get(ndx + 1);
      }
      if (!enterParent) {
        return null;
      }
      // After the last sibling, climb to the parent and take its next sibling without descending
      // again.
      return findNext(parent, false, true);
    } finally {
      sibbelings.getReadWriteLock().readLock().unlock();
    }
  }

  // search an node
  private static OutlineNode findPrevious(OutlineNode start, boolean enterChildren, boolean enterParent) {
    OutlineNode parent = start.getParent();
    if (null == parent) {
      return null;
    }
    EventList<OutlineNode> sibbelings = parent.getChildren();
    sibbelings.getReadWriteLock().readLock().lock();
    try {
      int ndx = sibbelings.indexOf(start);
      if (ndx < 0) {
        return null;
      }
      if (ndx > 0) {
        OutlineNode nd = sibbelings.get(ndx - 1);
        if (enterChildren) {
          // The previous sibling's deepest last node comes directly before this node in tree
          // order.
          return findLastDescendant(nd);
        } else {
          return nd;
        }
      }
      if (!enterParent) {
        return null;
      }
      // A first child is preceded by its parent. The root yields null.
      return parent;
    } finally {
      sibbelings.getReadWriteLock().readLock().unlock();
    }
  }
}
