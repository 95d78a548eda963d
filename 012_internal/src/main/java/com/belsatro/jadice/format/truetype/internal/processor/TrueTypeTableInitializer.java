/*
 * Builds a table in the target structure from the matching table in the source.
 */
package com.belsatro.jadice.format.truetype.internal.processor;

import com.belsatro.jadice.format.truetype.internal.structure.TrueTypeStructure;

public interface TrueTypeTableInitializer {

    void init(final TrueTypeStructure source, final TrueTypeStructure target);
}
