/*
 * Shows a floating text editor over a text annotation and ties it to the annotation editor's
 * gesture lifecycle. createEditor builds a TextEditor, places it at the annotation's top-left
 * corner inside the visible area and starts an EditGesture. The editor is kept in textEditor,
 * which the text area's right-click menu reads and EditGesture.finish clears. Closing the editor
 * fits the annotation bounds to its text where the adjust mode asks for it, then ends the gesture.
 * The Show action opens a read-only editor or ends the running edit gesture.
 */
package com.belsatro.jadice.swing.internal.annotation.wranglers;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.annotation.TextAnnotation;
import com.belsatro.jadice.annotation.auth.Permission;
import com.belsatro.jadice.annotation.internal.renderer.AnnotationRendererUtils;
import com.belsatro.jadice.annotation.internal.renderer.TextAnnotationRenderer;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.internal.annotation.editors.AnnotationHoverEditor;
import com.belsatro.jadice.swing.internal.annotation.editors.SwingAnnotationEditor;
import com.belsatro.jadice.swing.internal.tool.Gesture;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.util.swing.BorderIcon;
import com.belsatro.util.swing.PopupMenuLauncher;
import com.belsatro.util.swing.action.DelegateAction;
import com.belsatro.util.swing.effect.EffectLayout;
import com.belsatro.util.swing.menu.ContributionContext;
import com.belsatro.util.swing.menu.MenuBuilder;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Default implementation for a {@link TextAnnotationWrangler}. Contributes an
 * action to the context menu which hosts a {@link TextEditor}
 * for selected annotations and sets the editor width and -height for this
 * {@link TextEditor}.
 */
public class DefaultTextAnnotationWrangler extends TextAnnotationWrangler {

  /**
   * Stays active while an editor is open. A left mouse press ends it, and finish closes the
   * editor, passing on the accepted flag.
   */
  protected class EditGesture extends Gesture {

    @Override
    public void handle(MouseEditEvent e) {
    }

    @Override
    public boolean shallDeactivateHover() {
      return false;
    }

    @Override
    public boolean shallFinish(EditEvent e) {
      return e.getID() == MouseEvent.MOUSE_PRESSED
          && SwingUtilities.isLeftMouseButton(((MouseEditEvent) e).getInputEvent());
    }

    @Override
    public void finish(boolean accepted) {
      // closeDialog itself calls endGesture, so its once-only guard is what stops the two calls
      // from repeating each other; the field is cleared afterwards either way.
      if (textEditor != null) {
        textEditor.closeDialog(accepted);
      }

      DefaultTextAnnotationWrangler.this.textEditor = null;
    }

  }

  /**
   * Default editor size. createEditor applies it each time an editor opens, so a change affects
   * only the next editor.
   */
  private int editorWidth = 300;

  private int editorHeight = 200;

  /**
   * Set by createEditor and cleared by EditGesture.finish; populateContextMenu reads it.
   */
  private TextEditor textEditor;

  private final class ShowAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final SwingAnnotationEditor editor;

    private ShowAction(SwingAnnotationEditor editor) {
      super(AnnotationTool.BUNDLE.getString("DefaultTextAnnotationWrangler.show-text"));
      this.editor = editor;
    }

    public void actionPerformed(ActionEvent e) {
      // Works as a toggle. A running EditGesture is ended as accepted; otherwise a read-only
      // editor opens for the first selected annotation, which must be a TextAnnotation.
      Gesture g = editor.getActiveGesture();

      if (g != null && g instanceof EditGesture) {
        editor.endGesture(true);
      } else {

        createEditor((TextAnnotation) editor.getSelection().get(0), editor.getActivePage(), editor.getCurrentPageRenderBounds(), editor
            .getCurrentPageRenderControls(), editor, false);
      }
    }
  }

  private void createEditor(final TextAnnotation textAnnotation, Page page, final Rectangle renderedPageBounds,
      final RenderControls controls, final SwingAnnotationEditor annotationEditor, boolean editable) {

    final AnnotationHoverEditor he = (AnnotationHoverEditor) annotationEditor;

    this.textEditor = new TextEditor(he, textAnnotation, editable) {

      private static final long serialVersionUID = 1L;

      boolean dialogClosed = false;

      @Override
      public void closeDialog(boolean accepted) {

        // close the dialog only once
        if (dialogClosed) {
          return;
        }

        // The flag is set before anything else because this method ends the gesture, and
        // EditGesture.finish calls closeDialog again. The flag makes that second call return at
        // once.
        dialogClosed = true;
        super.closeDialog(accepted);

        TextAnnotationRenderer r = (TextAnnotationRenderer) AnnotationPageSegment.getAnnotationRenderer(textAnnotation);

        // A newly created annotation is fitted to its text only when this wrangler's adjust mode
        // is BOUNDS; otherwise the renderer's adjust mode decides. Empty text never resizes the
        // annotation.
        if (isInitialAnnotation && (getAdjustMode() == CreationAdjustMode.BOUNDS) && (textAnnotation.getText().length() > 0)) {
          Rectangle2D bounds = r.adjustAnnotationBoundsToTextLayout(r.getAnnotationToRender(), true, true);

          AnnotationRendererUtils.applyBoundAdjustment(textAnnotation, bounds.getWidth(), bounds.getHeight());
        } else {
          if ((r.getAdjustMode() == TextAnnotationRenderer.AdjustMode.BOUNDS) && (textAnnotation.getText().length() > 0)) {
            Rectangle2D bounds = r.adjustAnnotationBoundsToTextLayout(r.getAnnotationToRender(), true, true);

            AnnotationRendererUtils.applyBoundAdjustment(textAnnotation, bounds.getWidth(), bounds.getHeight());
          }
        }

        // The toggle button, if present, is unselected and re-enabled so the editor can be opened
        // again.
        if (toggleEditButton != null) {
          toggleEditButton.setSelected(false);
          toggleEditButton.setEnabled(true);
        }

        annotationEditor.endGesture(accepted);
      }
    };

    if (editable && (textSelection == TextSelection.ALL)) {
      this.textEditor.getTextArea().selectAll();
    }

    this.textEditor.show(he.getViewComponent(), EffectLayout.Constraints.absolute());

    // Right-clicks in the text area build their menu through populateContextMenu, which depends on
    // the textEditor field assigned above.
    this.textEditor.getTextArea().addMouseListener(new PopupMenuLauncher() {

      protected void populateContextMenu(JPopupMenu menu) {
        DefaultTextAnnotationWrangler.this.populateContextMenu(menu, annotationEditor, controls, renderedPageBounds);
      }
    });
    // The size must be set before the clamping below, because the clamping reads getWidth and
    // getHeight.
    this.textEditor.setSize(this.editorWidth, this.editorHeight);
    this.textEditor.setEnabled(true);
    this.textEditor.setCursor(Cursor.getDefaultCursor());
    // locate the editor at the top left position of the underlying text
    Rectangle2D rect = AnnotationPageSegment.getAnnotationRenderer(textAnnotation).getLogicalBoundingBox();

    // The annotation's logical box is mapped from document to render coordinates with the page's
    // base transform. It is then rounded and shifted by the rendered page's origin.
    Rectangle2D r = controls.getBaseRenderSettings().getAffineTransform(page.getSize()).createTransformedShape(rect).getBounds2D();

    int rx = (int) Math.round(r.getX());
    int ry = (int) Math.round(r.getY());

    int x = rx + (int) renderedPageBounds.getX();
    int y = ry + (int) renderedPageBounds.getY();

    // if we are positioned beyond the right border -> move back
    if (x + this.textEditor.getWidth() > he.getViewComponent().getVisibleRect().x + he.getViewComponent().getVisibleRect().width) {
      // Example: visible x 0 and width 800, editor width 300 at x 600 gives 900, which exceeds
      // 800, so x drops by 100 to 500. The left check runs after this one, so an editor wider than
      // the view aligns with the left edge. The vertical checks work the same way and favour the
      // top edge.
      x -= x + this.textEditor.getWidth()
          - (he.getViewComponent().getVisibleRect().x + he.getViewComponent().getVisibleRect().width);
    }

    // or beyond the left border...
    if (x < he.getViewComponent().getVisibleRect().x) {
      x = he.getViewComponent().getVisibleRect().x;
    }

    // or below the bottom border...
    if (y + this.textEditor.getHeight() > he.getViewComponent().getVisibleRect().y + he.getViewComponent().getVisibleRect().height) {
      y -= y + this.textEditor.getHeight()
          - (he.getViewComponent().getVisibleRect().y + he.getViewComponent().getVisibleRect().height);
    }

    // and above the top border...
    if (y < he.getViewComponent().getVisibleRect().y) {
      y = he.getViewComponent().getVisibleRect().y;
    }

    this.textEditor.setLocation(x, y);

    if (null != toggleEditButton) {
      toggleEditButton.setSelected(true);
      toggleEditButton.repaint();
    }

    annotationEditor.setAlwaysFullyOpaque(true);

    // The EditGesture ends on the next left mouse press, and its finish closes this editor.
    annotationEditor.startGesture(new EditGesture());
  }

  /**
   * Show an editable text area to allow the user editing the {@link TextAnnotation}'s content.
   */
  @Override
  void startEditing(TextAnnotation textAnnotation, Page page, Rectangle renderedPageBounds, RenderControls controls,
      final SwingAnnotationEditor annotationEditor) {

    // Non-editable annotations get no editor at all. For the others, the change permission decides
    // whether the editor accepts input or is read-only.
    if (!textAnnotation.isEditable()) {
      return;
    }

    createEditor(textAnnotation, page, renderedPageBounds, controls, annotationEditor, Permission.isChangeAllowed(textAnnotation));
  }

  @Override
  public int getEditorWidth() {
    return this.editorWidth;
  }

  @Override
  public void setEditorWidth(int editorWidth) {
    this.editorWidth = editorWidth;
  }

  @Override
  public int getEditorHeight() {
    return this.editorHeight;
  }

  @Override
  public void setEditorHeight(int editorHeight) {
    this.editorHeight = editorHeight;
  }

  @Override
  public void contribute(ContributionContext context, MenuBuilder popup, SwingAnnotationEditor c, final List<Annotation> selection) {
    super.contribute(context, popup, c, selection);

    // The Show action is added after the inherited menu entries.
    if ((selection.size() == 1 && selection.get(0) instanceof TextAnnotation) || this.editedAnnotation != null) {
      popup.installAction("annotation", new DelegateAction(new ShowAction(c))); //$NON-NLS-1$
    }
  }

  @Override
  protected void populateContextMenu(JPopupMenu popupMenu, SwingAnnotationEditor c, RenderControls controls,
      Rectangle renderedPageBounds) {

    Border bo = UIManager.getBorder("Annotations.editor.contextMenuActionBorder");

    // Copy is always offered, while cut and paste need both change permission and an editable
    // annotation. The entries delegate to the text area's standard Swing clipboard actions.
    // textEditor must be set here, which holds while its text area can open this menu.
    boolean alloweToCutCopyPaste = Permission.isChangeAllowed(this.textEditor.getTextAnnotation());
    boolean hasText = true;

    hasText &= this.textEditor.getTextAnnotation().isEditable();

    // cut
    if (alloweToCutCopyPaste && hasText) {
      DelegateAction cutAction = new DelegateAction(this.textEditor.getTextArea().getActionMap().get("cut-to-clipboard")); //$NON-NLS-1$
      cutAction.putValue(Action.NAME, AnnotationTool.BUNDLE.getString("action.cut")); //$NON-NLS-1$
      cutAction.putValue(Action.SMALL_ICON, new BorderIcon(UIManager.getIcon("Jadice.icons.context.cut"), bo)); //$NON-NLS-1$
      popupMenu.add(cutAction);
    }
    // copy
    DelegateAction copyAction = new DelegateAction(this.textEditor.getTextArea().getActionMap().get("copy-to-clipboard")); //$NON-NLS-1$
    copyAction.putValue(Action.NAME, AnnotationTool.BUNDLE.getString("action.copy")); //$NON-NLS-1$
    copyAction.putValue(Action.SMALL_ICON, new BorderIcon(UIManager.getIcon("Jadice.icons.context.copy"), bo)); //$NON-NLS-1$
    popupMenu.add(copyAction);

    // paste
    if (alloweToCutCopyPaste && hasText) {
      DelegateAction pasteAction = new DelegateAction(this.textEditor.getTextArea().getActionMap().get("paste-from-clipboard")); //$NON-NLS-1$

      pasteAction.putValue(Action.NAME, AnnotationTool.BUNDLE.getString("action.paste")); //$NON-NLS-1$
      pasteAction.putValue(Action.SMALL_ICON, new BorderIcon(UIManager.getIcon("Jadice.icons.context.paste"), bo)); //$NON-NLS-1$

      popupMenu.add(pasteAction);
    }
  }
}
