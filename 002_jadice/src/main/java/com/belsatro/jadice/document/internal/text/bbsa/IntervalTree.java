package com.belsatro.jadice.document.internal.text.bbsa;

import com.belsatro.util.base.Objects;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * An interval tree which can basically be used as a sorted map which allows
 * ranges as keys. Retrieval of values associated with intervals containing a
 * point or overlapping another interval must be done via the special search
 * methods offered by {@link IntervalTree}.
 */
class IntervalTree<K extends Comparable<? super K>, V> implements NavigableMap<IntervalTree.Interval<K>, V> {

  /**
   * Null children count as black, as nodeColor and isBlack treat null as BLACK.
   */
  private enum Color {
    RED, BLACK
  }

  public interface Interval<K extends Comparable<? super K>> {

    public K getMin();

    public K getMax();
  }

  /**
   * Each node is both the key and the map entry, and getKey returns the node itself, so a key or
   * entry handed out shows later changes to the node. The tree keeps min <= max in every node, and
   * branchMax is the largest max of the node and all its descendants.
   */
  private static final class Node<K extends Comparable<? super K>, V> implements Interval<K>,
      Entry<Interval<K>, V> {
    K min, max;
    /* The maximum end point within this subtree */
    K branchMax;

    V value;

    Node<K, V> left, right;

    Node<K, V> parent;

    Color color;

    Node(Interval<K> i, V value, Color color, Node<K, V> left, Node<K, V> right) {
      // Equal min and max are allowed and form a single-point interval.
      if (i.getMin().compareTo(i.getMax()) > 0)
        throw new IllegalArgumentException("The given interval's minimum value is larger than its maximum value");

      this.min = i.getMin();
      this.max = i.getMax();
      this.branchMax = max;
      this.value = value;
      this.color = color;
      this.left = left;
      this.right = right;
      if (left != null) {
        left.parent = this;
      }
      if (right != null) {
        right.parent = this;
      }
      parent = null;
    }

    Node<K, V> grandparent() {
      return parent != null ? parent.parent : null;
    }

    Node<K, V> sibling() {
      if (null == parent)
        return null;

      if (this == parent.left) {
        return parent.right;
      } else {
        return parent.left;
      }
    }

    Node<K, V> uncle() {
      return parent != null ? parent.sibling() : null;
    }

    Node<K, V> minDescendant() {
      Node<K, V> x = this;
      while (x.left != null) {
        x = x.left;
      }
      return x;
    }

    Node<K, V> maxDescendant() {
      Node<K, V> x = this;
      while (x.right != null) {
        x = x.right;
      }
      return x;
    }

    /**
     * With no left child, climb until arriving from a right child; that ancestor is the next
     * smaller node, or null at the first node.
     */
    Node<K, V> predecessor() {
      if (left != null) {
        Node<K, V> x = left;
        while (x.right != null) {
          x = x.right;
        }
        return x;
      }
      Node<K, V> y = this.parent;
      Node<K, V> x = this;
      while (y != null && x == y.left) {
        x = y;
        y = y.parent;
      }
      return y;
    }

    /**
     * With no right child, climb until arriving from a left child; that ancestor is the next
     * larger node, or null at the last node.
     */
    Node<K, V> successor() {
      if (right != null) {
        Node<K, V> x = right;
        while (x.left != null) {
          x = x.left;
        }
        return x;
      }
      Node<K, V> y = this.parent;
      Node<K, V> x = this;
      while (y != null && x == y.right) {
        x = y;
        y = y.parent;
      }
      return y;
    }

    /**
     * Recomputes the subtree's largest end from the children and the node's own max, then repeats
     * up to the root, so a call costs the node's depth. It must start at the lowest changed node,
     * because each parent reads its children's branchMax.
     */
    void updateBranchMax() {
      if (left != null && right != null) {
        branchMax = max(left.branchMax, right.branchMax);
      } else if (left != null) {
        branchMax = left.branchMax;
      } else if (right != null) {
        branchMax = right.branchMax;
      }

      branchMax = max(branchMax, max);

      if (null != parent) {
        parent.updateBranchMax();
      }
    }

    boolean contains(K value) {
      return min.compareTo(value) <= 0 && max.compareTo(value) >= 0;
    }

    @Override
    public K getMin() {
      return min;
    }

    @Override
    public K getMax() {
      return max;
    }

    @Override
    public String toString() {
      return color + "[" + min + " ... " + branchMax + "]=" + value;
    }

    @Override
    public Interval<K> getKey() {
      return this;
    }

    @Override
    public V getValue() {
      return value;
    }

    @Override
    public V setValue(V value) {
      V o = this.value;
      this.value = value;
      return o;
    }
  }

  /**
   * Iterators fail fast: the captured modCount is compared with the map's on every step.
   */
  private abstract class BaseIterator<T> implements Iterator<T> {
    Node<K, V> next;
    Node<K, V> last;
    int expectedModCount;

    BaseIterator(Node<K, V> first) {
      expectedModCount = modCount;
      last = null;
      next = first;
    }

    @Override
    public final boolean hasNext() {
      return next != null;
    }

    final Node<K, V> nextNode() {
      if (next == null)
        throw new NoSuchElementException();
      if (modCount != expectedModCount)
        throw new ConcurrentModificationException();
      Node<K, V> x = next;
      next = x.successor();
      last = x;
      return x;
    }

    final Node<K, V> prevNode() {
      if (next == null)
        throw new NoSuchElementException();
      if (modCount != expectedModCount)
        throw new ConcurrentModificationException();
      Node<K, V> x = next;
      next = x.predecessor();
      last = x;
      return x;
    }

    @Override
    public void remove() {
      if (last == null)
        throw new IllegalStateException();
      if (modCount != expectedModCount)
        throw new ConcurrentModificationException();
      // A node with two children takes its predecessor's data, so a descending walk goes on there.
      if (last.left != null && last.right != null && next == last.predecessor())
        next = last;
      IntervalTree.this.remove(last);
      // Resync after removing through this iterator, so it can continue while other open iterators
      // still fail.
      expectedModCount = modCount;
      last = null;
    }
  }

  private final class EntryIterator extends BaseIterator<Entry<Interval<K>, V>> {

    EntryIterator(Node<K, V> first) {
      super(first);
    }

    @Override
    public Entry<Interval<K>, V> next() {
      return nextNode();
    }
  }

  private final class ValueIterator extends BaseIterator<V> {

    ValueIterator(Node<K, V> first) {
      super(first);
    }

    @Override
    public V next() {
      return nextNode().value;
    }
  }

  private final class KeyIterator extends BaseIterator<Interval<K>> {

    KeyIterator(Node<K, V> first) {
      super(first);
    }

    @Override
    public Interval<K> next() {
      return nextNode();
    }
  }

  private final class DescendingKeyIterator extends BaseIterator<Interval<K>> {

    DescendingKeyIterator(Node<K, V> first) {
      super(first);
    }

    @Override
    public Interval<K> next() {
      return prevNode();
    }
  }

  private final class KeySet extends AbstractSet<Interval<K>> implements NavigableSet<Interval<K>> {

    @Override
    public Iterator<Interval<K>> iterator() {
      return new KeyIterator(null == root ? null : root.minDescendant());
    }

    @Override
    public Iterator<Interval<K>> descendingIterator() {
      return new DescendingKeyIterator(null == root ? null : root.maxDescendant());
    }

    @Override
    public int size() {
      return IntervalTree.this.size();
    }

    @Override
    public boolean isEmpty() {
      return IntervalTree.this.isEmpty();
    }

    @Override
    public boolean contains(Object obj) {
      return IntervalTree.this.containsKey(obj);
    }

    @Override
    public void clear() {
      IntervalTree.this.clear();
    }

    @Override
    public Interval<K> lower(Interval<K> e) {
      return IntervalTree.this.lowerNode(e);
    }

    @Override
    public Interval<K> floor(Interval<K> e) {
      return IntervalTree.this.floorNode(e);
    }

    @Override
    public Interval<K> ceiling(Interval<K> e) {
      return IntervalTree.this.ceilingNode(e);
    }

    @Override
    public Interval<K> higher(Interval<K> e) {
      return IntervalTree.this.higherNode(e);
    }

    @Override
    public Interval<K> first() {
      return IntervalTree.this.firstKey();
    }

    @Override
    public Interval<K> last() {
      return IntervalTree.this.lastKey();
    }

    @Override
    public Comparator<? super Interval<K>> comparator() {
      return IntervalTree.this.comparator();
    }

    @Override
    public Interval<K> pollFirst() {
      Entry<Interval<K>, V> elem = IntervalTree.this.pollFirstEntry();
      return elem != null ? elem.getKey() : null;
    }

    @Override
    public Interval<K> pollLast() {
      Entry<Interval<K>, V> elem = IntervalTree.this.pollLastEntry();
      return elem != null ? elem.getKey() : null;
    }

    @Override
    public boolean remove(Object o) {
      // The map's remove returns the value, which may be null, so the change in size tells whether
      // a key was removed.
      int oldSize = size();
      IntervalTree.this.remove(o);
      return size() != oldSize;
    }

    @Override
    public NavigableSet<Interval<K>> subSet(Interval<K> fromElement, boolean fromInclusive, Interval<K> toElement,
        boolean toInclusive) {
      throw new UnsupportedOperationException();
    }

    @Override
    public NavigableSet<Interval<K>> headSet(Interval<K> toElement, boolean inclusive) {
      throw new UnsupportedOperationException();
    }

    @Override
    public NavigableSet<Interval<K>> tailSet(Interval<K> fromElement, boolean inclusive) {
      throw new UnsupportedOperationException();
    }

    @Override
    public SortedSet<Interval<K>> subSet(Interval<K> fromElement, Interval<K> toElement) {
      throw new UnsupportedOperationException();
    }

    @Override
    public SortedSet<Interval<K>> headSet(Interval<K> toElement) {
      throw new UnsupportedOperationException();
    }

    @Override
    public SortedSet<Interval<K>> tailSet(Interval<K> fromElement) {
      throw new UnsupportedOperationException();
    }

    @Override
    public NavigableSet<Interval<K>> descendingSet() {
      throw new UnsupportedOperationException();
    }
  }

  private class EntrySet extends AbstractSet<Entry<Interval<K>, V>> {

    @Override
    public Iterator<Entry<Interval<K>, V>> iterator() {
      // An empty map gives an iterator without elements.
      if (null == root)
        return new EntryIterator(null);

      return new EntryIterator(root.minDescendant());
    }

    @Override
    public boolean contains(Object o) {
      if (!(o instanceof Entry<?, ?>))
        return false;

      Entry<?, ?> e = (Entry<?, ?>) o;
      // A key that is not an Interval makes this cast throw ClassCastException.
      Node<K, V> n = IntervalTree.this.lookupNode((Interval<K>) e.getKey());
      return n != null && Objects.equals(n.getValue(), e.getValue());
    }

    @Override
    public boolean remove(Object o) {
      if (!(o instanceof Entry<?, ?>))
        return false;

      Entry<?, ?> e = (Entry<?, ?>) o;
      Node<K, V> n = IntervalTree.this.lookupNode((Interval<K>) e.getKey());
      if (n != null && Objects.equals(n.getValue(), e.getValue())) {
        IntervalTree.this.remove(n);
        return true;
      }
      return false;
    }

    @Override
    public int size() {
      return IntervalTree.this.size();
    }

    @Override
    public void clear() {
      IntervalTree.this.clear();
    }
  }

  private class Values extends AbstractCollection<V> {

    @Override
    public Iterator<V> iterator() {
      if (null == root)
        return new ValueIterator(null);

      return new ValueIterator(root.minDescendant());
    }

    @Override
    public int size() {
      return IntervalTree.this.size();
    }

    @Override
    public boolean contains(Object o) {
      return IntervalTree.this.containsValue(o);
    }

    @Override
    public boolean remove(Object o) {
      if (null == root)
        return false;

      // Only the first matching value in ascending key order is removed.
      for (Node<K, V> x = root.minDescendant(); x != null; x = x.successor()) {
        if (Objects.equals(x.getValue(), o)) {
          IntervalTree.this.remove(x);
          return true;
        }
      }
      return false;
    }

    @Override
    public void clear() {
      IntervalTree.this.clear();
    }
  }

  /**
   * modCount grows on every insert, remove and clear, but not when put only replaces a value.
   */
  private Node<K, V> root = null;
  private int modCount = 0;

  private int size = 0;

  public IntervalTree() {
  }

  private Color nodeColor(Node<?, ?> n) {
    return n == null ? Color.BLACK : n.color;
  }

  private boolean isRed(Node<?, ?> n) {
    return ((n != null) && (n.color == Color.RED));
  }

  private boolean isBlack(Node<?, ?> n) {
    return ((n == null) || (n.color == Color.BLACK));
  }

  /**
   * Tries to lookup a node for the given interval
   * 
   * @return The node that has the given interval or <code>null</code> if no such
   *         node exists
   */
  private Node<K, V> lookupNode(Interval<K> interval) {
    // Matches only an interval with the same min and the same max; intervals that merely overlap
    // are not found here.
    Node<K, V> result = root;

    while (result != null) {
      int cmp = compare(interval, result);
      if (cmp == 0) {
        break;
      } else if (cmp < 0) {
        result = result.left;
      } else {
        assert cmp > 0;
        result = result.right;
      }
    }
    return result;
  }

  /**
   * Returns the value associated to an interval directly matching the given
   * interval
   */
  public V get(Interval<K> i) {
    Node<K, V> p = lookupNode(i);
    return (p == null) ? null : p.value;
  }

  private void rotateLeft(Node<K, V> x) {

    Node<K, V> r = x.right;
    replaceNode(x, r);
    x.right = r.left;
    if (r.left != null) {
      r.left.parent = x;
    }
    r.left = x;
    x.parent = r;
    // The rotation moved x below r, so updating from x climbs through r, and x is recomputed
    // before r, which now depends on it.
    x.updateBranchMax();
  }

  private void rotateRight(Node<K, V> x) {
    Node<K, V> l = x.left;
    replaceNode(x, l);
    x.left = l.right;
    if (l.right != null) {
      l.right.parent = x;
    }
    l.right = x;
    x.parent = l;
    x.updateBranchMax();
  }

  /**
   * Links newn into oldn's place only; oldn's own child and parent links stay as they are, and
   * callers rewire them.
   */
  private void replaceNode(Node<K, V> oldn, Node<K, V> newn) {
    if (oldn.parent == null) {
      root = newn;
    } else {
      if (oldn == oldn.parent.left)
        oldn.parent.left = newn;
      else
        oldn.parent.right = newn;
    }
    if (newn != null) {
      newn.parent = oldn.parent;
    }
  }

  /**
   * Inserts or updates a mapping for the given interval to the given value.
   * <p>
   * Updates the previous mapping for the given interval if one was existing
   *
   * @return The previous value put to this map
   * @throws ClassCastException
   *           if the specified key cannot be compared with the keys currently
   *           in the map
   * @throws NullPointerException
   *           if the specified key is null
   */
  @Override
  public V put(Interval<K> i, V value) {
    // The constructor rejects min > max before the tree is touched, and a null key fails on getMin
    // with NullPointerException. New nodes are red, so no black height changes on insert.
    Node<K, V> insertedNode = new Node<K, V>(i, value, Color.RED, null, null);

    if (root == null) {
      root = insertedNode;
    } else {
      Node<K, V> n = root;
      while (true) {
        int compResult = compare(i, n);
        // For an existing key only the value is replaced. The new node is discarded, and size and
        // modCount stay the same, so open iterators stay valid.
        if (compResult == 0) {
          // Interval present
          V result = n.value;
          n.value = value;
          return result;
        } else if (compResult < 0) {
          if (n.left == null) {
            n.left = insertedNode;
            break;
          } else {
            n = n.left;
          }
        } else {
          assert compResult > 0;
          if (n.right == null) {
            n.right = insertedNode;
            break;
          } else {
            n = n.right;
          }
        }
      }
      insertedNode.parent = n;
    }
    // The root is always black.
    if (insertedNode.parent == null) {
      insertedNode.color = Color.BLACK;
    } else {
      fixupInsert(insertedNode);
    }
    // Rotations in fixupInsert update branchMax along their own paths, but the inserted node's end
    // still has to reach all its ancestors.
    insertedNode.updateBranchMax();
    ++size;
    ++modCount;
    return null;
  }

  /**
   * Orders by min, then by max, for example [2,5] < [2,7] < [3,4]. Two intervals with equal ends
   * are the same key, whatever their Interval class.
   */
  private int compare(Interval<K> i1, Interval<K> i2) {
    int cmp = i1.getMin().compareTo(i2.getMin());
    if (cmp != 0)
      return cmp;

    return i1.getMax().compareTo(i2.getMax());
  }

  private static <C extends Comparable<? super C>> C max(C value1, C value2) {
    return value1.compareTo(value2) > 0 ? value1 : value2;
  }

  /**
   * Searches any nodes in the tree that contain the given value.
   *
   * @return A List of values that are referenced by intervals that contain the
   *         given value.
   */
  public List<V> search(K value) {
    if (null == root)
      return Collections.emptyList();

    LinkedList<V> list = new LinkedList<V>();
    search(root, value, list);
    return list;
  }

  /**
   * Adds all nodes that contain the given value, starting from an initial node
   * within the given subtree.
   */
  private void search(Node<K, V> subtree, K value, List<V> list) {
    if (subtree == null) {
      // Subtree empty. Stop
      return;
    }
    // branchMax is the largest end in this subtree, so a point beyond it lies in no interval here.
    // For example, point 12 against branchMax 10 stops the search.
    if (value.compareTo(subtree.branchMax) > 0) {
      // value behind all values in the subtree. Stop
      return;
    }
    // The match may be found in the left subtree or the current node
    if (subtree.left != null) {
      search(subtree.left, value, list);
    }
    if (subtree.contains(value)) {
      list.add(subtree.value);
    }
    // Nodes to the right have a min at or after this node's min, so a point below it is in none of
    // them: point 4 at node [5,9] skips the right side. The left side is still searched, because
    // it can hold longer intervals with smaller mins. Results come in ascending key order.
    if (value.compareTo(subtree.min) < 0) {
      return; // Current subtree's minimum is larger than point. Stop.
    }
    // The match may be found in the right subtree
    if (subtree.right != null) {
      search(subtree.right, value, list);
    }
  }

  /**
   * Searches any nodes in the tree that overlap the given interval.
   *
   * @return A List of values that are referenced by intervals that overlap the
   *         given interval.
   */
  public List<V> search(Interval<K> interval) {
    if (null == root)
      return Collections.emptyList();

    LinkedList<V> list = new LinkedList<V>();
    search(root, interval, list);
    return list;
  }

  /**
   * Adds all nodes that overlap the given interval, starting from an initial
   * node within the given subtree.
   */
  private void search(Node<K, V> subtree, Interval<K> interval, List<V> list) {
    if (subtree == null) {
      // Subtree empty. Stop
      return;
    }
    // If the query starts after every end in this subtree, nothing here can overlap it.
    if (interval.getMin().compareTo(subtree.branchMax) > 0) {
      // Start behind all intervals in the subtree. Stop
      return;
    }
    // The match may be found in the left subtree or the current node
    if (subtree.left != null) {
      search(subtree.left, interval, list);
    }
    if (overlapsWith(interval, subtree)) {
      list.add(subtree.value);
    }
    // Every node on the right starts at or after this min, so none of them can reach back to a
    // query that ends before it.
    if (interval.getMax().compareTo(subtree.min) < 0) {
      return; // Current subtree's minimum is larger than interval end. Stop.
    }
    // The match may be found in the right subtree
    if (subtree.right != null) {
      search(subtree.right, interval, list);
    }
  }

  private boolean overlapsWith(Interval<K> i1, Interval<K> i2) {
    // Both bounds are closed, so [1,3] and [3,5] overlap because they share 3.
    return (i1.getMin().compareTo(i2.getMax()) <= 0) && i1.getMax().compareTo(i2.getMin()) >= 0;
  }

  /**
   * A red parent with a red uncle: parent and uncle turn black and the grandparent turns red. This
   * may create a new red-red pair at the grandparent, so the step repeats there, and a root is
   * made black. A black uncle: an inner child (right of a left parent, or left of a right parent)
   * is first rotated to the outer side, then the grandparent is rotated so the parent takes its
   * place as black.
   */
  private void fixupInsert(Node<K, V> n) {
    if (isBlack(n.parent)) {
      return;
    }
    if (isRed(n.uncle())) {
      n.parent.color = Color.BLACK;
      n.uncle().color = Color.BLACK;
      n.grandparent().color = Color.RED;
      Node<K, V> grand = n.grandparent();
      if (grand.parent == null) {
        grand.color = Color.BLACK;
      } else {
        fixupInsert(grand);
      }
    } else {
      // Parent is red, uncle is black.
      if ((n == n.parent.right) && (n.parent == n.grandparent().left)) {
        rotateLeft(n.parent);
        n = n.left;
      } else if ((n == n.parent.left) && (n.parent == n.grandparent().right)) {
        rotateRight(n.parent);
        n = n.right;
      }
      n.parent.color = Color.BLACK;
      n.grandparent().color = Color.RED;
      if (n == n.parent.left && n.parent == n.grandparent().left) {
        rotateRight(n.grandparent());
      } else {
        assert n == n.parent.right && n.parent == n.grandparent().right;
        rotateLeft(n.grandparent());
      }
    }
  }

  /**
   * Removes exactly one mapping for the given interval from this map if present
   *
   * @return The value mapped to the given interval or <code>null</code> if no
   *         such mapping was existing.
   */
  public V remove(Interval<K> i) {
    Node<K, V> node = lookupNode(i);

    if (node == null) {
      return null;
    }

    return remove(node);
  }

  /**
   * If the node has two children, it takes the in-order predecessor's interval and value, and the
   * predecessor node is unlinked instead. A node already handed out as an Entry or key then shows
   * a different interval. Polling the first or last node never hits this case, since those nodes
   * lack a left or a right child.
   */
  private V remove(Node<K, V> node) {
    V deletedValue = node.value;

    if (node.left != null && node.right != null) {
      // Copy key/value from predecessor and then delete it instead
      Node<K, V> pred = node.left.maxDescendant();
      node.min = pred.min;
      node.max = pred.max;
      node.value = pred.value;
      node = pred;
    }

    assert node.left == null || node.right == null;
    Node<K, V> child = node.right == null ? node.left : node.right;
    // Removing a red node keeps every black height, so only a black node needs rebalancing. The
    // node is still in the tree and borrows its child's color, so fixupDelete can treat its
    // position before it is unlinked.
    if (isBlack(node)) {
      node.color = nodeColor(child);
      fixupDelete(node);
    }
    replaceNode(node, child);
    if (null != child) {
      child.updateBranchMax();
    }
    // Rebalancing can leave a red root, and the root is always made black.
    if (isRed(root)) {
      root.color = Color.BLACK;
    }
    --size;
    ++modCount;
    return deletedValue;
  }

  /**
   * Restores black heights when n's side has one black node fewer. A red sibling is first rotated
   * up so that the new sibling is black. With a black parent, sibling and nephews, the sibling
   * turns red and the deficit moves up to the parent. With a red parent, the colors are swapped
   * and the work ends. Otherwise a red near nephew is rotated to the far side, then the parent is
   * rotated toward n and the far nephew turns black.
   */
  private void fixupDelete(Node<K, V> n) {
    if (n.parent == null) {
      return;
    }
    if (isRed(n.sibling())) {
      n.parent.color = Color.RED;
      n.sibling().color = Color.BLACK;
      if (n == n.parent.left) {
        rotateLeft(n.parent);
      } else {
        rotateRight(n.parent);
      }
    }
    if (isBlack(n.parent) && isBlack(n.sibling()) && isBlack(n.sibling().left) && isBlack(n.sibling().right)) {
      n.sibling().color = Color.RED;
      fixupDelete(n.parent);
    } else if (isRed(n.parent) && isBlack(n.sibling()) && isBlack(n.sibling().left) && isBlack(n.sibling().right)) {
      n.sibling().color = Color.RED;
      n.parent.color = Color.BLACK;
    } else {
      if (n == n.parent.left && isBlack(n.sibling()) && isRed(n.sibling().left) && isBlack(n.sibling().right)) {
        n.sibling().color = Color.RED;
        n.sibling().left.color = Color.BLACK;
        rotateRight(n.sibling());
      } else if (n == n.parent.right && isBlack(n.sibling()) && isRed(n.sibling().right) && isBlack(n.sibling().left)) {
        n.sibling().color = Color.RED;
        n.sibling().right.color = Color.BLACK;
        rotateLeft(n.sibling());
      }
      n.sibling().color = nodeColor(n.parent);
      n.parent.color = Color.BLACK;
      if (n == n.parent.left) {
        assert isRed(n.sibling().right);
        n.sibling().right.color = Color.BLACK;
        rotateLeft(n.parent);
      } else {
        assert isRed(n.sibling().left);
        n.sibling().left.color = Color.BLACK;
        rotateRight(n.parent);
      }
    }
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public boolean isEmpty() {
    return size == 0;
  }

  @Override
  public boolean containsKey(Object o) {
    if (!(o instanceof Interval<?>))
      return false;

    Interval<K> i = (Interval<K>) o;
    return lookupNode(i) != null;
  }

  /**
   * Returns <tt>true</tt> if this map maps one or more keys to the specified
   * value.
   *
   * @param o
   *          value whose presence in this map is to be tested
   * @return <tt>true</tt> if this map maps one or more keys to the specified
   *         value
   */
  @Override
  public boolean containsValue(Object o) {
    if (null == root)
      return false;

    // lookup the minimum and then iterate over all successors
    for (Node<K, V> x = root.minDescendant(); x != null; x = x.successor()) {
      if (Objects.equals(x.getValue(), o)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public V get(Object o) {
    if (!(o instanceof Interval<?>))
      return null;

    Interval<K> i = (Interval<K>) o;
    return this.get(i);
  }

  @Override
  public V remove(Object o) {
    if (!(o instanceof Interval<?>))
      return null;

    Interval<K> i = (Interval<K>) o;
    return this.remove(i);
  }

  @Override
  public void putAll(Map<? extends Interval<K>, ? extends V> m) {
    for (Entry<? extends Interval<K>, ? extends V> e : m.entrySet()) {
      put(e.getKey(), e.getValue());
    }
  }

  @Override
  public void clear() {
    // Only the root is dropped. Bumping modCount makes open iterators fail.
    root = null;
    size = 0;
    ++modCount;
  }

  /**
   * <b>The behavior of this method is not standard with a {@link SortedMap}</b>
   *
   * @return <code>null</code>
   */
  @Override
  public Comparator<? super Interval<K>> comparator() {
    // behavior is not standard compliant!
    return null;
  }

  @Override
  public SortedMap<Interval<K>, V> subMap(Interval<K> fromKey, Interval<K> toKey) {
    throw new UnsupportedOperationException();
  }

  @Override
  public SortedMap<Interval<K>, V> headMap(Interval<K> toKey) {
    throw new UnsupportedOperationException();
  }

  @Override
  public SortedMap<Interval<K>, V> tailMap(Interval<K> fromKey) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Interval<K> firstKey() {
    if (null == root)
      throw new NoSuchElementException();
    return root.minDescendant();
  }

  @Override
  public Interval<K> lastKey() {
    if (null == root)
      throw new NoSuchElementException();
    return root.maxDescendant();
  }

  @Override
  public Set<Interval<K>> keySet() {
    return new KeySet();
  }

  @Override
  public Collection<V> values() {
    return new Values();
  }

  @Override
  public Set<Entry<Interval<K>, V>> entrySet() {
    return new EntrySet();
  }

  @Override
  public Entry<Interval<K>, V> lowerEntry(Interval<K> key) {
    return lowerNode(key);
  }

  @Override
  public Interval<K> lowerKey(Interval<K> key) {
    return lowerNode(key);
  }

  /**
   * Returns the node associated with the greatest lower bound of the given key
   * 
   * @return <code>null</code> if no such mapping exists.
   */
  private Node<K, V> lowerNode(Interval<K> key) {
    // Walk down from the root. If the key sorts after t and t has no right child, t is the
    // greatest smaller key. If the key sorts at or before t and t has no left child, the answer is
    // t's predecessor.
    Node<K, V> t = root;
    while (t != null) {
      int cmp = compare(key, t);
      if (cmp > 0) {
        if (t.right != null)
          t = t.right;
        else
          return t;
      } else {
        if (t.left != null) {
          t = t.left;
        } else
          return t.predecessor();
      }
    }
    return null;
  }

  @Override
  public Entry<Interval<K>, V> floorEntry(Interval<K> key) {
    return floorNode(key);
  }

  @Override
  public Interval<K> floorKey(Interval<K> key) {
    return floorNode(key);
  }

  /**
   * Returns the node associated with the greatest lower or equal bound of the
   * given key
   * 
   * @return <code>null</code> if no such mapping exists.
   */
  private Node<K, V> floorNode(Interval<K> key) {
    // An exact match wins; otherwise the greatest smaller key is used.
    Node<K, V> t = lookupNode(key);
    if (null != t) {
      return t;
    }

    return lowerNode(key);
  }

  @Override
  public Entry<Interval<K>, V> ceilingEntry(Interval<K> key) {
    return ceilingNode(key);
  }

  @Override
  public Interval<K> ceilingKey(Interval<K> key) {
    return ceilingNode(key);
  }

  private Node<K, V> ceilingNode(Interval<K> key) {
    Node<K, V> t = lookupNode(key);
    if (null != t) {
      return t;
    }

    return higherNode(key);
  }

  @Override
  public Entry<Interval<K>, V> higherEntry(Interval<K> key) {
    return higherNode(key);
  }

  @Override
  public Interval<K> higherKey(Interval<K> key) {
    return higherNode(key);
  }

  /**
   * Returns the node associated with the smallest key that is strictly larger
   * than the given key.
   * 
   * @return <code>null</code> if no such mapping exists.
   */
  private Node<K, V> higherNode(Interval<K> key) {
    // Walk down from the root. If the key sorts before t and t has no left child, t is the
    // smallest larger key. Otherwise, with no right child, the answer is t's successor.
    Node<K, V> t = root;
    while (t != null) {
      int cmp = compare(key, t);
      if (cmp < 0) {
        if (t.left != null) {
          t = t.left;
        } else {
          return t;
        }
      } else {
        if (t.right != null) {
          t = t.right;
        } else {
          return t.successor();
        }
      }
    }
    return null;
  }

  @Override
  public Entry<Interval<K>, V> firstEntry() {
    if (null == root)
      return null;
    return root.minDescendant();
  }

  @Override
  public Entry<Interval<K>, V> lastEntry() {
    if (null == root)
      return null;

    return root.maxDescendant();
  }

  @Override
  public Entry<Interval<K>, V> pollFirstEntry() {
    // An empty map gives null.
    if (null == root)
      return null;

    // The first node has no left child, so remove unlinks this very node, and the returned entry
    // keeps its own interval and value.
    Node<K, V> first = root.minDescendant();
    if (null != first) {
      remove(first);
    }
    return first;
  }

  @Override
  public Entry<Interval<K>, V> pollLastEntry() {
    if (null == root)
      return null;

    Node<K, V> last = root.maxDescendant();
    if (null != last) {
      remove(last);
    }
    return last;
  }

  /**
   * <b>The behavior of this method is not standard with a {@link SortedMap}</b>
   * 
   * @throws UnsupportedOperationException
   */
  @Override
  public NavigableMap<Interval<K>, V> descendingMap() {
    throw new UnsupportedOperationException();
  }

  @Override
  public NavigableSet<Interval<K>> navigableKeySet() {
    return new KeySet();
  }

  /**
   * <b>The behavior of this method is not standard with a {@link SortedMap}</b>
   * 
   * @throws UnsupportedOperationException
   */
  @Override
  public NavigableSet<Interval<K>> descendingKeySet() {
    throw new UnsupportedOperationException();
  }

  @Override
  public NavigableMap<Interval<K>, V> subMap(Interval<K> fromKey, boolean fromInclusive, Interval<K> toKey,
      boolean toInclusive) {
    throw new UnsupportedOperationException();
  }

  @Override
  public NavigableMap<Interval<K>, V> headMap(Interval<K> toKey, boolean inclusive) {
    throw new UnsupportedOperationException();
  }

  @Override
  public NavigableMap<Interval<K>, V> tailMap(Interval<K> fromKey, boolean inclusive) {
    throw new UnsupportedOperationException();
  }

}
