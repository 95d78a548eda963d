/*
 * Reads and writes the text-description tag. The tag stores one description three ways: an ASCII
 * string, a Unicode string with two-letter language and country codes, and a script-code block
 * held in a fixed 67-byte buffer. read fills the fields from the stream in that order, and write
 * emits them in the same order, adding back the terminators that read strips. enrichMetadata
 * exposes the decoded parts as child nodes, and equality covers all seven fields.
 */
package com.belsatro.jadice.document.internal.cms.icc;

import com.belsatro.jadice.document.metadata.MetadataEnricher;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.util.base.Strings;
import com.belsatro.util.base.datatype.Base64;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class TextDescription
implements TagData, MetadataEnricher
{
	private String asciiDescription;
	private String languageCode;
	private String countryCode;
	private String unicodeDescription;
	private int scriptCode;
	private byte[] scriptCodeString;
	/**
	 * The number of meaningful bytes in scriptCodeString; enrichMetadata encodes only that many.
	 */
	private int scriptCodeCount;

	/**
	 * Starts with an empty Unicode description and a null ASCII one, so write derives the ASCII
	 * part from the empty string.
	 */
	public TextDescription() {
		this("");
	}

	public TextDescription(final String unicodeDescription) {
		this.unicodeDescription = unicodeDescription;
		// Goes through the setters, so a default locale with an empty language or country still
		// yields "en" or "US".
		setLanguageCode(Locale.getDefault().getLanguage());
		setCountryCode(Locale.getDefault().getCountry());
	}

	@Override
	public TagType getType() {
		return TagType.TextDescription;
	}

	@Override
	public void read(final ICCProfile profile, final Tag tag, final ImageInputStream stream, final TagType readAs) throws IOException
	{
		// skip reserved 4 bytes
		stream.skipBytes(4);

		{/* ascii part */
			final long asciiCount = stream.readUnsignedInt();
			// The count includes the zero terminator. A count larger than the whole tag data size
			// is rejected before the buffer is allocated.
			if (asciiCount > tag.getDataSize()) {
				throw new IOException("Invalid ASCII description length: " + asciiCount);
			}
			final int asciiLen = (int) asciiCount;
			final byte[] charBuf = new byte[asciiLen];
			stream.readFully(charBuf);
			// Leaves out the last byte, which is the terminator. Math.max keeps a zero count from
			// producing a negative length.
			asciiDescription = new String(charBuf, 0, Math.max(0, asciiLen - 1), "ASCII").trim();
		}

		{/* unicode part */
			final byte[] metaStringBuf = new byte[2];
			stream.readFully(metaStringBuf);
			// Both codes are lowercased on read, while the setters keep the caller's case, for
			// example "US".
			languageCode = new String(metaStringBuf, "ASCII").toLowerCase();

			stream.readFully(metaStringBuf);
			countryCode = new String(metaStringBuf, "ASCII").toLowerCase();

			// The count is in 16-bit units and includes the terminator. The product is formed as a
			// long, so huge counts are rejected rather than wrapping.
			final long unicodeCount = stream.readUnsignedInt();
			if (unicodeCount * 2 > tag.getDataSize()) {
				throw new IOException("Invalid Unicode description length: " + unicodeCount);
			}
			final int unicodeLen = (int) unicodeCount;
			if (unicodeLen > 0) {
				final byte[] charBuf = new byte[unicodeLen * 2];
				stream.readFully(charBuf);
				String enc = "UTF-16BE";
				int off = 0;
				// A leading UTF-8 mark or a UTF-16 byte-order mark picks the charset and is
				// skipped. Without a mark, the bytes are read as UTF-16BE from offset zero.
				if (charBuf.length > 2 && // check for BOM
						((charBuf[0] & 0xff) == 0xef) &&
						((charBuf[1] & 0xff) == 0xbb) &&
						((charBuf[2] & 0xff) == 0xbf)) {
					// use UTF8
					enc = "UTF-8";
					off = 3;
				} else if (((charBuf[0] & 0xff) == 0xfe) &&  //BOM
						((charBuf[1] & 0xff) == 0xff))
	                {   // BE
						enc = "UTF-16BE";
						off = 2;
					} else if (((charBuf[0] & 0xff) == 0xff) &&  //BOM
							((charBuf[1] & 0xff) == 0xfe))
					{   // LE
						enc = "UTF-16LE";
						off = 2;
					}
				// Drops the final two-byte terminator and the mark. For example, a count of 4 with
				// a leading FE FF gives 8 bytes, offset 2 and length 8-2-2 = 4, so two characters
				// are decoded.
				unicodeDescription = new String(charBuf, off, Math.max(0, unicodeLen * 2 - 2) - off, enc);
			} else {
				// A zero count stores null, and write turns null back into a zero count.
				unicodeDescription = null;
			}
		}

		scriptCode = stream.readUnsignedShort();
		scriptCodeCount = stream.readUnsignedByte();
		scriptCodeString = new byte[67];
		stream.readFully(scriptCodeString);
	}

	@Override
	public void write(final ICCProfile profile, final Tag tag, final ImageOutputStream stream) throws IOException
	{
		stream.skipBytes(4);

		{// ascii part
			if (asciiDescription != null) {
				final int asciiLen = asciiDescription.length();
				// The count is the length plus one for the zero terminator written after the
				// bytes.
				stream.writeInt(asciiLen + 1);
				stream.write(Strings.asciiBytes(asciiDescription));
				stream.write(0);
			} else {
				// Without an ASCII string, the Unicode text is encoded as ASCII, and
				// String.getBytes substitutes a replacement byte for any character outside that
				// charset.
				final byte[] bytes = unicodeDescription.getBytes("ASCII");
				stream.writeInt(bytes.length + 1);
				stream.write(bytes);
				stream.write(0);
			}
		}

		{// unicode part
			// Only the first two bytes of each code are written, so each code needs at least two
			// characters; the setters and read both ensure that.
			stream.write(Strings.asciiBytes(languageCode), 0, 2);
			stream.write(Strings.asciiBytes(countryCode), 0, 2);

			if (null != unicodeDescription) {
				// UTF-16BE encoding writes no byte-order mark, so length()+1 matches the units
				// written plus the two-byte terminator.
				stream.writeInt(unicodeDescription.length() + 1);
				stream.write(unicodeDescription.getBytes("UTF-16BE"));
				stream.writeShort(0); // NULL
			} else {
				stream.writeInt(0);
			}
		}

		stream.writeShort(scriptCode);
		stream.writeByte(scriptCodeCount);

		// The block is always exactly 67 bytes. Longer arrays are cut and shorter ones are padded
		// with zeros: a 10-byte array gets 57 zero bytes, and null gives 67 zeros.
		if (scriptCodeString != null) {
			stream.write(scriptCodeString, 0, Math.min(scriptCodeString.length, 67));
			final int padding = Math.max(67 - scriptCodeString.length, 0);
			for (int i = 0; i < padding; i++) {
				stream.write(0);
			}
		} else {
			for (int i = 0; i < 67; i++) {
				stream.write(0);
			}
		}
	}

	@Override
	public void enrichMetadata(final MutableMetadataNode node) {
		// Both codes must be present; otherwise no child node is added at all.
		final boolean hasLangAndCountry = (languageCode != null && countryCode != null);

		if (hasLangAndCountry) {
			if (null != asciiDescription) {
				node.addNode("ascii").setText(asciiDescription);
			}

			// A code made of two NUL characters, as a zero-filled field reads, is omitted.
			if (!countryCode.equals("\0\0")) {
				node.addNode("country-code").setText(countryCode);
			}

			if (!languageCode.equals("\0\0")) {
				node.addNode("language-code").setText(languageCode);
			}

			if (null != unicodeDescription && unicodeDescription.length() > 0) {
				node.addNode("unicode").setText(unicodeDescription);
			}

			// Only the first scriptCodeCount bytes of the buffer are Base64-encoded.
			node.addNode("script")
			.addAttribute("code", scriptCode)
			.setText(Base64.encode(scriptCodeString, 0, scriptCodeCount));
		}
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + (asciiDescription == null ? 0 : asciiDescription.hashCode());
		result = prime * result + (countryCode == null ? 0 : countryCode.hashCode());
		result = prime * result + (languageCode == null ? 0 : languageCode.hashCode());
		result = prime * result + scriptCode;
		result = prime * result + scriptCodeCount;
		result = prime * result + Arrays.hashCode(scriptCodeString);
		result = prime * result + (unicodeDescription == null ? 0 : unicodeDescription.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final TextDescription other = (TextDescription) obj;
		if (asciiDescription == null) {
			if (other.asciiDescription != null) return false;
		} else if (!asciiDescription.equals(other.asciiDescription)) return false;
		if (countryCode == null) {
			if (other.countryCode != null) return false;
		} else if (!countryCode.equals(other.countryCode)) return false;
		if (languageCode == null) {
			if (other.languageCode != null) return false;
		} else if (!languageCode.equals(other.languageCode)) return false;
		if (scriptCode != other.scriptCode) return false;
		if (scriptCodeCount != other.scriptCodeCount) return false;
		if (!Arrays.equals(scriptCodeString, other.scriptCodeString)) return false;
		if (unicodeDescription == null) {
			if (other.unicodeDescription != null) return false;
		} else if (!unicodeDescription.equals(other.unicodeDescription)) return false;
		return true;
	}

	public String getAsciiDescription() {
		return asciiDescription;
	}

	public void setAsciiDescription(final String asciiDescription) {
		this.asciiDescription = asciiDescription;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	/**
	 * A null or one-character code becomes "en". Longer codes are kept unchanged, and write then
	 * uses only their first two characters.
	 */
	public void setLanguageCode(String languageCode) {
		if (languageCode == null || languageCode.length() < 2) {
			languageCode = "en";
		}
		this.languageCode = languageCode;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		if (countryCode == null || countryCode.length() < 2) {
			countryCode = "US";
		}
		this.countryCode = countryCode;
	}

	public String getUnicodeDescription() {
		return unicodeDescription;
	}

	public void setUnicodeDescription(final String unicodeDescription) {
		this.unicodeDescription = unicodeDescription;
	}

	public int getScriptCode() {
		return scriptCode;
	}

	public void setScriptCode(final int scriptCode) {
		this.scriptCode = scriptCode;
	}

	public byte[] getScriptCodeString() {
		return scriptCodeString;
	}

	public void setScriptCodeString(final byte[] scriptCodeString) {
		this.scriptCodeString = scriptCodeString;
	}

	public int getScriptCodeCount() {
		return scriptCodeCount;
	}

	public void setScriptCodeCount(final int scriptCodeCount) {
		this.scriptCodeCount = scriptCodeCount;
	}

}
