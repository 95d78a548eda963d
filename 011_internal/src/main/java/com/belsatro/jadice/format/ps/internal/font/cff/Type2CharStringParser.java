/*
 * Splits a Type 2 charstring byte array into a stream of PostScript objects. Number encodings
 * become PSIntegerObject or PSRealObject values, and operator bytes are looked up in per-instance
 * tables that start from the static arrays and may be overridden by caller-supplied entries.
 * Callers call getNextObject repeatedly; each call reads at the shared cursor off and moves it
 * past the token it consumed. skip and getCurrentByte let a caller peek at or move that cursor
 * between tokens. decodeNumber returns both the value and its encoded length through DecRes, so
 * the cursor can advance correctly.
 */
package com.belsatro.jadice.format.ps.internal.font.cff;

import com.belsatro.jadice.document.io.ByteUtils;
import com.belsatro.jadice.format.ps.internal.objects.PSIntegerObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.objects.PSRealObject;
import com.belsatro.jadice.format.ps.internal.operators.ArithmeticOperators;
import com.belsatro.jadice.format.ps.internal.operators.LogicalOperators;
import com.belsatro.jadice.format.ps.internal.operators.PSOperator;
import com.belsatro.jadice.format.ps.internal.operators.StackOperationOperators;
import com.belsatro.util.base.collections.IntHashtable;

import java.util.Enumeration;

/*
 *  A Type2CharstringParser does the lighter work when reading
 *  an Charstring: it detects single Operators and numbers.
 */
public class Type2CharStringParser {
	
	/**
	 * A mutable static, so switching it on traces every token of every parser instance to
	 * System.err.
	 */
	public static boolean DEBUG = false;
	
	/**
	 * One shared instance fills every reserved code, so a reserved operator byte yields a
	 * stack-clearing operator instead of no operator at all.
	 */
	private static final PSOperator CLEAR_STACK_OP = new StackOperationOperators(StackOperationOperators.OperationType.CLEAR);
	
	/**
	 * Position equals the operator byte (0..31), because fillSingleByteOps stores entry i under
	 * key i. Entries 12 and 28 are never returned by getNextObject: 12 takes the escape branch and
	 * isNumber claims 28 as a number prefix.
	 */
	public static final PSOperator SINGLE_BYTE_OP[] = {		
		     CLEAR_STACK_OP,			   // 0    reserved
			 new Type2Operations.HSTEM(),  // 1
			 CLEAR_STACK_OP,									   // 2    reserved
			 new Type2Operations.VSTEM(),  // 3
			 new Type2Operations.VMOVETO(),// 4
			 new Type2Operations.RLINETO(),// 5
			 new Type2Operations.HLINETO(),// 6
			 new Type2Operations.VLINETO(),// 7
			 new Type2Operations.RRCURVETO(),// 8
			 CLEAR_STACK_OP,	  			   // 9    reserved
			 CLEAR_STACK_OP,	  			   // 10   reserved
			 new Type2Operations.RETURN(), // 11
			 CLEAR_STACK_OP,	  			   // 12   reserved
			 CLEAR_STACK_OP,	  			   // 13   reserved
			 new Type2Operations.ENDCHAR(),// 14
			 CLEAR_STACK_OP,	              // 15   reserved
			 CLEAR_STACK_OP,	  			   // 16   reserved
			 CLEAR_STACK_OP,	  			   // 17   reserved
			 new Type2Operations.HSTEMHM(),// 18
			 new Type2Operations.HINTMASK(),// 19
			 new Type2Operations.CNTRMASK(),// 20
			 new Type2Operations.RMOVETO(), // 21
			 new Type2Operations.HMOVETO(), // 22
			 new Type2Operations.VSTEMHM(), // 23
			 new Type2Operations.RCURVELINE(), // 24
			 new Type2Operations.RLINECURVE(), // 25
			 new Type2Operations.VVCURVETO(), // 26
			 new Type2Operations.HHCURVETO(), // 27
			 CLEAR_STACK_OP,	  			// 28   	
			 CLEAR_STACK_OP,	  			// 29   reserved
			 new Type2Operations.VHCURVETO(), // 30
			 new Type2Operations.HVCURVETO()  //  31
	};
	
	/**
	 * Indexed by the byte that follows escape byte 12, covering codes 0..37. Escape codes above 37
	 * have a table entry only if the caller supplies one.
	 */
	public static final PSOperator DOUBLE_BYTE_OP[] = {	
			 CLEAR_STACK_OP,	  	 // 0
			 CLEAR_STACK_OP,	   	 // 1   reserved
			 CLEAR_STACK_OP,	  	 // 2   reserved
			 new LogicalOperators(LogicalOperators.Type.AND),
			 new LogicalOperators(LogicalOperators.Type.OR),
			 new LogicalOperators(LogicalOperators.Type.NOT),
			 CLEAR_STACK_OP,	       // 6   reserved
			 CLEAR_STACK_OP,	       // 7   reserved
			 CLEAR_STACK_OP,	       // 8   reserved
			 new ArithmeticOperators(ArithmeticOperators.OperationType.ABS),
			 new ArithmeticOperators(ArithmeticOperators.OperationType.ADD),
			 new ArithmeticOperators(ArithmeticOperators.OperationType.SUB),
			 new ArithmeticOperators(ArithmeticOperators.OperationType.DIV),
			 CLEAR_STACK_OP,	       // 13 reserved
			 new ArithmeticOperators(ArithmeticOperators.OperationType.NEG),
			 new LogicalOperators(LogicalOperators.Type.EQ),
			 CLEAR_STACK_OP,	       // 16 reserved
			 CLEAR_STACK_OP,	       // 17 reserved
			 new StackOperationOperators(StackOperationOperators.OperationType.POP),
			 CLEAR_STACK_OP,	       // 19 reserved
			 CLEAR_STACK_OP,	       // 20 reserved
			 CLEAR_STACK_OP,	       // 21 reserved
			 new Type2Operations.IfElseOperation(), // 22
			 new Type2Operations.RandomOperation(), // 23
			 new ArithmeticOperators(ArithmeticOperators.OperationType.MUL),
			 CLEAR_STACK_OP,	       // 25 reserved
			 new ArithmeticOperators(ArithmeticOperators.OperationType.SQRT), // 26
			 new StackOperationOperators(StackOperationOperators.OperationType.DUP),
			 new StackOperationOperators(StackOperationOperators.OperationType.EXCH),	 // 28
			 new StackOperationOperators(StackOperationOperators.OperationType.INDEX),	 // 29
			 new StackOperationOperators(StackOperationOperators.OperationType.ROLL),	 // 30
			 CLEAR_STACK_OP, // 31 reserved
			 CLEAR_STACK_OP, // 32 reserved 
			 CLEAR_STACK_OP, // 33 reserved
			 new Type2Operations.HFLEX(), //	 34		
			 new Type2Operations.FLEX(), //	 35		
			 new Type2Operations.HFLEX1(), //	 36		
			 new Type2Operations.FLEX1(), //	 37	
	};
	
	/**
	 * Pairs a decoded number with the count of bytes it occupied so the caller can advance its
	 * cursor; the type tells which of realVal or intVal holds the value, and the other stays 0.
	 */
	public static final class DecRes {
		
		public static enum Type {
			REAL, INT
		}
		
		private double realVal;
		
		private int intVal;
	
		private final int count;
		
		private final Type t;

		public DecRes(int count, int intVal) {
			this.count = count;
			this.intVal = intVal;
			this.t = Type.INT;
		}
		
		public DecRes(int count, double realVal) {
			this.count = count;
			this.realVal = realVal;
			this.t = Type.REAL;
		}
		
		public String toString() {
			if (t == Type.INT) {
				return "DecRes c:"+count+" int:"+intVal;
			}
			else {
				return "DecRes c:"+count+" real:"+realVal;
			}
		}

		public int getCount() {
			return count;
		}

		public int getIntVal() {
			return intVal;
		}

		public double getRealVal() {
			return realVal;
		}

		public Type getType() {
			return t;
		}
	}
	
	/**
	 * The caller's array is kept by reference; parsing reads it directly.
	 */
	private final byte[] rawData;
	
	/**
	 * Index of the next unread byte; starts at 0 and moves only through getNextObject and skip.
	 */
	private int off;
	
	/**
	 * Per-instance copy of the defaults, so caller overrides change only this parser's lookup
	 * while the operator objects themselves stay shared.
	 */
	private IntHashtable<PSOperator> singleByteOps;
	
	private IntHashtable<PSOperator> doubleByteOps;
	
	public Type2CharStringParser(byte[] rawData) {
		this(rawData, null, null);
	}
	
	/**
	 * Defaults are stored first and extras afterwards, so an extra entry with the same code
	 * replaces the default.
	 */
	public Type2CharStringParser(byte[] rawData, IntHashtable<PSOperator> singleOps, IntHashtable<PSOperator> doubleOps) {
		this.rawData = rawData;
		
		fillSingleByteOps(singleOps);
		fillDoubleSingleByteOps(doubleOps);

	}


	/**
	 * Puts every SINGLE_BYTE_OP entry under its index, then copies each key of extraOps on top; a
	 * null extraOps leaves just the defaults.
	 */
	private void fillSingleByteOps(IntHashtable<PSOperator> extraOps) {
		singleByteOps = new IntHashtable<PSOperator>();
		for (int i=0; i<SINGLE_BYTE_OP.length; i++) {
			singleByteOps.put(i, SINGLE_BYTE_OP[i]);
		}
		if (extraOps!=null) {
			Enumeration<Integer> enu = extraOps.keys();
			while (enu.hasMoreElements()) {
				Integer key = enu.nextElement();
				singleByteOps.put(key, extraOps.get(key));
			}
		}
	}

	/**
	 * Same two-step fill as fillSingleByteOps, applied to the escape-code table.
	 */
	private void fillDoubleSingleByteOps(IntHashtable<PSOperator> extraOps) {
		doubleByteOps = new IntHashtable<PSOperator>();
		for (int i=0; i<DOUBLE_BYTE_OP.length; i++) {
			doubleByteOps.put(i, DOUBLE_BYTE_OP[i]);
		}
		if (extraOps!=null) {
			Enumeration<Integer> enu = extraOps.keys();
			while (enu.hasMoreElements()) {
				Integer key = enu.nextElement();
				doubleByteOps.put(key, extraOps.get(key));
			}
		}
	}

	/**
	 * Peeks without advancing; the byte is signed, and reading at or past the end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public byte getCurrentByte() {
		return rawData[off];
	}
	
	/**
	 * Returns the token at the cursor and advances past it, or null once the cursor is at or past
	 * the end of the data.
	 */
	public PSObject getNextObject() {
		if (off>=rawData.length) {
			return null; // end of data;
		}
		// Converts to 0..255 so the range tests below work for bytes above 127.
		int op = ByteUtils.signedByteToUnsignedInt(rawData[off]);
		PSObject rv = null;
		if (isNumber(op)) {
			DecRes res  = decodeNumber(off, rawData);
			switch (res.getType()) {
			case REAL:
				rv = new PSRealObject(res.getRealVal());
				break;
			default:
				rv = new PSIntegerObject(res.getIntVal());
			}
			if (DEBUG) System.err.println("found integer: "+rv);
			
			// Advances by the encoded length, e.g. 1 for byte 139, 3 for a 28 prefix and 5 for a
			// 255 prefix.
			off += res.getCount();
		}
		else {
			// 12 is the escape byte introducing a two-byte operator
			if (op==12) {
				// The pre-increment moves onto the second byte, and the increment after this
				// branch moves past it, so escape operators consume two bytes; an escape as the
				// last byte throws.
				int escOp = ByteUtils.signedByteToUnsignedInt(rawData[++off]);
				rv = doubleByteOps.get(escOp);
				
				if (DEBUG) System.err.println("found 2b-op: #"+escOp+" op="+doubleByteOPNames.get(escOp));
				
			}
			else {
				rv = singleByteOps.get(op);
				
				if (DEBUG) System.err.println("found 1b-op: #"+op+" op="+singleByteOPNames.get(op));
				
			}
			// Runs for both operator kinds: it finishes a one-byte operator and steps past the
			// second byte of an escape pair.
			off++;
		}
		return rv;
	}

	/**
	 * @return Returns the doubleByteOps.
	 */
	public IntHashtable<PSOperator> getDoubleByteOps() {
		return doubleByteOps;
	}

	/**
	 * @return Returns the singleByteOps.
	 */
	public IntHashtable<PSOperator> getSingleByteOps() {
		return singleByteOps;
	}

	/**
	 * Read only by the DEBUG traces and never affect which operator is returned.
	 */
	static IntHashtable<String> singleByteOPNames = new IntHashtable<String>();
	static IntHashtable<String> doubleByteOPNames = new IntHashtable<String>();

	static {
		singleByteOPNames.put(1, "hstem");
		singleByteOPNames.put(3, "vstem");
		singleByteOPNames.put(4, "vmoveto");
		singleByteOPNames.put(5, "rlineto");
		singleByteOPNames.put(6, "hlineto");
		singleByteOPNames.put(7, "vlineto");
		singleByteOPNames.put(8, "rrcurveto");
		singleByteOPNames.put(9, "closepath");
		singleByteOPNames.put(10, "callsubr");
		singleByteOPNames.put(11, "return");
		singleByteOPNames.put(12, "escape");
		singleByteOPNames.put(13, "hsbw");
		singleByteOPNames.put(14, "endchar");
		singleByteOPNames.put(21, "rmoveto");
		singleByteOPNames.put(22, "hmoveto");
		singleByteOPNames.put(30, "vhcurveto");
		singleByteOPNames.put(31, "hvcurveto");
		doubleByteOPNames.put(0, "dotsection");
		doubleByteOPNames.put(1, "vstem3");
		doubleByteOPNames.put(2, "hstem3");
		doubleByteOPNames.put(6, "seac");
		doubleByteOPNames.put(7, "sbw");
		doubleByteOPNames.put(12, "div");
		doubleByteOPNames.put(16, "callothersubr");
		doubleByteOPNames.put(17, "pop");
		doubleByteOPNames.put(33, "setcurrentpoint");
	}
	
	/**
	 * No bounds check; if the cursor ends past the data, the next getNextObject returns null.
	 */
	public void skip(int count) {
		off+=count;
	}

	/**
	 * Bytes 28 and 32..255 begin numbers; every other byte 0..31 is an operator or the escape byte
	 * 12.
	 */
	private boolean isNumber(int op) {
		return 	(op>=32 && op<=254) ||
				(op==28) ||
				(op==255);
	}

	/**
	 * Decodes at the given offset rather than the cursor, reading 1 to 5 bytes; if the encoding
	 * runs past the array end, an ArrayIndexOutOfBoundsException is thrown.
	 */
	protected DecRes decodeNumber(int offset, byte[] bytes) {
		DecRes rv = null;
		int b0 = ByteUtils.signedByteToUnsignedInt(bytes[offset]);
		// Maps one byte to -107..107, e.g. 139 gives 0 and 32 gives -107.
		if (b0>=32 && b0<=246) {
			rv = new DecRes(1, b0-139);
		}
		else {
			// The second byte is read for every remaining prefix, because each of them needs it.
			int b1 = ByteUtils.signedByteToUnsignedInt(bytes[offset+1]);
			if (b0>=247 && b0<=250) {
				// Covers 108..1131, e.g. 247,0 gives 108 and 250,255 gives 3*256+255+108 = 1131.
				rv = new DecRes(2, (b0-247)*256+b1+108);
			}
			else {
				if (b0>=251 && b0<=254) {
					// The mirror of the positive range, e.g. 251,0 gives -108 and 254,255 gives
					// -1131.
					rv = new DecRes(2, -(b0-251)*256-b1-108);
				}
				else {
					int b2 = ByteUtils.signedByteToUnsignedInt(bytes[offset+2]);
					if (b0==28) {
						// Big-endian 16-bit value; the short cast restores the sign, e.g.
						// 28,0xFF,0xFE gives -2.
						rv = new DecRes(3, (short)(b1 << 8 | b2));
					}
					else {
						int b3 = ByteUtils.signedByteToUnsignedInt(bytes[offset+3]);
						int b4 = ByteUtils.signedByteToUnsignedInt(bytes[offset+4]);
						
						if (b0==255) {
							// 16.16 fixed point value
							int intPart = (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
							// The arithmetic shift keeps the sign of the integer half while the
							// low 16 bits hold the fraction, e.g. FF FF 80 00 gives -1 and 0x8000,
							// so -1 + 0.5 = -0.5.
							int leftIntPart = intPart >> 16;
							int rightIntPart = intPart & 0xFFFF;
						
							double val = (double) leftIntPart + (rightIntPart / 65536.0f);
							rv =  new DecRes(5, val);
						}
					}
				}
			}
		}
		// Only leading bytes accepted by isNumber reach a constructor; for any other leading byte
		// rv stays null.
		return rv;
	}
}
