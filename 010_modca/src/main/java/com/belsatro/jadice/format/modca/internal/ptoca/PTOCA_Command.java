/*
 * Holds one parsed PTOCA control sequence or text run: its command code plus a parameter map that
 * the parser fills with Integer or byte[] values.
 */
package com.belsatro.jadice.format.modca.internal.ptoca;

import java.util.HashMap;
import java.util.Map;

public class PTOCA_Command {
	protected PTOCA_CommandCode code;

	protected Map<PTOCA_Parameter, Object> params = new HashMap<PTOCA_Parameter, Object>(2);

	protected PTOCA_Command(final PTOCA_CommandCode code) {
		this.code = code;
	}

	final public PTOCA_CommandCode getCode() {
		return this.code;
	}

	public void add(final PTOCA_Parameter param, Object object) {
		// A repeated parameter replaces the earlier value; get returns null for one never added.
		this.params.put(param, object);
	}

	public Object get(final PTOCA_Parameter param) {
		return this.params.get(param);
	}

	@Override
	public String toString() {
		return this.getCode().name();
	}

}
