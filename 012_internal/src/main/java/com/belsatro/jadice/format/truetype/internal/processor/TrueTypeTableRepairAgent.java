/*
 * Corrects a table's internal or cross-table inconsistencies within one structure.
 */
package com.belsatro.jadice.format.truetype.internal.processor;

import com.belsatro.jadice.format.truetype.internal.structure.TrueTypeStructure;

public interface TrueTypeTableRepairAgent {

    void performFixes(final TrueTypeStructure structure);
}
