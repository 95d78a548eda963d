package com.belsatro.jadice.document.internal.plugins.lookup;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The <code>DuplicationFilterPostProcessor</code> class is a post processor
 * for the providers descriptors (see
 * {@link IServiceDescriptorLookupPostProcessor}) that filters duplicated
 * provider list entries by class name. It makes use of the
 * <code>HashSet</code> class to implement a fast duplication detection.
 * Entries whose class names are contained in the exclusion list are removed
 * as well.
 */
public class DuplicationFilterPostProcessor implements
	IServiceDescriptorLookupPostProcessor {
	/**
	 * Exclusion list for the definitely unwanted entries.
	 */
	private final Set<String> exclusions;

	/**
	 * Create a new <code>DuplicationFilterPostProcessor</code> instance
	 * without exclusion list.
	 */
	public DuplicationFilterPostProcessor () {
		// A null exclusion set means only duplicates are removed.
		this.exclusions = null;
	}

	/**
	 * Create a new <code>DuplicationFilterPostProcessor</code> instance with
	 * exclusion list.
	 * @param exclusions exclusion list
	 */
	public DuplicationFilterPostProcessor (Set<String> exclusions) {
		this.exclusions = exclusions;
	}

	/**
	 * {@inheritDoc}
	 */
	public void process (Class<?> serviceClass,
		List<ServiceProviderDescriptor> descriptorList) {
		// create an initial hash set for detection of the duplicated entries
		HashSet<String> set = new HashSet<String> (descriptorList.size () + 10);
		// check all current entries from the list
		for (int i = 0; i < descriptorList.size ();) {
			// The index advances only when an entry is kept, because remove shifts the later
			// entries down one place. The first occurrence of a class name wins, and the survivors
			// keep their original order.
			String className = descriptorList.get (i).getClassName ();
			// check if the entry is already referenced and keep it in the set if not
			if (set.contains (className)
					|| (this.exclusions != null && this.exclusions
							.contains (className))) {
				// The list passed in must be modifiable. Excluded names never enter the set, so
				// every excluded occurrence is removed here.
				descriptorList.remove (i);
			} else {
				set.add (className);
				i++;
			}
		}
	}

}
