package com.belsatro.jadice.format.ps.internal.font.cff.msg;

import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.internal.msgrepo.MessageComponentID;
import com.belsatro.util.log.qualified.MessageID;

/**
 * Localized message repository for the PostScript CFF font.
 */
@MessageComponentID("DOCP.FORMAT.PS.CFF")
public enum CFFFontMessages implements MessageID {
    @LogMessage("CFF font array size mismatch")
    CFF_ARRAY_SIZE_MISMATCH,

    /**
     * {0} is the index that was looked up and not found.
     */
    @LogMessage("no string with index {0} found in CFF string index.")
    NO_STRING_WITH_INDEX,

    /**
     * {0} is the unrecognised charset format number; ISOAdobe is used in its place.
     */
    @LogMessage("The charset encoding format {0} is unknown. Fallig back to ISOAdobe.")
    UNKNOWN_CHARSET_FORMAT,

    @LogMessage("Undefined Glyph ID: {0}")
    UNDEFINED_GLYPH_ID;

    /** The MessageComponentID of this message repository. */
    public static final String COMPONENT_ID = ProductInformation.getProductId() + ".FORMAT.PS.CFF";

    /**
     * 
     * @return the MessageComponentID of the message repository this {@link MessageID} belongs to.
     */
    @Override
    public String getComponentID() {
        // Built from the product id at class load, so it tracks ProductInformation rather than the
        // literal in the annotation.
        return COMPONENT_ID;
    }
}
