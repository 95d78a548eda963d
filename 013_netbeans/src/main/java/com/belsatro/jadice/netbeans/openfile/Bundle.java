/*
 * Looks up localized texts for this package by key through NbBundle. Each static method fetches
 * the message whose key matches the method's name.
 */
package com.belsatro.jadice.netbeans.openfile;

/**
 * Localized messages of this package.
 */
@SuppressWarnings("all")
class Bundle {
    static String MSG_OpenOptionDisplayName() {
        // The key must exist in this package's bundle properties.
        return org.openide.util.NbBundle.getMessage(Bundle.class, "MSG_OpenOptionDisplayName");
    }

    static String MSG_OpenOptionDescription() {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "MSG_OpenOptionDescription");
    }

    private void Bundle() {
    }

    static String EXC_MissingArgOpen() {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "EXC_MissingArgOpen");
    }

}
