package com.belsatro.jadice.bm.internal;

/**
 * Handle carrying a store specific payload.
 * 
 */
public interface BufferHandle {
  /**
   * Retrieves the store payload associated with this {@link BufferHandle}.
   * 
   * @return retrieved store payload or <code>null</code>.
   */
  Object getStorePayload();

  /**
   * Associates the store payload with this {@link BufferHandle}.
   * 
   * @param storePayload
   *          to be associated with this {@link BufferHandle}.
   */
  void setStorePayload(Object storePayload);
}
