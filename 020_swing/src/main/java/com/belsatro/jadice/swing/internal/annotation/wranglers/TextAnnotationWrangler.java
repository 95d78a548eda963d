package com.belsatro.jadice.swing.internal.annotation.wranglers;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.annotation.AnnotationPageSegmentEvent;
import com.belsatro.jadice.annotation.AnnotationRenderer;
import com.belsatro.jadice.annotation.RectangleAnnotation;
import com.belsatro.jadice.annotation.ShapeBasedAnnotation;
import com.belsatro.jadice.annotation.TextAnnotation;
import com.belsatro.jadice.annotation.auth.Permission;
import com.belsatro.jadice.annotation.internal.TextAnnotationTools;
import com.belsatro.jadice.annotation.internal.renderer.AnnotationRendererUtils;
import com.belsatro.jadice.annotation.internal.renderer.TextAnnotationRenderer;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageListenerAdapter;
import com.belsatro.jadice.document.PageSegmentEvent;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.util.GraphicsEnvironment;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.internal.annotation.editors.SwingAnnotationEditor;
import com.belsatro.jadice.swing.internal.gui.HoverToggleButton;
import com.belsatro.jadice.swing.internal.tool.Gesture;
import com.belsatro.jadice.swing.internal.tool.Handle;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.KeyEditEvent;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.jadice.swing.tool.RenderParameters;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.base.Colors;
import com.belsatro.util.swing.BorderIcon;
import com.belsatro.util.swing.PopupMenuLauncher;
import com.belsatro.util.swing.action.DelegateAction;
import com.belsatro.util.swing.effect.EffectLayout;
import com.belsatro.util.swing.menu.ContributionContext;
import com.belsatro.util.swing.menu.MenuBuilder;

import java.awt.Container;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

/**
 * Base wrangler for annotations that display Text.
 */
public class TextAnnotationWrangler extends RectangleAnnotationWrangler {

  /**
   * When the text editor is opened with {@linkplain TextSelection#NONE}
   * the text caret is placed after the last character of the text.<br>
   * When {@linkplain TextSelection#ALL} is chosen the complete text will be
   * selected.
   */
  public enum TextSelection {
    NONE,
    ALL
  }

  /**
   * Defines whether the bounds of a rectangle annotation shall
   * be adjusted to the text size when the annotation is created.
   */
  public static enum CreationAdjustMode {

    /**
     * No bounds adjustment.
     */
    NONE,

    /**
     * Bounds shall be adjusted to the font and text size.
     */
    BOUNDS;
  }

  /**
   * Defines whether the text shall be adjusted to the editor size when the editor
   * is opened / editing is finished.
   */
  public enum EditorAdjustMode {

    /**
     * No text adjustment to editor at all. <b>JTextArea</b> is used for editing.
     */
    DISABLED,

    /**
     * No line wrap.
     */
    NONE,

    /**
     * Character wrapping.
     */
    CHARACTER,

    /**
     * Word wrapping and, if necessary, additional character wrapping.
     */
    WORD
  }

  /**
   * Defines whether the size of a newly created annotation shall be applied
   * the default size or an annotation is forced to have this size.
   */
  public enum DefaultSizeMode {

    /**
     * Do not apply default size to new annotations.
     */
    DISABLED,

    /**
     * Fit default size to newly created annotations. The existing size is not
     * changed if it is <b>bigger</b> than the default size. The
     * existing size will be changed if it is <b>smaller</b> than the
     * default size. The width and height will be fitted.
     */
    FIT,

    /**
     * Fit default size to newly created annotations. The existing size is not
     * changed if it is <b>bigger</b> than the default size.
     * The existing size will be changed if it is <b>smaller</b> than the
     * default size. <b>Only the width</b> will be fitted.
     */
    FIT_WIDTH,

    /**
     * Fit default size to newly created annotations. The existing size is not
     * changed if it is <b>bigger</b> than the default size.
     * The existing size will be changed if it is <b>smaller</b> than the
     * default size. <b>Only the height</b> will be fitted.
     */
    FIT_HEIGHT,

    /**
     * Force default size to newly created annotations.
     * The size will be changed to the default size independent to the size of
     * the annotation before. The width and height will be fitted.
     */
    FORCE,

    /**
     * Force default size to newly created annotations.
     * The width will be changed to the default size independent to the size of
     * the annotation before.
     */
    FORCE_WIDTH,

    /**
     * Force default size to newly created annotations.
     * The height will be changed to the default size independent to the size of
     * the annotation before.
     */
    FORCE_HEIGHT;
  }

  /**
   * The state of text selection when an editor for existing annotations is opened.
   */
  protected TextSelection textSelection = TextSelection.ALL;

  /**
   * The default size of newly created annotations and the forcing of this default size.
   * See {@link DefaultSizeMode}
   */
  protected DefaultSizeMode defaultSizeMode = DefaultSizeMode.DISABLED;

  /**
   * Controls the adjustment of bounds to the font size.
   */
  protected CreationAdjustMode adjustMode = CreationAdjustMode.NONE;

  /**
   * When some Text-annotation is currently editable this points to that annotation
   * otherwise it is <code>null</code>
   */
  protected TextAnnotation editedAnnotation;

  /**
   * When some Text-annotation is currently editable e.g. on screen,
   * this points to the editor component.
   */
  protected JTextArea textComponent;

  /**
   * When some Text-annotation is currently editable e.g. on screen, this is a
   * reference to the parent container around <code>textComponent</code>
   */
  protected JScrollPane editor;

  /**
   * The 'Edit Text' button displayed in the contextual bar at the bottom of
   * the screen.
   */
  protected HoverToggleButton toggleEditButton;

  /**
   * Toggles text editing: it ends a running edit gesture, or otherwise edits the first selected
   * annotation. The name is looked up on every getValue call, so menus and buttons show the
   * current state.
   */
  private final class EditAction extends AbstractAction {
	private static final long serialVersionUID = 1L;
	private final SwingAnnotationEditor editor;

    private EditAction(SwingAnnotationEditor editor) {
      super(AnnotationTool.BUNDLE.getString("TextAnnotationWrangler.edit-text"), //$NON-NLS-1$
          UIManager.getIcon("Annotations.icons.editText")); //$NON-NLS-1$
      this.editor = editor;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      final Gesture activeGesture = this.editor.getActiveGesture();

      if (activeGesture != null && activeGesture instanceof EditGesture) {
        this.editor.endGesture(true);
      } else {
        // Assumes the first selected annotation is a TextAnnotation; the cast fails otherwise.
        startEditing(
            (TextAnnotation) this.editor.getSelection().get(0),
            this.editor.getActivePage(),
            this.editor.getCurrentPageRenderBounds(),
            this.editor.getCurrentPageRenderControls(),
            this.editor);
      }
    }

    @Override
    public Object getValue(final String key) {
      if (key.equals(AbstractAction.NAME)) {
        final Gesture activeGesture = this.editor.getActiveGesture();

        if (activeGesture != null && activeGesture instanceof EditGesture) {
          return AnnotationTool.BUNDLE.getString("TextAnnotationWrangler.end-edit"); //$NON-NLS-1$
        } else {
          return AnnotationTool.BUNDLE.getString("TextAnnotationWrangler.edit-text"); //$NON-NLS-1$
        }
      } else {
        return super.getValue(key);
      }
    }
  }

  /**
   * LimitedStyledDocument to enforce the MaxCharacters-limit onto the text
   * editor component
   */
  protected static final class LimitedStyledDocument extends DefaultStyledDocument {
    private static final long serialVersionUID = 3434840304048346317L;
    private int maxLength = -1;
    private final JTextArea textComponent;

    /**
     * Construct a new LimitedStyledDocument
     */
    LimitedStyledDocument(final int length, final JTextArea textComponent) {
      super();
      this.maxLength = length;
      this.textComponent = textComponent;
    }

    /**
     * Checks, if all requested text is allowed to insert and cuts the string
     * if needed.
     */
    @Override
    public void insertString(final int pos, final String str, final AttributeSet a) throws BadLocationException {
      // Conversion runs first, so the limit is measured on the converted text.
      final String conversionStr = TextAnnotationTools.charConversionToSymbolFont(str, this.textComponent.getFont());

      // A limit of zero or below means no limit.
      if (this.maxLength > 0) {
        final String s0 = getText(0, getLength());
        final String s1 = s0.substring(0, pos);
        final String s3 = s0.substring(pos, s0.length());

        final String testtext = s1 + conversionStr + s3;

        // With a limit set, a null conversion result inserts nothing.
        if (conversionStr != null) {
          if (testtext.length() <= this.maxLength) {
            // Calls on super go straight to DefaultStyledDocument, so the text is not converted a
            // second time and the limit check does not run again.
            super.insertString(pos, conversionStr, a);
          } else {
            // Over the limit, the whole document is rebuilt from the first maxLength characters of
            // the combined text, so characters after the insertion point can be lost. Example:
            // with limit 5 and text "abc", inserting "xyz" at 1 gives "axyzbc", which is stored as
            // "axyzb".
            final String allowedText = testtext.substring(0, this.maxLength);
            super.remove(0, getLength());
            super.insertString(0, allowedText, a);
          }
        }
      } else {
        super.insertString(pos, conversionStr, a);
      }
    }
  }

  /**
   * Lives while the text editor is open. It follows property changes made elsewhere to the edited
   * annotation, and on finish it writes the text back, fits the bounds and removes the editor.
   */
  protected class EditGesture extends Gesture {
    private final Page page;

    private final SwingAnnotationEditor annotationEditor;

    private final TextAnnotation textAnnotation;

    private final RenderControls renderControls;

    private final PageListenerAdapter listener;

    public EditGesture(final Page page,
        final TextAnnotation annotation,
        final RenderControls renderControls,
        final SwingAnnotationEditor annotationEditor) {

      this.page = page;
      this.textAnnotation = annotation;
      this.renderControls = renderControls;
      this.annotationEditor = annotationEditor;

      // Adds the annotation's underline and strikethrough to the font that startEditing set.
      applyFont(textComponent.getFont(), this.textAnnotation.isStrikethrough(), this.textAnnotation.isUnderscored());

      this.listener = new PageListenerAdapter() {
        @Override
        public void pageSegmentModified(PageSegmentEvent e) {
          if (e instanceof AnnotationPageSegmentEvent) {
            AnnotationPageSegmentEvent event = (AnnotationPageSegmentEvent) e;

            // This is a reference comparison: only events for this very annotation instance update
            // the editor.
            if (event.getAnnotation() == EditGesture.this.textAnnotation) {
              if (event.getEventType() == AnnotationPageSegmentEvent.EventType.PROPERTY_FONT_FACE) {

                // font
                Font tempFont = textComponent.getFont();

                TextAnnotation a = AnnotationPageSegment
                    .getAnnotationRenderer(EditGesture.this.textAnnotation)
                    .getAnnotationToRender();
                Font myFont = a.getFont();
                BaseRenderSettings rs = EditGesture.this.renderControls.getBaseRenderSettings();
                // This is the same point-to-device scaling as in startEditing. The font is taken
                // from the renderer's copy of the annotation, so the editor matches the rendered
                // text.
                myFont = myFont.deriveFont(myFont.getSize2D() * rs.getDeviceResolution() * rs.getZoom() / 72f);
                applyFont(myFont, EditGesture.this.textAnnotation.isStrikethrough(),
                    EditGesture.this.textAnnotation.isUnderscored());

                // conversion
                if (TextAnnotationTools.isSymbolFont(tempFont)) {
                  String myText = textComponent.getText();
                  myText = TextAnnotationTools.charConversionFromSymbolFont(myText, tempFont);
                  textComponent.setText(myText);
                } else {
                  textComponent.setText(textComponent.getText());
                }
              } else if (event.getEventType().name().contains("EFFECT_UNDERSCORE") //$NON-NLS-1$
                  || event.getEventType().name().contains("EFFECT_STRIKETHROUGH")) { //$NON-NLS-1$

                applyFont(textComponent.getFont(), EditGesture.this.textAnnotation.isStrikethrough(),
                    EditGesture.this.textAnnotation.isUnderscored());
              } else if (event.getEventType().name().contains("FONT")) { //$NON-NLS-1$

                Font tempFont = AnnotationPageSegment
                    .getAnnotationRenderer(EditGesture.this.textAnnotation).getAnnotationToRender().getFont();
                BaseRenderSettings rs = EditGesture.this.renderControls.getBaseRenderSettings();
                tempFont = tempFont.deriveFont(tempFont.getSize2D() * rs.getDeviceResolution() * rs.getZoom() / 72f);

                applyFont(tempFont, EditGesture.this.textAnnotation.isStrikethrough(),
                    EditGesture.this.textAnnotation.isUnderscored());
              } else if (event.getEventType().name().contains("COLOR")) { //$NON-NLS-1$

                textComponent.setForeground(EditGesture.this.textAnnotation.getTextColor());
                textComponent.setBackground(Colors.alpha(EditGesture.this.textAnnotation.getFillColor(), 255));
              }
            }
          }
        }
      };
      page.addPageListener(this.listener);
    }

    /**
     * Font.getFont merges the font under TextAttribute.FONT with the other attributes in the map,
     * which applies the two effects.
     */
    private void applyFont(Font font, boolean strikethrough, boolean underline) {
      Map attributes = new HashMap();
      attributes.put(TextAttribute.FONT, font);
      attributes.put(TextAttribute.STRIKETHROUGH, strikethrough ? TextAttribute.STRIKETHROUGH_ON : null);
      attributes.put(TextAttribute.UNDERLINE, underline ? TextAttribute.UNDERLINE_ON : null);

      font = Font.getFont(attributes);
      textComponent.setFont(font);
    }

    @Override
    public void handle(final MouseEditEvent e) {
      // override method without implementation
    }

    @Override
    public boolean shallFinish(final EditEvent e) {
      // Any left press that reaches the gesture ends editing and commits; handle ignores every
      // other mouse event.
      return e.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(((MouseEditEvent) e).getInputEvent());
    }

    @Override
    public boolean shallDeactivateHover() {
      return false;
    }

    /**
     * Once the fields below are cleared, any repeated call returns here, including one that
     * endGesture below may trigger.
     */
    @Override
    public void finish(final boolean commit) {
      if (editedAnnotation == null) {
        return;
      }

      // Tooltips were switched off when editing started.
      ToolTipManager.sharedInstance().setEnabled(true);
      textComponent.setSelectionStart(0);
      textComponent.setSelectionEnd(0);

      // The text is read before the commit so the change handler gets both the text before editing
      // and the text after it.
      String oldText = editedAnnotation.getText();

      if (commit) {
        // With an adjust mode, the text is re-split at the editor's visual line breaks, so the
        // stored text keeps the lines the user saw. With DISABLED, only the symbol-font conversion
        // is applied.
        if (editorAdjustMode != EditorAdjustMode.DISABLED) {
          adjustTextToEditorSize();
        } else {
          editedAnnotation.setText(
              TextAnnotationTools.charConversionFromSymbolFont(textComponent.getText(), textComponent.getFont()));
        }
      }

      // Inform user about Annotation Edit Off
      if (editedAnnotation.getChangeHandler() != null) {
        editedAnnotation.getChangeHandler().handleAnnotationChange(editedAnnotation, null,
            AnnotationPageSegmentEvent.EventType.ACTION_EDIT_OFF, oldText, editedAnnotation.getText());
      }

      // Adjust Bounds if enabled
      TextAnnotationRenderer renderer = (TextAnnotationRenderer) AnnotationPageSegment
          .getAnnotationRenderer(this.textAnnotation);
      // A freshly created annotation gets its bounds fitted to the text when the creation adjust
      // mode is BOUNDS; otherwise only a renderer in BOUNDS mode fits them. Empty text never
      // changes the bounds.
      if (isInitialAnnotation && getAdjustMode() == CreationAdjustMode.BOUNDS
          && this.textAnnotation.getText().length() > 0) {
        Rectangle2D adjustDimensions = renderer.adjustAnnotationBoundsToTextLayout(renderer.getAnnotationToRender(),
            true, true);
        AnnotationRendererUtils.applyBoundAdjustment(this.textAnnotation, adjustDimensions.getWidth(),
            adjustDimensions.getHeight());
      } else if (renderer.getAdjustMode() == TextAnnotationRenderer.AdjustMode.BOUNDS
          && this.textAnnotation.getText().length() > 0) {
        Rectangle2D adjustDimensions = renderer.adjustAnnotationBoundsToTextLayout(renderer.getAnnotationToRender(),
            true, true);
        AnnotationRendererUtils.applyBoundAdjustment(this.textAnnotation, adjustDimensions.getWidth(),
            adjustDimensions.getHeight());
      }

      TextAnnotationWrangler.this.isInitialAnnotation = false;

      // The scroll pane is removed before the fields are nulled, because the removal goes through
      // the field.
      TextAnnotationWrangler.this.editor.getParent().remove(TextAnnotationWrangler.this.editor);

      TextAnnotationWrangler.this.editedAnnotation = null;
      TextAnnotationWrangler.this.textComponent = null;
      TextAnnotationWrangler.this.editor = null;

      if (null != TextAnnotationWrangler.this.toggleEditButton) {
        TextAnnotationWrangler.this.toggleEditButton.setSelected(false);
        TextAnnotationWrangler.this.toggleEditButton.repaint();
      }

      // Without removing the listener, later changes to this annotation would still try to update
      // the text component, which is null after finish.
      this.page.removePageListener(this.listener);
      this.annotationEditor.endGesture(true);
      // This undoes the setAlwaysFullyOpaque(true) from startEditing.
      this.annotationEditor.setAlwaysFullyOpaque(false);
    }
  }

  /**
   * No selection decoration is painted for any annotation while a text annotation is in edit mode.
   */
  @Override
  public void paintSelectedDecoration(final Annotation annotation, final RenderParameters rp) {
    // Do not paint Decoration if we are in Text Edit Mode
    if (null == this.editedAnnotation) {
      super.paintSelectedDecoration(annotation, rp);
    }
  }

  @Override
  public void mousePressed(final MouseEditEvent e, final Annotation a, final SwingAnnotationEditor annotationEditor) {
    final TextAnnotation annotation = verifyAndCast(a, TextAnnotation.class);

    super.mousePressed(e, a, annotationEditor);

    // A left double click opens the editor, and the event is consumed so the click goes no
    // further.
    if (SwingUtilities.isLeftMouseButton(e.getInputEvent()) && e.getClickCount() > 1) {
      startEditing(
          annotation,
          e.getPage(),
          e.getRenderedPageBounds(),
          e.getPageRenderControls(),
          annotationEditor);
      e.consume();
    }
  }

  void startEditing(final TextAnnotation annotation,
      final Page page,
      final Rectangle renderBounds,
      final RenderControls renderControls,
      final SwingAnnotationEditor annotationEditor) {
    // If the annotation is not modifiable, we neither shall display it in
    // edit mode nor fire an event.
    if (!Permission.isChangeAllowed(annotation)) {
      return;
    }

    if (!annotation.isEditable()) {
      return;
    }

    // Only one annotation can be edited per wrangler at a time; a request made while editing is
    // ignored.
    if (TextAnnotationWrangler.this.editedAnnotation != null) {
      return;
    }

    // Inform user about Annotation Edit On
    if (annotation.getChangeHandler() != null) {
      annotation.getChangeHandler().handleAnnotationChange(annotation, null,
          AnnotationPageSegmentEvent.EventType.ACTION_EDIT_ON, annotation.getText(), null);
    }

    TextAnnotationWrangler.this.editedAnnotation = annotation;

    // Font, colours, character limit and bounds come from the renderer's copy of the annotation,
    // while the text comes from the annotation itself.
    final TextAnnotation annotationToRender = AnnotationPageSegment
        .getAnnotationRenderer(annotation).getAnnotationToRender();

    // A plain JTextArea does not wrap. With an editor adjust mode the wrapping follows that mode;
    // with DISABLED it follows the renderer's line wrap.
    this.textComponent = new JTextArea();

    if (getEditorAdjustMode() != EditorAdjustMode.DISABLED) {
      if (getEditorAdjustMode() == EditorAdjustMode.NONE) {
        this.textComponent = new JTextArea();
      } else if (getEditorAdjustMode() == EditorAdjustMode.WORD) {
        this.textComponent = new JTextArea();
        this.textComponent.setLineWrap(true);
        this.textComponent.setWrapStyleWord(true);
      } else if (getEditorAdjustMode() == EditorAdjustMode.CHARACTER) {
        this.textComponent = new JTextArea();
        this.textComponent.setLineWrap(true);
        this.textComponent.setWrapStyleWord(false);
      }
    } else {
      // Linewrap Check
      TextAnnotationRenderer r = (TextAnnotationRenderer) AnnotationPageSegment
          .getAnnotationRenderer(TextAnnotationWrangler.this.editedAnnotation);
      // The renderer's word and character modes, with or without CR, map to Swing word or
      // character wrapping so the editor breaks lines like the rendered annotation.
      if (r.getLineWrap() == TextAnnotationRenderer.LineWrap.NONE) {
        this.textComponent = new JTextArea();
      } else if (r.getLineWrap() == TextAnnotationRenderer.LineWrap.SWING_WORD
          || r.getLineWrap() == TextAnnotationRenderer.LineWrap.WORD
          || r.getLineWrap() == TextAnnotationRenderer.LineWrap.WORD_CR) {
        this.textComponent = new JTextArea();
        this.textComponent.setLineWrap(true);
        this.textComponent.setWrapStyleWord(true);
      } else if (r.getLineWrap() == TextAnnotationRenderer.LineWrap.SWING_CHARACTER
          || r.getLineWrap() == TextAnnotationRenderer.LineWrap.CHARACTER
          || r.getLineWrap() == TextAnnotationRenderer.LineWrap.CHARACTER_CR) {
        this.textComponent = new JTextArea();
        this.textComponent.setLineWrap(true);
        this.textComponent.setWrapStyleWord(false);
      }
    }

    this.textComponent.addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(final KeyEvent e) {
        final Container parent = ((JComponent) e.getSource()).getRootPane().getParent();
        if (null != parent && parent instanceof JFrame
            || parent instanceof JDialog) {
          // Escape ends editing without committing; Ctrl+Enter ends it and commits.
          if (e.getKeyChar() == KeyEvent.VK_ESCAPE
              || e.getKeyChar() == KeyEvent.VK_ENTER
              && (e.getModifiers() & InputEvent.CTRL_MASK) != 0) {
            annotationEditor.endGesture(e.getKeyChar() != KeyEvent.VK_ESCAPE);
          }
        }
      }
    });

    Font myFont = annotationToRender.getFont();
    BaseRenderSettings rs = renderControls.getBaseRenderSettings();
    // Annotation font sizes are in points (1/72 inch); scaling by device resolution and zoom gives
    // device pixels. Example: 12 pt at 96 dpi and zoom 1.5 gives 12 * 96 * 1.5 / 72 = 24.
    final Font myFinalFont = myFont.deriveFont(myFont.getSize2D() * rs.getDeviceResolution() * rs.getZoom() / 72f);
    this.textComponent.setFont(myFinalFont);

    final int maxChars = annotationToRender.getMaxCharacters();
    // The document is installed after the font is set and before the text. That way the initial
    // text passes through the symbol-font conversion, which reads the component's font, and
    // through the character limit. An initial text longer than the limit is cut to its first
    // maxChars characters.
    this.textComponent.setDocument(new LimitedStyledDocument(maxChars, this.textComponent));
    this.textComponent.setText(TextAnnotationWrangler.this.editedAnnotation.getText());

    this.textComponent.setForeground(annotationToRender.getTextColor());
    this.textComponent.setBackground(Colors.alpha(annotationToRender.getFillColor(), 255));
    this.textComponent.setBorder(null);

    this.textComponent.addMouseListener(new PopupMenuLauncher() {
      @Override
      protected void populateContextMenu(final JPopupMenu menu) {
        TextAnnotationWrangler.this.populateContextMenu(
            menu,
            annotationEditor,
            renderControls,
            renderBounds);
      }
    });

    // Scroll bars are never shown, so the visible area is exactly the annotation's bounds.
    this.editor = new JScrollPane(this.textComponent,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    this.editor.setBorder(null);
    this.editor.setViewportBorder(null);

    // Update the size of the editor (if necessary)
    final Rectangle2D b = ((TextAnnotationRenderer)
        AnnotationPageSegment.getAnnotationRenderer(annotation)).getBoundsRegardingStrokeWidth(annotationToRender);
    Rectangle2D transformBounds =
        AffineTransforms.createTransformedBounds2D(
            renderControls
                .getBaseRenderSettings()
                .getAffineTransform(page.getSize()), b);

    int cbx = (int) Math.round(transformBounds.getX());
    int cby = (int) Math.round(transformBounds.getY());
    int cbw = (int) Math.round(transformBounds.getWidth());
    int cbh = (int) Math.round(transformBounds.getHeight());
    Rectangle newBounds = new Rectangle();

    // A value of -1 means no minimum; otherwise the editor is widened to this value but never
    // narrowed.
    if (TextAnnotationWrangler.this.editorWidth != -1) {
      cbw = Math.max(cbw, TextAnnotationWrangler.this.editorWidth);
    }

    if (TextAnnotationWrangler.this.editorHeight != -1) {
      cbh = Math.max(cbh, TextAnnotationWrangler.this.editorHeight);
    }

    if (renderControls.getBaseRenderSettings().getRotation() == BaseRenderSettings.Rotation.ROT_000) {
      newBounds.setRect(cbx, cby, cbw, cbh);
    } else if (renderControls.getBaseRenderSettings().getRotation() == BaseRenderSettings.Rotation.ROT_180) {
      newBounds.setRect(cbx, cby, cbw, cbh);
    } else {
      // For the other rotations, width and height are swapped around the same centre. Example: x
      // 0, y 0, width 100, height 40 gives x 30, y -30, width 40, height 100, and the centre stays
      // at (50, 20).
      newBounds.setRect(cbx - (cbh - cbw) / 2, cby + (cbh - cbw) / 2, cbh, cbw);
    }

    // The bounds so far are relative to the rendered page; shifting them by the page's render
    // origin places the editor in the effect container.
    newBounds.translate((int) renderBounds.getX(), (int) renderBounds.getY());
    this.editor.setBounds(newBounds);

    annotationEditor.getEffectContainer().add(
        this.editor,
        EffectLayout.Constraints.absolute());

    // Tooltips stay off while editing and are switched on again in EditGesture.finish.
    ToolTipManager.sharedInstance().setEnabled(false);

    this.textComponent.requestFocus();
    if (TextAnnotationWrangler.this.textSelection == TextSelection.ALL) {
      this.textComponent.selectAll();
    }

    if (null != TextAnnotationWrangler.this.toggleEditButton) {
      TextAnnotationWrangler.this.toggleEditButton.setSelected(true);
      TextAnnotationWrangler.this.toggleEditButton.repaint();
    }

    // This is undone in EditGesture.finish.
    annotationEditor.setAlwaysFullyOpaque(true);
    // The gesture is created last because its constructor reads the font of textComponent.
    annotationEditor.startGesture(new EditGesture(page, annotation, renderControls, annotationEditor));
  }

  /**
   * Cut, copy and paste delegate to the JTextArea's own actions under the DefaultEditorKit names,
   * so they act on the editor's selection.
   */
  protected void populateContextMenu(final JPopupMenu menu,
      final SwingAnnotationEditor editor,
      final RenderControls renderControls,
      final Rectangle renderBounds) {
    final Border borderIconBorder =
        UIManager.getBorder("Annotations.editor.contextMenuActionBorder"); //$NON-NLS-1$

    DelegateAction da;

    // Needs textComponent to be set, so this menu works only while an edit is open.
    da = new DelegateAction(TextAnnotationWrangler.this.textComponent.getActionMap().get("cut-to-clipboard"));
    da.putValue(AbstractAction.NAME, AnnotationTool.BUNDLE.getString("action.cut")); //$NON-NLS-1$
    da.putValue(AbstractAction.SMALL_ICON, new BorderIcon(UIManager.getIcon("Jadice.icons.context.cut"), //$NON-NLS-1$
        borderIconBorder));
    menu.add(da);

    da = new DelegateAction(TextAnnotationWrangler.this.textComponent.getActionMap().get("copy-to-clipboard"));
    da.putValue(AbstractAction.NAME, AnnotationTool.BUNDLE.getString("action.copy")); //$NON-NLS-1$
    da.putValue(AbstractAction.SMALL_ICON, new BorderIcon(UIManager.getIcon("Jadice.icons.context.copy"), //$NON-NLS-1$
        borderIconBorder));
    menu.add(da);

    da = new DelegateAction(TextAnnotationWrangler.this.textComponent.getActionMap().get("paste-from-clipboard"));
    da.putValue(AbstractAction.NAME, AnnotationTool.BUNDLE.getString("action.paste")); //$NON-NLS-1$
    da.putValue(AbstractAction.SMALL_ICON, new BorderIcon(UIManager.getIcon("Jadice.icons.context.paste"), //$NON-NLS-1$
        borderIconBorder));
    menu.add(da);

    menu.addSeparator();

    da = new DelegateAction(new EditAction(editor));
    da.putValue(AbstractAction.SMALL_ICON,
        new BorderIcon(UIManager.getIcon("Jadice.icons.context.editText"), //$NON-NLS-1$
            borderIconBorder));
    menu.add(da);
  }

  @Override
  public List<? extends JComponent> createContextToolbarSnapIns(final SwingAnnotationEditor editor,
      final RenderControls renderControls,
      final Rectangle renderBounds) {

    // The toggle button is offered only for a single editable text annotation on an active page.
    // Each call replaces the stored button, and its selected state shows whether an edit is
    // running.
    if (editor.getSelection().size() == 1
        && editor.getSelection().get(0) instanceof TextAnnotation
        && ((TextAnnotation) editor.getSelection().get(0)).isEditable()
        && null != editor.getActivePage()) {
      final EditAction action = new EditAction(editor);
      TextAnnotationWrangler.this.toggleEditButton = new HoverToggleButton(action);
      TextAnnotationWrangler.this.toggleEditButton.setAction(action);

      TextAnnotationWrangler.this.toggleEditButton.setToolTipText(AnnotationTool.BUNDLE
          .getString("TextAnnotationWrangler.edit-text")); //$NON-NLS-1$

      TextAnnotationWrangler.this.toggleEditButton.setSelected(
          editor.getActiveGesture() != null
              && editor.getActiveGesture() instanceof EditGesture);
      return Collections.singletonList(TextAnnotationWrangler.this.toggleEditButton);
    } else {
      return super.createContextToolbarSnapIns(editor, renderControls, renderBounds);
    }
  }

  @Override
  public void contribute(final ContributionContext context,
      final MenuBuilder builder,
      final SwingAnnotationEditor editor,
      final List<Annotation> sel) {
    // Offered for a single selected text annotation or while an edit runs. The running edit takes
    // precedence when deciding whether the action is enabled.
    if (sel.size() == 1 && sel.get(0) instanceof TextAnnotation || this.editedAnnotation != null) {
      final DelegateAction da = new DelegateAction((new EditAction(editor)));
      da.putValue(AbstractAction.SMALL_ICON,
          new BorderIcon(UIManager.getIcon("Jadice.icons.context.editText"), //$NON-NLS-1$
              UIManager.getBorder("Annotations.editor.contextMenuActionBorder"))); //$NON-NLS-1$

      builder.installAction("annotation", da); //$NON-NLS-1$

      da.setEnabled(((TextAnnotation) ((this.editedAnnotation != null)
          ? (this.editedAnnotation)
          : (sel.get(0)))).isEditable()
          && Permission.isChangeAllowed((this.editedAnnotation != null)
              ? (this.editedAnnotation)
              : sel.get(0)));
    }
  }

  /**
   * Set to true in createCreateAnnotationGesture; EditGesture.finish then adjusts
   * the bounds to the text if the creation adjust mode asks for it.
   */
  protected boolean isInitialAnnotation = false;

  /**
   * Creates a new annotation instance and a gesture that will show a resizable rectangle.
   * On finish opens an immediate annotation edit gesture.
   */
  @Override
  public Gesture createCreateAnnotationGesture(final AnnotationTool tool,
      final Page page,
      final Annotation annotation,
      final MouseEditEvent mee) {
    // Marks the next edit as the first one, for the bounds fitting in EditGesture.finish.
    this.isInitialAnnotation = true;
    return new RectangleAnnotationWrangler.CreateRectangleGesture(
        tool,
        page,
        verifyAndCast(annotation, RectangleAnnotation.class),
        mee.getConstrainedDocumentPoint()) {
      @Override
      public void finish(boolean commit) {
        // default sizes are given in screen pixels, annotation sizes in 1/7200 inch
        float dpi = GraphicsEnvironment.getScreenResolution();
        if (TextAnnotationWrangler.this.defaultSizeMode != DefaultSizeMode.DISABLED) {
          Annotation ann = getAnnotation();
          if ((TextAnnotationWrangler.this.defaultSizeMode == DefaultSizeMode.FIT
              || TextAnnotationWrangler.this.defaultSizeMode == DefaultSizeMode.FIT_WIDTH)
              && (TextAnnotationWrangler.this.defaultWidth
                  * (7200.0F / dpi)) > 0
              && (TextAnnotationWrangler.this.defaultWidth
                  * (7200.0F / dpi)) > ann.getBounds().getWidth()) {
            // Default sizes are screen pixels, and 7200 / dpi turns them into annotation units.
            // Example: 200 px at 96 dpi is 200 * 75 = 15000. The FIT modes only ever grow the
            // annotation, and the positive check skips a default left at -1.
            ann.setSize(TextAnnotationWrangler.this.defaultWidth
                * (7200.0F / dpi),
                ann.getBounds().getHeight());
          }

          if ((TextAnnotationWrangler.this.defaultSizeMode == DefaultSizeMode.FIT
              || TextAnnotationWrangler.this.defaultSizeMode == DefaultSizeMode.FIT_HEIGHT)
              && (TextAnnotationWrangler.this.defaultHeight
                  * (7200.0F / dpi)) > 0
              && (TextAnnotationWrangler.this.defaultHeight
                  * (7200.0F / dpi)) > ann.getBounds().getHeight()) {
            ann.setSize(ann.getBounds().getWidth(),
                TextAnnotationWrangler.this.defaultHeight
                    * (7200.0F / dpi));
          }

          if (TextAnnotationWrangler.this.defaultSizeMode == DefaultSizeMode.FORCE
              || TextAnnotationWrangler.this.defaultSizeMode == DefaultSizeMode.FORCE_WIDTH) {
            // The FORCE modes apply even with an unset default: -1 at 96 dpi gives -75, so the
            // annotation takes the minimum size instead.
            ann.setSize(
                Math.max(TextAnnotationWrangler.this.getMinimumWidthHeight(), (TextAnnotationWrangler.this.defaultWidth
                    * (7200.0F / dpi))),
                ann.getBounds().getHeight());
          }

          if (TextAnnotationWrangler.this.defaultSizeMode == DefaultSizeMode.FORCE
              || TextAnnotationWrangler.this.defaultSizeMode == DefaultSizeMode.FORCE_HEIGHT) {
            ann.setSize(
                ann.getBounds().getWidth(),
                Math.max(TextAnnotationWrangler.this.getMinimumWidthHeight(),
                    (TextAnnotationWrangler.this.defaultHeight * (7200.0F / dpi))));
          }
        }

        // The size has to be final before the superclass finishes the creation gesture.
        super.finish(commit);

        if (commit) {
          // display text editor for the new annotation
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              startEditing((TextAnnotation) annotation, page, mee.getRenderedPageBounds(), mee.getPageRenderControls(), tool.getEditor());
            }
          });
        }
      }
    };
  }

  /**
   * When someone types a character, while a Text Annotation is selected, open the
   * text editor automatically.
   * 
   * This method is called whenever a key is pressed.
   * 
   * @param e the KeyEditEvent (wrapping the original KeyEvent)
   * @param a the selected Text Annotation
   * @param annotationEditor the annotation editor
   */
  @Override
  protected void keyPressed(final KeyEditEvent e, final Annotation a, final SwingAnnotationEditor annotationEditor) {
    final KeyEvent inputEvent = e.getInputEvent();

    // Only non-action keys with a code above 36, or backspace, open the editor. Delete and Alt or
    // Ctrl combinations are left to other handling.
    if (!inputEvent.isActionKey() && (e.getKeyCode() > 36 || e.getKeyCode() == KeyEvent.VK_BACK_SPACE)) {
      if (e.getKeyCode() != KeyEvent.VK_DELETE
          && (e.getModifiersEx() & (InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK)) == 0) {
        // open editor for e.a.
        startEditing((TextAnnotation) a, e.getPage(), e.getRenderedPageBounds(), e.getPageRenderControls(), annotationEditor);
        // The field is still null when startEditing returned early, for example without change
        // permission or while another edit is running.
        if (TextAnnotationWrangler.this.textComponent != null) {
          // Dispatch waits for a later event-queue turn so the editor is already placed and
          // focused.
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              // re-dispatch the original key event to the text editor
              final long when = inputEvent.getWhen();
              final int modifiers = inputEvent.getModifiersEx();
              final int keyCode = inputEvent.getKeyCode();
              final char keyChar = inputEvent.getKeyChar();
              final int keyLocation = inputEvent.getKeyLocation();
              final JTextArea ta = TextAnnotationWrangler.this.textComponent;

              TextAnnotationWrangler.this.textComponent.dispatchEvent(new KeyEvent(ta, KeyEvent.KEY_PRESSED, when, modifiers,
                  keyCode, keyChar, keyLocation));
              TextAnnotationWrangler.this.textComponent.dispatchEvent(new KeyEvent(ta, KeyEvent.KEY_RELEASED, when, modifiers,
                  keyCode, keyChar, keyLocation));
              // A KEY_TYPED event must carry VK_UNDEFINED and KEY_LOCATION_UNKNOWN, or the
              // KeyEvent constructor throws IllegalArgumentException. The pressed, released and
              // typed events together let the text area insert the character that opened the
              // editor.
              TextAnnotationWrangler.this.textComponent.dispatchEvent(new KeyEvent(ta, KeyEvent.KEY_TYPED, when, modifiers,
                  KeyEvent.VK_UNDEFINED, keyChar, KeyEvent.KEY_LOCATION_UNKNOWN));
            }
          });
        }
        // The event is consumed so the original key is not handled again besides the re-dispatched
        // copy.
        e.consume();
      }
    }
  }

  @Override
  public boolean isSelectionPoint(final Annotation annotation, final Point2D p, final int tolerance, final boolean transparentSelection,
      final int selectorType) {
    // Only the shape counts for hit testing; transparentSelection and selectorType are not used,
    // and true is always passed.
    Shape shape = verifyAndCast(annotation, ShapeBasedAnnotation.class).getShape();
    return detectSelection(shape, p, tolerance, true);
  }

  public CreationAdjustMode getAdjustMode() {
    return this.adjustMode;
  }

  public void setAdjustMode(CreationAdjustMode mode) {
    this.adjustMode = mode;
  }

  @Override
  public Handle[] getHandles(final Annotation annotation, final RenderControls renderControls) {
    // There are no handles when the renderer fits the bounds to the text, since the size then
    // follows the text.
    AnnotationRenderer myRenderer = AnnotationPageSegment.getAnnotationRenderer(annotation);
    if (myRenderer != null && myRenderer instanceof TextAnnotationRenderer
        && ((TextAnnotationRenderer) myRenderer).getAdjustMode() == TextAnnotationRenderer.AdjustMode.BOUNDS) {
      return EMPTY_HANDLE;
    } else {
      return super.getHandles(annotation, renderControls);
    }
  }

  /**
   * A value of -1 means unset: no default size and no minimum editor size.
   */
  protected int defaultWidth = -1;
  protected int defaultHeight = -1;
  protected int editorWidth = -1;
  protected int editorHeight = -1;

  public int getEditorWidth() {
    return this.editorWidth;
  }

  public void setEditorWidth(final int editorWidth) {
    this.editorWidth = editorWidth;
  }

  public int getEditorHeight() {
    return this.editorHeight;
  }

  public void setEditorHeight(final int editorHeight) {
    this.editorHeight = editorHeight;
  }

  protected TextAnnotationWrangler.EditorAdjustMode editorAdjustMode =
      TextAnnotationWrangler.EditorAdjustMode.DISABLED;

  /**
   * Commits the text as the editor laid it out. The text area's bounds are converted to annotation
   * units; for example, 300 px wide at 96 dpi is 22500.
   */
  protected void adjustTextToEditorSize() {
    String myText = this.textComponent.getText();
    Rectangle2D myBounds = this.textComponent.getBounds();

    // convert the editor bounds from screen pixels to 1/7200 inch
    float dpi = GraphicsEnvironment.getScreenResolution();
    myBounds.setFrame(myBounds.getX() * (7200.0F / dpi), myBounds.getY() * (7200.0F / dpi),
        myBounds.getWidth() * (7200.0F / dpi), myBounds.getHeight() * (7200.0F / dpi));

    List<String> result = getText(myText, this.editedAnnotation, myBounds);

    // Lines are joined with "\n" and no trailing break, so ["ab", "cd"] becomes "ab\ncd"; an empty
    // list gives "".
    String viewpStr = "";
    for (Iterator<String> i = result.iterator(); i.hasNext();) {
      viewpStr += i.next();
      if (i.hasNext()) {
        viewpStr += "\n";
      }
    }

    // save changes
    myText = TextAnnotationTools.charConversionFromSymbolFont(viewpStr, this.textComponent.getFont());
    this.editedAnnotation.setText(myText);
  }

  /**
   * Splits the text into lines according to the editor adjust mode.
   */
  private List<String> getText(final String myText, final TextAnnotation annotation, final Rectangle2D myBounds) {
    List<String> result;

    if (this.editorAdjustMode == TextAnnotationWrangler.EditorAdjustMode.WORD) {
      result = TextAnnotationTools.adjustTextToJTextAreaWordWrapLayout(myText, annotation, myBounds);
    } else if (this.editorAdjustMode == TextAnnotationWrangler.EditorAdjustMode.CHARACTER) {
      result = TextAnnotationTools.adjustTextToJTextAreaCharacterWrapLayout(myText, annotation, myBounds);
    } else {
      // NONE and DISABLED keep only the text's own line breaks.
      result = TextAnnotationTools.getTextLines(myText);
    }
    return result;
  }

  public TextAnnotationWrangler.EditorAdjustMode getEditorAdjustMode() {
    return this.editorAdjustMode;
  }

  public void setEditorAdjustMode(TextAnnotationWrangler.EditorAdjustMode mode) {
    this.editorAdjustMode = mode;
  }

  public int getDefaultHeight() {
    return this.defaultHeight;
  }

  public void setDefaultHeight(final int defaultHeight) {
    this.defaultHeight = defaultHeight;
  }

  public int getDefaultWidth() {
    return this.defaultWidth;
  }

  public void setDefaultWidth(final int defaultWidth) {
    this.defaultWidth = defaultWidth;
  }

  /**
   * @return the defaultSizeMode
   */
  public DefaultSizeMode getDefaultSizeMode() {
    return this.defaultSizeMode;
  }

  /**
   * @param defaultSizeMode the defaultSizeMode to set
   */
  public void setDefaultSizeMode(final DefaultSizeMode defaultSizeMode) {
    this.defaultSizeMode = defaultSizeMode;
  }

  /**
   * @return the textSelection
   */
  public TextSelection getTextSelection() {
    return this.textSelection;
  }

  /**
   * @param textSelection the textSelection to set
   */
  public void setTextSelection(final TextSelection textSelection) {
    this.textSelection = textSelection;
  }
}
