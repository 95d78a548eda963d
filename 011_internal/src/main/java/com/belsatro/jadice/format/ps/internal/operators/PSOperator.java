/*
 * Common base for the interpreter's built-in operators. An operator is an executable object of
 * length 1 that never compares equal to anything. Its printed forms are derived from the abstract
 * getName and cached after first use.
 */
package com.belsatro.jadice.format.ps.internal.operators;

import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.objects.PSStringObject;

public abstract class PSOperator extends PSObject {
	
	private PSStringObject syntacticRepresentation=null;
	private PSStringObject textRepresentation=null;
	
	/**
	 * Makes operators executable, so the interpreter runs them rather than pushing them.
	 */
	public PSOperator() {
		makeExecutable();
	}

	@Override
	public int length() {
		return 1;
	}

	
	@Override
	public boolean equals(PSObject obj) {
		return false;
	}

	@Override
	public int maxLength() {
		return 1;
	}

	@Override
	public PSStringObject syntacticRepresentation() {
		// Built once and kept. A name add becomes --add--: two dashes, the name bytes, then two
		// more dashes.
		if(syntacticRepresentation==null) {
			byte[] nameBytes=getName().getBytes();
			byte[] result=new byte[nameBytes.length+4];
			result[0]='-';
			result[1]='-';
			System.arraycopy(nameBytes,0,result,2,nameBytes.length);
			result[result.length-2]='-';
			result[result.length-1]='-';
			
			syntacticRepresentation=new PSStringObject(result);
		} 
		return syntacticRepresentation;
	}
	
	@Override
	public PSStringObject textRepesentation() {
		if(textRepresentation==null) {
			// The text form is just the operator name, also cached.
			textRepresentation=getName();
		}
		return textRepresentation;
	}

	public abstract PSNameObject getName();
	
	@Override
	public PSStringObject typeName() {
		return PSStringObject.OPERATORTYPE;
	}

	@Override
	public String toString() {
		return syntacticRepresentation().toString();
	}
	
}
