package com.belsatro.jadice.format.modca.internal.codec.modca;

import com.belsatro.jadice.document.internal.codec.modca.CpConvert;
import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.modca.internal.model.ModcaTypes;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One MO:DCA structured field: the introducer (optionally preceded by the AFP carriage control
 * byte 0x5A), its data, the triplets or repeating groups inside the data and, for begin fields,
 * the fields up to and including the matching end field as children. Fields with a type in
 * {@link ModcaTypes} are instances of its model class, whose values are loaded from the data on
 * first access.
 */
public class ModcaStruct extends TripletContainer {

	/** AFP carriage control character in front of each structured field */
	private static final int AFP_PREFIX = 0x5A;

	private static final int FLAG_EXTENSION = 0x80;
	private static final int FLAG_SEGMENTED = 0x20;
	private static final int FLAG_PADDING = 0x08;

	private static final ValidationListener LOG_LISTENER = new ValidationListener() {
		public void handleDataUnderflow(String context, int available, int needed) {
			log.warn(context + ": " + available + " bytes available, " + needed + " needed");
		}
	};

	/**
	 * A triplet of the field: id and data without the length and id bytes.
	 */
	public class Triplet {
		public final byte bId;
		public final byte[] data;

		Triplet(byte id, byte[] data) {
			this.bId = id;
			this.data = data;
		}

		public int getInt(int offset, int length) {
			return decodeInt(data, offset, length);
		}

		/**
		 * @return the code page of the field holding this triplet
		 */
		public int getCodepage() {
			return getCodePage();
		}
	}

	private int code;
	private byte[] data = new byte[0];
	private boolean afp;
	int codePage = 500;
	int encoding;
	private List<ModcaStruct> children;
	private List<Triplet> tripletList;
	private List<List<Triplet>> repeatingGroups;
	private boolean valuesLoaded;
	private boolean valueModified;

	/** record layout of line data: length prefix in front of each child and fixed record size */
	private int lengthIncrement;
	private int recordSize = -1;

	/**
	 * Reads the next structured field of the stream; children of a begin field are not read.
	 * 
	 * @param parent the enclosing field whose code page applies, or <code>null</code>
	 * @throws EOFException at the end of the stream
	 */
	public static ModcaStruct loadStruct(ModcaStruct parent, InputStream in) throws IOException {
		return loadStruct(parent, in, 0, -1);
	}

	/**
	 * Reads the next structured field of line data whose records carry a length prefix of
	 * <code>lengthIncrement</code> bytes or have the fixed size <code>recordSize</code> (-1 for
	 * none). The prefix of this field is expected to be consumed already.
	 */
	public static ModcaStruct loadStruct(ModcaStruct parent, InputStream in, int lengthIncrement, int recordSize) throws IOException {
		final int first = in.read();
		if (first < 0)
			throw new EOFException();
		final boolean afp = first == AFP_PREFIX;
		final int length = ((afp ? readByte(in) : first) << 8) | readByte(in);
		final int classCode = readByte(in);
		if (classCode != 0xD3)
			throw new IOException("No structured field introducer (class code 0x" + Integer.toHexString(classCode) + ")");
		final int code = (readByte(in) << 8) | readByte(in);
		final int flags = readByte(in);
		readFully(in, new byte[2]);

		int dataLength = length - 8;
		if ((flags & FLAG_EXTENSION) != 0) {
			final int extension = readByte(in);
			readFully(in, new byte[extension - 1]);
			dataLength -= extension;
		}
		if (dataLength < 0)
			throw new IOException("Invalid structured field length " + length);
		byte[] data = readFully(in, new byte[dataLength]);
		if ((flags & FLAG_PADDING) != 0 && dataLength > 0) {
			int padding = 0xFF & data[dataLength - 1];
			if (padding == 0 && dataLength >= 3)
				padding = decodeInt(data, dataLength - 3, 2);
			data = Arrays.copyOf(data, Math.max(0, dataLength - padding));
		}
		if (recordSize > 0 && (length + (afp ? 1 : 0)) % recordSize != 0)
			readFully(in, new byte[recordSize - (length + (afp ? 1 : 0)) % recordSize]);

		final ModcaStruct struct = create(parent, code, data);
		struct.afp = afp;
		struct.lengthIncrement = lengthIncrement;
		struct.recordSize = recordSize;

		// segmented data continues in the following field(s)
		if ((flags & FLAG_SEGMENTED) != 0) {
			readFully(in, new byte[lengthIncrement]);
			struct.appendData(loadStruct(parent, in, lengthIncrement, recordSize).data);
		}
		return struct;
	}

	/**
	 * Creates a field of the given two-byte code, as an instance of its model class if it has one.
	 * 
	 * @param data the data of the field, <code>null</code> for none
	 */
	public static ModcaStruct create(ModcaStruct parent, int code, byte[] data) {
		final ModcaTypes type = ModcaTypes.byCode(code);
		final ModcaStruct struct = type != null ? type.createInstance() : new ModcaStruct();
		struct.code = code;
		struct.data = data != null ? data : new byte[0];
		if (parent != null)
			struct.setCodePage(parent.getCodePage());
		final Triplet cgcsgid = struct.getTripletID(0x01);
		if (cgcsgid != null && cgcsgid.data.length >= 4) {
			final int gcsgid = cgcsgid.getInt(0, 2);
			final int id = cgcsgid.getInt(2, 2);
			final CCSID ccsid = gcsgid == 0 ? CCSID.byCCSID(id) : CCSID.byGCSGIDandCPGID(gcsgid, id);
			struct.setCodePage(gcsgid == 0 && ccsid != null ? ccsid.cpgid : id);
			if (ccsid != null)
				struct.encoding = ccsid.encodingScheme;
		}
		return struct;
	}

	/**
	 * Reads the children of a begin field up to and including its end field; nested begin fields
	 * get their children too. Other fields have no children.
	 */
	public void loadChildren(InputStream in) throws IOException {
		if (!isBeginCode())
			return;
		ModcaStruct child;
		do {
			readFully(in, new byte[lengthIncrement]);
			child = loadStruct(this, in, lengthIncrement, recordSize);
			getChildren().add(child);
			child.loadChildren(in);
		} while (child.code != getCorrespondingEndCode());
	}

	/**
	 * Reads past the children of a begin field without keeping them.
	 */
	public void skipSubtree(InputStream in) throws IOException {
		if (!isBeginCode())
			return;
		ModcaStruct child;
		do {
			readFully(in, new byte[lengthIncrement]);
			child = loadStruct(this, in, lengthIncrement, recordSize);
			child.skipSubtree(in);
		} while (child.code != getCorrespondingEndCode());
	}

	/**
	 * Writes the field, with the AFP prefix if it has one, and its children if asked.
	 */
	public void saveStruct(OutputStream out, boolean withChildren) throws IOException {
		if (afp)
			out.write(AFP_PREFIX);
		final byte[] introducer = new byte[8];
		storeInt(introducer, 0, 2, getLength());
		storeInt(introducer, 2, 3, 0xD30000 | code);
		out.write(introducer);
		out.write(data);
		if (withChildren && children != null)
			for (ModcaStruct child : children)
				child.saveStruct(out, true);
	}

	/**
	 * @return a deep copy of this field and its children
	 */
	public ModcaStruct copy() {
		final ModcaStruct copy = create(null, code, data.clone());
		copy.afp = afp;
		copy.setCodePage(codePage);
		if (children != null)
			for (ModcaStruct child : children)
				copy.addChild(child.copy());
		return copy;
	}

	/**
	 * @return the two-byte code of the field, e.g. 0xA8AF for BPG
	 */
	public int getCode() {
		return code;
	}

	public StructuredFieldType getType() {
		return ModcaTypes.byCode(code);
	}

	public boolean isBeginCode() {
		return (code & 0xFF00) == 0xA800;
	}

	/**
	 * @return the code of the matching end field, -1 if this is no begin field
	 */
	public int getCorrespondingEndCode() {
		return isBeginCode() ? code | 0x0100 : -1;
	}

	public boolean isAFP() {
		return afp;
	}

	public void setAFP(boolean afp) {
		this.afp = afp;
	}

	public byte[] getData() {
		return data;
	}

	public void appendData(byte[] more) {
		final byte[] joined = Arrays.copyOf(data, data.length + more.length);
		System.arraycopy(more, 0, joined, data.length, more.length);
		data = joined;
		tripletList = null;
		repeatingGroups = null;
		valuesLoaded = false;
	}

	/**
	 * @return the length of the field as its introducer states it
	 */
	public int getLength() {
		return 8 + data.length;
	}

	public int getInt(int offset, int length) {
		return decodeInt(data, offset, length);
	}

	/**
	 * @return the signed big-endian value of <code>length</code> bytes at <code>offset</code>
	 */
	public int getSInt(int offset, int length) {
		final int shift = 32 - 8 * length;
		return decodeInt(data, offset, length) << shift >> shift;
	}

	public void storeInt(int offset, int length, int value) {
		storeInt(data, offset, length, value);
	}

	/**
	 * @return the unsigned big-endian value of <code>length</code> bytes at <code>offset</code>
	 */
	public static int decodeInt(byte[] data, int offset, int length) {
		int value = 0;
		for (int i = 0; i < length; i++)
			value = (value << 8) | (0xFF & data[offset + i]);
		return value;
	}

	public static void storeInt(byte[] data, int offset, int length, int value) {
		for (int i = length - 1; i >= 0; i--, value >>>= 8)
			data[offset + i] = (byte) value;
	}

	public int getCodePage() {
		return codePage;
	}

	public void setCodePage(int codePage) {
		this.codePage = codePage;
	}

	/**
	 * @return the 8-byte name of a begin, end, include or invoke field (not trimmed), otherwise
	 *         <code>null</code>
	 */
	public String getName() {
		if (!ModcaStructInfo.hasName(code) || data.length < 8)
			return null;
		return decode(data, 0, 8);
	}

	public void setName(String name) {
		byte[] encoded;
		try {
			encoded = CpConvert.getConv(codePage).encode(String.format("%-8.8s", name));
		} catch (UnsupportedEncodingException e) {
			log.warn(ModcaLogMessages.UNSUPPORTED_ENCODING, codePage);
			return;
		}
		if (data.length < 8)
			data = Arrays.copyOf(data, 8);
		System.arraycopy(encoded, 0, data, 0, Math.min(8, encoded.length));
	}

	/**
	 * Reads <code>length</code> bytes and decodes them in the code page of this field.
	 */
	public String readString(SeekableInputStream in, int length) throws IOException {
		final byte[] b = new byte[length];
		in.readFully(b);
		return decode(b, 0, length);
	}

	private String decode(byte[] b, int offset, int length) {
		try {
			return CpConvert.getConv(codePage).toString(b, offset, length);
		} catch (UnsupportedEncodingException e) {
			log.warn(ModcaLogMessages.UNSUPPORTED_ENCODING, codePage);
			return new String(b, offset, length, StandardCharsets.ISO_8859_1);
		}
	}

	/**
	 * @return the triplets of the field; empty for fields without triplets or with repeating
	 *         groups
	 */
	public List<Triplet> getTriplets() {
		if (tripletList == null) {
			final int offset = ModcaStructInfo.getTripletOffset(code);
			tripletList = offset >= 0 ? parseTriplets(offset, data.length) : Collections.<Triplet> emptyList();
		}
		return tripletList;
	}

	public boolean hasTriplets() {
		return !getTriplets().isEmpty();
	}

	public int getTripletCount() {
		return getTriplets().size();
	}

	public Triplet getTriplet(int index) {
		return getTriplets().get(index);
	}

	/**
	 * @return the first triplet with the given id, or <code>null</code>
	 */
	public Triplet getTripletID(int id) {
		for (Triplet t : getTriplets())
			if ((0xFF & t.bId) == id)
				return t;
		return null;
	}

	/**
	 * @return the triplets of each repeating group; empty for fields without repeating groups
	 */
	public List<List<Triplet>> getRepeatingGroups() {
		if (repeatingGroups == null) {
			repeatingGroups = new ArrayList<List<Triplet>>();
			if (ModcaStructInfo.getTripletOffset(code) == ModcaStructInfo.REPEATING_GROUPS)
				for (int offset = 0, length; offset + 2 <= data.length && (length = decodeInt(data, offset, 2)) >= 2; offset += length)
					repeatingGroups.add(parseTriplets(offset + 2, Math.min(offset + length, data.length)));
		}
		return repeatingGroups;
	}

	public List<Triplet> getRepeatingGroup(int index) {
		return getRepeatingGroups().get(index);
	}

	public int getRepeatingGroupCount() {
		return getRepeatingGroups().size();
	}

	private List<Triplet> parseTriplets(int offset, int end) {
		final List<Triplet> list = new ArrayList<Triplet>();
		for (int length; offset + 2 <= end && (length = 0xFF & data[offset]) >= 2 && offset + length <= end; offset += length)
			list.add(new Triplet(data[offset + 1], Arrays.copyOfRange(data, offset + 2, offset + length)));
		return list;
	}

	/**
	 * @return the children, modifiable; empty for fields without children
	 */
	public List<ModcaStruct> getChildren() {
		if (children == null)
			children = new ArrayList<ModcaStruct>();
		return children;
	}

	public boolean hasChildren() {
		return children != null && !children.isEmpty();
	}

	public int getChildCount() {
		return children != null ? children.size() : 0;
	}

	public ModcaStruct getChild(int index) {
		return getChildren().get(index);
	}

	public void addChild(ModcaStruct child) {
		getChildren().add(child);
	}

	/**
	 * Model classes read their values from the data here; the base field has none.
	 */
	protected void loadValues(SeekableInputStream in, int length, ValidationListener listener) throws IOException {
	}

	/**
	 * Loads the values of the model class from the data on first access.
	 */
	@Override
	protected void ensureValuesLoaded() {
		if (valuesLoaded)
			return;
		valuesLoaded = true;
		try {
			loadValues(new MemoryInputStream(data), data.length, LOG_LISTENER);
		} catch (IOException e) {
			log.error(ModcaLogMessages.DEFERRED_LOAD_IO_EXCEPTION, e);
		}
	}

	protected void setValueModified() {
		valueModified = true;
	}

	protected void resetValueModified() {
		valueModified = false;
	}

	private static int readByte(InputStream in) throws IOException {
		final int b = in.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}

	private static byte[] readFully(InputStream in, byte[] b) throws IOException {
		for (int n = 0, read; n < b.length; n += read)
			if ((read = in.read(b, n, b.length - n)) < 0)
				throw new EOFException();
		return b;
	}
}
