package com.belsatro.jadice.format.truetype.internal.profile;

import com.belsatro.jadice.format.truetype.internal.processor.TrueTypeTableFinisher;
import com.belsatro.jadice.format.truetype.internal.processor.TrueTypeTableInitializer;
import com.belsatro.jadice.format.truetype.internal.processor.TrueTypeTableRepairAgent;

import java.util.List;

/**
 * Supplies the processors for three stages. Initializers build target tables from the source,
 * repair agents fix inconsistencies, and finishers produce the output. Within each list, position
 * defines the order, so the processor of a table must come after the processors of the tables it
 * depends on.
 */
public interface TrueTypeProfile {

    /**
     * <b>Note:</b> The Order of the initializers is important! Classes that have
     * e.g. TtfTextTables as members should be initialized after these TtfTextTables were
     * instantiated and initialized!
     * 
     * @return All table processors necessary to extract an equivalent subset of a TrueType font as 
     *         previously determined as necessary to be included in a PDF document
     */
    List<TrueTypeTableInitializer> getInitializers();

    /**
     * <b>Note:</b> The Order of the repair agents is important! Classes that have
     * e.g. TtfTextTables as members should perform their fixes after these TtfTextTables
     * are repaired! 
     * 
     * @return Necessary fixes for table-internal and inter-table inconsistencies discovered
     *         during the subsetting
     */
    List<TrueTypeTableRepairAgent> getRepairAgents();

    /**
     * <b>Note:</b> The Order of the finishers is important! Classes that have
     * e.g. TtfTextTables as members should perform their fixes after these TtfTextTables
     * are repaired! 
     * 
     * @return Table-independent processors that perform the final output of the initialized
     *         TrueType tabe
     */
    List<TrueTypeTableFinisher> getFinishers();

}
