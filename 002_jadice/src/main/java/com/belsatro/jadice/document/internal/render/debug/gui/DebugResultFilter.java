/*
 * Decides whether a debug result should be kept in the store.
 */
package com.belsatro.jadice.document.internal.render.debug.gui;

import com.belsatro.jadice.document.internal.render.debug.DebugResult;

public interface DebugResultFilter {

  public boolean isAccepted(DebugResult result);
}
