/*
 * Runs Type 1 charstrings on the Type 2 machinery. It adds the Type 1 graphics operators to the
 * user dictionary, optionally adds extra user entries, and then walks the parser's objects,
 * pushing literals on the build char stack and executing everything else.
 */
package com.belsatro.jadice.format.ps.internal.font.type1;

import com.belsatro.jadice.format.ps.internal.font.cff.Type2CharStringInterpreter;
import com.belsatro.jadice.format.ps.internal.font.cff.Type2CharStringParser;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;

import java.util.Iterator;
import java.util.Map;

class Type1CharStringInterpreter extends Type2CharStringInterpreter {
    public Type1CharStringInterpreter(Type2CharStringParser parser, PSDictionaryObject addedUserEntries) {
        super(parser, false);
        fillAdditionalUserEntries(addedUserEntries);
    }

    /**
     * Copies each key/value pair into userdict after the superclass constructor has returned; a
     * null or empty dictionary adds nothing.
     */
    private void fillAdditionalUserEntries(PSDictionaryObject addedUserEntries) {
        if (addedUserEntries != null && addedUserEntries.length() > 0) {
            for (Iterator<Map.Entry<PSObject, PSObject>> iter = addedUserEntries.iterator(); iter.hasNext();) {
                Map.Entry<PSObject, PSObject> mapEntry = iter.next();
                userdict.addEntry( mapEntry.getKey(), mapEntry.getValue());
            }
        }
    }

    @Override
    protected void setupUserDict(PSDictionaryObject user) {
        super.setupUserDict(user);

        // register type 1 operators
        Type1GraphicsOperators.install(user);
    }

    @Override
    public void process() {
        PSObject obj;

        // The loop ends when the parser returns null, and executable objects receive this
        // interpreter as their context.
        while ((obj = t2p.getNextObject()) != null) {

            // PS-literals get put on build char stack
            if (obj.isLiteral()) {
                buildCharStackPush(obj);
            }

            // PS-based operators get executed here
            else {
                obj.execute(this);
            }
        }
    }
}
