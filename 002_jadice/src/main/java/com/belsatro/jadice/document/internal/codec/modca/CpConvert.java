package com.belsatro.jadice.document.internal.codec.modca;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts between text and the bytes of a code page given by its number (CPGID, e.g. 500 or 37),
 * through the Java charset whose name or alias names that number (IBM500, Cp037, x-IBM930...).
 */
public class CpConvert {
	/**
	 * A supported code page, for selection lists.
	 */
	public static class CpNode implements Comparable<CpNode> {
		public final int cpValue;
		public final CpConvert cpClass;

		CpNode(int cpValue, CpConvert cpClass) {
			this.cpValue = cpValue;
			this.cpClass = cpClass;
		}

		public int compareTo(CpNode o) {
			return Integer.compare(cpValue, o.cpValue);
		}

		@Override
		public String toString() {
			return cpValue + " (" + cpClass.charset.name() + ")";
		}
	}

	private static final Pattern CODE_PAGE_NAME = Pattern.compile("(?i)(?:x-)?(?:ibm|cp)-?0*(\\d+)");

	private static Map<Integer, CpConvert> converters;

	private final int codePage;

	/** null if Java has no charset for the code page */
	private final Charset charset;

	private CpConvert(int codePage, Charset charset) {
		this.codePage = codePage;
		this.charset = charset;
	}

	private static synchronized Map<Integer, CpConvert> getConverters() {
		if (converters == null) {
			converters = new TreeMap<Integer, CpConvert>();
			for (final Charset cs : Charset.availableCharsets().values()) {
				codePageOf(cs.name(), cs);
				for (final String alias : cs.aliases())
					codePageOf(alias, cs);
			}
		}
		return converters;
	}

	private static void codePageOf(String name, Charset cs) {
		final Matcher m = CODE_PAGE_NAME.matcher(name);
		if (m.matches() && m.group(1).length() < 6) {
			final int cp = Integer.parseInt(m.group(1));
			if (!converters.containsKey(cp))
				converters.put(cp, new CpConvert(cp, cs));
		}
	}

	/**
	 * @return the converter of the code page; its conversions throw
	 *         {@link UnsupportedEncodingException} if Java has no charset for it
	 */
	public static CpConvert getConv(int codePage) {
		final CpConvert conv = getConverters().get(codePage);
		return conv != null ? conv : new CpConvert(codePage, null);
	}

	public static CpNode[] getSupportedCodePages() {
		final Map<Integer, CpConvert> all = getConverters();
		final CpNode[] nodes = new CpNode[all.size()];
		int i = 0;
		for (final Map.Entry<Integer, CpConvert> e : all.entrySet())
			nodes[i++] = new CpNode(e.getKey(), e.getValue());
		return nodes;
	}

	private Charset getCharset() throws UnsupportedEncodingException {
		if (charset == null)
			throw new UnsupportedEncodingException("Unsupported code page " + codePage);
		return charset;
	}

	public String toString(byte[] data) throws UnsupportedEncodingException {
		return toString(data, 0, data.length);
	}

	public String toString(byte[] data, int offset, int length) throws UnsupportedEncodingException {
		return new String(data, offset, length, getCharset());
	}

	public byte[] encode(String text) throws UnsupportedEncodingException {
		return text.getBytes(getCharset());
	}
}
