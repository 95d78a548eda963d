/*
 * Returns localized strings for the page sorter's action, window name and tooltip, each read by a
 * fixed key through NbBundle from this class's package resources.
 */
package com.belsatro.jadice.netbeans.pagesorter;

import org.openide.util.NbBundle;

class Bundle {
    static String CTL_PageSorterAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_PageSorterAction");
    }
    static String CTL_PageSorterTopComponent() {
        return NbBundle.getMessage(Bundle.class, "CTL_PageSorterTopComponent");
    }
    static String HINT_PageSorterTopComponent() {
        return NbBundle.getMessage(Bundle.class, "HINT_PageSorterTopComponent");
    }
    private void Bundle() {}
}
