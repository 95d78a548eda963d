package com.belsatro.jadice.swing.internal.annotation.wranglers;

import com.belsatro.jadice.annotation.AnnotationPageSegmentEvent;
import com.belsatro.jadice.annotation.TextAnnotation;
import com.belsatro.jadice.swing.internal.annotation.editors.SwingAnnotationEditor;
import com.belsatro.jadice.swing.internal.gui.HoverButton;
import com.belsatro.util.swing.RolloutBorder;
import com.belsatro.util.swing.effect.EffectContainer;
import com.belsatro.util.swing.effect.EffectLayout;
import com.belsatro.util.swing.effect.FadeBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

/**
 * Widget handling the editing of
 * {@link com.belsatro.jadice.annotation.TextAnnotation}s. The actual widget is an
 * instance of {@link JTextArea}, that can be accessed through
 * {@link #getTextArea()}.
 * 
 */
public class TextEditor extends FadeBox {

  private static final long serialVersionUID = 1L;

  private final JTextArea textArea;
  private final TextAnnotation ta;
  private SwingAnnotationEditor editor;

  private final MouseListener outsideClickHandler = new MouseAdapter() {

    @Override
    public void mousePressed(MouseEvent e) {
      // Presses inside the box's bounds are ignored, so only clicks elsewhere on the effect
      // container end the edit.
      if (!TextEditor.this.getBounds().contains(e.getPoint())) {
        // a click outside the editor box applies the text and closes the editor
        closeDialog(true);
      }
    }
  };

  final ComponentAdapter editorListener = new ComponentAdapter() {

    @Override
    public void componentHidden(ComponentEvent e) {
      // closing dialog when the editor component is hidden
      closeDialog(true);
    }

  };

  private final KeyEventPostProcessor escEnterHandler = new KeyEventPostProcessor() {

    @Override
    public boolean postProcessKeyEvent(KeyEvent e) {
      // The post-processor is registered globally, so it sees key events from any component until
      // uninstallListener removes it.
      switch (e.getKeyCode()) {
      case KeyEvent.VK_ESCAPE:
        closeDialog(false);
        return true;
      // Plain Enter falls through to return false, so the text area still gets its newline; only
      // Ctrl+Enter applies.
      case KeyEvent.VK_ENTER:
        // CTRL+ENTER
        if ((e.getModifiers() & InputEvent.CTRL_MASK) != 0) {
          closeDialog(true);
          return true;
        }
      }
      return false;
    }
  };

  /**
   * Constructor.
   * 
   * @param editor
   *          Swing editor instance
   * @param ta
   *          {@link TextAnnotation} to be edited
   * @param edit
   *          whether the text editor is editable
   */
  public TextEditor(SwingAnnotationEditor editor, TextAnnotation ta, boolean edit) {
    super(new JPanel());

    this.editor = editor;
    this.ta = ta;

    // Must run after this.editor is assigned, because installListener dereferences it; a null
    // editor throws here.
    installListener();

    textArea = new JTextArea();

    if (edit) {
      if (ta.getChangeHandler() != null) {
        // EDIT_ON is sent only for editable editors; closeDialog sends the matching EDIT_OFF under
        // the same condition, so the two always pair up.
        ta.getChangeHandler().handleAnnotationChange(ta, null, AnnotationPageSegmentEvent.EventType.ACTION_EDIT_ON,
            getTextFromAnnotation(), null);
      }
    }

    int maxCharacters = ta.getMaxCharacters();
    // The document has to be installed before setText, since setDocument replaces the content and
    // any earlier text would be lost.
    textArea.setDocument(new TextAnnotationWrangler.LimitedStyledDocument(maxCharacters, textArea));

    textArea.setText(getTextFromAnnotation());

    textArea.setEditable(edit);

    // use the annotation's font face at the text area's default size
    Font f = textArea.getFont();
    textArea.setFont(new Font(ta.getFontFace(), Font.PLAIN, f.getSize()));

    // The box isn't showing yet at this point, so focus is requested again from the hierarchy
    // listener once the text area becomes showing.
    textArea.requestFocusInWindow();
    textArea.addHierarchyListener(new HierarchyListener() {

      public void hierarchyChanged(HierarchyEvent e) {
        if (e.getID() == HierarchyEvent.HIERARCHY_CHANGED && (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
          if (textArea.isShowing()) {
            textArea.requestFocus();
          }
        }
      }
    });

    textArea.setBackground(new Color(100, 100, 100));
    textArea.setForeground(Color.WHITE);
    textArea.setCaretColor(Color.WHITE);

    JScrollPane scrollPane = new JScrollPane(textArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    // Starts disabled and fully transparent; show() enables it and closeDialog() disables it
    // again.
    setEnabled(false);
    setAlphaImmediate(0f);
    setAnimationSteps(0);

    final JPanel cp = (JPanel) getContentPanel();
    cp.setLayout(new BorderLayout(4, 4));
    cp.setOpaque(false);
    cp.setBorder(new RolloutBorder(10, 3, 3, 64, 1, new Color(100, 100, 100, 200)));

    Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
    buttonPanel.setOpaque(false);

    buttonPanel.add(Box.createHorizontalGlue());

    if (edit) {
      // Only editable editors get an apply button; the close button and Escape always discard the
      // typed text.
      HoverButton applyButton = new HoverButton(UIManager.getIcon("Jadice.icons.apply"));
      applyButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          closeDialog(true);
        }
      });
      buttonPanel.add(applyButton);
    }

    HoverButton closeButton = new HoverButton(UIManager.getIcon("Jadice.icons.close"));
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        closeDialog(false);

      }
    });
    buttonPanel.add(closeButton);

    cp.add(buttonPanel, BorderLayout.NORTH);
    cp.add(scrollPane, BorderLayout.CENTER);

  }

  /**
   * Closes the dialog and deregisters all listeners.
   * 
   * @param apply
   *          "Apply"-button clicked
   */
  public void closeDialog(boolean apply) {
    setEnabled(false);

    // Captured before ta.setText so EDIT_OFF can report both the old and the new text.
    String oldText = getTextFromAnnotation();

    if (apply && textArea.isEditable()) {
      ta.setText(textArea.getText());
    }

    // EDIT_OFF is sent on cancel as well, with the unchanged text, whenever the area is editable.
    if (textArea.isEditable()) {
      if (ta.getChangeHandler() != null) {
        ta.getChangeHandler().handleAnnotationChange(ta, null, AnnotationPageSegmentEvent.EventType.ACTION_EDIT_OFF,
            oldText, getTextFromAnnotation());
      }
    }

    // Has to come before editor is nulled, since uninstallListener needs editor to remove the
    // mouse and component listeners; a repeated call only removes the key post-processor but still
    // fires EDIT_OFF again.
    uninstallListener();

    editor = null;
  }

  /**
   * Removes the text editor from its {@link EffectContainer} to allow the
   * garbage collector to clean up this object after the close effect has
   * finished.
   */
  protected void fadeCompleted() {
    // Removal only happens once alpha is below 1, i.e. after fading out, not when a fade-in
    // completes.
    if (getAlpha() < 1f) {
      final EffectContainer container = EffectContainer.get(this);
      if (null != container) {
        container.remove(this);
      }
    }
  }

  /**
   * Shows the text-edit-box at the given position.
   * 
   * @param parent
   *          the target {@link JComponent}.
   * @param areaOfInterest
   *          the layout constraints for the box
   */
  public void show(JComponent parent, EffectLayout.Constraints areaOfInterest) {
    EffectContainer container = EffectContainer.get(parent);
    if (container != null) {
      container.add(this, areaOfInterest);
    } else {
      // The listeners installed by the constructor stay registered after this exception until
      // closeDialog is called.
      throw new IllegalArgumentException("Could not find an EffectContainer for " + parent);
    }
    setEnabled(true);
  }

  private void installListener() {
    editor.getEffectContainer().addMouseListener(outsideClickHandler);
    editor.getEditorComponent().addComponentListener(editorListener);

    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(escEnterHandler);
  }

  private void uninstallListener() {
    if (editor != null) {
      editor.getEffectContainer().removeMouseListener(outsideClickHandler);
      editor.getEditorComponent().removeComponentListener(editorListener);
    }

    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventPostProcessor(escEnterHandler);
  }

  /**
   * Returns the {@link JTextArea} associated with the {@link TextEditor}.
   * 
   * @return the {@link JTextArea} associated with the {@link TextEditor}
   */
  public JTextArea getTextArea() {
    return textArea;
  }

  /**
   * Returns the {@link TextAnnotation} associated with the {@link TextEditor}.
   * 
   * @return the {@link TextAnnotation} associated with the {@link TextEditor}
   */
  public TextAnnotation getTextAnnotation() {
    return ta;
  }

  /**
   * Returns the String associated with the annotation.
   * 
   * @return the String associated with the annotation.
   */
  public String getTextFromAnnotation() {
    return ta.getText();
  }

}
