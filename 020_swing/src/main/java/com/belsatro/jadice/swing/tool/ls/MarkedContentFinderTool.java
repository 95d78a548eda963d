package com.belsatro.jadice.swing.tool.ls;

/**
 * Use {@link com.belsatro.jadice.swing.internal.tool.ls.MarkedContentFinderTool} instead.
 *
 */
@Deprecated
public class MarkedContentFinderTool extends com.belsatro.jadice.swing.internal.tool.ls.MarkedContentFinderTool {
}
