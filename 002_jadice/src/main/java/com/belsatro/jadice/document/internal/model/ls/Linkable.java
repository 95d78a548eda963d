/*
 * Contract for objects that expose a Link as their logical-structure key.
 */
package com.belsatro.jadice.document.internal.model.ls;

public interface Linkable {
  Link getLink();
}
