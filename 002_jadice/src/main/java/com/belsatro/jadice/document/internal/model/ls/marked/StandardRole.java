/*
 * Enum of marked-content roles, offering the single constant Artifact.
 */
package com.belsatro.jadice.document.internal.model.ls.marked;

public enum StandardRole implements MarkedContentRole {
    Artifact
}
