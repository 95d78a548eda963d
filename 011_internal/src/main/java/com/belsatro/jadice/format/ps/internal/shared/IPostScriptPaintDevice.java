/*
 * Marker interface that adds nothing beyond the inherited shape-painting operations.
 */
package com.belsatro.jadice.format.ps.internal.shared;

public interface IPostScriptPaintDevice extends IPostScriptShapePaintingDevice {}
