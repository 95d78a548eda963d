/*
 * Supplies the print dialog's default UI values under the addon name "PrintDialog". It registers a
 * message factory for the dialog's messages and a shared dialog message listener that centers on
 * its parent. It then adds fonts, link and preview colors, margin fade box styling, page range
 * input settings and an icon set. PrintDialog's static initializer contributes an instance through
 * LookAndFeelAddons.
 */
package com.belsatro.jadice.swing.internal.printer.dialog;

import com.belsatro.jadice.swing.BasicViewer;
import com.belsatro.jadice.swing.JadiceComponentAddon;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.RolloutBorder;
import com.belsatro.util.swing.messaging.DefaultMessageFactory;
import com.belsatro.util.swing.messaging.MessageManager;
import com.belsatro.util.swing.messaging.dialog.DefaultDialogMessageListener;
import com.belsatro.util.swing.plaf.LookAndFeelAddons;

import java.awt.Color;
import java.awt.Font;

import javax.swing.plaf.FontUIResource;

public class PrintDialogComponentAddon extends JadiceComponentAddon {
	private static final Logger logger = LoggerFactory
			.getLogger(PrintDialogComponentAddon.class);

	/**
	 * Protected, so it is instantiated from within this package, as PrintDialog's static
	 * initializer does.
	 */
	protected PrintDialogComponentAddon() {
		super("PrintDialog");
	}

	/**
	 * Use this to add defaults to the {@link LookAndFeelAddons} instance.
	 * <code>addons</code> is unused.
	 */
	protected void initBasicDefaults(LookAndFeelAddons addons) {

		MessageManager
				.addMessageFactory(new DefaultMessageFactory(
						"com/belsatro/jadice/swing/printer/resources/PrintDialogMessages"));
		
		// The listener is configured before being registered below, so messages from the first one
		// onward are centered on their parent.
		DefaultDialogMessageListener.getInstance().setCenterOnParent(true);

		// make the listener known to the MessageManager
		MessageManager.addMessageListener(DefaultDialogMessageListener
				.getInstance());

		// All three fonts are 11-point "Dialog"; only option.bold.font is bold.
		add("option.font", new FontUIResource("Dialog", Font.PLAIN, 11));
		add("option.bold.font", new FontUIResource("Dialog", Font.BOLD, 11));
		add("titledBorder.font", new FontUIResource("Dialog", Font.PLAIN, 11));

		add("link.label.foreground.normal", Color.blue);
		add("link.label.foreground.rollover", Color.blue);
		add("link.label.foreground.activated", Color.blue);

		add("preview.shadow", Color.black); // page shadow color
		add("preview.paper", Color.white); // page background color

		// An alpha of 200 out of 255 makes a mostly opaque dark gray, shared by the fade box
		// background and its border.
		Color fadeboxbackground = new Color(100, 100, 100, 200);

		add("margin.fadebox.background", fadeboxbackground);
		add("margin.fadebox.border", new RolloutBorder(10, 3, 3, 64, 1,
				fadeboxbackground));
		add("margin.label.foreground", Color.white);

		// Navigation
		add("range.selection.allowWhitespaces", Boolean.TRUE); // Whitespaces
		// are allowed
		add("range.selection.beepOnError", Boolean.TRUE); // Beep on error
		add("range.selection.errorHighlightingColor", Color.yellow); // Color
		// used
		// for
		// error
		// highlighting
		add("range.selection.selectErroneousRegion", Boolean.FALSE); // Select
		// erroneous
		// region
		add("range.selection.validatePageIndex", Boolean.TRUE); // Validate
		// page
		// index

		IconManager iconManager = IconManager
				.getInstance(BasicViewer.class,
						"/com/belsatro/jadice/swing/printer/resources/print-dialog-iconset");

		// When the icon set cannot be found, the dialog keeps working without these icons and only
		// a warning is logged.
		if (iconManager != null) {
			add(iconManager, "icons", 1);
		} else {
			logger
					.warn("Could not add print dialog icons. No iconmanager available for print-dialog-iconset.");
		}
  }
}
