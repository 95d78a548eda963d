/*
 * Splits a PTOCA byte array into a flat list of commands. Bytes up to the next 0x2B become a TXT
 * command, and the byte after 0x2B is passed over. A length byte and a code byte then start a
 * control sequence, whose parameters are decoded per code. An odd code means the next sequence
 * follows directly with its own length and code, so text scanning resumes only after an even code.
 * Truncated or malformed input ends parsing early and returns the commands gathered so far.
 */
package com.belsatro.jadice.format.modca.internal.ptoca;

import java.util.ArrayList;
import java.util.List;

public class PTOCA_Parser {

	private final static boolean DEBUG = false;

	/**
	 * Empty data gives an empty list. Example: 0x41 0x42 0x2B, one more byte, then 0x04 0xC0 0x00
	 * 0x10 gives a TXT command holding the two text bytes and a SIM command with DSPLCMNT 16.
	 */
	public final static List<PTOCA_Command> parse(byte[] data) {
		List<PTOCA_Command> commands = new ArrayList<PTOCA_Command>();

		// True after an odd code; the next sequence then starts right at i with its length byte,
		// with no text scan and no introducer bytes.
		boolean skip = false;
		for (int i = 0; i < data.length;) {
			if (!skip) {
				int start = i;

				while (i < data.length && (0xff & data[i]) != 0x2b) {
					i++;
				}

				byte[] textBytes = new byte[i - start];
				int end = i;
				System.arraycopy(data, start, textBytes, 0, end - start);

				// An empty run, as between two adjacent control sequences, produces no TXT
				// command.
				if (textBytes.length > 0) {
					PTOCA_Command textCommand = new PTOCA_Command(PTOCA_CommandCode.TXT);
					textCommand.add(PTOCA_Parameter.TEXT, textBytes);

					commands.add(textCommand);
				}
				i++;

				// Reached when the data ends at the 0x2B, or when no 0x2B was found and i has
				// passed the end.
				if (i >= data.length) {
					break;
				}
			}

			// skip the remaining byte of the control sequence introducer
			if (!skip)
				i++;
			if (i + 2 > data.length) {
				break;
			}
			// size counts its own byte and the code byte, so a sequence has size - 2 parameter
			// bytes; after these reads, i points at the first of them.
			int size = 0xff & data[i++];
			int code = 0xff & data[i++];
			// A length below 2 cannot cover the length and code bytes, so it ends parsing.
			if (size < 2) {
				break;
			}
			// an odd code marks a chained control sequence
			if (code % 2 != 0) {
				skip = true;
				// Clearing the low bit maps e.g. 0xC1 onto SIM's 0xC0; skip carries the chaining
				// over to the next iteration.
				code--;
			}
			else
				skip = false;

			// A length that runs past the data is clipped to what remains: with i at 10 in 12
			// bytes and size 6, size becomes 4, leaving 2 parameter bytes. For a chained sequence
			// the test uses size + i, so clipping starts two bytes sooner.
			if ((size - (skip ? 0 : 2) + i) > data.length)
				size = data.length - i + 2;

			PTOCA_Command cmd = null;
			if (PTOCA_CommandCode.SIM.getCode() == code) {
				cmd = new PTOCA_Command(PTOCA_CommandCode.SIM);
				// Each missing-bytes check of this kind breaks out of the whole loop, dropping the
				// command being built along with the rest of the data.
				if (i + 2 > data.length)
					break;

				// DSPLCMNT W-Z
				int dsplcmnt = (0xff & data[i]) << 8 | (0xff & data[i+1]);
				// Both bytes are taken unsigned here, so 0x01 0x2C gives 300.
				cmd.add(PTOCA_Parameter.DSPLCMNT, dsplcmnt);
			}
			else if (PTOCA_CommandCode.SIA.getCode() == code) {
				cmd = new PTOCA_Command(PTOCA_CommandCode.SIA);
				if (i + 2 > data.length)
					break;

				// ADJSTMNT W-Z
				int adjstmnt = (0xff & data[i]) << 8 | (0xff & data[i+1]);
				int directn = 0;
				
				// DIRCTION is read only when size is 5, that is with three parameter bytes;
				// otherwise 0 is stored.
				if (size == 5) {
					// DIRCTION Z
					directn = 0xff & data[i+2];
				}
				cmd.add(PTOCA_Parameter.ADJSTMNT, adjstmnt);
				cmd.add(PTOCA_Parameter.DIRCTION, directn);
			}
			else if (PTOCA_CommandCode.SVI.getCode() == code) {
				cmd = new PTOCA_Command(PTOCA_CommandCode.SVI);
				if (i + 2 > data.length)
					break;

				// INCRMENT W-Z
				int increment = (0xff & data[i]) << 8 | (0xff & data[i+1]);
				if (increment > 32767) {
					// NOT SUPPORTED: 8000-FFFF
					increment = 0;
				}
				cmd.add(PTOCA_Parameter.INCRMENT, increment);
			}
			else if (PTOCA_CommandCode.AMI.getCode() == code) {
				cmd = new PTOCA_Command(PTOCA_CommandCode.AMI);
				if (i + 2 > data.length)
					break;

				// DSPLCMNT W-Z
				int dsplcmnt = (data[i] * 256 | (0xff & data[i+1]));
				// Unlike SIM, the high byte is sign-extended here, so 0xFF 0xFE gives -2; RMI,
				// SBI, AMB and RMB below decode the same way.
				cmd.add(PTOCA_Parameter.DSPLCMNT, dsplcmnt);
			}
			else if (PTOCA_CommandCode.RMI.getCode() == code) {
				cmd = new PTOCA_Command(PTOCA_CommandCode.RMI);
				if (i + 2 > data.length)
					break;

				// INCRMENT W-Z
				int increment = (data[i] * 256 | (0xff & data[i+1]));
				cmd.add(PTOCA_Parameter.INCRMENT, increment);
			}
			else if (PTOCA_CommandCode.SBI.getCode() == code) {
				cmd = new PTOCA_Command(PTOCA_CommandCode.SBI);
				if (i + 2 > data.length)
					break;

				// INCRMENT W-Z
				int increment = (data[i] * 256 | (0xff & data[i+1]));
				cmd.add(PTOCA_Parameter.INCRMENT, increment);
			}
			else if (PTOCA_CommandCode.AMB.getCode() == code) {
				cmd = new PTOCA_Command(PTOCA_CommandCode.AMB);
				if (i + 2 > data.length)
					break;

				// DSPLCMNT W-Z
				int dsplcmnt = (data[i] * 256 | (0xff & data[i+1]));
				cmd.add(PTOCA_Parameter.DSPLCMNT, dsplcmnt);
			}
			else if (PTOCA_CommandCode.RMB.getCode() == code) {
				cmd = new PTOCA_Command(PTOCA_CommandCode.RMB);
				if (i + 2 > data.length)
					break;

				// INCRMENT W-Z
				int increment = (data[i] * 256 | (0xff & data[i+1]));
				cmd.add(PTOCA_Parameter.INCRMENT, increment);
			}
			else if (PTOCA_CommandCode.BLN.getCode() == code) {
				// BLN, NOP and TBM get no decoded parameters; their bytes are passed over by size
				// alone.
				cmd = new PTOCA_Command(PTOCA_CommandCode.BLN);
			}
			else if (PTOCA_CommandCode.STO.getCode() == code) {
				cmd = new PTOCA_Command(PTOCA_CommandCode.STO);
				// STO needs four parameter bytes: two for IORNTION, then two for BORNTION, both
				// unsigned.
				if (i + 4 > data.length)
					break;

				// IORNTION W-Z
				int iorntion = (0xff & data[i]) << 8 | (0xff & data[i+1]);
				// BORNTION W-Z
				int borntion = (0xff & data[i+2]) << 8 | (0xff & data[i+3]);
				cmd.add(PTOCA_Parameter.IORNTION, iorntion);
				cmd.add(PTOCA_Parameter.BORNTION, borntion);
			}
			else if (PTOCA_CommandCode.TRN.getCode() == code) {
				cmd = new PTOCA_Command(PTOCA_CommandCode.TRN);
				// Tests the last parameter byte, at i + size - 3, and leaves it out of TRNDATA
				// when it is 0x00: with size 5 and bytes 0x41 0x42 0x00, TRNDATA is 0x41 0x42.
				boolean useNull = data[i + size - 3] == 0x00;

				// TRNDATA X-!
				if (size > 2) {
					byte[] bytes = new byte[size - (useNull ? 3 : 2)];
					System.arraycopy(data, i, bytes, 0, size - (useNull ? 3 : 2));
					cmd.add(PTOCA_Parameter.TRNDATA, bytes);
				}
			}
			else if (PTOCA_CommandCode.RPS.getCode() == code) {
				cmd = new PTOCA_Command(PTOCA_CommandCode.RPS);
				// RPS needs at least the two RLENGTH bytes; a shorter size ends parsing.
				if (size < 4)
					break;

				// RLENGTH W-X
				int rlength = (((0xff & (int) data[i]) * 256) | (0xff & data[i+1]));
				// RPTDATA X-!
				byte[] bytes = new byte[size - 4];
				// RPTDATA is every parameter byte after RLENGTH: size - 4 bytes copied from i + 2.
				System.arraycopy(data, i + 2, bytes, 0, size - 4);
				cmd.add(PTOCA_Parameter.RLENGTH, rlength);
				cmd.add(PTOCA_Parameter.RPTDATA, bytes);
			}
			else if (PTOCA_CommandCode.NOP.getCode() == code) {
				cmd = new PTOCA_Command(PTOCA_CommandCode.NOP);
			}
			else if (PTOCA_CommandCode.DIR.getCode() == code) {
				cmd = new PTOCA_Command(PTOCA_CommandCode.DIR);
				if (i + 2 > data.length)
					break;

				// RLENGTH W-X
				int rlength = (data[i] * 256 | (0xff & data[i+1]));

				// RWIDTH defaults to 1 and is read, sign-extended like RLENGTH, only when size is
				// 7 and bytes remain; DBR below works the same way.
				int rwidth = 1;
				if (size == 7 && data.length > i + 3) {
					// RWIDTH Z-!
					rwidth = (data[i + 2] * 256 | (0xff & data[i+3]));
				}
				cmd.add(PTOCA_Parameter.RLENGTH, rlength);
				cmd.add(PTOCA_Parameter.RWIDTH, rwidth);
			}
			else if (PTOCA_CommandCode.DBR.getCode() == code) {
				cmd = new PTOCA_Command(PTOCA_CommandCode.DBR);
				if (i + 2 > data.length)
					break;

				// RLENGTH W-X
				int rlength = (data[i] * 256 | (0xff & data[i+1]));
				int rwidth = 1;
				if (size == 7 && data.length > i + 3) {
					// RWIDTH Z-!
					rwidth = (data[i + 2] * 256 | (0xff & data[i+3]));
				}
				cmd.add(PTOCA_Parameter.RLENGTH, rlength);
				cmd.add(PTOCA_Parameter.RWIDTH, rwidth);
			}
			else if (PTOCA_CommandCode.STC.getCode() == code) {
				cmd = new PTOCA_Command(PTOCA_CommandCode.STC);
				if (i + 2 > data.length)
					break;

				// FRGCOLOR W-Z
				int frgcolor = (0xff & data[i]) << 8 | (0xff & data[i+1]);
				cmd.add(PTOCA_Parameter.FRGCOLOR, frgcolor);
			}
			else if (PTOCA_CommandCode.SEC.getCode() == code) {
				cmd = new PTOCA_Command(PTOCA_CommandCode.SEC);
				// Requires bytes up to i + 9. COLSPCE comes from the second parameter byte and the
				// four COLSIZE values from offsets 6 to 9.
				if (i + 10 > data.length)
					break;

				// COLSPCE Y,Z
				int colspce = (0xff & data[i+1]);
				int colsize1 = (0xff & data[i+6]);// byte
				int colsize2 = (0xff & data[i+7]);// byte
				int colsize3 = (0xff & data[i+8]);// byte
				int colsize4 = (0xff & data[i+9]);// byte
				// COLVALUE 1-Z
				byte[] colvalue1 = new byte[4];
				// Copies up to four bytes from offset 10; array slots beyond the data stay 0, so
				// with two bytes left the last two are 0.
				System.arraycopy(data, i+10, colvalue1, 0, Math.min(colvalue1.length, data.length - (i + 10)));
				cmd.add(PTOCA_Parameter.COLSPCE, colspce);
				cmd.add(PTOCA_Parameter.COLSIZE1, colsize1);
				cmd.add(PTOCA_Parameter.COLSIZE2, colsize2);
				cmd.add(PTOCA_Parameter.COLSIZE3, colsize3);
				cmd.add(PTOCA_Parameter.COLSIZE4, colsize4);
				cmd.add(PTOCA_Parameter.COLVALUE, colvalue1);
			}
			else if (PTOCA_CommandCode.SCFL.getCode() == code) {
				cmd = new PTOCA_Command(PTOCA_CommandCode.SCFL);
				if (i + 1 > data.length)
					break;

				// LID Z-Z
				Integer lid = new Integer(0xFF & data[i]);
				cmd.add(PTOCA_Parameter.LID, lid);
			}
			else if (PTOCA_CommandCode.BSU.getCode() == code) {
				cmd = new PTOCA_Command(PTOCA_CommandCode.BSU);
				if (i + 1 > data.length)
					break;

				// LID Z-Z
				Integer lid = new Integer(0xFF & data[i]);
				cmd.add(PTOCA_Parameter.LID, lid);
			}
			else if (PTOCA_CommandCode.ESU.getCode() == code) {
				cmd = new PTOCA_Command(PTOCA_CommandCode.ESU);
				if (i + 1 > data.length)
					break;

				// LID Z-Z
				Integer lid = new Integer(0xFF & data[i]);
				cmd.add(PTOCA_Parameter.LID, lid);
			}
			else if (PTOCA_CommandCode.OVS.getCode() == code) {
				cmd = new PTOCA_Command(PTOCA_CommandCode.OVS);
				if (i + 3 > data.length)
					break;

				// BYPSIDEN Z-Z
				int bypside = 0xFF & data[i];
				// OVERCHAR W-Z
				int overcharValue =  (0xff & data[i+1]) << 8 | (0xff & data[i+2]);
				cmd.add(PTOCA_Parameter.BYPSIDEN,bypside);
				cmd.add(PTOCA_Parameter.OVERCHAR,overcharValue );
			}
			else if (PTOCA_CommandCode.USC.getCode() == code) {
				cmd = new PTOCA_Command(PTOCA_CommandCode.USC);
				if (i + 1 > data.length)
					break;

				// BYPSIDEN Z-Z
				int bypside = 0xFF & data[i];
				cmd.add(PTOCA_Parameter.BYPSIDEN,bypside);
			}
			else if (PTOCA_CommandCode.TBM.getCode() == code) {
				cmd = new PTOCA_Command(PTOCA_CommandCode.TBM);
			}

			if (cmd != null) {
				commands.add(cmd);
			}
			else {
				// Unknown codes are only reported on standard error, and their parameter bytes are
				// still passed over below.
				System.err.println("CMD: 0x" + Integer.toHexString(code) + " not found");
			}

			// Moves past the size - 2 parameter bytes whatever the branch read, so the next
			// iteration starts at the next text run or, after an odd code, at the next length
			// byte.
			i += size - 2;
		}
		return commands;
	}
}
