package com.belsatro.jadice.swing.status;

import com.belsatro.util.swing.CollapsiblePane;
import com.belsatro.util.swing.infobar.RackLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Every added component is wrapped in a SnapInPanel, so all children of this bar are SnapInPanels.
 * remove and getSnapIn cast on that basis.
 */
public class StatusBar extends JComponent {
   private static final long serialVersionUID = 1L;

   static class SnapInPanel extends CollapsiblePane {
      private static final long serialVersionUID = 1L;

      private static final Border separatorBorder =
         new EmptyBorder(0, 4, 0, 4);

      /**
       * The wrapped component. It is what callers pass to remove and what getSnapIn returns.
       */
      final Component snapIn;
      private final SnapInConstraint constraint;
      
      public SnapInPanel(final Component component,
                         final SnapInConstraint constraint) {
         super(new JPanel(new BorderLayout()));
         setStyle(Style.SQUEEZE_HORIZONZAL);
         this.snapIn = component;
         this.constraint = constraint;
         
         final JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
         JPanel separatorPanel = new JPanel(new BorderLayout());
         separatorPanel.add(separator, BorderLayout.CENTER);
         separatorPanel.setBorder(separatorBorder);
         
         getContentPanel().add(separatorPanel, BorderLayout.WEST);
         getContentPanel().add(component, BorderLayout.CENTER);

         component.addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
               // Collapses the panel whenever the wrapped component's visibility flips, so hidden
               // snap-ins take no space in the bar.
               if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                  setCollapsed(!component.isVisible());
               }
            }
         });
         
         // Sets the initial state, because the listener only reacts to later changes.
         setCollapsed(!component.isVisible());
      }
      
      /* (non-Javadoc)
       * @see java.awt.Component#getMaximumSize()
       */
      @Override
      public Dimension getMaximumSize() {
         // Only GROW snap-ins may stretch. DEFAULT and a null constraint are capped at the
         // preferred size.
         return constraint == SnapInConstraint.GROW ? super.getMaximumSize() : super.getPreferredSize();
      }
      
      /* (non-Javadoc)
       * @see java.awt.Container#doLayout()
       */
      @Override
      public void doLayout() {
         // hide / show the separator based on its position
         getContentPanel().getComponent(0).setVisible(null != getParent() && getParent().getComponent(0) != this);
         super.doLayout();
      }
   }

   public enum SnapInConstraint {
      /**
       * The SnapIn keeps its preferred size. This behavior is also the default
       * if the SnapIn is added without a constraint
       */
      DEFAULT,
      /**
       * The SnapIn grows together with the StatusBar. This is useful to have
       * elastic space in between static sized SnapIns
       */
      GROW
   }

   public StatusBar() {
      setLayout(new RackLayout(StatusBar.this, 0));
      setBorder(new EmptyBorder(1, 2, 1, 2));
   }

   @Override
   protected void addImpl(Component comp, Object constraints, int index) {
      // A null constraint is allowed and behaves like DEFAULT.
      if (constraints != null && !(constraints instanceof SnapInConstraint)) {
         throw new IllegalArgumentException(
            "Constraint have to be of StatusBar.SnapInConstraint type.");
      }

      // The container holds the wrapper, not comp itself. The constraint is kept by the wrapper
      // rather than passed on to the layout.
      super.addImpl(new SnapInPanel(comp, (SnapInConstraint) constraints), null, index);
   }

   @Override
   public void remove(Component comp) {
      for (int i = 0; i < getComponentCount(); ++i) {
         // Matches on the wrapped component, since callers only know the component they added.
         if (comp == ((SnapInPanel)getComponent(i)).snapIn) {
            super.remove(i);
         }
      }
   }
   
   /**
    * Returns a SnapIn by the given type or null if the SnapIn doesn't exists.
    * 
    * @param <T>
    *            the type of the SnapIn
    * @param cls
    *            the SnapIn type <T>
    * @return the SnapIn by the given type or null if the SnapIn doesn't exists.
    */
   public <T extends SnapIn> T getSnapIn(Class<T> cls) {
      if (cls == null) {
         throw new IllegalArgumentException("snapInClass must not be null.");
      }

      for (int i = 0; i < getComponentCount(); i++) {
         Component c = ((SnapInPanel)getComponent(i)).snapIn;
         // Returns the first match in child order. Subclasses of cls match too.
         if (c != null && cls.isAssignableFrom(c.getClass())) {
            @SuppressWarnings("unchecked")
            T snapIn = (T) c;
            return snapIn;
         }
      }

      return null;
   }
}
