/*
 * Lets the user rotate, select and edit stamp annotations in the Swing viewer. When rotation is
 * enabled and changes are permitted, the stamp shows one rotation handle at the centre of its box.
 * Dragging that handle sets a rotation angle worked out from the pointer's offset to the centre of
 * the rendered stamp. Selection hit-tests the rendered stamp's outline. In-place editing lays a
 * borderless text area over the stamp's inner area, works out its bounds from the page transform
 * and view rotation, then hands control to an EditGesture. The editorWidth and editorHeight
 * fields, with -1 meaning unset, can only make that editor larger.
 */
package com.belsatro.jadice.swing.internal.annotation.wranglers;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.annotation.AnnotationPageSegmentEvent;
import com.belsatro.jadice.annotation.StampAnnotation;
import com.belsatro.jadice.annotation.TextAnnotation;
import com.belsatro.jadice.annotation.auth.Permission;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.internal.annotation.editors.SwingAnnotationEditor;
import com.belsatro.jadice.swing.internal.tool.Gesture;
import com.belsatro.jadice.swing.internal.tool.Handle;
import com.belsatro.jadice.swing.internal.tool.Handles;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.base.Colors;
import com.belsatro.util.swing.PopupMenuLauncher;
import com.belsatro.util.swing.effect.EffectLayout;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

public class StampAnnotationWrangler extends TextAnnotationWrangler {
  /**
   * Drag gesture for the rotation handle; it changes only the rotation of the stamp it holds.
   */
  private static class ActionDragHandleStamp extends DragHandleGesture {
    private final StampAnnotation annotation;

    public ActionDragHandleStamp(StampAnnotation annotation, Handle activeHandle) {
      super(activeHandle);
      this.annotation = annotation;
    }

    @Override
    public void handle(MouseEditEvent e) {

      if (!e.hasPageContext()) {
        return;
      }

      Point2D mousePoint = e.getConstrainedDocumentPoint();

      // determine the current bounds, so that we can get the centre
      StampAnnotation renderedStamp = AnnotationPageSegment.getAnnotationRenderer(annotation).getAnnotationToRender();

      // Bounds come from the rendered copy, not the model annotation, so the centre matches what
      // is drawn.
      Rectangle2D bounds = renderedStamp.getBounds();

      // The angle is the x offset plus the y offset from the centre to the pointer, divided by
      // 100, cut toward zero, then taken modulo 360. Example: centre (500,500) and pointer
      // (300,400) give (200+100)/100 = 3 degrees.
      int angle = (int) (((bounds.getX() + bounds.getWidth() / 2 - mousePoint.getX()) + (bounds.getY() + bounds.getHeight() / 2 - mousePoint
          .getY())) / 100)
          % 360;

      // Java's % keeps the sign of the dividend, so a pointer below and right of the centre gives
      // a negative value. Example: -3 becomes 357, which keeps the angle in 0..359.
      if (angle < 0) {
        angle = 360 + angle;
      }
      // Both flags are saved so they can be put back once the rotation is set.
      final boolean useCenterAsOriginOrignalValue = annotation.isUseCenterAsOrigin();
      final boolean doFireAnnotationEventsOrignalValue = annotation.isDoFireAnnotationEvents();
      
      // Begin Transaction
      annotation.setDoFireAnnotationEvents(false);
      // Events are off while the origin moves to the centre, so this temporary switch notifies no
      // one.
      annotation.setUseCenterAsOrigin(true);
      // Events are restored before setRotation, so the rotation change fires only if events were
      // enabled at the start.
      annotation.setDoFireAnnotationEvents(doFireAnnotationEventsOrignalValue);

      // Because centre-as-origin is true here, the stamp turns about its centre and does not move.
      annotation.setRotation(angle);

      // commit
      annotation.setDoFireAnnotationEvents(false);
      // The original origin mode is put back with events off, so this restore is silent too.
      annotation.setUseCenterAsOrigin(useCenterAsOriginOrignalValue);
      annotation.setDoFireAnnotationEvents(doFireAnnotationEventsOrignalValue);
    }    
  }

  @Override
  public Gesture createDragHandleGesture(Annotation a, EditEvent e, Handle activeHandle) {
    // verifyAndCast throws IllegalArgumentException for anything that is not a StampAnnotation.
    return new ActionDragHandleStamp(verifyAndCast(a, StampAnnotation.class), activeHandle);
  }

  @Override
  public Gesture createCreateAnnotationGesture(AnnotationTool t, Page p, Annotation annotation, MouseEditEvent e) {
    return new CreateAnnotationGesture(t, p, annotation, e.getConstrainedDocumentPoint());
  }

  /**
   * The test uses the rendered copy's outline; the identity transform only turns the path into a
   * Shape. A filled stamp also counts clicks inside it.
   */
  @Override
  public boolean isSelectionPoint(Annotation a, Point2D point, int width, boolean isFixedWidth, int onRotation) {
    StampAnnotation renderedAnnotation = (StampAnnotation) AnnotationPageSegment.getAnnotationRenderer(a).getAnnotationToRender();
    GeneralPath path = new GeneralPath();
    PathIterator pathIterator = renderedAnnotation.getPathIterator();
    path.append(pathIterator, false);
    Shape transformedPointPath = path.createTransformedShape(new AffineTransform()); 
    return detectSelection(transformedPointPath, point, width, renderedAnnotation.isFilled());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Handle[] getHandles(Annotation annotation, RenderControls rc) {

    StampAnnotation stampAnnotation = (StampAnnotation) annotation;
    boolean rotationAllowed = stampAnnotation.isAllowRotation();
    
    // With no rotation or no change permission, the shared empty array means no handle is painted
    // or hit.
    if (!rotationAllowed || !Permission.isChangeAllowed(annotation)) {
      return EMPTY_HANDLE;
    }
    Rectangle2D rectBounds = Handles.getAnnotationBoundingBox(annotation);
    
    // The handle sits at the centre of the annotation's bounding box and uses the rotate cursor
    // from UIManager.
    return new Handle[] { new Handle(rectBounds.getCenterX(), rectBounds.getCenterY(), 0, Handle.Type.ROTATION,
        (Cursor) UIManager.get("Jadice.cursors.cursor.rotate")) };
  }
  
  @Override
  void startEditing(final TextAnnotation editedAnnotation, final Page page, final Rectangle renderedPageBounds, final RenderControls rc, final SwingAnnotationEditor annotationEditor) {
    // check permissions
    if (!Permission.isChangeAllowed(editedAnnotation) || !editedAnnotation.isEditable()) {
      return;
    }

    // A non-null editedAnnotation means an edit is already open, so a second request is ignored.
    if (this.editedAnnotation != null) {
      return;
    }
    
    // The change handler gets ACTION_EDIT_ON and the current text before any editing state is set.
    if (editedAnnotation.getChangeHandler() != null) {
      editedAnnotation.getChangeHandler().handleAnnotationChange(editedAnnotation, null, AnnotationPageSegmentEvent.EventType.ACTION_EDIT_ON, editedAnnotation.getText(), null);
    }
    
    this.editedAnnotation = editedAnnotation;
    
    StampAnnotation renderedAnnotation = (StampAnnotation) AnnotationPageSegment.getAnnotationRenderer(editedAnnotation).getAnnotationToRender(); 

    // The DISABLED and NONE modes keep a plain area with no wrapping. WORD wraps at word breaks,
    // and CHARACTER wraps anywhere.
    textComponent = new JTextArea();
    
    if (getEditorAdjustMode() != EditorAdjustMode.DISABLED) {
      if (getEditorAdjustMode() == EditorAdjustMode.NONE) {
        textComponent = new JTextArea();
      } else if (getEditorAdjustMode() == EditorAdjustMode.WORD) {
        textComponent = new JTextArea();
        textComponent.setLineWrap(true);
        textComponent.setWrapStyleWord(true);
      } else if (getEditorAdjustMode() == EditorAdjustMode.CHARACTER) {
        textComponent = new JTextArea();
        textComponent.setLineWrap(true);
        textComponent.setWrapStyleWord(false);
      }
    }
    
    // Keys are handled only when the root pane sits directly in a JFrame or JDialog. Escape alone
    // ends the gesture with false. Enter ends it with true only when Ctrl is held.
    textComponent.addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(final KeyEvent e) {
        final Container enclosingWindow = ((JComponent) e.getSource()).getRootPane().getParent();
        if (null != enclosingWindow && (enclosingWindow instanceof JFrame || enclosingWindow instanceof JDialog)) {
          if (e.getKeyChar() == 27 || e.getKeyChar() == '\n' && (e.getModifiers() & InputEvent.CTRL_MASK) != 0) {
            annotationEditor.endGesture(e.getKeyChar() != 27);
          }
          return;
        }
      }
    });

    final Font font = renderedAnnotation.getFont();
    final BaseRenderSettings settings = rc.getBaseRenderSettings();

    // The font is scaled from points to device pixels. Example: 12 pt at 96 dpi and zoom 1.5 gives
    // 12*96*1.5/72 = 24.
    textComponent.setFont(font.deriveFont(font.getSize2D() * settings.getDeviceResolution() * settings.getZoom() / 72));

    final int maxChars = renderedAnnotation.getMaxCharacters();
    // The length-limited document is installed before setText, so the initial text goes into it.
    textComponent.setDocument(new LimitedStyledDocument(maxChars, textComponent));
    textComponent.setText(renderedAnnotation.getText());
    textComponent.setForeground(renderedAnnotation.getTextColor());
    // The background uses the fill colour with an alpha argument of 255.
    textComponent.setBackground(Colors.alpha(renderedAnnotation.getFillColor(), 255));

    textComponent.setBorder(null);

    // Handle context menu
    textComponent.addMouseListener(new PopupMenuLauncher() {
      @Override
      protected void populateContextMenu(final JPopupMenu menu) {
        StampAnnotationWrangler.this.populateContextMenu(menu, annotationEditor, rc, renderedPageBounds);
      }
    });

    // No scroll bars are shown; the editor keeps exactly the bounds computed below.
    editor = new JScrollPane(textComponent, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    
    editor.setBorder(null);
    editor.setViewportBorder(null);

    Rectangle2D rect = renderedAnnotation.getShape().getBounds();

    // A painted line that is not ignored is removed from the area, half its width on each side.
    // Example: a line width of 0.05 gives 3.6 points, so x moves by 1.8 and the width shrinks by
    // 3.6.
    if (renderedAnnotation.isLinePainted() && !renderedAnnotation.isIgnoreLineWidth()) {
      float widthInPoints = renderedAnnotation.getLineWidth() * 72;
      rect = new Rectangle2D.Double(rect.getX() + widthInPoints / 2, rect.getY() + widthInPoints / 2, rect.getWidth() - widthInPoints, rect.getHeight()
          - widthInPoints);
    }

    final float gapSizeInPoints = renderedAnnotation.getGap() * 72;

    // The gap is taken off every side, so the width and height shrink by twice the gap.
    rect = new Rectangle2D.Double(rect.getX() + gapSizeInPoints, rect.getY() + gapSizeInPoints, rect.getWidth() - (2 * gapSizeInPoints), rect.getHeight()
        - (2 * gapSizeInPoints));
    
    // Here the area moves from page units into device space using the current render transform.
    rect = AffineTransforms.createTransformedBounds(rc.getBaseRenderSettings().getAffineTransform(page.getSize()), rect);

    final int editorX = (int) Math.round(rect.getX());
    final int editorY = (int) Math.round(rect.getY());
    int adaptiveXSize = (int) Math.round(rect.getWidth());
    int adaptiveYSize = (int) Math.round(rect.getHeight());

    final Rectangle editorBounds = new Rectangle();

    // The configured size applies only when both values are set, and it can only enlarge the
    // editor.
    if (editorWidth != -1 && editorHeight != -1) {
      // adjust size according to size settings unless they are smaller than actual annotation size
      adaptiveXSize = Math.max(adaptiveXSize, editorWidth);
      adaptiveYSize = Math.max(adaptiveYSize, editorHeight);
    }

    editorBounds.setRect(editorX, editorY, adaptiveXSize, adaptiveYSize);
    
    // For 90 and 270 degree views, width and height swap around the same centre. Example: x=100,
    // y=50, w=200, h=80 gives x=160, y=-10, w=80, h=200, and the centre stays at (200,90).
    if(rc.getBaseRenderSettings().getRotation() == BaseRenderSettings.Rotation.ROT_000 || rc.getBaseRenderSettings().getRotation() == BaseRenderSettings.Rotation.ROT_180){
      editorBounds.setRect(editorX, editorY, adaptiveXSize, adaptiveYSize);
    } else {
      int adjustedEditorY = editorY + (adaptiveYSize - adaptiveXSize) / 2;
      int adjustedEditorX = editorX - (adaptiveYSize - adaptiveXSize) / 2;
      editorBounds.setRect(adjustedEditorX, adjustedEditorY, adaptiveYSize, adaptiveXSize);
    }
    // The page's rendered offset turns page-relative pixels into container coordinates.
    editorBounds.translate((int) renderedPageBounds.getX(), (int) renderedPageBounds.getY());

    editor.setBounds(editorBounds);
    annotationEditor.getEffectContainer().add(editor, EffectLayout.Constraints.absolute());
    // This turns tooltips off for the shared ToolTipManager, which covers the whole application.
    ToolTipManager.sharedInstance().setEnabled(false);

    // All text is selected so the first key typed replaces it.
    textComponent.requestFocus();
    textComponent.selectAll();
    if (null != toggleEditButton) {
      toggleEditButton.setSelected(true);
      toggleEditButton.repaint();
    }

    annotationEditor.setAlwaysFullyOpaque(true);
    // The EditGesture takes over events until endGesture is called, for example from the key
    // listener.
    annotationEditor.startGesture(new EditGesture(page, editedAnnotation, rc, annotationEditor));
  }
  
  @Override
  public CreationAdjustMode getAdjustMode() {
    return CreationAdjustMode.NONE;
  }

  /**
   * -1 means unset; both fields must be set before startEditing uses them.
   */
  int editorWidth = -1;

  int editorHeight = -1;

  @Override
  public int getEditorWidth() {
    return editorWidth;
  }

  @Override
  public void setEditorWidth(int editorWidth) {
    this.editorWidth = editorWidth;
  }

  @Override
  public int getEditorHeight() {
    return editorHeight;
  }

  @Override
  public void setEditorHeight(int editorHeight) {
    this.editorHeight = editorHeight;
  }
}
