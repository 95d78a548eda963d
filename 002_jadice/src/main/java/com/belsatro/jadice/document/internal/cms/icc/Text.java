/*
 * Holds the payload of a text tag as a Java string. read takes the bytes that follow the tag's
 * eight counted header bytes as ASCII. write emits the string back with a zero terminator.
 * enrichMetadata copies the string into a metadata node, and equality and hashing depend on the
 * text alone.
 */
package com.belsatro.jadice.document.internal.cms.icc;

import com.belsatro.jadice.document.metadata.MetadataEnricher;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.util.base.Strings;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class Text
implements TagData, MetadataEnricher
{
	private String text;

	public Text() {
	}

	public Text(final String text) {
		this.text = text;
	}

	@Override
	public TagType getType() {
		return TagType.Text;
	}

	@Override
	public void read(final ICCProfile profile, final Tag tag, final ImageInputStream stream, final TagType readAs)
	throws IOException
	{
		// skip reserved 4 bytes
		stream.skipBytes(4);
		// The check runs after the reserved skip. A size below eight would make the buffer length
		// negative; with a data size of 20, twelve text bytes are read.
		if (tag.getDataSize() < 8) {
			throw new IOException("Invalid text tag size: " + tag.getDataSize());
		}
		final byte[] bytes = new byte[tag.getDataSize() - 8];
		stream.readFully(bytes);
		// trim drops the trailing zero terminator and any padding, because String.trim removes
		// every character up to and including the space character.
		text = Strings.asciiString(bytes).trim();
	}

	@Override
	public void write(final ICCProfile profile, final Tag tag, final ImageOutputStream stream) throws IOException
	{
		stream.skipBytes(4);
		stream.write(Strings.asciiBytes(text));
		// This terminator is what a later read removes again with trim.
		stream.write(0);
	}

	@Override
	public void enrichMetadata(final MutableMetadataNode node) {
		if (null != text) {
			node.setText(text);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (text == null ? 0 : text.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final Text other = (Text) obj;
		if (text == null) {
			if (other.text != null) return false;
		} else if (!text.equals(other.text)) return false;
		return true;
	}

}
