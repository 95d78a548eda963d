/*
 * Fills each PrintJobConfiguration from a PreferenceStore through the Jadice component configurer
 * registry. configure(PreferenceStore) wraps the store in a PrintJobConfigurer and registers it
 * for PrintJobConfiguration. That configurer's configure sets fixed values (title, dialog shown,
 * asynchronous printing). It reads page format, reference base, scaling, rotation, maximum title
 * length and the page-format validation flag from the store.
 */
package com.belsatro.jadice.printer.internal;

import com.belsatro.jadice.document.config.ComponentConfigurer;
import com.belsatro.jadice.document.config.Jadice;
import com.belsatro.jadice.document.config.PropertiesConfigurer;
import com.belsatro.jadice.printer.PrintEnvironment;
import com.belsatro.jadice.printer.PrintJobConfiguration;
import com.belsatro.util.preferences.PreferenceStore;

public class PrintPropertiesConfigurer implements PropertiesConfigurer {

    /**
     * A {@link PrintJobConfiguration} configurer that uses a {@link PreferenceStore} to configure a given
     * {@link PrintJobConfiguration}.
     */
    public final static class PrintJobConfigurer implements ComponentConfigurer<PrintJobConfiguration> {
        private final PreferenceStore ps;

        public PrintJobConfigurer(PreferenceStore ps) {
            this.ps = ps;
        }

        @Override
        public void configure(PrintJobConfiguration c) {
            c.setPrintTitle("jadice printing");
            c.setShowPrintDialog(true);
            c.setAsynchronousPrinting(true);
            c.setPageFormat(PrintEnvironment.createDefaultPageFormat(ps));
            c.setReferenceBase(PrintEnvironment.getOutputReferenceBase(ps));

            c.setLayerSelectionToPrint(PrintEnvironment.getDefaultLayerSelection());
            // When the original-size preference holds, enlarging and shrinking are both forced off
            // whatever their own preferences say; otherwise each one follows its own preference.
            c.setEnlargePageToPaper(PrintEnvironment.isOriginalSize(ps) ? false : PrintEnvironment.isEnlargeToPaper(ps));
            c.setShrinkPageToPaper(PrintEnvironment.isOriginalSize(ps) ? false : PrintEnvironment.isShrinkToPaper(ps));
            c.setRotateToFit(ps.getPreferenceAsBoolean("jadice.viewer.printer.commands.RotatePrint", false));

            // The default of -1 is passed through when the key gives no value; its meaning is left
            // to PrintJobConfiguration.
            c.setPrintTitleMaxLength(ps.getPreferenceAsInt("jadice.viewer.printjobname.maxlength", -1));

            // Use page format validation
            c.setPageFormatValidationEnabled(ps.getPreferenceAsBoolean("jadice.viewer.printer.use-page-format-validation", false));
        }
    }

    @Override
    public void configure(PreferenceStore preferenceStore) {
        Jadice.registerComponentConfigurer(new PrintJobConfigurer(preferenceStore), PrintJobConfiguration.class);
    }
}
