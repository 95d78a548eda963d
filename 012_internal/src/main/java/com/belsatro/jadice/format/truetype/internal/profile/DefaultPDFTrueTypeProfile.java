package com.belsatro.jadice.format.truetype.internal.profile;

import com.belsatro.jadice.format.truetype.internal.processor.CmapTableProcessor;
import com.belsatro.jadice.format.truetype.internal.processor.CvtTableProcessor;
import com.belsatro.jadice.format.truetype.internal.processor.FpgmTableProcessor;
import com.belsatro.jadice.format.truetype.internal.processor.GlyfTableProcessor;
import com.belsatro.jadice.format.truetype.internal.processor.HeadTableProcessor;
import com.belsatro.jadice.format.truetype.internal.processor.HheaTableProcessor;
import com.belsatro.jadice.format.truetype.internal.processor.HmtxTableProcessor;
import com.belsatro.jadice.format.truetype.internal.processor.LocaTableProcessor;
import com.belsatro.jadice.format.truetype.internal.processor.MaxpTableProcessor;
import com.belsatro.jadice.format.truetype.internal.processor.OS_2TableInitializer;
import com.belsatro.jadice.format.truetype.internal.processor.PrepTableProcessor;
import com.belsatro.jadice.format.truetype.internal.processor.TrueTypeTableFinisher;
import com.belsatro.jadice.format.truetype.internal.processor.TrueTypeTableInitializer;
import com.belsatro.jadice.format.truetype.internal.processor.TrueTypeTableRepairAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed processor lists for PDF subsets. Each list is built on first call and then cached. Every
 * list holds its own processor instances, so a GlyfTableProcessor in the repair list is a
 * different object from the one in the initializer list, and no instance state carries between
 * stages.
 */
public class DefaultPDFTrueTypeProfile implements TrueTypeProfile {

    private List<TrueTypeTableInitializer> initializers;
    private List<TrueTypeTableRepairAgent> repairAgents;
    private List<TrueTypeTableFinisher> finishers;

    /**
     * <b>Note:</b> The Order of the initializers is important! Classes that have
     * e.g. TtfTextTables as members should be initialized after these TtfTextTables were
     * instantiated and initialized!
     *
     * @return All table processors necessary to extract an equivalent subset of a TrueType font as 
     *         previously determined as neccesary to be included in a PDF document
     */
    public List<TrueTypeTableInitializer> getInitializers() {
        // Callers receive the cached list itself, so any change they make to it shows up in later
        // calls.
        if (initializers == null) {
            initializers = new ArrayList<TrueTypeTableInitializer>();

            // OS_2TableInitializer appears only here; this profile has no repair or finish step
            // for OS/2.
            initializers.add(new OS_2TableInitializer());

            initializers.add(new HeadTableProcessor());
            initializers.add(new HheaTableProcessor());
            initializers.add(new MaxpTableProcessor());
            initializers.add(new HmtxTableProcessor());
            initializers.add(new CmapTableProcessor());
            initializers.add(new FpgmTableProcessor());
            initializers.add(new CvtTableProcessor());
            // loca is initialized right before glyf; keep this pair in this order when reordering.
            initializers.add(new LocaTableProcessor());
            initializers.add(new GlyfTableProcessor());
            // Prep init reads only the source prep table and nothing from the target, so its place
            // in this list does not depend on other tables.
            initializers.add(new PrepTableProcessor());
        }
        return initializers;
    }

    /**
     * <b>Note:</b> The Order of the repair agents is important! Classes that have
     * e.g. TtfTextTables as members should perform their fixes after these TtfTextTables
     * are repaired! 
     * 
     * @return Necessary fixes for table-internal and inter-table inconsistencies discovered
     *         during the subsetting
     */
    public List<TrueTypeTableRepairAgent> getRepairAgents() {
        if (repairAgents == null) {
            repairAgents = new ArrayList<TrueTypeTableRepairAgent>();
            // glyf is repaired first, ahead of every other table in this list.
            repairAgents.add(new GlyfTableProcessor());

            repairAgents.add(new HeadTableProcessor());
            repairAgents.add(new HheaTableProcessor());
            repairAgents.add(new MaxpTableProcessor());
            repairAgents.add(new HmtxTableProcessor());
            repairAgents.add(new CmapTableProcessor());
            repairAgents.add(new FpgmTableProcessor());
            repairAgents.add(new CvtTableProcessor());
            repairAgents.add(new LocaTableProcessor());
            repairAgents.add(new PrepTableProcessor());
        }
        return repairAgents;
    }

    /**
     * <b>Note:</b> The Order of the finishers is important! Classes that have
     * e.g. TtfTextTables as members should perform their fixes after these TtfTextTables
     * are repaired! 
     * 
     * @return Table-independent processors that perform the final output of the initialized
     *         TrueType tabe
     */
    public List<TrueTypeTableFinisher> getFinishers() {
        if (finishers == null) {
            finishers = new ArrayList<TrueTypeTableFinisher>();

            // glyf, cmap, hmtx and loca finish before head, hhea, maxp, fpgm, cvt and prep; keep
            // this group first, because the order of finishers matters.
            finishers.add(new GlyfTableProcessor());
            finishers.add(new CmapTableProcessor());
            finishers.add(new HmtxTableProcessor());
            finishers.add(new LocaTableProcessor());

            finishers.add(new HeadTableProcessor());
            finishers.add(new HheaTableProcessor());
            finishers.add(new MaxpTableProcessor());
            finishers.add(new FpgmTableProcessor());
            finishers.add(new CvtTableProcessor());
            finishers.add(new PrepTableProcessor());
        }
        return finishers;
    }
}
