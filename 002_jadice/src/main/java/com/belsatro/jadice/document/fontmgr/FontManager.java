package com.belsatro.jadice.document.fontmgr;

/**
 * A font manager, obtained through a {@link FontManagerHandle}.
 *
 */
public interface FontManager {

}
