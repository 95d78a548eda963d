/*
 * Last-phase hook that runs on a whole structure to complete one table's output.
 */
package com.belsatro.jadice.format.truetype.internal.processor;

import com.belsatro.jadice.format.truetype.internal.structure.TrueTypeStructure;

public interface TrueTypeTableFinisher {

    void performFinish(final TrueTypeStructure structure);
}
