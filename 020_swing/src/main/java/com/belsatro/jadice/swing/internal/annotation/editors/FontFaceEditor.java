/*
 * Builds a toolbar snap-in for choosing the font family of the selected text annotations: an
 * editable, auto-completing combo box whose list is split into sections (recently used, preferred,
 * then all or allowed families), each opened by a localized header string. Choosing a Font writes
 * its family name into the profile's property on each selected TextAnnotation. Mementos of the
 * selection are taken before the first change, and are either restored when the popup is cancelled
 * or dropped when it closes, which also records the font as recently used. Families come from a
 * static cache filled from the local graphics environment, and the larger sections are filled by a
 * low-priority daemon thread through a list that forwards changes to the Swing thread.
 */
package com.belsatro.jadice.swing.internal.annotation.editors;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.TextAnnotation;
import com.belsatro.jadice.annotation.profiles.AnnotationPropertyEditor;
import com.belsatro.jadice.annotation.profiles.DiscreteProperty;
import com.belsatro.jadice.annotation.profiles.PropertyProfile;
import com.belsatro.jadice.annotation.profiles.UnrestrictedProperty;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.util.base.Memento;
import ca.odell.glazedlists.CompositeList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.TextFilterator;
import com.belsatro.util.base.internal.glazedlists.beans.BeanProperty;
import ca.odell.glazedlists.swing.AutoCompleteSupport;
import ca.odell.glazedlists.impl.swing.SwingThreadProxyEventList;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class FontFaceEditor implements
    AnnotationPropertyEditor<String, JComponent, SwingAnnotationEditor> {

  private final static ResourceBundle BUNDLE = AnnotationTool.BUNDLE;

  /**
   * Sample size for every font shown in the list, read as an int and widened to float;
   * UIManager.getInt yields 0 when the key is not an Integer.
   */
  private final float sampleFontSize = UIManager.getInt("Annotations.editor.sampleFontSize"); //$NON-NLS-1$

  /**
   * The Listener for the combobox
   */
  private final class ComboListener implements ActionListener, FocusListener, PopupMenuListener {
    /**
     * Reads and writes the property named by the profile on the profile's annotation class.
     */
    private final BeanProperty<Annotation, String> beanProperty;
    private final SwingAnnotationEditor editor;
    private final JComboBox cb;
    /**
     * Snapshots of the selected annotations from before the first change; a non-empty list marks
     * an edit in progress that commit or rollback ends.
     */
    private final List<Memento> mementos = new ArrayList<Memento>();
    private final PropertyProfile<String> propertyProfile;

    private ComboListener(PropertyProfile<String> propertyProfile, SwingAnnotationEditor editor, JComboBox cb) {
      this.propertyProfile = propertyProfile;
      this.beanProperty =
          new BeanProperty<Annotation, String>(propertyProfile.getAnnotationProfile().getAnnotationClass(),
              propertyProfile.getPropertyName(), true, true);
      this.editor = editor;
      this.cb = cb;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Saving only when empty keeps the state from before the first change, so later action
      // events in the same edit don't move the rollback point.
      if (mementos.isEmpty()) {
        saveState();
      }

      // Header strings and text that did not resolve to a cached Font are ignored here.
      if (cb.getSelectedItem() != null && cb.getSelectedItem() instanceof Font) {
        Font selectedItem = (Font) cb.getSelectedItem();

        for (Annotation annotation : editor.getSelection()) {
          // Only TextAnnotations are changed, though mementos were taken for every selected
          // annotation.
          if (annotation instanceof TextAnnotation) {
            beanProperty.set(annotation, selectedItem.getFamily());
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
      // Restores each snapshot taken since the edit began, then forgets them so the next change
      // starts a new edit.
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

      // The recorded font is read back from the first selected annotation, not taken from the
      // combo; removing before adding keeps each font once and moves it to the end, the most
      // recent position.
      Font font = getCurrentFont(editor, propertyProfile, fontsByName);
      lastRecentlyUsed.remove(font);
      lastRecentlyUsed.add(font);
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
  private class FontListCellRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;

    /**
     * Draws section headers with the section background and never as selected or focused, because
     * false is passed for both flags.
     */
    DefaultListCellRenderer separatorRenderer = new DefaultListCellRenderer() {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index,
          boolean isSelected, boolean cellHasFocus) {
        final JComponent listCellRendererComponent =
            (JComponent) super.getListCellRendererComponent(list, value, index, false, false);

        // The first row, index 0, gets no section border, and neither does index -1.
        if (index > 0) {
          listCellRendererComponent
              .setBorder(UIManager.getBorder("Annotations.editor.sectionBorder")); //$NON-NLS-1$
        }
        listCellRendererComponent.setBackground(UIManager
                .getColor("Annotations.editor.comboSectionBackground")); //$NON-NLS-1$
        return listCellRendererComponent;
      }
    };

    public FontListCellRenderer() {
      separatorRenderer.setForeground(UIManager.getColor("Annotations.editor.foreground")); //$NON-NLS-1$
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus) {

      // Strings in the list are only ever section headers; every other value is cast to Font.
      if (value instanceof String) {
        return separatorRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      } else {
        Font f = (Font) value;
        String value2 = f.getFamily();
        
        // canDisplayUpTo returns -1 only when every character is displayable, so a font that
        // cannot draw its own name is shown in the label font instead.
        if (f.canDisplayUpTo(value2) != -1) {
          f = UIManager.getFont("Label.font");
        }        
        super.getListCellRendererComponent(list, value2, index, isSelected, cellHasFocus);
        setFont(f);
      }

      return this;
    }
  }

  /**
   * Adds fonts one by one to a section list off the Swing thread, so a long family list can appear
   * gradually while the combo is already usable.
   */
  private final class FontInitializer extends Thread {
    private final Collection<Font> fonts;
    private final EventList<Object> initializedFonts;

    private FontInitializer(EventList<Object> initializedFonts, Collection<Font> fonts) {
      super("Font background initializer"); //$NON-NLS-1$
      setDaemon(true);
      // Priority is four, one step below normal.
      setPriority(Thread.MIN_PRIORITY + 3); // reduce priority
      this.initializedFonts = initializedFonts;
      this.fonts = fonts;
    }

    @Override
    public void run() {
      JLabel label = new JLabel();

      for (Font font : fonts) {
        // Fonts of size 14 are kept as they are, and all others are derived to the sample size.
        if (font.getSize2D() != 14.0f) {
          font = font.deriveFont(sampleFontSize);
        }

        // lay the font out once through a JLabel before it is added to the list
        label.setFont(font);
        label.setText(font.getFamily());
        // The size is discarded; the call exists for the layout work it causes.
        label.getPreferredSize();

        // The write lock is needed because the same list is read on the Swing thread through the
        // proxy list.
        initializedFonts.getReadWriteLock().writeLock().lock();
        try {
          initializedFonts.add(font);
        } finally {
          initializedFonts.getReadWriteLock().writeLock().unlock();
        }
      }
    }
  }

  /**
   * Recently used fonts for this editor instance, oldest first; it is trimmed each time the lists
   * are built.
   */
  private final List<Font> lastRecentlyUsed = new ArrayList<Font>();

  /**
   * Family name to Font at the sample size, in the order the graphics environment reports them;
   * shared by all instances and by fontFamilyFormat, and built on first use by getFontMap.
   */
  private static LinkedHashMap<String, Font> fontsByName;

  /**
   * Only fonts contribute text, their family name, so the autocomplete filter matches typed text
   * against family names and header strings give no filter text.
   */
  private final static TextFilterator<Object> filterator = new TextFilterator<Object>() {
    public void getFilterStrings(List<String> baseList, Object element) {
      if (element instanceof Font) {
        final Font f = (Font) element;
        final String family = f.getFamily();
        baseList.add(family);
      }
    }
  };

  private final static Format fontFamilyFormat = new Format() {
    private static final long serialVersionUID = 1L;

    @Override
    public Object parseObject(String val, ParsePosition pos) {
      // Typed text maps to a Font only on an exact family name; anything else yields null.
      return fontsByName.get(val.toString());
    }

    @Override
    public StringBuffer format(Object val, StringBuffer buf, FieldPosition pos) {
      // Headers are shown as their own text and fonts as their family; any other value appends
      // nothing.
      if (val instanceof String) {
        buf.append((String) val);
      } else {
        if (val instanceof Font) {
          buf.append(((Font) val).getFamily());
        }
      }

      return buf;
    }

  };

  public FontFaceEditor() {
    // Do nothing
  }

  /**
   * Builds the font map and the sectioned lists, creates the combo, selects the current font, and
   * only then registers the listener, so the initial selection neither takes mementos nor writes
   * to annotations.
   */
  @Override
  public List<? extends JComponent> createContextToolbarSnapIns(final SwingAnnotationEditor editor,
      final PropertyProfile<String> propertyProfile) {
    final Map<String, Font> fonts = getFontMap();
    Font initialFont = getCurrentFont(editor, propertyProfile, fonts);

    final SwingThreadProxyEventList<Object> downstream = createFontLists(propertyProfile, fonts);

    final JComboBox fontChoice = new JComboBox() {
      private static final long serialVersionUID = 1L;

      // only fonts are accepted as selected item
      @Override
      public void setSelectedItem(Object val) {
        // Clicking a header or committing unmatched text leaves the selection unchanged.
        if (val instanceof Font) {
          super.setSelectedItem(val);
        } // we ignore everything else
      }

    };

    fontChoice.setUI(new AnnotationEditorComboUI());
    fontChoice.setPrototypeDisplayValue("SansSerif"); //$NON-NLS-1$
    fontChoice.setMaximumRowCount(20);
    fontChoice.setRenderer(new FontListCellRenderer());
    fontChoice.setBorder(null);
    fontChoice.setEditable(true);

    AutoCompleteSupport.install(fontChoice, downstream, filterator, fontFamilyFormat);
    fontChoice.setSelectedItem(initialFont);

    final ComboListener listener = new ComboListener(propertyProfile, editor, fontChoice);
    fontChoice.addActionListener(listener);
    // The focus listener sits on the editor component because in an editable combo focus goes to
    // its text field, not to the combo itself.
    fontChoice.getEditor().getEditorComponent().addFocusListener(listener);
    fontChoice.addPopupMenuListener(listener);

    final Box container = new Box(BoxLayout.LINE_AXIS);
    container.setBorder(UIManager.getBorder("Annotations.editor.comboBorder")); //$NON-NLS-1$
    container.add(fontChoice);

    return Collections.singletonList(container);
  }

  /**
   * Combines member lists in the order recently used, preferred, then all or available, each
   * headed by a localized string; the returned proxy is the view the combo uses.
   */
  private SwingThreadProxyEventList<Object> createFontLists(PropertyProfile<String> propertyProfile,
      Map<String, Font> fonts) {
    CompositeList<Object> ccl = new CompositeList<Object>();
    SwingThreadProxyEventList<Object> downstream =
        new SwingThreadProxyEventList<Object>(ccl);

    int lruCount = UIManager.getInt("Annotations.editor.lastRecentlyUsedCount"); //$NON-NLS-1$
    // Drops the oldest entries from the front: with a count of 5 and 7 entries, the first 2 go; a
    // count of 0 clears the list.
    while (lastRecentlyUsed.size() > lruCount) {
      lastRecentlyUsed.remove(0);
    }
    if (lastRecentlyUsed.size() > 0) {
      EventList<Object> lruList = ccl.createMemberList();
      lruList.add(BUNDLE.getString("FontFaceEditor.last-recently-used")); //$NON-NLS-1$

      lruList.addAll(lastRecentlyUsed);
      ccl.addMemberList(lruList);
    }

    final List<String> preferredValues = propertyProfile.getPreferredValues();

    if (preferredValues.size() > 0) {
      // Preferred
      EventList<Object> preffList = ccl.createMemberList();
      preffList.add(BUNDLE.getString("FontFaceEditor.preferred")); //$NON-NLS-1$

      // Preferred families missing from the map are skipped without notice.
      for (String fontFamily : preferredValues) {
        Font font = fonts.get(fontFamily);

        if (null != font) {
          preffList.add(font.deriveFont(sampleFontSize));
        }
      }

      ccl.addMemberList(preffList);
    }

    // Here the section is added with only its header, and the thread then fills it with every
    // cached family.
    if (propertyProfile instanceof UnrestrictedProperty) {

      // All Font Families
      EventList<Object> tempList = ccl.createMemberList();
      tempList.add(BUNDLE.getString("FontFaceEditor.all")); //$NON-NLS-1$
      ccl.addMemberList(tempList);

      // Initialize all font families in the background
      new FontInitializer(tempList, fonts.values()).start();

    } else if (propertyProfile instanceof DiscreteProperty<?>) {

      // Available
      EventList<Object> allowed = ccl.createMemberList();
      allowed.add(BUNDLE.getString("FontFaceEditor.available")); //$NON-NLS-1$
      ccl.addMemberList(allowed);

      final List<String> allowedFonts =
          ((DiscreteProperty<String>) propertyProfile).getAllowedValues();
      final ArrayList<Font> fontList = new ArrayList<Font>(allowedFonts.size());

      // Allowed families missing from the map are skipped; for a profile that is neither
      // unrestricted nor discrete, no third section is added.
      for (String fontFamily : allowedFonts) {
        Font font = fonts.get(fontFamily);

        if (null != font) {
          fontList.add(font.deriveFont(sampleFontSize));
        }
      }
      // Initialize the allowed font families in the background
      new FontInitializer(allowed, fontList).start();
    }
    return downstream;
  }

  /**
   * Returns SansSerif for an empty selection; otherwise the font for the property value of the
   * first selected annotation only, brought to the sample size.
   */
  private Font getCurrentFont(SwingAnnotationEditor editor,
      PropertyProfile<String> propertyProfile, Map<String, Font> fonts) {

    if (editor.getSelection().isEmpty()) {
      return fonts.get("SansSerif"); //$NON-NLS-1$
    }

    // determine current value from first annotation
    String currentFont =
        new BeanProperty<Annotation, String>(
            propertyProfile.getAnnotationProfile().getAnnotationClass(),
            propertyProfile.getPropertyName(), true, true).get(editor.getSelection().get(0));

    
    Font font = fonts.get(currentFont);

    if (null == font) { // try to load the most likely Font
      // The JDK gives a Font built from an unknown name a default family, and that resolved family
      // is then looked up.
      currentFont = new Font(currentFont, Font.PLAIN, 1).getFamily();
      font = fonts.get(currentFont);
    }

    // bring the font to the sample size
    if (font.getSize() != sampleFontSize) {
      font = font.deriveFont(sampleFontSize);
    }
    return font;
  }

  /**
   * Builds the family cache once and returns the same map afterwards.
   */
  private Map<String, Font> getFontMap() {
    if (null == fontsByName) { // we cache them forever
      String[] families =
          GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
      fontsByName = new LinkedHashMap<String, Font>();
      for (String family : families) {
        // The size is truncated to an int, so a sample size of 12.5 gives 12-point fonts here, and
        // getCurrentFont derives them to 12.5 again.
        fontsByName.put(family, new Font(family, Font.PLAIN, (int) sampleFontSize));
      }
    }

    return fontsByName;
  }
}
