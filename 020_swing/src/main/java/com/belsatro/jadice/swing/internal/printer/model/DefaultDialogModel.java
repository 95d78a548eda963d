/*
 * Holds the state behind the print dialog and keeps it consistent with the selected javax.print
 * service and the printer's job configuration. Building the model looks up the services and
 * selects one. That selection cascades through updates of copies, orientation, sides, media and
 * destination support, and each change is announced through the change support as a named property
 * event. Print side, fit options, reference base, layers and page selection are written straight
 * into the job configuration or its filtered document, while copies, orientation, media and
 * margins stay in this model until getSelectedPrintRequestAttributeSet turns them into request
 * attributes. Lookups are lazy: getters rebuild the service or media list whenever its cache is
 * null.
 */
package com.belsatro.jadice.swing.internal.printer.model;

import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.jadice.document.filter.FilteredDocument;
import com.belsatro.jadice.printer.OutputReferenceBase;
import com.belsatro.jadice.printer.PrintJobConfiguration;
import com.belsatro.jadice.printer.PrintManager;
import com.belsatro.jadice.printer.Printer;
import com.belsatro.jadice.printer.internal.PrinterUtilities;
import com.belsatro.jadice.printer.internal.filter.PageSelectionFilter;
import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterLocation;
import javax.print.attribute.standard.QueuedJobCount;
import javax.print.attribute.standard.Sides;

/**
 * Default {@link DialogModel} backing the print dialog.
 */
public final class DefaultDialogModel implements DialogModel {

    private static final Logger log = LoggerFactory.getLogger(DefaultDialogModel.class);

    static {
        // Runs once when the class is loaded, logging the product version before any model is
        // built.
        if (log.isInfoEnabled()) {
            log.info("jadice printing environment started (version: " + ProductInformation.getVersion() + ")");
        }
    }

    /**
     * Dispatches the named property events and the submit veto query to listeners; it must exist
     * before the constructor's service lookup, because selecting a service fires events.
     */
    private final DialogModelChangeSupport changeSupport;

    /**
     * Cache of one item per discovered print service; null until the first lookup that finds
     * services, after which it holds an unmodifiable list.
     */
    private List<PrintMediaItem> availablePrintServicesItems = null;

    /**
     * Only ever assigned after a membership check against the cached service list.
     */
    private PrintMediaItem selectedPrintServiceItem = null;

    private final Printer printer;

    private final PrintJobConfiguration cfg;

    /**
     * Clamped into getCopiesMin..getCopiesMax by setCopiesRequested; it is only sent to the
     * service when above one.
     */
    private int numberOfCopies = 1;

    private boolean copiesSupported;

    private boolean landscapeSupported;

    private boolean portraitSupported;

    /**
     * Media sizes the selected service offers, or the default sizes when it offers none; null
     * forces a rebuild on the next access.
     */
    private List<PrintMediaItem> availablePrintMediaItems;

    private PrintMediaItem selectedPrintMediaItem;

    /**
     * False when the service reported no usable media size and the default list is offered
     * instead.
     */
    private boolean mediaValid = true;

    /**
     * PageFormat orientation constant taken from the configuration's page format; the setters only
     * write PORTRAIT or LANDSCAPE.
     */
    private int orientation;

    private float topMargin;

    private float bottomMargin;

    private float leftMargin;

    private float rightMargin;

    /**
     * Master switch for the three fit options that live in the job configuration.
     */
    private boolean doFitOnPrint = false;

    private boolean duplexSupported;

    private boolean tumbleSupported;

    private boolean singleSidedSupported;

    /**
     * The side setters set exactly one of these three flags and clear the other two; the model
     * starts single-sided.
     */
    private boolean duplexSelected = false;

    private boolean singleSidedSelected = true;

    private boolean tumbleSelected = false;

    private boolean printDestinationRequested = false;

    private File printDestination = null;

    private boolean printDestinationSupported = false;

    /**
     * Ranges of one-based page numbers, e.g. {{1, 10}} for a ten-page document; kept even while
     * another selection mode is active.
     */
    private int[][] pageSelection;

    /**
     * Together with useCurrentPage this encodes the page mode: custom when this is true, current
     * page when useCurrentPage is true, all pages when both are false.
     */
    private boolean usePageSelection;

    private boolean useCurrentPage;

    /**
     * Extra request attributes from the caller, created lazily by
     * getCustomizedAdditionalPrintRequestAttributes and copied as the base of every selected
     * attribute set.
     */
    protected HashPrintRequestAttributeSet additionalPrintRequestAttributes;

    /**
     * Constructs a new model for the given Printer.
     *
     * @param printer
     *            The Printer to print with or configure print params for.
     */
    public DefaultDialogModel(final Printer printer) {
        // Fails fast when the JVM has no print service at all, since the service list built below
        // needs an entry to select.
        if (!PrintManager.isPrintServiceAvailable()) {
            throw new IllegalStateException("No JVM Printing Services available. No printer or print service installed.");
        }
        if (printer == null) {
            throw new IllegalArgumentException("Could not instantiate a PrintModel without a valid JPSPrinter.");
        }
        this.printer = printer;
        cfg = printer.getPrintJobConfiguration();
        // Fit starts enabled when the configuration already has any one of the three fit options
        // switched on.
        this.doFitOnPrint =
                cfg.isEnlargePageToPaper() ||
                        cfg.isRotateToFit() ||
                        cfg.isShrinkPageToPaper();

        changeSupport = new DialogModelChangeSupport(this);

        // Builds the service list and selects a service, which in turn sets copies, orientation,
        // sides and destination support and builds the media list.
        getAvailablePrintServiceItems();

        // Takes margins, orientation and a media size from the configuration's page format,
        // replacing the media item picked during the service selection.
        updatePageFormat(cfg.getPageFormat());

        // The media list is already cached by the service selection above, so this call returns it
        // without a rebuild.
        getAvailablePrintMedia();

        // Re-derives side support and then applies the configuration's print side, so the
        // selection only picks a two-sided mode the service offers.
        updateSidesSupport();

        updatePrintSide();

        // The default custom selection spans every page of the filtered document, e.g. {{1, 12}}
        // for twelve pages.
        pageSelection = new int[][] { { 1, cfg.getDocument().getPages().size() } };

        // A DebugDialogModelLogListener is registered only when debug logging is enabled.
        if (log.isDebugEnabled()) {
            addPrintModelListener(new DebugDialogModelLogListener());
        }
    }

    /**
     * Mirrors the configuration's Sides value into the selection flags. Two-sided values are
     * applied only when the service supports them and otherwise leave the current flags unchanged;
     * ONE_SIDED goes through setSingleSidedSelected, which throws IllegalStateException if the
     * service lacks single-sided support. A null side changes nothing.
     */
    private void updatePrintSide() {
        if (cfg != null) {
            final Sides sides = cfg.getPrintSide();
            if (sides != null) {
                if (sides == Sides.ONE_SIDED) {
                    setSingleSidedSelected();
                } else if (sides == Sides.DUPLEX ||
                        sides == Sides.TWO_SIDED_LONG_EDGE) {
                    if (isDuplexSupported()) {
                        setDuplexSelected();
                    }
                } else if (sides == Sides.TUMBLE ||
                        sides == Sides.TWO_SIDED_SHORT_EDGE) {
                    if (isTumbleSupported()) {
                        setTumbleSelected();
                    }
                }
            }
        }
    }

    /**
     * Feeds the currently selected page format back through the private overload, so margins,
     * orientation and media item are re-derived from it, then reports old and new format under
     * PrintMedia.
     */
    public void updatePageFormat() {
        final PageFormat oldPageFormat = getSelectedPageFormat();

        updatePageFormat(oldPageFormat);

        changeSupport.firePrintModelChanged("PrintMedia", oldPageFormat, getSelectedPageFormat());
    }

    /**
     * Derives margins, orientation and a media item from a page format. Right and bottom margins
     * are whatever remains of the paper after the imageable origin and extent; for example, width
     * 612, imageable X 72 and imageable width 468 give 72 before conversion.
     */
    private void updatePageFormat(final PageFormat pf) {
        int orientation = pf.getOrientation();
        Paper paper = pf.getPaper();

        // set marginals
        final double l = paper.getImageableX();
        final double t = paper.getImageableY();
        // All four margins come from the Paper, which reports width and height independent of
        // the orientation.
        final double r =
                paper.getWidth() -
                        paper.getImageableWidth() - paper.getImageableX();
        final double b =
                paper.getHeight() -
                        paper.getImageableHeight() - paper.getImageableY();

        // Margins are kept in millimetres, the same unit as MediaSize.getX(MediaSize.MM) in
        // getSelectedPageFormat.
        this.leftMargin = (float)PrinterUtilities.InchToMM(l);
        this.topMargin = (float)PrinterUtilities.InchToMM(t);
        this.rightMargin = (float)PrinterUtilities.InchToMM(r);
        this.bottomMargin = (float)PrinterUtilities.InchToMM(b);

        this.orientation = orientation;

        // Paper sizes are in 1/72 inch, so dividing by 72 gives inches; findMedia picks the
        // closest standard size, e.g. 595 by 842 points is about 8.26 by 11.69 inches, and ISO A4
        // is used when nothing matches.
        MediaSizeName mediaSizeName =
                MediaSize.findMedia((float)paper.getWidth() / 72, (float)paper.getHeight() / 72, MediaSize.INCH);
        if (mediaSizeName == null) {
            mediaSizeName = MediaSizeName.ISO_A4;
        }

        // The new item is assigned directly, without a check against the available media list and
        // without an event.
        this.selectedPrintMediaItem = new PrintMediaItem(mediaSizeName);
    }

    @Override
    public synchronized void addPrintModelListener(final DialogModelListener l) {
        changeSupport.addPrintModelListener(l);
    }

    @Override
    public void addPrintModelListener(final String propertyName, final DialogModelListener l) {
        changeSupport.addPrintModelListener(propertyName, l);
    }

    @Override
    public synchronized void removePrintModelListener(final DialogModelListener l) {
        changeSupport.removePrintModelListener(l);
    }

    @Override
    public void removePrintModelListener(final String propertyName, final DialogModelListener l) {
        changeSupport.removePrintModelListener(propertyName, l);
    }

    /**
     * Asks the selected service for its default value of a category; null when there is no service
     * item or service. The call can trigger the service lookup through
     * getSelectedPrintServiceItem.
     */
    public Object getDefaultAttributeValue(final Class<? extends Attribute> defaultCategory) {

        PrintMediaItem selPS = getSelectedPrintServiceItem();
        if (selPS != null) {
            final PrintService printService = selPS.getPrintService();
            if (printService != null) {
                return printService.getDefaultAttributeValue(defaultCategory);
            }
        }
        return null;
    }

    /**
     * Selects a service and refreshes everything derived from it. The item must be in the
     * available list, otherwise IllegalArgumentException is thrown, which also happens for null;
     * passing the current item again changes nothing.
     */
    @Override
    public void setSelectedPrintServiceItem(final PrintMediaItem selectedPrintServiceItem) {

        // The list build calls back into this method only after caching the list, so this branch
        // is not re-entered from there.
        if (availablePrintServicesItems == null) {
            getAvailablePrintServiceItems();
        }

        if (availablePrintServicesItems.contains(selectedPrintServiceItem)) {
            final PrintMediaItem oldSelectedPrintServiceItem =
                    this.selectedPrintServiceItem;

            this.selectedPrintServiceItem = selectedPrintServiceItem;

            // Identity comparison, so only a different item instance triggers the refresh.
            if (oldSelectedPrintServiceItem != selectedPrintServiceItem) {

                // store new printer name into the print job configuration
                cfg.setPrintServiceName(selectedPrintServiceItem
                        .getPrintService().getName());

                // Order matters: side support is recomputed before updatePrintSide so a two-sided
                // choice from the configuration is applied only if the new service offers it, and
                // the PrintService event comes last so listeners see the fully updated model.
                updateCopiesSupport();

                updateOrientationSupport();

                updateSidesSupport();
                updatePrintSide();

                updatePrintMedia();

                updateDestinationSupport();

                changeSupport.firePrintModelChanged("PrintService",
                        oldSelectedPrintServiceItem, selectedPrintServiceItem);

            }
        } else {
            throw new IllegalArgumentException(
                    "PrintModelItem is not contained in the list of available print services.");
        }
    }

    @Override
    public PrintMediaItem getSelectedPrintServiceItem() {
        // A null selection means the lookup has not run or found nothing; the lookup selects a
        // service as a side effect.
        if (selectedPrintServiceItem == null) {
            getAvailablePrintServiceItems();
        }
        return selectedPrintServiceItem;
    }

    @Override
    public List<PrintMediaItem> getAvailablePrintServiceItems() {
        // Builds the service list once and selects the initial service; the platform default is
        // matched by name ignoring case, and the first match wins.
        if (availablePrintServicesItems == null) {
            final PrintService defaultPrintService = PrintServiceLookup.lookupDefaultPrintService();
            final List<PrintService> printServices = Arrays.asList(PrintServiceLookup.lookupPrintServices(null, null));
            final List<PrintMediaItem> newAvailablePrintServicesItems = new ArrayList<PrintMediaItem>(printServices.size());

            // An empty result is returned without caching, so the next call repeats the lookup and
            // no service gets selected.
            if (printServices.isEmpty()) {
                if (log.isErrorEnabled()) {
                    log.error("No printers available.");
                }
                return newAvailablePrintServicesItems;
            }

            PrintMediaItem defaultPrintServiceItem = null;

            for (final PrintService printService : printServices) {
                final PrintMediaItem pmi = new PrintMediaItem(printService);
                newAvailablePrintServicesItems.add(pmi);

                if ((defaultPrintService != null) &&
                        (defaultPrintServiceItem == null) &&
                        (printService.getName()
                                .equalsIgnoreCase(defaultPrintService.getName()))) {
                    defaultPrintServiceItem = pmi;
                }
            }

            // Caching before the selection call matters: setSelectedPrintServiceItem checks
            // membership in this list and would otherwise start another lookup.
            availablePrintServicesItems =
                    Collections.unmodifiableList(newAvailablePrintServicesItems);

            setSelectedPrintServiceItem(getPrintMediaItemToSelect(
                    newAvailablePrintServicesItems, defaultPrintServiceItem));
        }

        return availablePrintServicesItems;
    }

    /**
     * Picks the initial service: first the one whose name matches the configuration's service name
     * ignoring case, then the platform default, then the first entry. The list must not be empty,
     * because get(0) would throw; the caller returns early on an empty lookup.
     */
    private PrintMediaItem getPrintMediaItemToSelect(
            List<PrintMediaItem> printMediaItems,
            PrintMediaItem defaultPrintMediaItem) {

        String printServiceName = getCfg().getPrintServiceName();
        if (printServiceName != null && printServiceName.length() > 0) {
            for (PrintMediaItem pms : printMediaItems) {
                if (pms.getPrintService().getName().equalsIgnoreCase(printServiceName)) {
                    return pms;
                }
            }
        }

        if (defaultPrintMediaItem != null) {
            return defaultPrintMediaItem;
        }

        return printMediaItems.get(0);
    }

    @Override
    public String getPrinterLocationAsString() {
        // Each of these status strings falls back to the localized NotAvailable text when the
        // service does not report the attribute.
        final Attribute a = getPrintServiceAttribute(PrinterLocation.class);

        if (a == null) {
            return PrintDialog.BUNDLE.getString("NotAvailable");
        }
        return a.toString();
    }

    @Override
    public String getPrinterStateAsString() {
        final Attribute a =
                getPrintServiceAttribute(PrinterIsAcceptingJobs.class);

        if (a == null) {
            return PrintDialog.BUNDLE.getString("NotAvailable");
        }
        // The attribute text must start with accept, so a value such as not-accepting-jobs, which
        // contains the word later on, maps to NotAcceptingJobs.
        if (a.toString().toLowerCase().indexOf("accept") == 0) {
            return PrintDialog.BUNDLE.getString("AcceptingJobs");
        }
        return PrintDialog.BUNDLE.getString("NotAcceptingJobs");
    }

    @Override
    public String getQueuedJobCountAsString() {
        final Attribute a = getPrintServiceAttribute(QueuedJobCount.class);

        if (a == null) {
            return PrintDialog.BUNDLE.getString("NotAvailable");
        }
        return a.toString();
    }

    /**
     * Reads a category from the selected service's own attribute set; null when there is no
     * service, no set or no such attribute.
     */
    public Attribute getPrintServiceAttribute(final Class<?> category) {
        PrintMediaItem selPS = getSelectedPrintServiceItem();
        if (selPS != null) {
            final PrintService printService = selPS.getPrintService();
            if (printService != null) {
                final PrintServiceAttributeSet set =
                        printService.getAttributes();
                if (set != null) {
                    return set.get(category);
                }
            }
        }

        return null;
    }

    @Override
    public void setPrintDestinationRequested(
            final boolean printDestinationRequested) {
        if (this.printDestinationRequested != printDestinationRequested) {
            this.printDestinationRequested = printDestinationRequested;

            // This runs only on a real change, so the negated new value is the old one.
            changeSupport.firePrintModelChanged("PrintDestinationRequest",
                    !printDestinationRequested, printDestinationRequested);
        }
    }

    @Override
    public boolean isPrintDestinationRequested() {

        return printDestinationRequested;
    }

    /**
     * Returns whatever the service reports for the category with no flavor and no request
     * attributes: an array, a single value or null, and callers handle all three.
     */
    public Object getSupportedAttributeValues(
            final Class<? extends Attribute> category) {

        PrintMediaItem selPS = getSelectedPrintServiceItem();
        if (selPS != null) {
            final PrintService printService = selPS.getPrintService();
            // queried without doc flavor and without attribute set
            if (printService != null) {
                return printService.getSupportedAttributeValues(category, null,
                        null);
            }
        }
        return null;
    }

    /**
     * True when any category the service supports is the requested class or a supertype of it; for
     * example, a service supporting Media answers true for MediaSizeName.
     */
    @Override
    public boolean isAttributeCategorySupported(final Class<? extends Attribute> category) {
        final PrintMediaItem selPS = getSelectedPrintServiceItem();
        if (selPS != null) {
            final PrintService printService = selPS.getPrintService();
            if (printService != null) {
                final Class[] classes =
                        printService.getSupportedAttributeCategories();
                for (int i = 0; (classes != null) && (i < classes.length); i++) {
                    if ((classes[i].isAssignableFrom(category))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public int getCopiesMax() {
        return 99;
    }

    @Override
    public int getCopiesMin() {
        return 1;
    }

    @Override
    public int getCopiesRequested() {
        return numberOfCopies;
    }

    /**
     * Throws when the selected service lacks Copies support; otherwise clamps into [1, 99], e.g. 0
     * becomes 1 and 150 becomes 99, and fires Copies only if the clamped value differs.
     */
    @Override
    public void setCopiesRequested(final int copies) {
        if (!copiesSupported) {
            throw new IllegalStateException(
                    "Copies not supported by current selected print service.");
        }
        int old = numberOfCopies;
        numberOfCopies =
                Math.max(getCopiesMin(), Math.min(copies, getCopiesMax()));
        if (old != numberOfCopies) {

            changeSupport.firePrintModelChanged("Copies", old, numberOfCopies);
        }
    }

    @Override
    public boolean isCopiesSupported() {
        return copiesSupported;
    }

    /**
     * Recomputes copy support for the selected service and fires Copies-Supported only on a
     * change; the requested count itself is kept.
     */
    private void updateCopiesSupport() {
        final boolean old = copiesSupported;
        copiesSupported = isAttributeCategorySupported(Copies.class);
        if (old != copiesSupported) {
            changeSupport.firePrintModelChanged("Copies-Supported", old,
                    copiesSupported);
        }
    }

    /**
     * Same pattern for the Destination category, which controls whether a destination file may be
     * added to the request.
     */
    private void updateDestinationSupport() {
        final boolean old = printDestinationSupported;
        printDestinationSupported =
                isAttributeCategorySupported(Destination.class);
        if (old != printDestinationSupported) {
            changeSupport.firePrintModelChanged("PrintDestination-Supported",
                    old, printDestinationSupported);
        }
    }

    @Override
    public Printer getPrinter() {
        return printer;
    }

    @Override
    public PrintJobConfiguration getCfg() {
        return cfg;
    }

    /**
     * Lets listeners veto submission; any PropertyVetoException from the change support becomes
     * false.
     */
    @Override
    public boolean maySubmit() {
        try {
            changeSupport.fireMaySubmit();
        } catch (PropertyVetoException e) {

            return false;
        }
        return true;
    }

    /**
     * Recomputes which orientations the service offers and fires one event per flag that changed.
     * The stored orientation is left alone, so it can name an unsupported mode, and then
     * isOrientationPortrait and isOrientationLandscape both report false for it.
     */
    private void updateOrientationSupport() {
        final boolean old1 = landscapeSupported;
        final boolean old2 = portraitSupported;
        landscapeSupported = false;
        portraitSupported = false;
        final Object supportedObj =
                getSupportedAttributeValues(OrientationRequested.class);
        OrientationRequested[] supported;
        if ((supportedObj != null) && supportedObj.getClass().isArray()) {
            supported = (OrientationRequested[])supportedObj;
        } else {
            // A single value is wrapped into a one-element array, and a service that reports
            // nothing is treated as portrait only.
            supported = new OrientationRequested[1];
            supported[0] =
                    supportedObj == null ? OrientationRequested.PORTRAIT
                            : (OrientationRequested)supportedObj;
        }

        // Values other than PORTRAIT and LANDSCAPE, such as reverse landscape, set no flag.
        for (final OrientationRequested element : supported) {
            if (element == OrientationRequested.PORTRAIT) {
                portraitSupported = true;
            } else if (element == OrientationRequested.LANDSCAPE) {
                landscapeSupported = true;
            }
        }

        if (old1 != landscapeSupported) {
            changeSupport.firePrintModelChanged("OrientationLandscapeSupport",
                    old1, landscapeSupported);
        }
        if (old2 != portraitSupported) {
            changeSupport.firePrintModelChanged("OrientationPortraitSupport",
                    old2, portraitSupported);
        }
    }

    @Override
    public boolean isOrientationPortraitSupported() {
        return portraitSupported;
    }

    @Override
    public boolean isOrientationLandscapeSupported() {
        return landscapeSupported;
    }

    @Override
    public boolean isOrientationPortrait() {
        // Answers false, whatever the stored value, while the orientation is unsupported.
        if (!isOrientationPortraitSupported()) {
            return false;
        }
        return (orientation == PageFormat.PORTRAIT);
    }

    @Override
    public boolean isOrientationLandscape() {
        if (!isOrientationLandscapeSupported()) {
            return false;
        }
        return (orientation == PageFormat.LANDSCAPE);
    }

    /**
     * Throws unless the service offers landscape; Orientation fires only when the stored value
     * actually changes, and the portrait setter below works the same way.
     */
    @Override
    public void setOrientationLandscape() {
        if (!isOrientationLandscapeSupported()) {
            throw new IllegalStateException(
                    "Orientation Landscape is not supported by selected print service.");
        }
        if (PageFormat.LANDSCAPE != orientation) {
            int old = orientation;
            orientation = PageFormat.LANDSCAPE;

            changeSupport.firePrintModelChanged("Orientation", old,
                    PageFormat.LANDSCAPE);
        }
    }

    @Override
    public void setOrientationPortait() {
        if (!isOrientationPortraitSupported()) {
            throw new IllegalStateException(
                    "Orientation Portrait is not supported by selected print service.");
        }
        if (PageFormat.PORTRAIT != orientation) {
            final int old = orientation;
            orientation = PageFormat.PORTRAIT;

            changeSupport.firePrintModelChanged("Orientation", old,
                    PageFormat.PORTRAIT);
        }
    }

    /**
     * Builds a fresh page format from the model's media, orientation and margins; nothing is
     * cached, so each call reflects the current state.
     */
    @Override
    public PageFormat getSelectedPageFormat() {
        PageFormat pf = new PageFormat();

        PrintMediaItem selPMI = getSelectedPrintMedia();
        MediaSizeName selPMSN =
                selPMI != null ? selPMI.getMediaSizeName()
                        : MediaSizeName.ISO_A4;

        // Landscape is chosen whenever portrait is not reported, which includes the case where
        // portrait is unsupported.
        pf.setOrientation(isOrientationPortrait() ? PageFormat.PORTRAIT
                : PageFormat.LANDSCAPE);

        Paper paper = pf.getPaper();
        // set paper size
        float width = MediaSize.getMediaSizeForName(selPMSN).getX(MediaSize.INCH) * 72f;
        float height =
                MediaSize.getMediaSizeForName(selPMSN).getY(MediaSize.INCH) * 72f;

        paper.setSize(width, height);
        // set marginals
        final float l = leftMargin;
        final float t = topMargin;
        // Imageable extent is the media size in millimetres minus both opposite margins, e.g. 210
        // minus 10 and 15 gives 185 for an A4 width.
        float w =
                MediaSize.getMediaSizeForName(selPMSN).getX(MediaSize.MM) - l
                        - rightMargin;
        float h =
                MediaSize.getMediaSizeForName(selPMSN).getY(MediaSize.MM) - t
                        - bottomMargin;
        paper.setImageableArea(PrinterUtilities.MMToInch(l), PrinterUtilities.MMToInch(t),
                PrinterUtilities.MMToInch(w), PrinterUtilities.MMToInch(h));

        pf.setPaper(paper);
        return pf;
    }

    @Override
    public boolean isDuplexSelected() {
        // Each side query reports false while its mode is unsupported, whatever the stored flag
        // says.
        if (!isDuplexSupported()) {
            return false;
        }
        return duplexSelected;
    }

    @Override
    public boolean isDuplexSupported() {
        return duplexSupported;
    }

    /**
     * Selecting a side mode writes it into the job configuration first, then sets its flag and
     * clears the other two. The Sides event carries null for both values, so listeners must query
     * the model for the new state.
     */
    @Override
    public void setDuplexSelected() {
        if (!isDuplexSupported()) {
            throw new IllegalStateException(
                    "Duplex not supported by current selected print service.");
        }
        if (!duplexSelected) {
            // Sets print side in the print job configuration
            cfg.setPrintSide(Sides.DUPLEX);
            duplexSelected = true;
            tumbleSelected = false;
            singleSidedSelected = false;

            changeSupport.firePrintModelChanged("Sides", null, null);
        }
    }

    @Override
    public void setSingleSidedSelected() {
        if (!isSingleSidedSupported()) {
            throw new IllegalStateException(
                    "Single sides not supported by current selected print service.");
        }

        if (!singleSidedSelected) {
            // Sets print side in the print job configuration
            cfg.setPrintSide(Sides.ONE_SIDED);
            singleSidedSelected = true;
            duplexSelected = false;
            tumbleSelected = false;

            changeSupport.firePrintModelChanged("Sides", null, null);
        }
    }

    @Override
    public boolean isSingleSidedSelected() {
        if (!isSingleSidedSupported()) {
            return false;
        }
        return singleSidedSelected;
    }

    @Override
    public boolean isSingleSidedSupported() {
        return singleSidedSupported;
    }

    @Override
    public void setTumbleSelected() {
        if (!isTumbleSupported()) {
            throw new IllegalStateException(
                    "Tumble not supported by current selected print service.");
        }
        if (!tumbleSelected) {
            // Sets print side in the print job configuration
            cfg.setPrintSide(Sides.TUMBLE);
            tumbleSelected = true;
            duplexSelected = false;
            singleSidedSelected = false;

            changeSupport.firePrintModelChanged("Sides", null, null);
        }
    }

    @Override
    public boolean isTumbleSelected() {
        if (!isTumbleSupported()) {
            return false;
        }
        return tumbleSelected;
    }

    @Override
    public boolean isTumbleSupported() {
        return tumbleSupported;
    }

    /**
     * Recomputes single, duplex and tumble support from the selected service. A null answer counts
     * as single-sided only and a single value is wrapped, and only ONE_SIDED, DUPLEX and TUMBLE
     * entries set a flag. When a selected two-sided mode loses support, the selection falls back
     * to single-sided, which throws IllegalStateException if single-sided is unsupported as well.
     */
    public void updateSidesSupport() {
        final boolean old1 = singleSidedSupported;
        final boolean old2 = duplexSupported;
        final boolean old3 = tumbleSupported;
        singleSidedSupported = false;
        duplexSupported = false;
        tumbleSupported = false;
        final Object supportedObj =
                getSupportedAttributeValues(Sides.class);

        Sides[] supported;
        if ((supportedObj != null) && supportedObj.getClass().isArray()) {
            supported = (Sides[])supportedObj;
        } else {
            supported = new Sides[1];
            supported[0] =
                    supportedObj == null ? Sides.ONE_SIDED
                            : (Sides)supportedObj;
        }

        getDefaultAttributeValue(Sides.class);

        for (final Sides element : supported) {
            if (element == Sides.ONE_SIDED) {
                singleSidedSupported = true;
            } else if (element == Sides.DUPLEX) {
                duplexSupported = true;
            } else if (element == Sides.TUMBLE) {
                tumbleSupported = true;
            }
        }

        if (old1 != singleSidedSupported) {
            changeSupport.firePrintModelChanged("SingleSideSupport", old1,
                    singleSidedSupported);
        }
        if (old2 != duplexSupported) {
            changeSupport.firePrintModelChanged("DuplexSideSupport", old2,
                    duplexSupported);
            if (duplexSelected && !duplexSupported) {
                setSingleSidedSelected();
            }
        }
        if (old3 != tumbleSupported) {
            changeSupport.firePrintModelChanged("TumbleSideSupport", old3,
                    tumbleSupported);
            if (tumbleSelected && !tumbleSupported) {
                setSingleSidedSelected();
            }
        }
    }

    /**
     * Selects a media item from the available list, building the list first if needed; items
     * outside it raise IllegalArgumentException, and PrintMedia fires only for a different
     * instance.
     */
    @Override
    public void setSelectedPrintMedia(final PrintMediaItem selectedPrintMediaItem) {
        if (availablePrintMediaItems == null) {
            updatePrintMedia();
        }

        if (availablePrintMediaItems.contains(selectedPrintMediaItem)) {
            final PrintMediaItem oldSelectedPrintMediaItem =
                    this.selectedPrintMediaItem;

            this.selectedPrintMediaItem = selectedPrintMediaItem;

            if (oldSelectedPrintMediaItem != selectedPrintMediaItem) {
                changeSupport.firePrintModelChanged("PrintMedia",
                        oldSelectedPrintMediaItem, selectedPrintMediaItem);
            }
        } else {
            throw new IllegalArgumentException(
                    "PrintModelItem is not contained in the list of available print medias.");
        }
    }

    @Override
    public PrintMediaItem getSelectedPrintMedia() {
        // A null selection triggers a full media rebuild, which also picks a default.
        if (selectedPrintMediaItem == null) {
            updatePrintMedia();
        }
        return selectedPrintMediaItem;
    }

    @Override
    public boolean isMediaValid() {
        return mediaValid;
    }

    /**
     * Discards the media cache, rebuilds it for the selected service and reports under PrintMedia,
     * passing the previous item even when the same size was picked again.
     */
    private void updatePrintMedia() {
        PrintMediaItem old = selectedPrintMediaItem;
        availablePrintMediaItems = null;
        getAvailablePrintMedia();

        changeSupport.firePrintModelChanged("PrintMedia", old, selectedPrintMediaItem);
    }

    @Override
    public List<PrintMediaItem> getAvailablePrintMedia() {
        // Rebuilds only after a cache reset and then selects media in the new list.
        if (availablePrintMediaItems == null) {
            final PrintMediaItem selPMIBefore = selectedPrintMediaItem;
            // The selection is cleared so the reselection below starts from nothing; the previous
            // item is kept so the same size can be restored.
            selectedPrintMediaItem = null;
            final boolean before = mediaValid;
            mediaValid = true;
            // Requires a selected service and throws IllegalStateException otherwise.
            final PrintMediaItem selPS = getSelectedPrintServiceItem();
            if (selPS == null) {
                throw new IllegalStateException("No service selected.");
            }
            final PrintService ps = selPS.getPrintService();
            List<PrintMediaItem> list = new ArrayList<PrintMediaItem>();
            Object medias = null;
            try {
                medias = ps.getSupportedAttributeValues(Media.class, null, null);

            } catch (final NullPointerException e) {
                // treated like a service without supported media
            }

            // Only MediaSizeName values are kept, whether the service reports an array or a single
            // value; trays and other Media kinds are dropped.
            if (medias != null) {
                if (medias.getClass().isArray()) {
                    for (Object m : (Object[])medias) {
                        if (m instanceof MediaSizeName) {
                            PrintMediaItem pmi = new PrintMediaItem(m);
                            list.add(pmi);
                        }
                    }
                } else if (medias instanceof MediaSizeName) {
                    PrintMediaItem pmi = new PrintMediaItem(medias);
                    list.add(pmi);
                }
            }
            // No usable size marks the media as invalid and offers the default size list instead.
            if (list.isEmpty()) {
                mediaValid = false;
                for (MediaSizeName name : PrinterUtilities.MEDIASIZE_DEFAULTS) {
                    list.add(new PrintMediaItem(name));
                }
            }
            availablePrintMediaItems = Collections.unmodifiableList(list);

            // The size to restore is the previous selection's size, or ISO A4 when there was none.
            MediaSizeName rememberedMediaSize = selPMIBefore != null && selPMIBefore.getMediaSizeName() != null ? selPMIBefore.getMediaSizeName() : MediaSizeName.ISO_A4;

            for (final PrintMediaItem pmi : availablePrintMediaItems) {
                if (rememberedMediaSize.equals(pmi.getMediaSizeName())) {
                    selectedPrintMediaItem = pmi;
                    break;
                }
            }

            // When that size is not offered, the first entry is selected through
            // setSelectedPrintMedia, which fires PrintMedia; the list is cached already, so that
            // call does not rebuild it.
            if (selectedPrintMediaItem == null && availablePrintMediaItems.size() > 0) {
                setSelectedPrintMedia(availablePrintMediaItems.get(0));
            }

            // PrintMedia-Problem fires only when validity flipped during this rebuild.
            if (before != mediaValid) {

                changeSupport.firePrintModelChanged("PrintMedia-Problem", before, mediaValid);
            }
        }
        return availablePrintMediaItems;
    }

    /**
     * Negative margins are stored as zero; none of the margin setters fires an event.
     */
    @Override
    public void setPrintMarginBottom(final float f) {

        this.bottomMargin = Math.max(0, f);
    }

    @Override
    public void setPrintMarginLeft(final float f) {

        this.leftMargin = Math.max(0, f);
    }

    @Override
    public void setPrintMarginRight(final float f) {

        this.rightMargin = Math.max(0, f);
    }

    @Override
    public void setPrintMarginTop(final float f) {

        this.topMargin = Math.max(0, f);
    }

    @Override
    public float getPrintMarginBottom() {

        return bottomMargin;
    }

    @Override
    public float getPrintMarginLeft() {

        return leftMargin;
    }

    @Override
    public float getPrintMarginRight() {

        return rightMargin;
    }

    @Override
    public float getPrintMarginTop() {

        return topMargin;
    }

    @Override
    public boolean isFitEnabled() {

        return doFitOnPrint;
    }

    /**
     * Switching fit off clears all three fit options in the configuration; switching it on passes
     * the configuration's present values back in, so each setter fires only where its value
     * changes. Fit-Enabled fires last, and its negated new value is the old one because this
     * branch runs only on a change.
     */
    @Override
    public void setFitEnabled(final boolean doFitOnPrint) {
        if (this.doFitOnPrint != doFitOnPrint) {
            this.doFitOnPrint = doFitOnPrint;

            if (!doFitOnPrint) {

                setFitEnlargeSelected(doFitOnPrint);

                setFitShrinkSelected(doFitOnPrint);

                setFitRotateSelected(doFitOnPrint);
            } else {
                setFitEnlargeSelected(cfg.isEnlargePageToPaper());

                setFitShrinkSelected(cfg.isShrinkPageToPaper());

                setFitRotateSelected(cfg.isRotateToFit());
            }

            changeSupport.firePrintModelChanged("Fit-Enabled", !this.doFitOnPrint, this.doFitOnPrint);
        }
    }

    /**
     * Writes the option straight into the job configuration and fires only on a change; the rotate
     * and shrink setters below follow the same pattern.
     */
    @Override
    public void setFitEnlargeSelected(final boolean doEnlarge) {
        if (cfg.isEnlargePageToPaper() != doEnlarge) {
            cfg.setEnlargePageToPaper(doEnlarge);

            changeSupport.firePrintModelChanged("Fit-Enlarge", !doEnlarge, doEnlarge);
        }
    }

    @Override
    public void setFitRotateSelected(final boolean doRotate) {
        if (cfg.isRotateToFit() != doRotate) {

            cfg.setRotateToFit(doRotate);

            changeSupport.firePrintModelChanged("Fit-Rotate", !doRotate, doRotate);
        }
    }

    @Override
    public void setFitShrinkSelected(final boolean doShrink) {
        if (cfg.isShrinkPageToPaper() != doShrink) {

            cfg.setShrinkPageToPaper(doShrink);

            changeSupport.firePrintModelChanged("Fit-Shrink", !doShrink, doShrink);
        }
    }

    /**
     * Switches the configuration's output reference base to page format and fires with PAPER as
     * the old value; the paper setter below mirrors this with the values swapped.
     */
    @Override
    public void setAdjustReferenceBasePageFormat() {
        if (printer.getPrintJobConfiguration().getOutputReferenceBase() != OutputReferenceBase.PAGEFORMAT) {
            this.printer.getPrintJobConfiguration().setReferenceBase(
                    OutputReferenceBase.PAGEFORMAT);

            changeSupport.firePrintModelChanged("AdjustReferenceBase",
                    OutputReferenceBase.PAPER, OutputReferenceBase.PAGEFORMAT);
        }
    }

    @Override
    public void setAdjustReferenceBasePaper() {
        if (printer.getPrintJobConfiguration().getOutputReferenceBase() != OutputReferenceBase.PAPER) {
            this.printer.getPrintJobConfiguration().setReferenceBase(
                    OutputReferenceBase.PAPER);

            changeSupport.firePrintModelChanged("AdjustReferenceBase",
                    OutputReferenceBase.PAGEFORMAT, OutputReferenceBase.PAPER);
        }
    }

    @Override
    public boolean isAdjustReferenceBasePageFormat() {
        return this.printer.getPrintJobConfiguration().getOutputReferenceBase() == OutputReferenceBase.PAGEFORMAT;
    }

    @Override
    public boolean isAdjustReferenceBasePaper() {
        return this.printer.getPrintJobConfiguration().getOutputReferenceBase() == OutputReferenceBase.PAPER;
    }

    /**
     * The old layers are read before the configuration changes, and the event carries an
     * unmodifiable view of the given collection. A null collection reaches the configuration first
     * and then makes Collections.unmodifiableCollection throw NullPointerException.
     */
    @Override
    public void setPrintElements(final Collection<DocumentLayer> layers) {
        final Collection<DocumentLayer> oldLayers =
                printer.getPrintJobConfiguration().getLayersToPrint();

        printer.getPrintJobConfiguration().setLayersToPrint(layers);

        changeSupport.firePrintModelChanged("PrintElement-SelectedLayers",
                oldLayers, Collections.unmodifiableCollection(layers));

    }

    @Override
    public Collection<DocumentLayer> getPrintElements() {
        return printer.getPrintJobConfiguration().getLayersToPrint();
    }

    /**
     * Counts pages of the filtered document, so filters such as the page selection reduce it,
     * whereas getTotalPageCount counts the unfiltered source.
     */
    @Override
    public int getSelectedPageCount() {
        return cfg.getDocument().getPages().size();
    }

    @Override
    public int getTotalPageCount() {
        return cfg.getDocument().getSource().getPages().size();
    }

    /**
     * Returns the live set, creating it on first use; attributes added to it become the base of
     * each later getSelectedPrintRequestAttributeSet result.
     */
    public HashPrintRequestAttributeSet getCustomizedAdditionalPrintRequestAttributes() {
        if (additionalPrintRequestAttributes == null) {
            additionalPrintRequestAttributes = new HashPrintRequestAttributeSet();
        }

        return additionalPrintRequestAttributes;
    }

    /**
     * Assembles the job's request attributes from a copy of the additional attributes plus the
     * model's choices, so later additions here leave the caller's set untouched. Options are added
     * only where the service supports them: copies above one, and a destination only when
     * requested and set.
     */
    @Override
    public synchronized PrintRequestAttributeSet getSelectedPrintRequestAttributeSet() {
        final PrintRequestAttributeSet attrs =
                additionalPrintRequestAttributes == null ? new HashPrintRequestAttributeSet()
                        : new HashPrintRequestAttributeSet(
                                additionalPrintRequestAttributes);

        File destination;
        if (isPrintDestinationSupported() && isPrintDestinationRequested()) {
            destination = getPrintDestination();
            if (destination != null) {
                attrs.add(new Destination(destination.toURI()));
            }
        }

        if (isCopiesSupported() && (numberOfCopies > 1)) {
            attrs.add(new Copies(numberOfCopies));
        }

        // Portrait is never added; landscape is added whenever it is supported and portrait is not
        // in effect.
        if (isOrientationLandscapeSupported() && !isOrientationPortrait()) {
            attrs.add(OrientationRequested.LANDSCAPE);
        }

        // At most one side mode is added, checked in the order single, duplex, tumble.
        if (isSingleSidedSupported() && isSingleSidedSelected()) {
            attrs.add(Sides.ONE_SIDED);
        } else if (isDuplexSupported() && isDuplexSelected()) {
            attrs.add(Sides.DUPLEX);
        } else if (isTumbleSupported() && isTumbleSelected()) {
            attrs.add(Sides.TUMBLE);
        }

        PrintMediaItem selPMI = getSelectedPrintMedia();
        MediaSizeName selPMSN =
                selPMI != null ? selPMI.getMediaSizeName()
                        : MediaSizeName.ISO_A4;

        if (selPMSN != null) {
            // MediaTray and MediaSizeName share the Media category, and a set holds one value per
            // category, so adding the size would replace a tray taken from the additional
            // attributes.
            Attribute a = attrs.get(Media.class);
            if (a != null && a instanceof MediaTray) {
                // existing and valid tray selection
                // do not add MediaSizeName to set
            } else {
                attrs.add(selPMSN);
            }
            MediaSize ms = MediaSize.getMediaSizeForName(selPMSN);
            try {
                final float l = leftMargin;
                final float t = topMargin;
                // Same media-minus-margins arithmetic as getSelectedPageFormat, e.g. A4 at 210 by
                // 297 mm with 10 mm on every side gives 190 by 277 at origin 10, 10.
                float w = ms.getX(MediaSize.MM) - l - rightMargin;
                float h =
                        ms.getY(MediaSize.MM) - t
                                - bottomMargin;
                MediaPrintableArea mpa =
                        new MediaPrintableArea(l, t, w, h, MediaPrintableArea.MM);
                attrs.add(mpa);
            } catch (IllegalArgumentException e) {

                // MediaPrintableArea rejects values such as a negative extent from margins wider
                // than the media; the area is then left out and the rest of the set is still
                // returned.
                e.printStackTrace();
            }
        }

        return attrs;
    }

    @Override
    public boolean isSelectedCurrentPage() {
        return useCurrentPage;
    }

    @Override
    public boolean isSelectedAllPages() {
        return !usePageSelection && !useCurrentPage;
    }

    @Override
    public boolean isSelectedCustomPages() {
        return usePageSelection;
    }

    /**
     * Switches to printing only the current page: the zero-based current page index becomes a
     * one-page range, e.g. index 4 gives {{5}}, which is pushed to the document before the three
     * selection events fire.
     */
    @Override
    public void setSelectedCurrentPage() {
        final boolean old = useCurrentPage;
        usePageSelection = false;
        useCurrentPage = true;

        if (old != useCurrentPage) {

            propagateCustomSelectionToPrinter(new int[][] { { cfg.getCurrentPageIndex() + 1 } });

            changeSupport.firePrintModelChanged("Selection-Current", false, true);

            changeSupport.firePrintModelChanged("Selection-AllPages", !false, false);

            changeSupport.firePrintModelChanged("Selection-Custom", !false, false);
        }
    }

    @Override
    public void setSelectedPagesAll() {
        final boolean old = usePageSelection || useCurrentPage;
        usePageSelection = false;
        useCurrentPage = false;

        // old is true when either mode was on and usePageSelection is now false, so this block
        // runs exactly when leaving current-page or custom mode, removing the selection from the
        // document.
        if (old != usePageSelection) {
            propagateCustomSelectionToPrinter((int[][])null);

            changeSupport.firePrintModelChanged("Selection-Current", !false, false);

            changeSupport.firePrintModelChanged("Selection-AllPages", old, usePageSelection);

            changeSupport.firePrintModelChanged("Selection-Custom", !old, !usePageSelection && !useCurrentPage);
        }
    }

    /**
     * Switches to the stored custom ranges and pushes them to the document; nothing happens when
     * custom mode is already on.
     */
    @Override
    public void setSelectedPagesCustom() {
        final boolean old = usePageSelection;
        usePageSelection = true;
        useCurrentPage = false;

        if (old != usePageSelection) {

            propagateCustomSelectionToPrinter(pageSelection);

            changeSupport.firePrintModelChanged("Selection-Current", !false, false);

            changeSupport.firePrintModelChanged("Selection-AllPages", old, usePageSelection);

            changeSupport.firePrintModelChanged("Selection-Custom", !old, !usePageSelection);
        }
    }

    /**
     * Stores the given array itself, which getCustomPageSelection then returns; null or empty
     * resets to one range over all source pages, e.g. {{1, 20}} for twenty pages. The ranges reach
     * the document only while custom mode is active.
     */
    @Override
    public void setCustomPageSelection(final int[][] ranges) {
        if ((ranges == null) || (ranges.length == 0)) {
            pageSelection = new int[][] { { 1, cfg.getDocument().getSource().getPages().size() } };
        } else {
            pageSelection = ranges;
        }

        if (isSelectedCustomPages()) {
            propagateCustomSelectionToPrinter(pageSelection);
        }
    }

    /**
     * Publishes a page selection to the filtered document: ranges go under the
     * print_page_selection property, or the property is removed for null, and a
     * PageSelectionFilter on the document is updated when one is present. The media list is
     * rebuilt afterwards, firing PrintMedia.
     */
    private void propagateCustomSelectionToPrinter(final int[][] ranges) {
        final FilteredDocument fd = getCfg().getDocument();
        final PageSelectionFilter s = fd.getFilterFromClass(PageSelectionFilter.class);

        if (ranges != null) {
            fd.getProperties().put("print_page_selection", ranges);
        } else {
            fd.getProperties().remove("print_page_selection");
        }

        if (s != null) {
            s.setPageSelection(ranges);
        }

        updatePrintMedia();
    }

    @Override
    public int[][] getCustomPageSelection() {

        return pageSelection;
    }

    @Override
    public boolean isPrintDestinationSupported() {

        return printDestinationSupported;
    }

    @Override
    public File getPrintDestination() {

        return printDestination;
    }

    @Override
    public void setPrintDestination(final File newPrintDestination) {
        // True only when the two destinations differ, with null treated as a value: null to a
        // file, a file to null, or one file to another all fire, while two nulls do not.
        if (((newPrintDestination != null) && (!newPrintDestination
                .equals(printDestination)))
                || ((printDestination != null) && (!printDestination
                        .equals(newPrintDestination)))) {
            File oldPrintDestination = printDestination;

            printDestination = newPrintDestination;

            changeSupport.firePrintModelChanged("Destination", oldPrintDestination, newPrintDestination);
        }
    }
}
