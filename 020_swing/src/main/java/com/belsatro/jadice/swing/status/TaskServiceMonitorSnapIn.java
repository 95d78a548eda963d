/*
 * Shows the load of the default task service as a small status-bar indicator. While displayed, the
 * component registers itself as a task listener and repaints on every queued, started, completed,
 * failed or cancelled task. Painting then reads the service's current counts. A red block means
 * tasks are waiting in the queue; otherwise a bar rises with the share of active tasks in the
 * maximum pool size. A double click opens a live task view window, and the context menu can limit
 * the service to one thread.
 */
package com.belsatro.jadice.swing.status;

import com.belsatro.jadice.document.util.ExtResourceBundle;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.util.concurrent.tasks.Task;
import com.belsatro.util.concurrent.tasks.TaskListener;
import com.belsatro.util.concurrent.tasks.TaskScope;
import com.belsatro.util.concurrent.tasks.TaskView;
import com.belsatro.util.concurrent.tasks.ThreadPoolTaskService;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;

public class TaskServiceMonitorSnapIn extends JComponent implements TaskListener, SnapIn {
   @SuppressWarnings("null")
   private static final ExtResourceBundle BUNDLE = I18N.getBundle(ViewComponent.class);

   private static final long serialVersionUID = 1L;

   /**
    * Holds the default service only between addNotify and removeNotify, and is null otherwise.
    */
   ThreadPoolTaskService service;

   public TaskServiceMonitorSnapIn() {
      setToolTipText("");
      addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent e) {
            // Checked here and on release because platforms set the popup trigger on different
            // events.
            if (e.isPopupTrigger()) {
               showContextMenu(e);
            }
            if (e.getClickCount() > 1) {
               // The task view is registered as a listener once the frame is shown. It is
               // deregistered when the frame is disposed, which DISPOSE_ON_CLOSE makes happen on
               // closing.
               final TaskView taskView = new TaskView();
               JFrame frame = new JFrame("Jadice TaskService View"); 
               frame.addWindowListener(new WindowAdapter() {
                  @Override
                  public void windowClosed(WindowEvent e) {
                     service.removeTaskListener(taskView);
                  }
               });
               frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
               frame.setContentPane(taskView);
               frame.pack();
               frame.setVisible(true);
               service.addTaskListener(taskView);               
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
            menu.add(new AbstractAction("Switch to single thread execution") {
               private static final long serialVersionUID = 1L;

               public void actionPerformed(ActionEvent e) {
                  // Lowers the core size before the maximum so that both pool limits end at one.
                  service.setCorePoolSize(1);
                  service.setMaximumPoolSize(1);
               }
            });
            menu.show(TaskServiceMonitorSnapIn.this, e.getX(), e.getY());
         }         
      });
   }

   @Override
   public String getToolTipText(MouseEvent e) {
      return BUNDLE.getString(
         "TaskServiceMonitorSnapIn.tooltip", //$NON-NLS-1$
         new Object[] {
            Integer.valueOf(service.getActiveTaskCount() + service.getQueuedTaskCount()),
            Integer.valueOf(service.getActiveTaskCount()),
            Integer.valueOf(service.getQueuedTaskCount())
         });
   }

   @Override
   public Dimension getPreferredSize() {
      final Insets insets = getInsets();
      return new Dimension(insets.left + insets.right + 8, insets.top + insets.bottom + 8);
   }

   @Override
   protected void paintComponent(Graphics graphics) {
      final Insets insets = getInsets();
      final int width = getWidth() - insets.left - insets.right;
      final int height = getHeight() - insets.top - insets.bottom;
      // A third of the height stays free when the active bar is drawn, so a full pool fills only
      // two thirds of it.
      final int shadow = height / 3;
      final Color c = graphics.getColor();

      if (service.getQueuedTaskCount() > 0) {
         graphics.setColor(Color.RED);
         graphics.fill3DRect(insets.left, insets.top, width, height, true);
      } else {
         final int active = service.getActiveTaskCount();
         final int max = service.getMaximumPoolSize();

         if (active < max) {
            graphics.setColor(Color.GREEN);
         } else {
            graphics.setColor(Color.BLUE);
         }

         // For example, height 24, shadow 8 and 2 active of 4 give an 8-pixel bar whose top is at
         // y = 16.
         final int actBar = active * (height - shadow) / max;
         graphics.fill3DRect(insets.left, height - actBar, width, actBar, true);
      }

      graphics.setColor(c);
   }

   @Override
   public void addNotify() {
      super.addNotify();

      // Registering here and deregistering in removeNotify ties the listener to the time the
      // component is displayable.
      this.service = ThreadPoolTaskService.getDefault();
      this.service.addTaskListener(this);
   }

   @Override
   public void removeNotify() {
      if (null != this.service) {
         this.service.removeTaskListener(this);
      }
      this.service = null;

      super.removeNotify();
   }

   /**
    * Scope changes don't trigger a repaint.
    */
   public void scopeDeregistered(Task<?> task, TaskScope<?> scope) {
   }

   public void scopeRegistered(Task<?> task, TaskScope<?> scope) {
   }

   public void taskCancelled(Task<?> task) {
      update();
   }

   public void taskCompleted(Task<?> task) {
      update();
   }

   public void taskFailed(Task<?> task) {
      update();
   }

   public void taskQueued(Task<?> task, int input) {
      update();
   }

   /**
    * The display refreshes on queue, start, completion, failure or cancellation.
    */
   public void taskStarted(Task<?> task) {
      update();
   }

   /**
    * repaint only queues a paint request, so it can be called from whichever thread reports the
    * task event.
    */
   private void update() {
      repaint();
   }
}
