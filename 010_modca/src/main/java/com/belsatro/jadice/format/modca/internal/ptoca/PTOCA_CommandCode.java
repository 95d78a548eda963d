/*
 * Lists PTOCA command codes with their byte values, all of them even. The parser clears a chaining
 * low bit before matching a code, and it uses TXT for text runs instead of matching it.
 */
package com.belsatro.jadice.format.modca.internal.ptoca;

public enum PTOCA_CommandCode {

	SIM(0xC0),
	SIA(0xC2),
	SVI(0xC4),
	AMI(0xC6),
	RMI(0xC8),
	SBI(0xD0),
	AMB(0xD2),
	RMB(0xD4),
	BLN(0xD8),
	STO(0xF6),
	TRN(0xDA),
	RPS(0xEE),
	NOP(0xF8),
	DIR(0xE4),
	DBR(0xE6),
	STC(0x74),
	SEC(0x80),
	SCFL(0xF0),
	BSU(0xF2),
	ESU(0xF4),
	OVS(0x72),
	USC(0x76),
	TBM(0x78),
	TXT(0x00);

	private int code;

	private PTOCA_CommandCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}

}
