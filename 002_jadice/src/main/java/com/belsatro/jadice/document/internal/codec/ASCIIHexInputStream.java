package com.belsatro.jadice.document.internal.codec;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * Decodes pairs of hexadecimal digits to bytes; other characters are skipped, '&gt;' ends the data, and
 * a lone last digit is taken as followed by 0.
 */
public class ASCIIHexInputStream extends DecodingInputStream {
	private boolean end;

	public ASCIIHexInputStream(SeekableInputStream source) throws IOException {
		super(source, -1);
	}

	@Override
	protected void restart() {
		end = false;
	}

	private int digit() throws IOException {
		while (!end) {
			final int c = source.read();
			if (c < 0 || c == '>')
				end = true;
			else if (Character.digit(c, 16) >= 0)
				return Character.digit(c, 16);
		}
		return -1;
	}

	@Override
	protected int decode() throws IOException {
		final int high = digit();
		if (high < 0)
			return -1;
		return high << 4 | Math.max(digit(), 0);
	}
}
