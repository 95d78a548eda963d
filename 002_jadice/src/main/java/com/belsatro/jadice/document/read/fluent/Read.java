package com.belsatro.jadice.document.read.fluent;

import com.belsatro.jadice.document.internal.read.fluent.AsyncReadConfigurerImpl;
import com.belsatro.jadice.document.internal.read.fluent.SyncReadConfigurerImpl;

/**
 * Entry point for configuring a read operation.
 * 
 * @see SyncReadConfigurer
 * @see AsyncReadConfigurer
 */
public class Read {
  /**
   * Returns an instance of a {@link SyncReadConfigurer} for synchronous
   * reading.
   */
  public static SyncReadConfigurer synchronously() {
    // Creates a new configurer on every call, so separate read operations never share
    // configuration state.
    return new SyncReadConfigurerImpl();
  }

  /**
   * Returns an instance of a {@link AsyncReadConfigurer} for asynchronous
   * reading.
   */
  public static AsyncReadConfigurer asynchronously() {
    // Also a new instance per call, as in synchronously().
    return new AsyncReadConfigurerImpl();
  }

}
