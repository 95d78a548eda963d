/*
 * Copies the prep table's control value programs from a source font structure into a new table on
 * the target. If the source has no prep table, the target gets none. The repair and finish phases
 * do nothing for this table.
 */
package com.belsatro.jadice.format.truetype.internal.processor;

import com.belsatro.jadice.format.truetype.internal.structure.PrepTable;
import com.belsatro.jadice.format.truetype.internal.structure.TrueTypeStructure;

public class PrepTableProcessor implements TrueTypeTableInitializer, TrueTypeTableRepairAgent, TrueTypeTableFinisher {

    @Override
    public void init(TrueTypeStructure source, TrueTypeStructure target) {
        final PrepTable sourceTable = source.getTable(PrepTable.class);
        if (sourceTable == null) {
            return;
        }

        final PrepTable targetTable = new PrepTable();
        targetTable.setControlValuePrograms(sourceTable.getControlValuePrograms());

        target.addTable(targetTable);
    }

    /**
     * Nothing to repair: the copied programs are kept as they are.
     */
    @Override
    public void performFixes(TrueTypeStructure structure) {
    }

    @Override
    public void performFinish(TrueTypeStructure structure) {
    }
}
