package com.belsatro.util.swing.flextree;

import javax.swing.tree.TreePath;

/**
 * Helpers for tree modules.
 */
public final class FlexTreeUtils {
	private FlexTreeUtils() {
	}

	/**
	 * The path component nearest to the end of the path that is of the given type, the last one
	 * included; <code>null</code> if there is none.
	 */
	public static <T> T locateLast(TreePath path, Class<T> type) {
		for (TreePath p = path; p != null; p = p.getParentPath())
			if (type.isInstance(p.getLastPathComponent()))
				return type.cast(p.getLastPathComponent());
		return null;
	}
}
