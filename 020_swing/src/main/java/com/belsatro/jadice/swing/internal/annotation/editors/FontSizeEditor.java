/*
 * Builds a toolbar snap-in for the font size of the selected annotations: an editable, non-strict
 * auto-completing combo box over one flat list in which localized header strings precede the
 * recently used, preferred, and default or allowed sizes. Sizes are floats, shown rounded to whole
 * numbers, and free text is parsed as a float; for a RangeProperty the value is clamped both when
 * the combo selects it and when it is written. Each change writes the size to every selected
 * annotation of the profile's annotation class. Mementos taken before the first change are
 * restored when the popup is cancelled or dropped when it closes, which also records the size as
 * recently used.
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
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The Editor which provides a snap-in to change the font size.
 */
public class FontSizeEditor implements AnnotationPropertyEditor<Float,JComponent, SwingAnnotationEditor> {

  /**
   * Sizes listed under the font-sizes header when the profile is unrestricted.
   */
  private static final float DEFAULT_FONT_SIZES[] = new float[] {6f, 7f, 8f, 9f, 10f, 11f, 12f, 14f, 16f, 18f,
      20f, 22f, 24f, 26f, 28f, 30f, 32f, 36f, 40f, 48f, 56f, 64f, 72f, 96f};

  /**
   * Recently used sizes for this editor instance, oldest first; trimmed each time a snap-in is
   * built.
   */
  private final List<Float> lastRecentlyUsed = new ArrayList<Float>();

  /**
   * The Listener for the combobox
   */
  private final class ComboListener implements ActionListener, FocusListener, PopupMenuListener {
    private final BeanProperty<Annotation, Float> beanProperty;
    private final SwingAnnotationEditor editor;
    private final JComboBox cb;
    private final List<Memento> mementos = new ArrayList<Memento>();
    private final PropertyProfile<Float> propertyProfile;

    private ComboListener(PropertyProfile<Float> propertyProfile, SwingAnnotationEditor editor, JComboBox cb) {
      this.propertyProfile = propertyProfile;
      this.beanProperty =
          new BeanProperty<Annotation, Float>(propertyProfile.getAnnotationProfile().getAnnotationClass(),
              propertyProfile.getPropertyName(), true, true);
      this.editor = editor;
      this.cb = cb;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (mementos.isEmpty()) { // no previous state has been saved, do it now before the first change
        saveState();
      }

      // Floats are used directly; any other item is parsed from its text, so "12.5" gives 12.5 and
      // a header text fails to parse and changes nothing.
      final Object selectedItem = cb.getSelectedItem();
      if (selectedItem != null) {
        // we have to ensure it's a Float before we do anything with it
        Float newValue = null;
        if (selectedItem instanceof Float) {
          newValue = (Float) selectedItem;
        } else {
          try { // other items are parsed from their text
            newValue = Float.parseFloat(selectedItem.toString());
          } catch (NumberFormatException ex) {
            // ignore, we will do nothing if the value cannot be determined from the input
          }
        }

        // only set values if we could parse one
        if (newValue != null) {
          if (this.propertyProfile instanceof RangeProperty<?>) {
            // clamp the value to the range specified by the PropertyProfile
            final RangeProperty<Float> range = (RangeProperty<Float>) this.propertyProfile;
            newValue =
                Numbers.clamp(newValue.floatValue(), range.getMinimumValue().floatValue(), range
                    .getMaximumValue().floatValue());
          }
          // set the new value for all selected Annotations
          for (Annotation annotation : editor.getSelection()) {
            // Only selected annotations of the profile's type are set.
            if (propertyProfile.getAnnotationProfile().getAnnotationClass().isInstance(annotation)) {
              beanProperty.set(annotation, newValue);
            }
          }
        }
      }
    }

    private void saveState() {
      for (Annotation annotation : editor.getSelection()) {
        mementos.add(annotation.createMemento());
      }
    }

    @Override
    public void focusLost(FocusEvent e) {
      updateHoverOpacity(cb, editor);
    }

    @Override
    public void focusGained(FocusEvent e) {
      updateHoverOpacity(cb, editor);
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
      updateHoverOpacity(cb, editor);
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      commit();
      updateHoverOpacity(cb, editor);
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent arg0) {
      rollback();
      updateHoverOpacity(cb, editor);
    }

    private void rollback() {
      for (Memento memento : mementos) {
        memento.restore();
      }
      mementos.clear();
    }

    private void commit() {
      mementos.clear();

      Float size = getCurrentSize(editor, propertyProfile);

      // The recorded size is read back from the first selected annotation, or is 1.0 for an empty
      // selection; removing an equal Float first keeps each size once, at the end.
      lastRecentlyUsed.remove(size);
      lastRecentlyUsed.add(size);
    }

    protected void updateHoverOpacity(JComboBox cb, SwingAnnotationEditor editor) {
      // The editor stays fully opaque while the combo's text field has focus or its popup is open.
      editor.setAlwaysFullyOpaque(cb.getEditor().getEditorComponent().hasFocus()
          || cb.isPopupVisible());
    }
  }

  /**
   * A simple renderer for the combo cells etc.
   */
  private class SizeListCellRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;

    /**
     * Draws section headers with the section background, never as selected or focused, and with a
     * section border on every row except index 0 and -1.
     */
    DefaultListCellRenderer separatorRenderer = new DefaultListCellRenderer() {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index,
          boolean isSelected, boolean cellHasFocus) {
        final JComponent listCellRendererComponent =
            (JComponent) super.getListCellRendererComponent(list, value, index, false, false);
        if (index > 0) {
          listCellRendererComponent.setBorder(UIManager
              .getBorder("Annotations.editor.sectionBorder"));
        }
        listCellRendererComponent.setBackground(UIManager
            .getColor("Annotations.editor.comboSectionBackground"));
        return listCellRendererComponent;
      }
    };

    public SizeListCellRenderer() {
      separatorRenderer.setForeground(UIManager.getColor("Annotations.editor.foreground"));
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus) {

      // Strings are headers; every other value is cast to Float and shown as text rounded by
      // fontSizeFormat, so 12.0 shows "12".
      if (value instanceof String) {
        return separatorRenderer.getListCellRendererComponent(list, value, index, isSelected,
            cellHasFocus);
      } else {
        Float f = (Float) value;
        super.getListCellRendererComponent(list, fontSizeFormat.format(f), index, isSelected,
            cellHasFocus);
      }

      return this;
    }
  }

  /**
   * Unlike the font-family filter, header strings contribute their own text, so typing can match a
   * header too.
   */
  private final static TextFilterator<Object> filterator = new TextFilterator<Object>() {
    public void getFilterStrings(List<String> strings, Object size) {
      if (size instanceof String) {
        strings.add((String) size);
      } else if (size instanceof Number) {
        strings.add(fontSizeFormat.format(size));
      }
    }
  };

  private final static Format fontSizeFormat = new Format() {
    private static final long serialVersionUID = 1L;
    // The "#" pattern prints no fraction and rounds half to even: 10.5 shows "10", 11.5 shows
    // "12".
    private final NumberFormat nf = new DecimalFormat("#"); //$NON-NLS-1$

    @Override
    public Object parseObject(String val, ParsePosition pos) {
      // Returns a Float or null and never advances the parse position.
      try {
        return Float.parseFloat(val);
      } catch (NumberFormatException e) {
        // we just return null if the float cannot be parsed
        return null;
      }
    }

    @Override
    public StringBuffer format(Object val, StringBuffer buf, FieldPosition pos) {
      if (val instanceof String) {
        buf.append((String) val);
      } else {
        if (val instanceof Number) {
          buf.append(nf.format(val));
        }
      }

      return buf;
    }
  };

  /**
   * Create a {@link FontSizeEditor}
   */
  public FontSizeEditor() {
    // Do nothing special
  }

  @Override
  public List<? extends JComponent> createContextToolbarSnapIns(final SwingAnnotationEditor editor,
      final PropertyProfile<Float> propertyProfile) {

    // A single list is used instead of member lists; header strings sit in it between the groups
    // of sizes.
    BasicEventList<Object> sizes = new BasicEventList<Object>();

    int lruCount = UIManager.getInt("Annotations.editor.lastRecentlyUsedCount"); //$NON-NLS-1$
    // Drops the oldest sizes from the front until at most the configured count remain; a count of
    // 0 clears them.
    while (lastRecentlyUsed.size() > lruCount) {
      lastRecentlyUsed.remove(0);
    }
    if (lastRecentlyUsed.size() > 0) {
      sizes.add(AnnotationTool.BUNDLE.getString("FontSizeEditor.last-recently-used"));//$NON-NLS-1$
      sizes.addAll(lastRecentlyUsed);
    }

    if (propertyProfile.getPreferredValues().size() > 0) {
      sizes.add(AnnotationTool.BUNDLE.getString("FontSizeEditor.preferred"));//$NON-NLS-1$
      // Preferred sizes are added as given, without checking them against a range.
      for (Float value : propertyProfile.getPreferredValues()) {
        sizes.add(value);
      }
    }

    // add the sizes we support
    if (propertyProfile instanceof UnrestrictedProperty<?>) {
      sizes.add(AnnotationTool.BUNDLE.getString("FontSizeEditor.font-sizes"));//$NON-NLS-1$
      for (float f : DEFAULT_FONT_SIZES) {
        sizes.add(f);
      }
    } else if (propertyProfile instanceof DiscreteProperty<?>) {
      sizes.add(AnnotationTool.BUNDLE.getString("FontSizeEditor.font-sizes"));//$NON-NLS-1$
      @SuppressWarnings("unchecked")
      final DiscreteProperty<Float> discreteProperty = (DiscreteProperty<Float>) propertyProfile;
      sizes.addAll(discreteProperty.getAllowedValues());
    }

    final JComboBox fontChoice = new JComboBox() {
      private static final long serialVersionUID = 1L;

      // only Float items are accepted, clamped to the range of the profile
      @Override
      public void setSelectedItem(Object anObject) {

        final Object newItem;

        // Null and any non-Float, including header strings, leave the selection unchanged, so the
        // selected item is always a Float within range.
        if (anObject == null) {
          return;
        } else if (anObject instanceof Float) {
          // clamp the size to the allowed range
          Float newSize = (Float) anObject;
          if (propertyProfile instanceof RangeProperty<?>) {
            RangeProperty<Float> rangeProperty = (RangeProperty<Float>) propertyProfile;
            newSize =
                Numbers.clamp(newSize.floatValue(), rangeProperty.getMinimumValue().floatValue(),
                    rangeProperty.getMaximumValue().floatValue());
          }
          // and we just take the float as new item
          newItem = newSize;
        } else {
          // just ignore anything else
          return;
        }

        super.setSelectedItem(newItem);
      }
    };
    fontChoice.setUI(new AnnotationEditorComboUI());
    // The prototype value sets the combo's width to that of a two-digit size.
    fontChoice.setPrototypeDisplayValue("99"); //$NON-NLS-1$
    fontChoice.setEditable(true);
    fontChoice.setBorder(null);
    fontChoice.setMaximumRowCount(20);
    fontChoice.setRenderer(new SizeListCellRenderer());

    // Non-strict mode lets the text field keep text that matches no list item, so sizes outside
    // the list can be typed.
    AutoCompleteSupport.install(fontChoice, sizes, filterator, fontSizeFormat).setStrict(false);
    // The float is boxed to a Float and so passes setSelectedItem's check; this runs before the
    // listener is registered, so it takes no mementos and writes nothing.
    fontChoice.setSelectedItem(getCurrentSize(editor, propertyProfile));

    final ComboListener listener = new ComboListener(propertyProfile, editor, fontChoice);
    fontChoice.addActionListener(listener);
    fontChoice.getEditor().getEditorComponent().addFocusListener(listener);
    fontChoice.addPopupMenuListener(listener);

    final Box container = new Box(BoxLayout.LINE_AXIS);
    container.setBorder(UIManager.getBorder("Annotations.editor.comboBorder")); //$NON-NLS-1$
    container.add(fontChoice);
    return Collections.singletonList(container);
  }

  /**
   * Reads the property from the first selected annotation only; an empty selection gives 1.0.
   */
  private float getCurrentSize(SwingAnnotationEditor editor,
      final PropertyProfile<Float> propertyProfile) {
    if (!editor.getSelection().isEmpty()) {
      return new BeanProperty<Annotation, Float>(propertyProfile.getAnnotationProfile()
          .getAnnotationClass(), propertyProfile.getPropertyName(), true, true).get(editor
          .getSelection().get(0)).floatValue();
    } else {
      return 1.0f;
    }
  }

}
