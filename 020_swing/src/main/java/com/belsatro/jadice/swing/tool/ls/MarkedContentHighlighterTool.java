package com.belsatro.jadice.swing.tool.ls;

/**
 * Use {@link com.belsatro.jadice.swing.internal.tool.ls.MarkedContentHighlighterTool} instead.
 *
 */
@Deprecated
public class MarkedContentHighlighterTool extends com.belsatro.jadice.swing.internal.tool.ls.MarkedContentHighlighterTool {
}
