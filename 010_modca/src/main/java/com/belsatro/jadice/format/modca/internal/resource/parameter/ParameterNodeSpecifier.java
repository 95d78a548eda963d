/*
 * Holds a non-null ModcaNodeSpecifier as a Parameter, with equality and hash code handed entirely
 * to that specifier's own equals and hashCode.
 */
package com.belsatro.jadice.format.modca.internal.resource.parameter;

import com.belsatro.jadice.format.modca.internal.ModcaNodeSpecifier;

public class ParameterNodeSpecifier implements Parameter {
	private final ModcaNodeSpecifier ns;

	/**
	 * Null is refused up front, so toString can call ns.toString() without checking it first.
	 */
	public ParameterNodeSpecifier(ModcaNodeSpecifier ns) {
		if (ns == null) {
			throw new IllegalArgumentException("ns == null");
		}
		this.ns = ns;
	}

	public ModcaNodeSpecifier getNodeSpecifier() {
		return ns;
	}

	@Override
	public String toString() {
		return getClass().getName() + "[" + ns.toString() + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// This uses the same 31-based scheme as the other parameters, and with one field the
		// result is simply 31 + ns.hashCode().
		result = prime * result + ((ns == null) ? 0 : ns.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		// The classes must match exactly, so an instance of a subclass is never equal to an
		// instance of this class.
		if (getClass() != obj.getClass()) {
			return false;
		}

		ParameterNodeSpecifier other = (ParameterNodeSpecifier) obj;
		if (ns == null) {
			if (other.ns != null) {
				return false;
			}
		} else if (!ns.equals(other.ns)) {
			return false;
		}

		return true;
	}
}
