/*
 * Holds an array of CIEXYZ values for an XYZ tag. The values are read from and written to the
 * stream one after another, following the reserved bytes. Each value enriches the same metadata
 * node in array order, and equality compares the arrays element by element.
 */
package com.belsatro.jadice.document.internal.cms.icc;

import com.belsatro.jadice.document.internal.cms.CIEXYZ;
import com.belsatro.jadice.document.metadata.MetadataEnricher;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import java.io.IOException;
import java.util.Arrays;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class XYZ
implements TagData, MetadataEnricher
{
	public CIEXYZ[] xyzs;

	public XYZ() throws IOException {
		// Leaves three slots null; read replaces the whole array rather than filling them.
		xyzs = new CIEXYZ[3];
	}

	public XYZ(final CIEXYZ xyz) throws IOException {
		xyzs = new CIEXYZ[] { xyz };
	}

	public XYZ(final CIEXYZ[] xyzs) throws IOException {
		this.xyzs = xyzs;
	}

	@Override
	public TagType getType() {
		return TagType.XYZ;
	}

	@Override
	public void read(
			final ICCProfile profile, final Tag tag, final ImageInputStream stream, final TagType readAs)
                    throws IOException {
		/* skip the first four bytes (reserved) */
		stream.skipBytes(4);
		if (tag.getDataSize() < 8) {
			throw new IOException("Invalid XYZ tag size: " + tag.getDataSize());
		}
		// Each value takes 12 bytes, three 4-byte numbers, after the 8 counted header bytes. For
		// example, a data size of 44 gives (44-8)/3/4 = 3 values, and integer division drops any
		// remainder shorter than 12 bytes.
		xyzs = new CIEXYZ[(tag.getDataSize() - 8) / 3 / 4];
		for (int i = 0; i < xyzs.length; ++i)
			xyzs[i] = CIEXYZ.read(stream);
	}

	@Override
	public void write(final ICCProfile profile, final Tag tag, final ImageOutputStream stream) throws IOException
	{
		stream.skipBytes(4);

		// Writes every entry in order, so the output size follows the array length, not the tag
		// size read earlier.
		for (final CIEXYZ xyz : xyzs) {
			xyz.write(stream);
		}
	}

	@Override
	public void enrichMetadata(final MutableMetadataNode node) {
		if (null != xyzs) {
			for (final CIEXYZ xyz : xyzs) {
				xyz.enrichMetadata(node);
			}
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(xyzs);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final XYZ other = (XYZ) obj;
		if (!Arrays.equals(xyzs, other.xyzs)) return false;
		return true;
	}

}
