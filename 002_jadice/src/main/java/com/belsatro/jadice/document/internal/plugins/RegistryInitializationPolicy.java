/*
 * Orders the two initialization steps by an integer level, BOOT (0) before FIRST_DIRECT_ACCESS
 * (1), so that the current step can be compared with a registry's policy.
 */
package com.belsatro.jadice.document.internal.plugins;

/**
 * Defines the timing of how an AbstractRegistryBase will be initialized. Implements <code>Comparable</code> to offer
 * the following order:
 * 
 * <pre>
 *                        BOOT
 *                          |
 *          FIRST_DIRECT_ACCESS
 *        
 * </pre>
 */
public class RegistryInitializationPolicy implements Comparable<RegistryInitializationPolicy> {
	public final static RegistryInitializationPolicy BOOT = new RegistryInitializationPolicy(0);
	public final static RegistryInitializationPolicy FIRST_DIRECT_ACCESS = new RegistryInitializationPolicy(1);

	private int level;

	private RegistryInitializationPolicy(final int level) {
		this.level = level;
	}

	/**
	 * Compares levels only: BOOT.compareTo(FIRST_DIRECT_ACCESS) is -1, the reverse is 1, and equal
	 * levels give 0.
	 */
	public int compareTo(final RegistryInitializationPolicy o) {
		return (this.level == o.level) ? 0 : ((this.level > o.level) ? 1 : -1);
	}

	/**
	 * Hash and equality both depend only on level, so instances that compare as equal also hash
	 * alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + level;
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;

		if (obj == null)
			return false;

		if (!(obj instanceof RegistryInitializationPolicy))
			return false;

		return this.compareTo((RegistryInitializationPolicy) obj) == 0;
	}
}
