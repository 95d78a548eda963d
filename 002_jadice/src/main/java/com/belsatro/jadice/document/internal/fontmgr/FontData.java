/*
 * Describes one font in one of two forms: an already loaded font instance, or a stream reference
 * paired with a loader identifier. The constructor used decides which fields are set and which
 * stay null, and every field is final.
 */
package com.belsatro.jadice.document.internal.fontmgr;

import com.belsatro.jadice.document.internal.model.font.FontDescriptor;
import com.belsatro.jadice.document.internal.model.font.IFont;

public final class FontData {
	private final FontDescriptor fontDescriptor;

	private final FontStreamReference reference;

	private final IFont fontInstance;

	private final String fontLoaderIdentifier;

	/**
	 * Builds the loaded form, which leaves the reference and the loader identifier null.
	 */
	public FontData(final FontDescriptor fontDescriptor, final IFont fontInstance) {
		if (fontDescriptor == null)
			throw new IllegalArgumentException("fontDescriptor must not be null");
		if (fontInstance == null)
			throw new IllegalArgumentException("fontInstance must not be null");

		this.fontLoaderIdentifier = null;
		this.reference = null;
		this.fontInstance = fontInstance;
		this.fontDescriptor = fontDescriptor;
	}

	/**
	 * Builds the stream form: all three arguments are required, and the font instance stays null.
	 */
	public FontData(final FontDescriptor fontDescriptor, final FontStreamReference reference, final String fontLoaderIdentifier) {
		if (fontDescriptor == null)
			throw new IllegalArgumentException("fontDescriptor must not be null");
		if (reference == null)
			throw new IllegalArgumentException("reference must not be null");
		if (fontLoaderIdentifier == null)
			throw new IllegalArgumentException("fontLoaderIdentifier must not be null");

		this.fontLoaderIdentifier = fontLoaderIdentifier;
		this.fontDescriptor = fontDescriptor;
		this.reference = reference;

		this.fontInstance = null;
	}

	@Override
	public String toString() {
		// The font instance is not part of this text, so the loaded form prints null for both the
		// reference and the loader identifier.
		return "FontHandle [fontDescriptor=" + this.fontDescriptor +
		        ", reference=" + this.reference +
		        ", fontLoaderIdentifier=" + this.fontLoaderIdentifier +
		        "]";
	}

	/**
	 * @return the fontDescriptor
	 */
	public FontDescriptor getFontDescriptor() {
		return this.fontDescriptor;
	}

	/**
	 * Returns null when the object was built from a font instance.
	 */
	public FontStreamReference getFontStreamReference() {
		return this.reference;
	}

	/**
	 * @return the fontLoaderIdentifier
	 */
	public String getFontLoaderIdentifier() {
		return this.fontLoaderIdentifier;
	}

	/**
	 * @return the fontInstance
	 */
	public IFont getFontInstance() {
		// Returns null when the object was built from a stream reference.
		return this.fontInstance;
	}
}
