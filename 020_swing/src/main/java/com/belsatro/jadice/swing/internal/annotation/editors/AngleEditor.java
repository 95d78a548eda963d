/*
 * Builds the angle editor for annotation properties: one editable, auto-completing combo box
 * inside a bordered box, returned as the context toolbar snap-in. The combo list mixes String
 * section headers with Integer angles from a recently-used history, from the profile's preferred
 * values, and from either fixed default angles or the profile's allowed values. A ComboListener
 * applies each chosen angle to every selected annotation. It saves mementos before the first
 * change so a cancelled popup can roll back, and when the popup closes it records the angle in the
 * history. Range profiles clamp angles both when the combo selects them and when they are applied.
 */
package com.belsatro.jadice.swing.internal.annotation.editors;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.profiles.AnnotationPropertyEditor;
import com.belsatro.jadice.annotation.profiles.DiscreteProperty;
import com.belsatro.jadice.annotation.profiles.PropertyProfile;
import com.belsatro.jadice.annotation.profiles.RangeProperty;
import com.belsatro.jadice.annotation.profiles.UnrestrictedProperty;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.util.base.Memento;
import com.belsatro.util.base.Numbers;
import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.TextFilterator;
import com.belsatro.util.base.internal.glazedlists.beans.BeanProperty;
import ca.odell.glazedlists.swing.AutoCompleteSupport;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class AngleEditor implements
    AnnotationPropertyEditor<Integer, JComponent, SwingAnnotationEditor>
{
  /**
   * Offered to unrestricted profiles, in 45-degree steps.
   */
  private static final int[] DEFAULT_ANGLES = new int[] { 0, 45, 90, 135, 180, 225, 270, 315 };

  /**
   * The most recent angle is last. The list is shared by every combo this editor creates and is
   * trimmed each time a combo is built.
   */
  private final List<Integer> lastRecentlyUsed = new ArrayList<Integer>();

  /**
   * Auto-complete matches headers by their text and numbers by their formatted form, so typing 45
   * matches the entry 45.
   */
  private final static TextFilterator<Object> filterator = new TextFilterator<Object>()
  {
    public void getFilterStrings(List<String> result, Object item)
    {
      if (item instanceof String)
        result.add((String) item);
      else
      if (item instanceof Number)
      {
        result.add(angleFormat.format(item));
      }
    }
  };

  /** Format angle as decimal integer */
  private static final Format angleFormat = new Format()
  {
    private static final long serialVersionUID = 1L;

    // Pattern "#" prints no grouping separators, so 1080 is shown as 1080 and not 1,080.
    private final NumberFormat nf = new DecimalFormat("#");

    @Override
    public Object parseObject(String source, ParsePosition pos)
    {
      try
      {
        return Integer.parseInt(source);
      }
      catch (NumberFormatException e)
      {
        return null;
      }
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
    {
      // Strings pass through unchanged, so headers display as their own text; other types append
      // nothing.
      if (obj instanceof String)
        toAppendTo.append((String) obj);
      else
      if (obj instanceof Number)
      {
        toAppendTo.append(nf.format(obj));
      }

      return toAppendTo;
    }
  };

  @SuppressWarnings("unchecked")
  public List<? extends JComponent> createContextToolbarSnapIns(final SwingAnnotationEditor editor,
      final PropertyProfile<Integer> profile)
  {
    // Holds String section headers, each followed by its Integer angles; the renderer and the
    // filterator tell them apart by type.
    final EventList<Object> list = new BasicEventList<Object>();

    // The history section appears only when there is history. The oldest entries are dropped
    // first, and a configured count of 0 removes them all.
    // trim history to the configured size
    final int historyCount = UIManager.getInt("Annotations.editor.lastRecentlyUsedCount");
    while (lastRecentlyUsed.size() > historyCount)
      lastRecentlyUsed.remove(0);

    if (lastRecentlyUsed.size() > 0)
    {
      list.add(AnnotationTool.BUNDLE.getString("AngleEditor.last-recently-used"));

      list.addAll(lastRecentlyUsed);
    }

    if (profile.getPreferredValues().size() > 0)
    {
      list.add(AnnotationTool.BUNDLE.getString("AngleEditor.preferred"));
      for (final Integer integer : profile.getPreferredValues())
        list.add(integer.intValue());
    }

    // Unrestricted profiles get the eight default angles and discrete profiles get their allowed
    // values. Any other profile gets no angle section and relies on typed input.
    if (profile instanceof UnrestrictedProperty<?>)
    {
      list.add(AnnotationTool.BUNDLE.getString("AngleEditor.angles"));

      for (final int angle : DEFAULT_ANGLES)
        list.add(angle);
    }
    else
      if (profile instanceof DiscreteProperty<?>)
      {
        list.add(AnnotationTool.BUNDLE.getString("AngleEditor.angles"));
        list.addAll(((DiscreteProperty<Integer>) profile).getAllowedValues());
      }

    final JComboBox cb = new JComboBox()
    {
      private static final long serialVersionUID = 1L;

      @Override
      public void setSelectedItem(Object item)
      {
        // Null and non-Integer items, which include the section headers, are ignored, so picking a
        // header leaves the selection as it was. Range profiles clamp the value, so 400 with a
        // range of 0 to 360 becomes 360.
        if (item == null)
          return;

        if (item instanceof Integer)
        {
          int selection = ((Integer) item).intValue();
          if (profile instanceof RangeProperty<?>)
          {
            final RangeProperty<Integer> r = (RangeProperty<Integer>) profile;
            selection = Numbers.clamp(selection, r.getMinimumValue().intValue(), r.getMaximumValue()
                .intValue());
          }
          super.setSelectedItem(selection);
        }
      }
    };

    cb.setUI(new AnnotationEditorComboUI());
    // The prototype sizes the combo for two-character text.
    cb.setPrototypeDisplayValue("99");
    cb.setEditable(true);
    cb.setBorder(null);
    cb.setMaximumRowCount(20);
    cb.setRenderer(new SizeListCellRenderer());

    final AutoCompleteSupport<Object> acs = AutoCompleteSupport.install(cb, list, filterator,
        angleFormat);
    // Non-strict mode accepts typed values that are not in the list.
    acs.setStrict(false);
    // The initial selection is made before ComboListener is added, so showing the current angle
    // does not write back to the annotations.
    cb.setSelectedItem(getCurrentAngle(editor, profile));

    final ComboListener cl = new ComboListener(profile, editor, cb);
    cb.addActionListener(cl);
    // Focus on the editor field and popup visibility both feed updateHoverOpacity.
    cb.getEditor().getEditorComponent().addFocusListener(cl);
    cb.addPopupMenuListener(cl);

    final Box comboPanel = new Box(BoxLayout.LINE_AXIS);
    final Border border = UIManager.getBorder("Annotations.editor.comboBorder");
    comboPanel.setBorder(border);

    comboPanel.add(cb);

    return Collections.singletonList(comboPanel);
  }

  @SuppressWarnings("unchecked")
  private int getCurrentAngle(final SwingAnnotationEditor editor,
      final PropertyProfile<Integer> profile)
  {
    // Reads the property of the first selected annotation only; an empty selection yields 0.
    if (!editor.getSelection().isEmpty())
    {
      final BeanProperty<Annotation, Integer> prop = new BeanProperty<Annotation, Integer>(
          profile.getAnnotationProfile().getAnnotationClass(), profile.getPropertyName(), true, true);

      return prop.get(editor.getSelection().get(0)).intValue();
    }

    return 0;
  }

  /**
   * Renders String items as section headers, with their own background and, except at index 0, a
   * section border. Integer items are shown through angleFormat.
   */
  private class SizeListCellRenderer
      extends DefaultListCellRenderer
  {
    private static final long serialVersionUID = 1L;

    DefaultListCellRenderer separatorRenderer = new DefaultListCellRenderer()
    {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index,
          boolean isSelected, boolean cellHasFocus)
      {
        // Headers are always drawn unselected and unfocused, so they never look like a choice.
        JComponent rc = (JComponent) super.getListCellRendererComponent(list, value, index, false,
            false);

        if (index > 0)
          rc.setBorder(UIManager.getBorder("Annotations.editor.sectionBorder"));

        rc.setBackground(UIManager.getColor("Annotations.editor.comboSectionBackground"));

        return rc;
      }
    };

    public SizeListCellRenderer()
    {
      separatorRenderer.setForeground(UIManager.getColor("Annotations.editor.foreground"));
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus)
    {
      if (value instanceof String)
        return separatorRenderer.getListCellRendererComponent(list, value, index, isSelected,
            cellHasFocus);

      final int size = ((Integer) value).intValue();
      super.getListCellRendererComponent(list, angleFormat.format(size), index, isSelected,
          cellHasFocus);
      return this;
    }
  }

  /**
   * Ties one combo to the selection: each action writes the angle, cancelling the popup restores
   * the saved state, and closing the popup keeps the changes.
   */
  private final class ComboListener
      implements ActionListener, FocusListener, PopupMenuListener
  {
    private final BeanProperty<Annotation, Integer> beanProperty;
    private final SwingAnnotationEditor editor;
    private final JComboBox cb;
    private final List<Memento> mementos = new ArrayList<Memento>();
    private final PropertyProfile<Integer> propertyProfile;

    private ComboListener(PropertyProfile<Integer> profile, SwingAnnotationEditor editor,
        JComboBox cb)
    {
      super();
      propertyProfile = profile;
      beanProperty = new BeanProperty<Annotation, Integer>(profile.getAnnotationProfile()
          .getAnnotationClass(), profile.getPropertyName(), true, true);
      this.editor = editor;
      this.cb = cb;
    }

    public void actionPerformed(ActionEvent e)
    {
      // remember the current state so a cancelled popup can roll back
      if (mementos.isEmpty())
        saveState();

      // read the selected angle from the combo box
      final Object selectedItem = cb.getSelectedItem();

      // Typed text arrives as a String and is parsed; text that does not parse leaves the
      // annotations unchanged.
      if (selectedItem != null)
      {
        Integer angleValue = null;
        if (selectedItem instanceof Integer)
          angleValue = (Integer) selectedItem;
        else
          try
          {
            angleValue = Integer.parseInt(selectedItem.toString());
          }
          catch (final NumberFormatException ex)
          {
            // ignore
          }

        if (angleValue != null)
        {
          // sanitize value
          if (propertyProfile instanceof RangeProperty<?>)
          {
            @SuppressWarnings("unchecked")
            final RangeProperty<Integer> rp = (RangeProperty<Integer>) propertyProfile;
            // For example, -10 with a range of 0 to 359 is applied as 0.
            angleValue = Numbers.clamp(angleValue.intValue(), rp.getMinimumValue().intValue(), rp
                .getMaximumValue().intValue());
          }

          // the user selected a valid value. set that value on all
          // annotations
          for (final Annotation a : editor.getSelection())
            beanProperty.set(a, angleValue);
        }
      }
    }

    private void saveState()
    {
      // Takes one memento per selected annotation, only before the first change since the last
      // commit or rollback.
      for (final Annotation a : editor.getSelection())
        mementos.add(a.createMemento());
    }

    public void focusLost(FocusEvent e)
    {
      updateHoverOpacity(cb, editor);
    }

    public void focusGained(FocusEvent e)
    {
      updateHoverOpacity(cb, editor);
    }

    public void popupMenuCanceled(PopupMenuEvent e)
    {
      // Restores every saved memento and clears the list, so the next action saves afresh.
      rollback();
      updateHoverOpacity(cb, editor);
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
    {
      // Keeps the applied changes and moves the first selected annotation's current angle to the
      // end of the history.
      commit();
      updateHoverOpacity(cb, editor);
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e)
    {
      updateHoverOpacity(cb, editor);
    }

    private void rollback()
    {
      for (final Memento m : mementos)
        m.restore();

      mementos.clear();
    }

    private void commit()
    {
      mementos.clear();

      // add the angle to the list of last recently used elements
      final int angle = getCurrentAngle(editor, propertyProfile);

      // The value is boxed so remove deletes by value, not by index. For example, history [0, 90,
      // 45] becomes [0, 45, 90] after choosing 90, with no duplicates.
      lastRecentlyUsed.remove(Integer.valueOf(angle));
      lastRecentlyUsed.add(angle);
    }

    protected void updateHoverOpacity(JComboBox cb, SwingAnnotationEditor editor)
    {
      // Keeps the editor fully opaque while the text field has focus or the popup is open.
      editor.setAlwaysFullyOpaque(cb.getEditor().getEditorComponent().hasFocus()
          || cb.isPopupVisible());
    }
  }
}
