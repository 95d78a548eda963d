/*
 * Draws a small scrolling chart of memory use in the status bar and offers cache actions on mouse
 * clicks. A Swing timer runs only while the component is displayable. Each second it records a
 * snapshot of the default cache and the JVM heap in the history list. Painting trims that list to
 * the drawable width and draws three lines: red for total heap against maximum heap, yellow for
 * cached object count against the cache's object limit, and green for the cache size estimate
 * against its high-water mark.
 */
package com.belsatro.jadice.swing.status;

import com.belsatro.jadice.document.util.ExtResourceBundle;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.util.mm.CacheManager;
import com.belsatro.util.mm.LRUCache;
import com.belsatro.util.mm.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

public class MemoryMonitorSnapIn extends JComponent implements ActionListener, SnapIn {
   private static final long serialVersionUID = 1L;

   @SuppressWarnings("null")
   private static final ExtResourceBundle BUNDLE = I18N.getBundle(ViewComponent.class);
   
   /**
    * One timed sample; its heap figure is the JVM's total memory at sampling time, not its
    * maximum.
    */
   private static class HistoryEntry {
      public final long cacheSize;
      public final int objectCount;
      public final long totalMemory;

      public HistoryEntry(LRUCache cache) {
         this.cacheSize = cache.getSizeEstimate();
         this.objectCount = cache.getObjectCount();
         this.totalMemory = Runtime.getRuntime().totalMemory();
      }
   }
   
   final LRUCache cache;
   final List<HistoryEntry> history = new LinkedList<HistoryEntry>();
   final Timer updateTimer = new Timer(1000, this);

   public MemoryMonitorSnapIn() {
      // A non-null tooltip text registers the component with the tooltip manager, which then asks
      // getToolTipText(MouseEvent) for the live text.
      setToolTipText("");
      addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent e) {
            // The popup trigger is checked here and on release because platforms set it on
            // different mouse events; a double click without it opens the cache's status frame.
            if (e.isPopupTrigger()) {
               showContextMenu(e);
            } else if (e.getClickCount() > 1) {
               MemoryMonitorSnapIn.this.cache.showStatusFrame();
            }
         }

         @Override
         public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
               showContextMenu(e);
            }
         }
         
         private void showContextMenu(MouseEvent e) {
            JPopupMenu menu = new JPopupMenu();
            menu.add(new AbstractAction("Clear cache") {
               private static final long serialVersionUID = 1L;

               public void actionPerformed(ActionEvent e) {
                  cache.clear();
               }
            });
            menu.add(new AbstractAction("Show cache and memory monitor") {
               private static final long serialVersionUID = 1L;

               public void actionPerformed(ActionEvent e) {
                  cache.showStatusFrame();
               }
            });
            menu.show(MemoryMonitorSnapIn.this, e.getX(), e.getY());
         }
      });

      // Requires the default cache manager to be an LRUCache; any other type fails here with a
      // ClassCastException.
      this.cache = (LRUCache) CacheManager.getDefault();
   }

   /**
    * Timer callback, run on the event dispatch thread: it adds one sample per second and repaints.
    */
   public void actionPerformed(ActionEvent e) {
      history.add(new HistoryEntry(cache));
      repaint();
   }

   @Override
   public String getToolTipText(MouseEvent e) {
      // Percentages use integer division; for example, a 30 MB estimate against a 120 MB
      // high-water mark gives 25.
      return BUNDLE.getString(
         "MemoryMonitorSnapIn.tooltip",
         new Object[] {
            Util.formatMemorySize(cache.getSizeEstimate()),
            cache.getSizeEstimate() * 100 / cache.getSizeHighwaterMark(),
            cache.getObjectCount(),
            cache.getObjectCount() * 100 / cache.getMaximumObjectCount(),
            Util.formatMemorySize(Runtime.getRuntime().totalMemory()),
            Util.formatMemorySize(Runtime.getRuntime().freeMemory()),
            Util.formatMemorySize(Runtime.getRuntime().maxMemory())
         });
   }

   @Override
   public Dimension getPreferredSize() {
      Insets insets = getInsets();
      return new Dimension(insets.left + insets.right + 24, insets.top + insets.bottom + 8);
   }

   @Override
   protected void paintComponent(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics;
      final Insets insets = getInsets();
      final int width = getWidth() - insets.left - insets.right;
      final int height = getHeight() - insets.top - insets.bottom;
      final Color previousColor = g.getColor();

      g.setColor(Color.BLACK);
      g.fillRect(insets.left, insets.top, width, height);

      // keep one history entry per horizontal pixel
      while (history.size() > width) {
         history.remove(0);
      }

      // Right-aligns the samples so the newest sits at the right edge; width 100 with 40 samples
      // starts at insets.left + 60.
      int x = insets.left + width - history.size();
      // A py of -1 means there is no previous point yet, so each series starts drawing at its
      // second sample.
      int py = -1;
      final int startX = x;

      final long maxMemory = Runtime.getRuntime().maxMemory();
      g.setColor(Color.RED);
      for (HistoryEntry e : history) {
         // Scales against the heap ceiling: height 20 with 64 MB total of 256 MB maximum gives y =
         // 5, drawn at row 14 because rows are flipped by height - y - 1.
         int y = (int) (height * e.totalMemory / maxMemory);
         if (py >= 0) {
            g.drawLine(x - 1, height - py - 1, x, height - y - 1);
         }
         py = y;
         x++;
      }

      py = -1;
      x = startX;
      g.setColor(Color.YELLOW);
      final int maximumObjectCount = cache.getMaximumObjectCount();
      for (HistoryEntry e : history) {
         int y = height * e.objectCount / maximumObjectCount + insets.top;
         if (py >= 0) {
            g.drawLine(x - 1, height - py - 1, x, height - y - 1);
         }
         py = y;
         x++;
      }

      py = -1;
      x = startX;
      g.setColor(Color.GREEN);
      final long sizeHighwaterMark = cache.getSizeHighwaterMark();
      for (HistoryEntry e : history) {
         int y = (int) (height * e.cacheSize / sizeHighwaterMark + insets.top);
         if (py >= 0) {
            g.drawLine(x - 1, height - py - 1, x, height - y - 1);
         }
         py = y;
         x++;
      }

      g.setColor(previousColor);
   }

   @Override
   public void addNotify() {
      super.addNotify();
      // The timer runs only while the component is in a displayable hierarchy; removeNotify stops
      // it again.
      this.updateTimer.start();
   }

   @Override
   public void removeNotify() {
      this.updateTimer.stop();
      super.removeNotify();
   }
}
