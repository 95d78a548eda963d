package com.belsatro.jadice.document.internal.mm;

import java.util.Arrays;

/**
 * Composite key for caches and maps: equal if all components are equal, in order.
 */
public class CompositeKey {

  private final Object[] components;

  public CompositeKey(final Object... components) {
    this.components = components;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(components);
  }

  @Override
  public boolean equals(final Object obj) {
    return obj instanceof CompositeKey && Arrays.equals(components, ((CompositeKey) obj).components);
  }

  @Override
  public String toString() {
    return Arrays.toString(components);
  }
}
