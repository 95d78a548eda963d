package com.belsatro.jadice.appbase.status;

import com.belsatro.jadice.appbase.Reloadable;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.printer.event.PrintEvent;
import com.belsatro.jadice.printer.event.PrintEventBroadcaster;
import com.belsatro.jadice.printer.event.PrintEventListener;
import com.belsatro.jadice.swing.status.SnapIn;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.TGASwingUtil;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * <code>PrinterStatusSnapIn</code> is a simple SnapIn showing an icon which reflects
 * whether or not a print job is currently running.<br/>
 * If a job is currently printed, the text of the label will provide additional 
 * information on the running job.
 */
@SuppressWarnings("serial")
public class PrinterStatusSnapIn extends JLabel implements SnapIn, Reloadable {
  private static final long serialVersionUID = 1L;

  /**
   * An instance of status info about one particular print job.
   */
  private static class StatusInfo {
    private final Document document;
    private Page current;

    public StatusInfo(Document document) {
      this.document = document;
    }

    public void printed(Page current) {
      this.current = current;
    }

    public void error(Page current) {}

    /**
     * Returns -1 until the first PAGE event has been seen. After that it is the one-based number of
     * that page, i.e. document.getPageIndex plus one. update() shows page text only when this is above
     * zero.
     */
    public int getPageNumber() {
      if (null == current)
        return -1;
      return document.getPageIndex(current) + 1;
    }

    public int getPages() {
      return document.getPages().size();
    }
  }

  /**
   * Jobs are keyed by the event source. STARTED adds an entry, PAGE records the page, and ABORTED
   * or FINISHED remove the entry. ERROR leaves the display unchanged.
   */
  private final transient PrintEventListener printListener = new PrintEventListener() {
    @Override
    public void printStateChanged(PrintEvent e) {
      switch (e.getType()) {
      case ERROR:
        // Events from a source with no entry, because its STARTED was not seen or it was already
        // removed, are ignored.
        StatusInfo si = status.get(e.getSource());
        if (null != si) {
          si.error(e.getPage());
        }
        break;

      case PAGE:
        si = status.get(e.getSource());
        if (null != si) {
          si.printed(e.getPage());
        }
        update();
        break;

      case STARTED:
        status.put(e.getSource(), new StatusInfo(e.getDocument()));
        update();
        break;

      case ABORTED:
      case FINISHED:
        status.remove(e.getSource());
        update();
        break;
      }
    }
  };
  /**
   * Written by the print listener and read by the task that update() queues, so access is
   * synchronized. Weak keys let an entry disappear once its source is no longer referenced
   * elsewhere, even if FINISHED never arrives.
   */
  final Map<Object, StatusInfo> status =
      Collections.synchronizedMap(new WeakHashMap<Object, StatusInfo>());
  private final boolean alwaysVisible;
  private final Icon inactiveIcon;
  private final Icon activeIcon;

  /**
   * @param alwaysVisible specifies whether the snap in is always visible or disappears if no printing is active
   */
  public PrinterStatusSnapIn(boolean alwaysVisible) {
    this(
        IconManager.getInstance(
            PrinterStatusSnapIn.class,
            "/com/belsatro/jadice/swing/resources/printer-status"
            ).getIcon("printer-inactive"),
            IconManager.getInstance(
                PrinterStatusSnapIn.class,
                "/com/belsatro/jadice/swing/resources/printer-status"
                ).getIcon("printer-active"),
                alwaysVisible);
  }

  /**
   * @param inactiveIcon is shown when no print job is active
   * @param activeIcon is shown when a print job is active 
   * @param alwaysVisible specifies whether the snap in is always visible or disappears if no printing is active
   * 
   */
  public PrinterStatusSnapIn(Icon inactiveIcon, Icon activeIcon, boolean alwaysVisible) {
    super(inactiveIcon);

    this.inactiveIcon = inactiveIcon;
    this.activeIcon = activeIcon;
    this.alwaysVisible = alwaysVisible;
    // Unless alwaysVisible is set, the label stays hidden until the first job starts.
    setVisible(alwaysVisible);

    setFont(UIManager.getFont("Panel.font"));
    setToolTipText("Druckerstatus");
  }

  protected void update() {
    TGASwingUtil.invokeLater(new Runnable() {
      @Override
      public void run() {
        // Everything is recomputed from the map, so extra or merged update() calls are harmless.
        Icon icon = status.size() > 0 ? activeIcon : inactiveIcon;
        if (getIcon() != icon)
          setIcon(icon);

        if (status.size() > 0) {
          // With exactly one job and a printed page, the text is, for example, "Seite 3 von 10
          // wird gedruckt". Otherwise it shows the job count.
          if (status.size() == 1) {
            StatusInfo st;
            synchronized (status) {
              st = status.isEmpty() ? null : status.values().iterator().next();
            }
            if (null != st) {
              int current = st.getPageNumber();
              if (current > 0) {
                setText("Seite " + current + " von " + st.getPages() + " wird gedruckt");
                if (! alwaysVisible) {
                  setVisible(true);
                }
                return;
              }
            }
          }
          if (status.size() == 1) {
            setText("1 Dokument wird gedruckt");
          } else
            setText(status.size() + " Dokumente werden gedruckt");
        } else {
          setText("");
        }

        if (! alwaysVisible) {
          setVisible(status.size() > 0);
        }
      }
    });
  }

  @Override
  public void destroy() {
    PrintEventBroadcaster.removePrintListener(printListener);
  }

  @Override
  public void init() {
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // Listening only happens while the label is displayable.
    PrintEventBroadcaster.addPrintListener(printListener);
  }

  @Override
  public void removeNotify() {
    PrintEventBroadcaster.removePrintListener(printListener);
    // Clearing drops jobs that would otherwise never get a FINISHED event here, so a re-added
    // label starts inactive.
    status.clear();
    super.removeNotify();
  }
}
