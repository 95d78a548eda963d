package com.belsatro.jadice.document.internal.outline;

import com.belsatro.jadice.document.internal.instruction.FitInstruction;
import com.belsatro.jadice.document.internal.instruction.Instruction;
import com.belsatro.jadice.document.internal.instruction.PageByIndexInstruction;
import com.belsatro.jadice.document.internal.instruction.PanAndZoomInstruction;
import com.belsatro.jadice.document.util.PropertiesProvider;
import com.belsatro.util.base.collections.MapObserver;
import com.belsatro.util.base.collections.ObservableMap;
import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * An OldOutline represents a taxonomy of other {@link Instruction
 * Instructions}. These can be associated with each ...
 * <p>
 * ... have a discriptive text that can be displayed on the GUI.
 * <p>
 * ... may have any kind or number of properties attached. Thus decorating them
 * with additional information.
 */
@SuppressWarnings("all")
@XmlRootElement(name = "node")
@XmlSeeAlso({
  // Listed so JAXB can bind these instruction types, which are reached through the lax any-element
  // mapping of getInstructions.
  PageByIndexInstruction.class,
  FitInstruction.class,
  PanAndZoomInstruction.class
})
public class OldOutlineNode implements PropertiesProvider {
  /**
   * Key of a node's property under which the style of the description can be
   * specified.
   */
  public static final String PROPERTY_DESCRIPTION_STYLE = OldOutlineNode.class.getName() + ".DescriptionStyle"; //$NON-NLS-1$

  /**
   * Key of a node's property under which the color of the description can be
   * specified.
   */
  public static final String PROPERTY_DESCRIPTION_COLOR = OldOutlineNode.class.getName() + ".DescriptionColor"; //$NON-NLS-1$

  /**
   * The properties.
   */
  private Map<String, Object> properties;

  /** the descriptive text */
  private String description;

  /**
   * The Instruction that is associated with each OldOutlineNode.
   */
  private Instruction[] instructions;

  /** list of children */
  private final EventList<OldOutlineNode> children = new BasicEventList<OldOutlineNode>();

  /**
   * Support for property change listeners, created lazily.
   */
  private PropertyChangeSupport propertyChangeSupport;

  /** The outline, I am contained in. */
  private OldOutline outline;

  /** The parent */
  private OldOutlineNode parent;

  /** CTOR for Serialization */
  @Deprecated
  public OldOutlineNode() {
    // Every constructor runs this. The listener keeps each child's parent and outline link in step
    // with the children list, and forwards changes to the outline's listeners.
    super();
    this.children.addListEventListener(new ListEventListener<OldOutlineNode>() {

      public void listChanged(ListEvent<OldOutlineNode> listChanges) {
        while (listChanges.next()) {
          switch (listChanges.getType()) {
            // The removed child loses its parent and outline link before listeners hear of the
            // removal.
            case ListEvent.DELETE:
              listChanges.getOldValue().setParent(null);
              if (null != OldOutlineNode.this.outline) {
                for (OldOutline.OutlineListener listener : OldOutlineNode.this.outline.getListeners()) {
                  listener.nodeRemoved(OldOutlineNode.this, listChanges.getOldValue());
                }
              }
              break;
            // An update replaces an element. The old one is detached and reported removed, then
            // control falls through to the insert handling for the new one.
            case ListEvent.UPDATE:
              listChanges.getOldValue().setParent(null);
              if (null != OldOutlineNode.this.outline) {
                for (OldOutline.OutlineListener listener : OldOutlineNode.this.outline.getListeners()) {
                  listener.nodeRemoved(OldOutlineNode.this, listChanges.getOldValue());
                }
              }
              // an update also adds the new element
            case ListEvent.INSERT:
              // The new child is read from the list at the event index.
              OldOutlineNode.this.children.get(listChanges.getIndex()).setParent(OldOutlineNode.this);
              if (null != OldOutlineNode.this.outline) {
                for (OldOutline.OutlineListener listener : OldOutlineNode.this.outline.getListeners()) {
                  listener.nodeAdded(OldOutlineNode.this, OldOutlineNode.this.children.get(listChanges.getIndex()));
                }
              }
              break;
          }
        }
      }
    });
  }

  /**
   * Creates new TreeNode
   * @param description
   *          the Name of the Node
   * @param instructions
   *          an array of Instruction attached to the Node
   */
  public OldOutlineNode(String description, Instruction... instructions) {
    // A null array becomes empty and null entries are dropped, so (a, null, b) keeps two
    // instructions. An empty array is kept as given.
    this();
    this.description = description;
    if (instructions == null)
      instructions = new Instruction[0];
    else
    if (instructions.length > 0) {
      // temporarily strip null instructions
      Collection<Instruction> l = new ArrayList<Instruction>();
      for (Instruction ins : instructions)
        if (ins != null)
          l.add(ins);
      // don't care for memory by this time
      instructions = l.toArray(new Instruction[l.size()]);
    }
    this.instructions = instructions;
  }

  /**
   * Returns the custom properties. Properties are arbitrary Java Objects stored
   * by String keys.
   * @see PropertiesProvider#getProperties()
   */
  public Map<String, Object> getProperties() {
    // Created on first access. Every add, replace or remove in the map then fires a change named
    // "properties." plus the key, such as "properties.color".
    if (null == properties) {
      properties = new ObservableMap<String, Object>(new HashMap<String, Object>(), new MapObserver<String, Object>() {
        
        @Override
        public void entryUpdated(String key, Object oldValue, Object newValue) {
          firePropertyChange("properties." + key, oldValue, newValue);
        }
        
        @Override
        public void entryRemoved(String key, Object value) {
          firePropertyChange("properties." + key, value, null);
        }
        
        @Override
        public void entryAdded(String key, Object value) {
          firePropertyChange("properties." + key, null, value);
        }
      });
    }
    return properties;
  }

  /**
   * Getter for the children of node.
   * 
   * @return A list of children of node
   */
  @SuppressWarnings("unchecked")
  @XmlElement(name = "node")
  public EventList<OldOutlineNode> getChildren() {
    return children;
  }

  /**
   * Getter for the OldOutlineNode's associated Instruction.
   * 
   * @return the instruction.
   */
  @XmlAnyElement(lax = true)
  public Instruction[] getInstructions() {
    // Returns a copy, so callers cannot change the stored array; null stays null. The Instruction
    // objects themselves are shared.
    return instructions == null ? null : instructions.clone();
  }

  public void setInstructions(Instruction[] instructions) {
    // Stores the given array without copying. The event carries the old array and a copy of the
    // new one.
    Instruction[] oldInstructions = this.instructions;
    this.instructions = instructions;
    firePropertyChange("instructions", oldInstructions, getInstructions());
  }
  
  /**
   * Getter for the node's description.
   * 
   * @return the Name of the node
   */
  @XmlElement(name = "description")
  public String getDescription() {
    return description;
  }

  /**
   * Setter for the node's description.
   * @param description
   *          the name to set.
   */
  public void setDescription(String description) {
    String oldValue = this.description;
    this.description = description;
    // Outline listeners are notified even when the value is unchanged. PropertyChangeSupport drops
    // the event when old and new are equal and non-null.
    firePropertyChange("description", oldValue, description);
  }

  /**
   * Adds a {@link PropertyChangeListener} to this OldOutlineNode that observes
   * all of the node's properties. Special Property-Changes are fired, whenever
   * elements of the {@link #getProperties() PropertyMap} are changed. In this
   * case for the key <code>key</code> you can subscribe an observer on that
   * key using the <code>"properties." + key</code> name.
   * 
   * @param listener
   *          The {@link PropertyChangeListener Listener} to be added.
   */
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    // Created lazily. Until the first listener is added, firePropertyChange skips it.
    if (null == propertyChangeSupport) {
      propertyChangeSupport = new PropertyChangeSupport(this);
    }
    propertyChangeSupport.addPropertyChangeListener(listener);
  }

  /**
   * Adds a {@link PropertyChangeListener} for a specific property. The
   * listener will be notified of any changes to this property. The
   * OldOutlineNode is provided as the source of the change event.
   * 
   * @param propertyName
   *          The name of the property to listen on.
   * @param listener
   *          The PropertyChangeListener to be added.
   */
  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    if (null == propertyChangeSupport) {
      propertyChangeSupport = new PropertyChangeSupport(this);
    }
    propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
  }

  /** Removes a {@link PropertyChangeListener Listener}. */
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    if (null != propertyChangeSupport) {
      propertyChangeSupport.removePropertyChangeListener(listener);
    }
  }

  /**
   * Finds the next node in the tree.
   * <p>
   * The next node is the first child, if present. Otherwise it's the next node
   * in the current hierarchy level. If there's none more, it's the next node
   * towards the root node, recursively until root is reached. If no node was
   * found, <b>null</b> is returned.
   * @return The next node in the tree or <b>null</b>.
   */
  public OldOutlineNode findNext() {
    return findNext(this, true, true);
  }

  /**
   * Finds the next node in the tree. You can control its behaviour.
   * <p>
   * If no node was found, <b>null</b> is returned.
   * 
   * @param enterChildren
   *          iff <b>true</b> will search into child elements.
   * @param enterParent
   *          iff <b>true</b> will search into parent elements' children too,
   *          recursively until root is reached.
   * @return The next node in the tree or <b>null</b>.
   */
  public OldOutlineNode findNext(boolean enterChildren, boolean enterParent) {
    return findNext(this, enterChildren, enterParent);
  }

  // search an node
  private OldOutlineNode findNext(OldOutlineNode start, boolean enterChildren, boolean enterParent) {
    // The first child is taken without locking this node's children list.
    if (enterChildren && start.getChildren().size() > 0) {
      return start.getChildren().get(0);
    }
    OldOutlineNode parent = start.getParent();
    if (null == parent) {
      return null;
    }
    EventList<OldOutlineNode> sibbelings = parent.getChildren();
    // The sibling list's read lock is held while index and size are read, so they stay consistent
    // with each other.
    sibbelings.getReadWriteLock().readLock().lock();
    try {
      int ndx = sibbelings.indexOf(start);
      // A node its parent no longer lists yields null.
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
      // again. The last child of the second top-level node leads to the third top-level node.
      return findNext(parent, false, true);
    } finally {
      sibbelings.getReadWriteLock().readLock().unlock();
    }
  }

  /**
   * Finds the previous node in the tree.
   * <p>
   * The previous node is the last descendant of the previous node in the
   * current hierarchy level, if present. Otherwise it is the parent node. If
   * no node was found, <b>null</b> is returned.
   * @return The previous node in the tree or <b>null</b>.
   */
  public OldOutlineNode findPrevious() {
    return findPrevious(this, true, true);
  }

  /**
   * Finds the previous node in the tree. You can control its behaviour.
   * <p>
   * If no node was found, <b>null</b> is returned.
   * 
   * @param enterChildren
   *          iff <b>true</b> will return the last descendant of the previous
   *          sibling instead of the sibling itself.
   * @param enterParent
   *          iff <b>true</b> will return the parent if there is no previous
   *          sibling.
   * @return The previous node in the tree or <b>null</b>.
   */
  public OldOutlineNode findPrevious(boolean enterChildren, boolean enterParent) {
    return findPrevious(this, enterChildren, enterParent);
  }

  // search an node
  private OldOutlineNode findPrevious(OldOutlineNode start, boolean enterChildren, boolean enterParent) {
    OldOutlineNode parent = start.getParent();
    if (null == parent) {
      return null;
    }
    EventList<OldOutlineNode> sibbelings = parent.getChildren();
    sibbelings.getReadWriteLock().readLock().lock();
    try {
      int ndx = sibbelings.indexOf(start);
      if (ndx < 0) {
        return null;
      }
      if (ndx > 0) {
        OldOutlineNode nd = sibbelings.get(ndx - 1);
        if (enterChildren) {
          // The previous sibling's deepest last node is the node directly before this one in tree
          // order.
          return nd.findLastDescendant();
        } else {
          return nd;
        }
      }
      if (!enterParent) {
        return null;
      }
      // A first child is preceded by its parent. The root has no previous node.
      return parent;
    } finally {
      sibbelings.getReadWriteLock().readLock().unlock();
    }
  }
  
  /**
   * Returns the last descendant, following the last child.
   */
  public OldOutlineNode findLastDescendant() {
    // Each level's lock is held while descending, so locks are taken top-down.
    children.getReadWriteLock().readLock().lock();
    try {
      
      if (children.size() <= 0) {
        return this;
      } else {
        // Recursion depth equals the depth of the tree below this node.
        return children.get(children.size() - 1).findLastDescendant();
      }
    } finally {
      children.getReadWriteLock().readLock().unlock();
    }
  }
  
  /**
   * Removes a {@link PropertyChangeListener} specific to a property name.
   * 
   * @param propertyName
   *          The (property) name of the bound property.
   * @param listener
   *          The {@link PropertyChangeListener} to be removed.
   */
  public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    if (null != propertyChangeSupport) {
      propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }
  }

  /**
   * Used internally to set the parent and take over its outline.
   * @param parent
   *          the parent to set.
   */
  private void setParent(OldOutlineNode parent) {
    this.parent = parent;
    // Takes over the parent's outline. A node detached with a null parent also loses its outline,
    // so its changes no longer reach outline listeners.
    this.outline = parent == null ? null : parent.outline;
  }

  /**
   * Returns the parent node or <b>null</b>, if this is the root.
   * 
   * @return the parent.
   */
  public OldOutlineNode getParent() {
    return parent;
  }

  @Override
  public String toString() {
    // Null when no description was set.
    return description;
  }

  private void firePropertyChange(String key, Object oldValue, Object newValue) {
    // Node-level listeners are notified before outline listeners.
    if (null != propertyChangeSupport) {
      propertyChangeSupport.firePropertyChange(key, oldValue, newValue);
    }
    if (null != outline) {
      for (OldOutline.OutlineListener l : outline.getListeners())
        l.nodeChanged(this, key, oldValue, newValue);
    }
  }
  
  
}
