/*
 * Receives each debug result that PartialResultsDebugger forwards.
 */
package com.belsatro.jadice.document.internal.render.debug;

public interface ResultsPresenter {

  void addDebugResult(DebugResult debugResult);

}
