/*
 * Receives the context, available count and needed count when data runs short.
 */
package com.belsatro.jadice.format.modca.internal.codec.modca;

public interface ValidationListener {

  void handleDataUnderflow(String _context, int _available, int _needed);

}
