/*
 * Decodes font character codes to Unicode. An instance built from a FocaFont delegates to a Type 1
 * encoding for outline fonts and to a GCGID encoding otherwise. Any other instance converts
 * through CpConvert for its code page, falling back to the IBM500 charset when that code page is
 * unsupported. A code page of -1 means no conversion, and the characters are returned unchanged.
 * loadProperties separately reads a zipped properties file from the classpath.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.internal.codec.modca.CpConvert;
import com.belsatro.jadice.document.internal.model.FontEncoding;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Font encoding for MO:DCA fonts. For a {@link FocaFont} a font specific
 * encoding is used; otherwise characters are decoded via the code page.
 */
public class ModcaEncoding extends FontEncoding {

	private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(ModcaEncoding.class);

	// fields ---------------------------------------------------------

	private FontEncoding encoding = null;

	/**
	 * -1 marks that no code page is known, so decode returns its input unchanged when there is
	 * also no delegate.
	 */
	private int codepage = -1;

	// ctor ------------------------------------------------------------------------------------------------

	ModcaEncoding(PtocaFont font) {
		// The code page is set first, so a non-FOCA font still decodes through its code page.
		this(font.getCodePage());

		if (font instanceof FocaFont) {
			FocaFont focaFont = (FocaFont)font;
			if (focaFont.isOutlineFont()) {
				encoding = new ModcaEncodingType1(focaFont);
			} else {
				encoding = new ModcaEncodingGCGID(focaFont);
			}
		}
	}

	ModcaEncoding(int codepage) {
		this.codepage = codepage;
	}

	// static methods ----------------------------------------------------------

	@SuppressWarnings("resource")
	static Properties loadProperties(String path, String name) throws IOException {
		// Looks for path+name+".zip" relative to this class, then from the classpath root, e.g.
		// path "a/" and name "b" give "a/b.zip" containing "b.properties"; only the first zip
		// entry is checked.
		Class<ModcaEncoding> clazz = ModcaEncoding.class;

		InputStream zis = null;
		String fileName = path + name + ".zip";
		String propName = name + ".properties";

		try {
			zis = clazz.getResourceAsStream(fileName);
		} catch (SecurityException e) {
			log.error(ModcaLogMessages.ERROR_LOADING, e, fileName);
		}

		if (zis == null) {
			try {
				zis = clazz.getResourceAsStream("/" + fileName);
			} catch (SecurityException e) {
				log.error(ModcaLogMessages.ERROR_LOADING, e, fileName);
			}
		}

		if (zis == null) {
			throw new FileNotFoundException("Could not load " + fileName);
		}

		// read and unzip property file.
		int count;
		ZipInputStream zip = new ZipInputStream(zis);
		ZipEntry entry = zip.getNextEntry();
		if (!entry.isDirectory() && entry.getName().equals(propName)) {
			// The buffer is sized from the entry's declared size, and the read loop copies the
			// chunks into it in order.
			byte[] data = new byte[(int)entry.getSize()];
			byte[] buffer = new byte[10240];
			int pos = 0;
			while ((count = zip.read(buffer)) != -1) {
				System.arraycopy(buffer, 0, data, pos, count);
				pos += count;
			}
			zip.close();
			zis.close();

			InputStream stream = new ByteArrayInputStream(data);
			Properties props = new Properties();
			props.load(stream);
			stream.close();
			return props;
		} else {
			throw new FileNotFoundException("Could not find file entry " + propName);
		}
	}

	public static char[] decodeWithCpSupport(int codepage, char[] s) {
		// Keeps only the low 8 bits of each char, so the input is treated as single-byte codes.
		byte[] bytes = new byte[s.length];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte)(0xFF & s[i]);
		}

		String r = null;
		try {
			r = CpConvert.getConv(codepage).toString(bytes);
		} catch (UnsupportedEncodingException e) {
			log.debug("Unknown encoding '" + codepage + "'");
			// ebcdic 500, used as a fallback
			return Charset.forName("IBM500").decode(ByteBuffer.wrap(bytes)).array();
		} catch (NullPointerException e) {
			log.debug("Unknown encoding '" + codepage + "'");
			return s;
		}
		return r.toCharArray();
	}

	// implemented methods -----------------------------------------------------

	@Override
	public char[] decode(char[] s) {
		// A font-specific delegate takes precedence over the code page.
		if (encoding != null) {
			return encoding.decode(s);
		} else if (codepage != -1) {
			return decodeWithCpSupport(codepage, s);
		}
		return s;
	}

	// override ---------------------------------------------------------

	/**
	 * Converts the given characters to Unicode; same as {@link #decode(char[])}.
	 */
	public char[] toUnicode(char[] preliminary) {
		return decode(preliminary);
	}

	@Override
	public String toString() {
		return "ModcaEncoding";
	}
}
