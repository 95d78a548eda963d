/*
 * Keeps printing defaults and registries as static state. Preference-backed accessors read and
 * write the fit mode, the printed elements, the output reference base and a default page format.
 * Three static blocks run top to bottom: the first registers the built-in layers, the second
 * builds the all-layers default selection, and the third creates the selection registry and fills
 * it with that default first. A bounded history of recently chosen print service names sits behind
 * a lock on its single instance.
 */
package com.belsatro.jadice.printer;

import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.Unit;
import com.belsatro.util.preferences.PreferenceStore;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class PrintEnvironment {
	public static final String PRINT_ALL = "PrintAll";
	public static final String PRINT_ONLY_DOCUMENT = "PrintOnlyDocument";
	public static final String PRINT_ONLY_ANNOTATIONS = "PrintOnlyAnnotations";
	
	public static final String PRINT_ORIG_SIZE = "OrigSizePrint";
	public static final String PRINT_SHRINK_FIT = "ShrinkPrint";
	public static final String PRINT_ENLARGE_FIT = "EnlargePrint";
	public static final String PRINT_FIT = "FitPrint";
	
	static final String KEY_DEFAULT_PRINT_ADJUSTING = "jadice.viewer.printer.commands.DefaultPrintAdjusting";
	static final String KEY_DEFAULT_PRINT_ELEMENTS = "jadice.viewer.printer.commands.DefaultPrintMode";
	static final String KEY_DEFAULT_REFERENCE_BASE = "jadice.viewer.printer.commands.DefaultReferenceBase";	
	static final String KEY_PAGE_FORMAT_ORIENTATION = "jadice.viewer.printer-page-format-orientation";
	static final String KEY_PAGE_FORMAT_BORDER_Y_BOTTOM = "jadice.viewer.printer-page-format-border-y-bottom";
	static final String KEY_PAGE_FORMAT_BORDER_Y_TOP = "jadice.viewer.printer-page-format-border-y-top";
	static final String KEY_PAGE_FORMAT_BORDER_X_RIGHT = "jadice.viewer.printer-page-format-border-x-right";
	static final String KEY_PAGE_FORMAT_BORDER_X_LEFT = "jadice.viewer.printer-page-format-border-x-left";
	static final String KEY_PAGE_FORMAT_SIZE_Y = "jadice.viewer.printer-page-format-size-y";
	static final String KEY_PAGE_FORMAT_SIZE_X = "jadice.viewer.printer-page-format-size-x";
	
	public static void setDefaultAdjusting(PreferenceStore store, String adjustingCmd) {
		store.putPreference(KEY_DEFAULT_PRINT_ADJUSTING, adjustingCmd);
	}
	
	/**
	 * An absent preference counts as PRINT_FIT, and PRINT_FIT counts as both enlarge and shrink.
	 * So with nothing stored, isEnlargeToPaper and isShrinkToPaper both return true and
	 * isOriginalSize returns false. These fit-mode comparisons ignore case.
	 */
	public static boolean isEnlargeToPaper(PreferenceStore store) {
		String adjustingCmd = store.getPreferenceAsString(KEY_DEFAULT_PRINT_ADJUSTING, PRINT_FIT);		
		return PRINT_ENLARGE_FIT.equalsIgnoreCase(adjustingCmd) || PRINT_FIT.equalsIgnoreCase(adjustingCmd);
	}
	
	public static boolean isOriginalSize(PreferenceStore store) {
		String adjustingCmd = store.getPreferenceAsString(KEY_DEFAULT_PRINT_ADJUSTING, PRINT_FIT);		
		return PRINT_ORIG_SIZE.equalsIgnoreCase(adjustingCmd);
	}
	
	public static boolean isShrinkToPaper(PreferenceStore store) {
		String adjustingCmd = store.getPreferenceAsString(KEY_DEFAULT_PRINT_ADJUSTING, PRINT_FIT);		
		return PRINT_SHRINK_FIT.equalsIgnoreCase(adjustingCmd) || PRINT_FIT.equalsIgnoreCase(adjustingCmd);
	}
	
	public static String getDefaultPrintElement(PreferenceStore store)
	{
		return store.getPreferenceAsString(KEY_DEFAULT_PRINT_ELEMENTS, PRINT_ALL);		
	}
	
	public static void setDefaultPrintElement(PreferenceStore store, String printElement) {
		store.putPreference(KEY_DEFAULT_PRINT_ELEMENTS, printElement);
	}
	
	/**
	 * Unlike the fit-mode checks, these use equals, so the stored value must match in case.
	 * PRINT_ALL enables both annotation and document printing.
	 */
	public static boolean isAnnotationPrintEnabled(PreferenceStore store) {
		String printAction = getDefaultPrintElement(store);
		return PrintEnvironment.PRINT_ONLY_ANNOTATIONS.equals(printAction) || PrintEnvironment.PRINT_ALL.equals(printAction);
	}
	
	public static boolean isDocumentPrintEnabled(PreferenceStore store) {
		String printAction = getDefaultPrintElement(store);
		return PrintEnvironment.PRINT_ONLY_DOCUMENT.equals(printAction) || PrintEnvironment.PRINT_ALL.equals(printAction);
	}
	
	/**
	 * registerLayer keeps out entries equal to ones already present, and getRegisteredLayers hands
	 * out this live list itself.
	 */
	private static final List<DocumentLayer> registeredLayers = new LinkedList<DocumentLayer>();
	
	private static LayerSelection defaultLayerSelection;

	private static final Collection<LayerSelection> registeredLayerSelections;
	
	static {
		// The registration order here is the order in which getRegisteredLayers returns the
		// layers.
		registerLayer(DocumentLayer.DEFAULT);
		registerLayer(DocumentLayer.BACKGROUND);
		registerLayer(DocumentLayer.EMBEDDED_ANNOTATIONS);
		registerLayer(DocumentLayer.ANNOTATIONS);
		registerLayer(DocumentLayer.FORM);
		
		registerLayer(PrintDecorations.PREDECORATION);
		registerLayer(PrintDecorations.POSTDECORATION);
	}
	
	static {
		// The default selection holds all seven registered layers, and the next block registers it
		// first.
		defaultLayerSelection = new LayerSelection(
				"Elements.All",
				DocumentLayer.BACKGROUND,
				DocumentLayer.DEFAULT,
				DocumentLayer.EMBEDDED_ANNOTATIONS,
				DocumentLayer.ANNOTATIONS,
				DocumentLayer.FORM,
				PrintDecorations.PREDECORATION,
				PrintDecorations.POSTDECORATION
				);
	}
	
	static {
		// The collection must exist before any registerLayerSelection call. Static blocks run in
		// textual order, so calling that method from an earlier block would find the field still
		// null.
		registeredLayerSelections = new LinkedList<LayerSelection>();
		
		registerLayerSelection(defaultLayerSelection);
		
		registerLayerSelection(new LayerSelection(
			"Elements.Document",				
			DocumentLayer.DEFAULT
		));
		
		registerLayerSelection(new LayerSelection(
				"Elements.DocumentAndEmbeddedAnnos",
				DocumentLayer.DEFAULT,
				DocumentLayer.EMBEDDED_ANNOTATIONS
			));
		
		registerLayerSelection(new LayerSelection(
			"Elements.DocumentAndAnnos",
			DocumentLayer.DEFAULT,
			DocumentLayer.ANNOTATIONS
		));
		
		registerLayerSelection(new LayerSelection(
			"Elements.Annos",
			DocumentLayer.ANNOTATIONS
		));
	}	
	
	public static List<DocumentLayer> getRegisteredLayers()
	{
		return registeredLayers;
	}
	
	public static void registerLayer(DocumentLayer layer)
	{
		if (registeredLayers.contains(layer)==false)
			registeredLayers.add(layer);
	}
		
	public static void setDefaultLayerSelection(LayerSelection layerCollection) {
		if (layerCollection==null)
			throw(new IllegalArgumentException("layerCollection must not be null"));
		
		// Registering here keeps the default selection always among the registered selections.
		if (registeredLayerSelections.contains(layerCollection)==false)
			registerLayerSelection(layerCollection);
		
		defaultLayerSelection = layerCollection;
	}
	
	public static LayerSelection getDefaultLayerSelection() {
		return defaultLayerSelection;
	}
	
	public static void registerLayerSelection(LayerSelection layerCollection) {
		if (layerCollection==null)
			throw(new IllegalArgumentException("layerCollection must not be null"));
		
		// There is no contains check here, so registering the same selection twice leaves two
		// entries.
		registeredLayerSelections.add(layerCollection);
	}

	public static Collection<LayerSelection> getRegisteredLayerSelections() {
		return registeredLayerSelections;
	}
	
	/**
	 * Each layer of a selection scores +1 if it is in the request and -1 if not; requested layers
	 * missing from a selection are not counted. A request of {DEFAULT, ANNOTATIONS} scores
	 * Elements.All -3, Elements.Document 1, Elements.DocumentAndEmbeddedAnnos 0,
	 * Elements.DocumentAndAnnos 2 and Elements.Annos 1, so Elements.DocumentAndAnnos wins.
	 */
	public static LayerSelection findMatchingLayerSelection(Collection<DocumentLayer> layerCollection) {
		LayerSelection matchingLayerCollection = null;
		int matchScore = Integer.MIN_VALUE;
		for (LayerSelection lc : registeredLayerSelections) {
			int score = 0;
			for (DocumentLayer layer : lc.getLayers())
				if (layerCollection.contains(layer))
					score++;
				else
					score--;
			// The strict comparison keeps the earliest registered selection on ties. An empty
			// request scores Elements.Document and Elements.Annos at -1 each, and
			// Elements.Document wins. Starting from MIN_VALUE means null comes back only if
			// nothing is registered.
			if (score > matchScore)
			{
				matchScore = score;
				matchingLayerCollection = lc;
			}				
		}
		return matchingLayerCollection;
	}
	
	public static OutputReferenceBase getOutputReferenceBase(PreferenceStore store)
	{
		String ref = store.getPreferenceAsString(KEY_DEFAULT_REFERENCE_BASE,
				OutputReferenceBase.PAGEFORMAT.getIdentifier());
		// Any stored value other than the PAGEFORMAT identifier (compared ignoring case) maps to
		// PAPER, including unknown strings.
		if(OutputReferenceBase.PAGEFORMAT.getIdentifier().equalsIgnoreCase(ref)) //$NON-NLS-1$
			return OutputReferenceBase.PAGEFORMAT;
		else
			return OutputReferenceBase.PAPER;
	}
	
	public static void setDefaultOutputReferenceBase(PreferenceStore store, OutputReferenceBase outputReferenceBase) {	
		store.putPreference(KEY_DEFAULT_REFERENCE_BASE, outputReferenceBase.getIdentifier());
	}
	
	/**
	 * Create a default PageFormat from the values in the given preference store.
	 */
	public static PageFormat createDefaultPageFormat(PreferenceStore store) {
		// Sizes and borders are stored as whole millimetres and converted to points. The defaults
		// are 210 by 297 with 7 on each side.
		Unit source = Unit.Millimeter;
		Unit target = Unit.Point;
		
		double pagew = source.convertTo(target, store.getPreferenceAsInt(KEY_PAGE_FORMAT_SIZE_X, 210)); // ISO A4
		double pageh = source.convertTo(target, store.getPreferenceAsInt(KEY_PAGE_FORMAT_SIZE_Y, 297)); // ISO A4
		
		double boundsx = source.convertTo(target, store.getPreferenceAsInt(KEY_PAGE_FORMAT_BORDER_X_LEFT, 7)); 
		double boundsxmax = source.convertTo(target, store.getPreferenceAsInt(KEY_PAGE_FORMAT_BORDER_X_RIGHT, 7));
		double boundsy = source.convertTo(target, store.getPreferenceAsInt(KEY_PAGE_FORMAT_BORDER_Y_TOP, 7));
		double boundsymax = source.convertTo(target, store.getPreferenceAsInt(KEY_PAGE_FORMAT_BORDER_Y_BOTTOM, 7));
		
		// The imageable area is the page minus the borders on both sides. It starts at the left
		// and top borders.
		double boundsw = pagew - boundsx - boundsxmax;
		double boundsh = pageh - boundsy - boundsymax;
		
		// The orientation is read as an int, held as a double, and cast back when applied.
		double orientation = store.getPreferenceAsInt(KEY_PAGE_FORMAT_ORIENTATION, PageFormat.PORTRAIT);
		
		Paper paper = new Paper();
		paper.setSize(pagew, pageh);
		paper.setImageableArea(boundsx, boundsy, boundsw, boundsh);

		PageFormat result = new PageFormat();
		result.setPaper(paper);

		// PageFormat.setOrientation accepts only PORTRAIT, LANDSCAPE or REVERSE_LANDSCAPE and
		// throws IllegalArgumentException for any other stored value.
		result.setOrientation((int) orientation);
		
		return result;
	}

	// we remove oldest PrintServiceName if we reach more than 5 printers from all the 
	// PrintServiceNames which has been chosen last printing.
	private static PrintServiceNameStack printServiceNameStack = new PrintServiceNameStack();

	/**
	 * A Stack which stores maximal the last five PrintServiceName's. If the bound is reached, the oldest serviceName is
	 * removed.
	 */
	private static class PrintServiceNameStack {

		private final int limit = 5; // can store the last five printed PrintServiceName's.
		private final String[] stack; 
		/**
		 * A value of -1 means empty. Otherwise it indexes the newest entry, and slot 0 holds the
		 * oldest.
		 */
		private int currentIndex;

		public PrintServiceNameStack() {
			currentIndex = -1;
			stack = new String[limit];
		}

		public String peek() {
			String result = null;
			if (currentIndex >= 0) {
				result = stack[currentIndex];
			}
			return result;
		}

		/**
		 * Only a repeat of the newest name (ignoring case) is skipped, so A, B, A stores three
		 * entries. When full, [A,B,C,D,E] plus F shifts left to [B,C,D,E,E], the index drops to 3,
		 * then rises to 4, and F lands there, giving [B,C,D,E,F].
		 */
		public void push(String serviceName) {
			if (currentIndex >= 0) {
				// stack[currentIndex] is non-null because setLastPrintServiceName rejects null
				// before pushing.
				if (stack[currentIndex].equalsIgnoreCase(serviceName)) {
					// printerName is equal with the last one, so no need to store it anew
					return;
				}
			}

			if (currentIndex == limit - 1){ // reached the bound
				for (int i=0; i< limit - 1; i++) {
					stack[i] = stack[i+1]; // the oldest one is removed, the rest of elements rearrange backword.
				}
				currentIndex --; // readjust the index because of new allocated stack.
			}	
			currentIndex ++;
			stack[currentIndex] = serviceName;
		}

		/**
		 * The returned copy runs oldest to newest and has currentIndex + 1 entries. An empty
		 * history gives null rather than an empty array.
		 */
		public String[] getElements(){
			if( currentIndex >= 0 ){
				return Arrays.copyOf(stack, currentIndex + 1);
			}
			return null;
		}
	}

	/**
	 * get last printed PrintService Name
	 * @return PrintServiceName
	 */
	public static String getLastPrintServiceName() {
		// Every access to the history locks the one shared instance, so a push and a read never
		// interleave.
		synchronized (printServiceNameStack) {
			return printServiceNameStack.peek();
		}
	}

	/**
	 * get last printed PrintService Names.
	 * @return array of PrintServeiceName, which contains the last five Printers' names.
	 */
	public static String[] getLastPrintServiceNames() {
		synchronized (printServiceNameStack) {
			return printServiceNameStack.getElements();
		}
	}

	/*
	 * set last selected print service name
	 * @param printServiceName - last printed PrintService
	 * @throws IllegalArgumentException
	 */
	public static void setLastPrintServiceName(String printServiceName) {
		// Rejecting null here, outside the lock, keeps every stored entry non-null, which push
		// relies on when it calls equalsIgnoreCase.
		if( printServiceName == null ){
			throw new IllegalArgumentException( "Argument for lastPrintServiceName must not be null." );
		}
		synchronized (printServiceNameStack) {
			printServiceNameStack.push(printServiceName);
		}
	}
}
