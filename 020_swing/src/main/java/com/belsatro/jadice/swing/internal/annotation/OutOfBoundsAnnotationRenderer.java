/*
 * Shows one annotation in a floating fade box over the view component, either rendered as graphics
 * or, for text annotations, as its read-only text. The constructor registers drag, outside-click
 * and property-change listeners on the view component and builds the render view, but leaves the
 * box disabled. show then adds the box to the EffectContainer found for a root component and
 * enables it. The title bar buttons swap the content panel between the render view and the text
 * view, and each view is built lazily and cached. closeDialog removes the listeners, drops the
 * cached components and disables the box; the close button, a press outside the bounds or any
 * property change other than visibleRect leads to it.
 */
package com.belsatro.jadice.swing.internal.annotation;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.annotation.AnnotationRenderer;
import com.belsatro.jadice.annotation.TextAnnotation;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.render.GraphicsContextRenderer;
import com.belsatro.jadice.document.internal.render.j2d.Graphics2DBridge;
import com.belsatro.jadice.document.internal.render.strategies.BasicRenderStrategy;
import com.belsatro.jadice.document.render.DefaultRenderControls;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.util.GraphicsEnvironment;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.jadice.swing.internal.annotation.editors.AnnotationHoverEditor;
import com.belsatro.jadice.swing.internal.gui.HoverButton;
import com.belsatro.util.swing.RolloutBorder;
import com.belsatro.util.swing.effect.EffectContainer;
import com.belsatro.util.swing.effect.EffectLayout;
import com.belsatro.util.swing.effect.FadeBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A non modal dialog which can be used to show rendered annotations which are outside of the actual
 * imagearea.<br>
 * <br>
 * The rendered annotation and, for text annotations, its text are the two views of the dialog,
 * switched with buttons in the title bar.<br>
 * <br>
 */
public class OutOfBoundsAnnotationRenderer
    extends FadeBox
{
  private static final long serialVersionUID = 1L;

  private ViewComponent viewComponent;

  /**
   * Any property change on the view component closes the dialog, except visibleRect (compared
   * case-insensitively), so scrolling alone keeps it open.
   */
  PropertyChangeListener propertyChangeListener = new PropertyChangeListener()
  {
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      if (!evt.getPropertyName().equalsIgnoreCase("visibleRect"))
      {
        closeDialog();
      }
    };
  };

  /**
   * Presses on the view component are checked against this box's bounds; a press inside leaves the
   * dialog open, one outside closes it.
   */
  private final MouseListener outsideClickHandler = new MouseAdapter()
  {
    @Override
    public void mousePressed(MouseEvent e)
    {
      if (!getBounds().contains(e.getPoint()))
      {
        closeDialog();
      }
    }
  };
  /**
   * Moves the box by following drags on the view component's EffectContainer. oldPosition is reset
   * on every plain mouse move, so each new drag starts with a zero delta instead of jumping by the
   * distance since the previous drag.
   */
  private final MouseMotionListener dragMouseHandler = new MouseAdapter()
  {
    private Point oldPosition = null;

    @Override
    public void mouseDragged(MouseEvent e)
    {
      Point position = e.getPoint();

      // Drag points outside the view component's visible rectangle are ignored, so the box only
      // follows the mouse while it is over the visible area.
      if (!viewComponent.getVisibleRect().contains(position))
      {
        return;
      }
      // The annotation scroll pane's area is shifted by the box location. A drag inside that area
      // does not move the box, which leaves such drags to the scroll pane.
      if (new Rectangle(getLocation().x + scAnno.getLocation().x, getLocation().y
          + scAnno.getLocation().y, scAnno.getVisibleRect().width, scAnno.getVisibleRect().height)
          .contains(position))
      {
        return;
      }

      if (oldPosition == null)
      {
        oldPosition = position;
      }
      // Delta is old minus new, so subtracting it moves the box with the mouse. For example, old
      // (50,40) and new (55,38) give a delta of (-5,2), which shifts the box 5 pixels right and 2
      // pixels up.
      int deltaX = oldPosition.x - position.x;
      int deltaY = oldPosition.y - position.y;

      oldPosition = position;

      setLocation(getLocation().x - deltaX, getLocation().y - deltaY);
    }

    @Override
    public void mouseMoved(MouseEvent e)
    {
      oldPosition = null;
    }
  };

  Annotation annotation;
  private JScrollPane scAnno;
  private JScrollPane scText;
  private HoverButton closeButton;
  private HoverButton renderAnnoButton;
  private HoverButton showTextButton;

  /**
   * Creates a new {@code OutOfBoundsAnnotationRenderer}
   * 
   * @param vc
   *          the view component the dialog belongs to
   * @param anno
   *          the selectedAnnotation to show
   */
  public OutOfBoundsAnnotationRenderer(final ViewComponent vc, final Annotation anno)
  {
    // The box starts disabled, with alpha 0 and no animation steps; show enables it later.
    // installListener needs viewComponent, so it must run after the field is set.
    super(new JPanel());
    this.viewComponent = vc;
    this.annotation = anno;
    installListener();
    setEnabled(false);
    setAlphaImmediate(0f);
    setAnimationSteps(0);
    final JPanel contentPanel = (JPanel) getContentPanel();
    contentPanel.setLayout(new BorderLayout(4, 4));
    contentPanel.setOpaque(false);
    contentPanel.setBorder(new RolloutBorder(10, 3, 3, 64, 1, new Color(100, 100, 100, 200)));
    createAnnotationRenderContent();
  };

  /**
   * Creates the Content of this {@code OutOfBoundsAnnotationRenderer} and Shows the annotation
   */
  private void createAnnotationRenderContent()
  {
    // Rebuilds the content panel for the render view. The show-text button is added only for a
    // TextAnnotation; the close button is always added. Cached buttons and scroll panes are
    // reused, and validate plus repaint are needed because children are swapped on a panel that
    // may already be shown.
    final JPanel contentPanel = (JPanel) getContentPanel();

    contentPanel.removeAll();
    List<HoverButton> buttonList = new ArrayList<HoverButton>();
    if (this.annotation instanceof TextAnnotation)
    {
      buttonList.add(getShowTextButton());
    }
    buttonList.add(getCloseButton());

    contentPanel.add(getTitleBarComponent(buttonList), BorderLayout.NORTH);
    contentPanel.add(getAnnotationRenderComponent(), BorderLayout.CENTER);
    contentPanel.validate();
    repaint();
  }

  /**
   * Creates the Content of this {@code OutOfBoundsAnnotationRenderer} and Shows the TextAnnotation
   */
  private void createShowTextContent()
  {
    // Counterpart of the render view: it offers a button to switch back to the rendered
    // annotation, plus the close button.
    final JPanel contentPanel = (JPanel) getContentPanel();

    contentPanel.removeAll();
    List<HoverButton> buttonList = new ArrayList<HoverButton>();
    buttonList.add(getRenderAnnotationButton());
    buttonList.add(getCloseButton());
    contentPanel.add(getTitleBarComponent(buttonList), BorderLayout.NORTH);
    contentPanel.add(getShowTextComponent(), BorderLayout.CENTER);
    contentPanel.validate();
    repaint();
  }

  /**
   * Close the Dialog
   */
  public void closeDialog()
  {
    // Listeners must be removed before viewComponent is cleared, because uninstallListener uses it
    // to reach the components they were added to. Clearing the cached components means any later
    // content build creates new ones.
    uninstallListener();
    viewComponent = null;
    closeButton = null;
    renderAnnoButton = null;
    scAnno = null;
    scText = null;
    setEnabled(false);
  }

  /**
   * Set the Dialog visible on the given component
   * 
   * @param root
   *          the component used to look up the {@code EffectContainer}
   * @param constraints
   *          the layout constraints
   * @see EffectLayout
   */
  public void show(final JComponent root, final EffectLayout.Constraints constraints)
  {
    // Throws IllegalArgumentException when no EffectContainer is found for root. Otherwise the box
    // is added with the given constraints and only then enabled.
    final EffectContainer container = EffectContainer.get(root);

    if (container == null)
      throw new IllegalArgumentException("Could not find an EffectContainer for " + root);
    container.add(this, constraints);
    setEnabled(true);
  }

  /**
   * Drag events come from the view component's EffectContainer, while presses and property changes
   * come from the view component itself; uninstallListener removes the same three. Both methods do
   * nothing when viewComponent is null.
   */
  private void installListener()
  {
    if (this.viewComponent != null)
    {
      EffectContainer.get(this.viewComponent).addMouseMotionListener(dragMouseHandler);
      this.viewComponent.addMouseListener(outsideClickHandler);
      this.viewComponent.addPropertyChangeListener(this.propertyChangeListener);
    }
  }

  private void uninstallListener()
  {
    if (this.viewComponent != null)
    {
      EffectContainer.get(this.viewComponent).removeMouseMotionListener(dragMouseHandler);
      this.viewComponent.removeMouseListener(outsideClickHandler);
      this.viewComponent.removePropertyChangeListener(this.propertyChangeListener);
    }
  }

  /**
   * Renders a clone moved to (0,0), so it draws at the panel origin rather than at its page
   * position, and the annotation field itself is never moved. The clone sits alone in a fresh
   * Container and is rendered with screen resolution as the device resolution.
   */
  private void renderAnnotation(Graphics2D g2)
  {
    GraphicsContextRenderer r = new GraphicsContextRenderer(new BasicRenderStrategy());
    r.setClearPageBackground(false);
    Graphics2DBridge bridge = new Graphics2DBridge(g2);
    Container container = new Container();
    Annotation anno = this.annotation.clone();
    anno.setLocation(0, 0);
    container.add(getAnnotationRenderer(anno));
    AffineTransform at = bridge.getTransform();
    try
    {
      RenderControls renderControls = new DefaultRenderControls();
      renderControls.getBaseRenderSettings().setDeviceResolution(
          GraphicsEnvironment.getScreenResolution());

      // A JadiceException only prints its stack trace. The finally block restores the saved
      // transform either way, so later painting on the same graphics is not shifted.
      r.render(container, bridge, renderControls);
    }
    catch (JadiceException e)
    {
      e.printStackTrace();
    }
    finally
    {
      bridge.setTransform(at);
    }
  }

  /**
   * Leading horizontal glue pushes the buttons, in list order, to the right edge.
   */
  private Box getTitleBarComponent(List<HoverButton> buttonList)
  {
    Box box = new Box(BoxLayout.LINE_AXIS);
    box.setOpaque(false);
    box.add(Box.createHorizontalGlue());
    for (HoverButton button : buttonList)
    {
      box.add(button);
    }
    return box;
  }

  /**
   * Created on first use and cached until closeDialog clears it.
   */
  private HoverButton getCloseButton()
  {
    if (closeButton == null)
    {
      closeButton = new HoverButton(UIManager.getIcon("Jadice.icons.close"));
      closeButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          closeDialog();
        }
      });
    }
    return closeButton;

  }

  private HoverButton getShowTextButton()
  {
    if (showTextButton == null)
    {
      showTextButton = new HoverButton(AnnotationHoverEditor.EDITOR_ICONS.getIcon("viewText"));
      showTextButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          createShowTextContent();
        }
      });
    }
    return showTextButton;
  }

  private HoverButton getRenderAnnotationButton()
  {
    if (renderAnnoButton == null)
    {
      renderAnnoButton = new HoverButton(AnnotationHoverEditor.EDITOR_ICONS
          .getIcon("renderAnnotation"));
      renderAnnoButton.addActionListener(new ActionListener()
      {

        @Override
        public void actionPerformed(ActionEvent e)
        {
          createAnnotationRenderContent();
        }
      });
    }
    return renderAnnoButton;
  }

  private JScrollPane getAnnotationRenderComponent()
  {
    // Built once and cached. Sizes come from the annotation renderer's logical and bounding boxes,
    // scaled and rounded to whole pixels.
    if (scAnno == null)
    {
      // scale from annotation units to screen pixels
      final float scale = GraphicsEnvironment.getScreenResolution() / 7200f;
      AnnotationRenderer<? extends Annotation> aR = getAnnotationRenderer(annotation);

      // At 96 dpi the scale is 96/7200 ≈ 0.0133, so a logical width of 15000 units rounds to 200
      // pixels.
      final float inverseWidth = Math.round(aR.getLogicalBoundingBox().getWidth() * scale);
      final float inverseHeight = Math.round(aR.getLogicalBoundingBox().getHeight() * scale);

      final float width = Math.round(aR.getBoundingBox().getWidth() * scale);
      final float height = Math.round(aR.getBoundingBox().getHeight() * scale);
      JPanel pAnno = new JPanel()
      {
        @Override
        public void paint(Graphics g)
        {
          Graphics2D g2 = (Graphics2D) g;
          // Shifts drawing by half the gap between the bounding box and the logical box, which
          // centres the logical box. For example, a bounding width of 210 and a logical width of
          // 200 shift it 5 pixels right.
          g2.translate((width - inverseWidth) / 2f, (height - inverseHeight) / 2f);
          renderAnnotation(g2);

        }
      };
      // The preferred size is the bounding box, so the scroll pane shows scroll bars only when the
      // dialog is smaller than that box.
      pAnno.setPreferredSize(new Dimension(Math.round(width), Math.round(height)));

      scAnno = new JScrollPane(pAnno, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
          JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }
    return scAnno;
  }

  private JScrollPane getShowTextComponent()
  {
    // Returns null when the annotation is not a TextAnnotation; only the show-text button reaches
    // this, and that button is offered only for text annotations. The text area is read-only and
    // uses the annotation's font face at the default font size, in white on grey.
    if (this.annotation instanceof TextAnnotation && scText == null)
    {
      TextAnnotation ta = (TextAnnotation) this.annotation;
      JTextArea txtArea = new JTextArea();
      txtArea.setText(ta.getText());
      txtArea.setEditable(false);
      Font f = txtArea.getFont();
      txtArea.setFont(new Font(ta.getFontFace(), Font.PLAIN, f.getSize()));
      txtArea.requestFocusInWindow();
      txtArea.setBackground(new Color(100, 100, 100));
      txtArea.setForeground(Color.WHITE);
      txtArea.setCaretColor(Color.WHITE);
      scText = new JScrollPane(txtArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
          JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }
    return scText;
  }

  /**
   * Get the {@link AnnotationRenderer} for the given {@link Annotation}
   * 
   * @param annotation
   *          the {@link Annotation} for which the renderer must be returned
   * @return the {@link AnnotationRenderer} for the given {@link Annotation}
   */
  private AnnotationRenderer<? extends Annotation> getAnnotationRenderer(Annotation annotation)
  {
    // Used for sizing with the shown annotation and, in renderAnnotation, with its relocated
    // clone.
    return AnnotationPageSegment.getAnnotationRenderer(annotation);
  }
}
