package com.belsatro.jadice.document.internal.mm;

import java.lang.ref.WeakReference;

/**
 * Weak referenced composite key for caches. This key only contains a weak reference to the
 * {@link #get() referent}. This class should be used only with caches that properly remove their entries.
 * 
 * @param <T>
 *    type of the object to put into the cache
 * 
 */
public class WeakCompositeKey<T> extends WeakReference<T> {

  private final Object[] components;
  private final int hashCode;

  public WeakCompositeKey(final T referent, final Object... components) {
    super(referent);

    this.components = components;
    // The hash is computed once, while the referent is still reachable, so it stays stable after
    // collection. The referent and every component must be non-null here.
    this.hashCode = calcHashCode();
  }

  private int calcHashCode() {
    int result = 0x38E09103 ^ get().hashCode();
    for (Object obj : components) {
      result ^= obj.hashCode();
    }
    return result;
  }

  @Override
  public int hashCode() {
    return hashCode;
  }

  @Override
  public boolean equals(final Object obj) {
    // we have to check for identity (and not for equals()) of the referent!
    
    if (obj == null || !obj.getClass().equals(getClass())) {
      return false;
    }

    final WeakCompositeKey<?> wca = (WeakCompositeKey<?>) obj;
    if (wca.get() != get()) {
      return false;
    }

    if (wca.components.length != components.length) {
      return false;
    }

    for (int i = 0; i < components.length; i++) {
      if (!(components[i].equals(wca.components[i]))) {
        return false;
      }
    }

    return true;
  }

  @Override
  public String toString() {
    // Only the cached hash is printed, never the referent.
    return Integer.toString(hashCode);
  }
}
