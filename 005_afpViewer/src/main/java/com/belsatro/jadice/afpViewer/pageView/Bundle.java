/*
 * Supplies localized strings for this package, with one static accessor per key. Each accessor
 * looks its key up through NbBundle in the Bundle resource of the same package. AfpViewer uses
 * these strings for its default name and tooltip.
 */
package com.belsatro.jadice.afpViewer.pageView;

import org.openide.util.NbBundle;

/**
 * Bundled localized constants.
 *
 */
class Bundle {
    
    private void Bundle() {}
    
    static String CTL_ViewerAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_ViewerAction");
    }
    static String CTL_ViewerTopComponent() {
        return NbBundle.getMessage(Bundle.class, "CTL_ViewerTopComponent");
    }
    static String HINT_ViewerTopComponent() {
        return NbBundle.getMessage(Bundle.class, "HINT_ViewerTopComponent");
    }
    static String LBL_AFP_LOADER() {
        return NbBundle.getMessage(Bundle.class, "LBL_AFP_LOADER");
    }
    static String LBL_MODCA_LOADER() {
        return NbBundle.getMessage(Bundle.class, "LBL_MODCA_LOADER");
    }
}
