/*
 * Marker type for components meant to be hosted in the status bar.
 */
package com.belsatro.jadice.swing.status;

public interface SnapIn {
}
