/*
 * Wraps the chooser's PreviewPanel in a FlipFlopCollapsiblePanel so the preview can be shown or
 * hidden, with both toggle labels read from the ViewComponent resource bundle. The collapsible
 * panel and the preview are both exposed, so the chooser can watch the collapsed state and push
 * files into the preview.
 */
package com.belsatro.jadice.appbase.chooser;

import com.belsatro.jadice.document.util.ExtResourceBundle;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.util.swing.FlipFlopCollapsiblePanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

class CollapsiblePreviewPanel extends JPanel
{

  private static final long                    serialVersionUID = 1L;

  private final PreviewPanel                   preview;

  private static final ExtResourceBundle       I18N_BUNDLE      = I18N.getBundle(ViewComponent.class);

  private final FlipFlopCollapsiblePanel       cp;

  public CollapsiblePreviewPanel(FileChooser chooser) {
    setLayout(new BorderLayout());
    setBorder(new EmptyBorder(6, 6, 6, 0));

    preview = new PreviewPanel(chooser);

    // The bundle is shared statically, while labels are read once per panel.
    String arrowRight = I18N_BUNDLE.getString("dialog.filechooser.button.shown.show");
    String arrowLeft = I18N_BUNDLE.getString("dialog.filechooser.button.hiden.hide");
    cp = new FlipFlopCollapsiblePanel(arrowRight, arrowLeft, new BorderLayout());
    cp.getCollapsible().setContentPane(preview);
    add(cp, BorderLayout.CENTER);
  }


  public FlipFlopCollapsiblePanel getFlipFlopCollapsiblePanel() {
    return cp;
  }

  public PreviewPanel getPreview() {
    return preview;
  }

}
