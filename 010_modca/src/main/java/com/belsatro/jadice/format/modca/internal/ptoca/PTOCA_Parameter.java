/*
 * Keys for the parameter map of a PTOCA_Command; the parser stores either Integer or byte[] values
 * under them.
 */
package com.belsatro.jadice.format.modca.internal.ptoca;

public enum PTOCA_Parameter {

	DSPLCMNT,
	LID,
	RLENGTH,
	RWIDTH,
	IGNDATA,
	INCRMENT,
	RPTDATA,
	TRNDATA,
	COLSPCE,
	COLSIZE1,
	COLSIZE2,
	COLSIZE3,
	COLSIZE4,
	COLVALUE,
	ADJSTMNT,
	DIRCTION,
	FRGCOLOR,
	PRECISON,
	IORNTION,
	BORNTION,
	BYPSIDEN,
	OVERCHAR,
	TEXT;

}
