/*
 * Wraps an already built font manager so it can be handed out as a FontManagerHandle.
 */
package com.belsatro.jadice.document.internal.fontmgr;

import com.belsatro.jadice.document.fontmgr.FontManager;
import com.belsatro.jadice.document.fontmgr.FontManagerHandle;

public class DirectFontManagerHandle implements FontManagerHandle {
	private final FontManagerImpl fontManager;

	public DirectFontManagerHandle(FontManagerImpl fontManager) {
		this.fontManager = fontManager;
	}

	@Override
	public FontManager get() throws RuntimeException {
		return fontManager;
	}

	@Override
	public boolean isAvailable() {
		// The constructor accepts null, in which case the handle reports that it is unavailable
		// and get returns null.
		return fontManager != null;
	}

}
