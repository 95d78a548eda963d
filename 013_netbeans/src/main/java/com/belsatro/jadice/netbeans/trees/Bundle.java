/*
 * Looks up the details view's localized strings through NbBundle, with one static accessor per
 * message key, all relative to this class's package.
 */
package com.belsatro.jadice.netbeans.trees;

import org.openide.util.NbBundle;

class Bundle {

    static String CTL_DetailsViewAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_DetailsViewAction");
    }
    static String CTL_DetailsViewTopComponent() {
        return NbBundle.getMessage(Bundle.class, "CTL_DetailsViewTopComponent");
    }
    static String HINT_DetailsViewTopComponent() {
        return NbBundle.getMessage(Bundle.class, "HINT_DetailsViewTopComponent");
    }

    private void Bundle() {}
}
