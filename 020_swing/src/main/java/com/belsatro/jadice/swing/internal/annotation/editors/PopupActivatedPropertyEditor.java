package com.belsatro.jadice.swing.internal.annotation.editors;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.profiles.AnnotationBeanPropertyCache;
import com.belsatro.jadice.annotation.profiles.AnnotationPropertyEditor;
import com.belsatro.jadice.annotation.profiles.PropertyProfile;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.internal.gui.HoverButton;
import com.belsatro.util.base.CompositeMemento;
import com.belsatro.util.base.internal.glazedlists.beans.BeanProperty;
import com.belsatro.util.swing.BubbleBorder;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;
import com.belsatro.util.swing.effect.EffectContainer;
import com.belsatro.util.swing.effect.EffectLayout;
import com.belsatro.util.swing.infobar.RackLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This base class implements support for a two-phase property editing operation with persistent property changes.
 * </p>
 * In the first phase, a popup is activated by a special button in the context tool bar whenever the annotation selection
 * is compatible to the factory. The popup shows a list of allowed values. Depending on the application and the
 * property's value set, this may yield interactive buttons, a huge tree of values with categories or anything in
 * between. As soon as a value is selected using the mouse or the keyboard (arrow keys + ENTER), the whole editor
 * switches to the next phase and disappears while making the property changes persistent.
 * </p>
 * In the second phase the popup shows a jspinner that can be edited using the mouse or the keyboard (page up/down keys).
 * As soon as a selection is made either by clicking on one of the buttons or pressing ENTER, The changes are made
 * persistent. Pressing ESCAPE cancels the operation and reverts all changes made so far. A click outside of the spinner
 * has the same effect as committing the value: it applies the current spinner value.
 * 
 * @param <T>
 *          The type of the properties
 */
public abstract class PopupActivatedPropertyEditor<T>
				implements AnnotationPropertyEditor<T, JComponent, SwingAnnotationEditor>
{
	/**
	 * This action reverts the changes made by a popup by restoring the state
	 */
	protected final class RevertAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;
		private final PopupEditSession session;
		
		/**
		 * The given session is closed when the action is performed
		 */
		public RevertAction(PopupEditSession session)
		{
			super("revert", UIManager.getIcon("Jadice.icons.revert"));
			putValue(SHORT_DESCRIPTION, AnnotationTool.BUNDLE.getString("revert-changes"));
			this.session = session;
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			session.closePopup(false);
		}
	}
	
	/**
	 * This action makes the changes of a popup persistent, assumes that the changes have already been applied to the
	 * properties of the selected annotations, and closes the current edit session
	 */
	protected final class ApplyAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;
		private final PopupEditSession session;
		
		/**
		 * The given session is closed when the action is performed
		 */
		public ApplyAction(PopupEditSession session)
		{
			super("apply", UIManager.getIcon("Jadice.icons.apply"));
			putValue(SHORT_DESCRIPTION, AnnotationTool.BUNDLE.getString("apply-changes"));
			this.session = session;
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			session.closePopup(true);
		}
	}
	
	/**
	 * This helper class can be used to build popups that immediately apply the new values. If the user hovers over a
	 * button, a change listener sets the change to the preset value and un-sets it if the mouse is removed. So in the
	 * end, only a button that is clicked with the mouse, or selected via the keyboard (ENTER) will really changes.
	 */
	protected final class PopupBuilder
	{
		private final JPanel popup = new JPanel();
		
		public PopupBuilder()
		{
			getPopup().setOpaque(false);
			getPopup().setLayout(new RackLayout(getPopup(), 3));
		}
		
		public JPanel getPopup()
		{
			return popup;
		}
		
		/**
		 * Adds a category marker to the popup
		 */
		protected void addSectionTitle(String title)
		{
			final JLabel label = new JLabel(title);
			
			// Only titles that follow other content get a leading gap and the section border. The
			// gap is half the font size, e.g. 6px for a 12pt font.
			if (popup.getComponentCount() > 0)
			{
				popup.add(Box.createVerticalStrut(label.getFont().getSize() / 2));
				label.setBorder(UIManager.getBorder("Annotations.editor.sectionBorder"));
			}
			
			label.setForeground(foreground);
			label.setOpaque(false);
			popup.add(label);
			popup.add(Box.createVerticalStrut(label.getFont().getSize() / 2));
		}
		
		/**
		 * add a rigid component to the popup
		 */
		public void add(Component component)
		{
			popup.add(component);
		}
		
		/**
		 * Sets the LEFT_ALIGNMENT and adds a JComponent. This overload keeps from using add(Component)
		 */
		public void add(JComponent component)
		{
			// Overload choice is static. Arguments typed as JComponent come here and are
			// left-aligned, while a plain Component goes to add(Component) unaligned.
			component.setAlignmentX(Component.LEFT_ALIGNMENT);
			popup.add(component);
		}
	}
	
	protected final class PreviewApplicator implements ChangeListener
	{
		private final JButton button;
		private final T value;
		boolean lastRolloverState;
		private final PopupEditSession session;
		
		protected PreviewApplicator(final PopupEditSession session, JButton button, T value)
		{
			this.session = session;
			this.button = button;
			this.value = value;
		}
		
		@Override
		public void stateChanged(ChangeEvent e)
		{
			// Reacts only to rollover flips, since the model also fires for armed and pressed
			// changes. This keeps each pushState paired with exactly one popState.
			final boolean rolledOver = button.getModel().isRollover();
			if (lastRolloverState != rolledOver)
			{
				if (rolledOver)
				{
					// The state is saved before the value is set, so the matching popState
					// restores the values that held before the hover.
					session.pushState();
					session.setValue(value);
				}
				else
					session.popState();
				
				lastRolloverState = rolledOver;
			}
		}
	}
	
	protected final class SelectedValueApplicator implements ActionListener
	{
		private final PopupEditSession session;
		private final T value;
		
		protected SelectedValueApplicator(PopupEditSession session, T value)
		{
			this.session = session;
			this.value = value;
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// closePopup(true) writes no value itself. It keeps what the selection holds now,
			// which PreviewApplicator set while the pointer was over the button.
			session.closePopup(true);
		}
	}
	
	/**
	 * This class encapsulates the state changes of a popup activated property editor.
	 */
	protected class PopupEditSession
	{
		private final KeyEventPostProcessor escEnterHandler = new KeyEventPostProcessor()
		{
			@Override
			public boolean postProcessKeyEvent(KeyEvent e)
			{
				// This is installed globally on the KeyboardFocusManager, so it sees keys from any
				// component while the session is open. Returning true keeps later post-processors
				// from seeing ENTER or ESCAPE.
				switch (e.getKeyCode())
				{
				case KeyEvent.VK_ENTER:
					closePopup(true);
					return true;
				
				case KeyEvent.VK_ESCAPE:
					closePopup(false);
					return true;
				
				default:
					return false;
				}
			}
		};
		
		/**
		 * A mouse listener that listens for clicks outside of the popup panel
		 */
		private final MouseListener outsideClickHandler = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// e.getPoint() is in effect-container coordinates, the same space as the popup
				// bounds. The bounds are shrunk by the border insets, so a press on the bubble's
				// margin or tail counts as outside and commits.
				final Rectangle shrinkedPopupBounds = popupContainer.getBounds();
				final Insets borderInsets = popupContainer.getBorder().getBorderInsets(popupContainer);
				shrinkedPopupBounds.x += borderInsets.left;
				shrinkedPopupBounds.y += borderInsets.top;
				shrinkedPopupBounds.width -= borderInsets.left + borderInsets.right;
				shrinkedPopupBounds.height -= borderInsets.top + borderInsets.bottom;
				
				if (!shrinkedPopupBounds.contains(e.getPoint()))
					closePopup(true);
			}
		};
		
		/**
		 * The popup panel
		 */
		private final JComponent popupContainer;
		
		/**
		 * The annotation editor
		 */
		private final SwingAnnotationEditor editor;
		
		/**
		 * The current set of selected annotations
		 */
		private final Collection<? extends Annotation> selection;
		
		/**
		 * The previous values of the annotations
		 */
		private final Stack<CompositeMemento> mementoStack = new Stack<CompositeMemento>();
		
		/**
		 * The button that activated the popup
		 */
		private final JButton activationButton;
		
		/**
		 * Closes the popup when the editor component is hidden and moves it along with the editor component
		 */
		private final ComponentAdapter editorListener = new ComponentAdapter()
		{
			@Override
			public void componentHidden(ComponentEvent e)
			{
				// Hiding the editor rolls back the session.
				closePopup(false);
			}
			
			@Override
			public void componentMoved(ComponentEvent e)
			{
				/*
				 * when the editor component is moved, the popup is moved with it. See PopupActivatedPropertyEditor.activatePopup for the
				 * initial position
				 */
				setPopupLocation(editor, popupContainer, activationButton, getEffectContainer());
			}
		};
		
		/**
		 * The property that is edited
		 */
		private final PropertyProfile<T> property;
		
		/**
		 * Constructs a PopupEditSession object
		 * 
		 * @param property
		 *          the property that is edited
		 * @param popup
		 *          the popup component
		 * @param activationButton
		 *          the button that triggered the session (the popup will be aligned below this button)
		 * @param editor
		 *          the active editor in which the session takes place
		 * @param selection
		 *          the current annotation selection
		 */
		protected PopupEditSession(final PropertyProfile<T> property, JComponent popup, JButton activationButton, SwingAnnotationEditor editor,
						Collection<? extends Annotation> selection)
		{
			this.property = property;
			this.popupContainer = popup;
			this.activationButton = activationButton;
			this.editor = editor;
			this.selection = new ArrayList<Annotation>(selection);
			
			/*
			 * Save a backup of the current state of the selection. The first memento on the stack is restored by rollback(),
			 * the others are pushed by pushState() to return to previous states
			 */
			mementoStack.push(new CompositeMemento((Collection) selection));
			
			// Listeners go in last, once every field they touch is set.
			installListeners();
		}
		
		/**
		 * Closes the popup that triggered this edit session
		 * 
		 * @param apply
		 *          - if <tt>true</tt>, the changes made by the current session are made persistent - else the state at
		 *          the time of the session's activation is restored.
		 */
		public void closePopup(boolean apply)
		{
			// Values are settled before the listeners are removed, so no further key or click can
			// reach the closing session.
			if (apply)
				commit();
			else
				rollback();
			
			uninstallListeners();
			editor.getEffectContainer().remove(popupContainer);
			editor.setAlwaysFullyOpaque(false);
			// Repaints the area the popup covered, since it was just removed.
			editor.getEffectContainer().repaint(popupContainer.getBounds());
		}
		
		/**
		 * Makes the changes made by the current session persistent
		 */
		public void commit()
		{
			// The value is read before the stack is cleared. After commit the stack holds one
			// memento of the committed state, so neither popState nor rollback can return to the
			// earlier values.
			final T value = getCurrentValue();
			
			mementoStack.clear();
			
			pushState();
			
			afterApplyValue(value);
		}
		
		/**
		 * Restores the value of the property editor when the popup was activated
		 */
		public void rollback()
		{
			// the bottom of the stack holds the saved memento for the state when the popup was
			// activated
			if (!mementoStack.isEmpty())
				mementoStack.get(0).restore();
			
			/*
			 * Clear the stack and store the new state
			 */
			mementoStack.clear();
			// This is the new baseline: a later rollback restores the values now in place.
			pushState();
		}
		
		/**
		 * Saves the current state and sets the state for the value of the popup
		 * 
		 * @see #popState()
		 */
		public void pushState()
		{
			mementoStack.push(new CompositeMemento((Collection) selection));
		}
		
		/**
		 * Restores a previous state from the session's memento stack
		 */
		public void popState()
		{
			// Popping an empty stack does nothing.
			if (!mementoStack.isEmpty())
				mementoStack.pop().restore();
		}
		
		/**
		 * installs the listeners for the "outside click" and ESC/ENTER handling
		 */
		private void installListeners()
		{
			// These are removed again in uninstallListeners. Each install must be matched, or the
			// global key post-processor outlives the session.
			editor.getEffectContainer().addMouseListener(outsideClickHandler);
			editor.getEditorComponent().addComponentListener(editorListener);
			
			KeyboardFocusManager.getCurrentKeyboardFocusManager().
						addKeyEventPostProcessor(escEnterHandler);
		}
		
		/**
		 * uninstalls the listeners for the "outside click" and ESC/ENTER handling
		 */
		private void uninstallListeners()
		{
			editor.getEffectContainer().removeMouseListener(outsideClickHandler);
			editor.getEditorComponent().removeComponentListener(editorListener);
			
			KeyboardFocusManager.getCurrentKeyboardFocusManager().
						removeKeyEventPostProcessor(escEnterHandler);
		}
		
		/**
		 * Sets a property value for all annotations of the selection that share the property
		 */
		public void setValue(T value)
		{
			final BeanProperty<Annotation, T> beanProperty = getBeanProperty();
			
			for (Annotation annotation : selection)
			{
				// Sets the same value on every annotation of the session's copied selection.
				beanProperty.set(annotation, value);
			}
		}
		
		public PropertyProfile<T> getProperty()
		{
			return property;
		}
		
		public EffectContainer getEffectContainer()
		{
			return editor.getEffectContainer();
		}
		
		public Collection<? extends Annotation> getSelection()
		{
			return selection;
		}
		
		public T getCurrentValue()
		{
			// Reads only the first annotation, so an empty selection throws
			// NoSuchElementException. The toolbar button throws instead of opening a popup for an
			// empty selection.
			return getBeanProperty().get(selection.iterator().next());
		}
		
		public BeanProperty<Annotation, T> getBeanProperty()
		{
			return AnnotationBeanPropertyCache.get(property);
		}
	}
	
	protected int tailSize;
	protected int borderRadius;
	protected Color foreground;
	protected Color background;
	protected Insets innerSpace;
	
	/**
	 * Constructs a PopupActivatedPropertyEditor object
	 */
	@CallOnEDT
	public PopupActivatedPropertyEditor()
	{
		TGASwingUtil.ensureEventDispatchThread();
		// Defaults used by setPopupLocation: an 8px tail, a 4px corner radius and 4px inner space.
		tailSize = 8;
		borderRadius = 4;
		foreground = UIManager.getColor("Annotations.editor.foreground");
		background = UIManager.getColor("Jadice.hover.background");
		innerSpace = new Insets(4, 4, 4, 4);
	}
	
	/**
	 * creates a button icon for the given property and annotation selection
	 */
	@CallOnEDT
	protected abstract Icon createPopupButtonIcon(final PropertyProfile<T> property,
					List<? extends Annotation> selection);
	
	/**
	 * shows a popup to edit the given property.
	 * 
	 * @param editor
	 *          the active annotation editor
	 * @param property
	 *          the property to edit with this popup
	 * @param activationButton
	 *          the button in the annotation tool bar that activates the popup
	 * @param selection
	 *          the current annotation selection
	 * @return the popup component that is displayed in the annotation editor
	 */
	@CallOnEDT
	protected JComponent activatePopup(SwingAnnotationEditor editor, PropertyProfile<T> property,
					JButton activationButton, Collection<? extends Annotation> selection)
	{
		TGASwingUtil.ensureEventDispatchThread();
		
		final EffectContainer effectContainer = editor.getEffectContainer();
		
		final JComponent popup = new JPanel();
		popup.setOpaque(false);
		// The session is created and its listeners installed before createPopup builds the
		// content. The content is in place before setPopupLocation reads the preferred size.
		popup.add(createPopup(createPopupEditSession(property, popup, activationButton, editor, selection)));
		
		// add and position the popup in the editor (immediately starts to follow the editor)
		setPopupLocation(editor, popup, activationButton, effectContainer);
		effectContainer.add(popup, EffectLayout.Constraints.absolutePosition());
		effectContainer.revalidate();
		
		// This is undone in closePopup.
		editor.setAlwaysFullyOpaque(true);
		
		return popup;
	}
	
	/**
	 * Sets the popup location relative to the given button onto the given EffectContainer
	 */
	private void setPopupLocation(SwingAnnotationEditor editor, JComponent popup, JButton activationButton,
					EffectContainer effectContainer)
	{
		
		EffectLayout.Edge onEdge = EffectLayout.Edge.TOP;
		
		// the location of the popup is just below the button that activated it
		Point buttonExtent = SwingUtilities
// @formatter:off
						.convertPoint(activationButton.getParent(),
										activationButton.getX(),
										activationButton.getY(),
										effectContainer);
// @formatter:on
		Point popupLocation = (Point) buttonExtent.clone();
		// The popup top overlaps the button by half the tail. A button at y=10, 24px high, with
		// tailSize 8 puts the popup at y=30.
		popupLocation.y += activationButton.getHeight() - tailSize / 2;
		Dimension popupSize = popup.getPreferredSize();
		
		// try to fit the frame in the visible area of the view component
		final Rectangle visibleArea = editor.getViewComponent().getVisibleRect();
		if (visibleArea.width < popupSize.width)
		{
			// It can't be placed inside the visible area. So put it somewhere in between.
			popupLocation.x = visibleArea.x - (popupSize.width - visibleArea.width) / 2;
		}
		else
		{
			// Slide to the right if it's outside bounds
			if (popupLocation.x < visibleArea.x)
				popupLocation.x = visibleArea.x;
			
			// Slide to the left if it's outside bounds
			if (popupLocation.x + popupSize.width > visibleArea.x + visibleArea.width)
				popupLocation.x = visibleArea.x + visibleArea.width - popupSize.width;
		}
		
		if (visibleArea.height < popupSize.height)
		{
			// It can't be placed inside the visible area. So put it somewhere in between.
			popupLocation.y = visibleArea.y - (popupSize.height - visibleArea.height) / 2;
		}
		else
		{
			
			// Slide to the bottom if it's outside bounds
			if (popupLocation.y < visibleArea.y)
				popupLocation.y = visibleArea.y;
			
			// Try to flip to the top if it's outside on the bottom
			if (popupLocation.y + popupSize.height > visibleArea.y + visibleArea.height)
			{
				// We need to make some space for the border
				popupLocation.y = buttonExtent.y - popupSize.height - tailSize / 2 - 2 * borderRadius;
				onEdge = EffectLayout.Edge.BOTTOM;
			}
		}
		
		popup.setLocation(popupLocation);
		
		// The tail offset is the button centre in popup coordinates: button x=120, popup x=100 and
		// width 24 give 120 - 100 + 12 = 32. The border is rebuilt on every call, so a move can
		// switch the tail edge.
		popup.setBorder(new BubbleBorder(borderRadius, innerSpace, foreground, background, tailSize, onEdge, buttonExtent.x
						- popupLocation.x + activationButton.getWidth()
// @formatter:off
						/ 2));
// @formatter:on
		popup.setCursor(Cursor.getDefaultCursor());
	}
	
	@CallOnEDT
	protected abstract Component createPopup(final PopupEditSession session);
	
	/**
	 * Creates a session for editing values from the given popup
	 */
	@CallOnEDT
	protected PopupEditSession createPopupEditSession(final PropertyProfile<T> property, JComponent popupContainer,
					JButton activationButton,
					SwingAnnotationEditor editor, Collection<? extends Annotation> selection)
	{
		TGASwingUtil.ensureEventDispatchThread();
		return new PopupEditSession(property, popupContainer, activationButton, editor, selection);
	}
	
	/**
	 * Returns a single context tool bar snap-in: a button that activates the popup for editing the given property.
	 */
	@Override
	public List<? extends JComponent> createContextToolbarSnapIns(SwingAnnotationEditor editor,
					final PropertyProfile<T> property)
	{
		TGASwingUtil.ensureEventDispatchThread();
		final Icon baseIcon = createPopupButtonIcon(property, editor.getSelection());
		
		final JButton button = new HoverButton(baseIcon);
		// Gives the button a stable component name of the form
		// annotation-<propertyName>-editor-button.
		button.setName("annotation-" + property.getPropertyName() + "-editor-button");
		button.setToolTipText(property.getLabel());
		button.setMinimumSize(new Dimension(24, 24));
		
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (!editor.getSelection().isEmpty())
				{
					activatePopup(editor, property, button, editor.getSelection()).
								addAncestorListener(new AncestorListener()
								{
									
									@Override
									public void ancestorAdded(AncestorEvent event)
									{}
									
									@Override
									public void ancestorRemoved(AncestorEvent event)
									{
										// Fires when closePopup removes the popup from the effect
										// container, which ends the button's selected look.
										button.setSelected(false);
									}
									
									@Override
									public void ancestorMoved(AncestorEvent event)
									{}
								});
					
					button.setSelected(true); // will be unselected again on ancestor-remove
				}
				else
				{
					throw new IllegalStateException("The selection should not be empty at this point");
				}
			}
		});
		
		return Arrays.asList(button);
	}
	
	/**
	 * Hook called by commit() with the committed value; by default it does nothing.
	 */
	@CallOnEDT
	protected void afterApplyValue(T value)
	{
		// should be overridden for special purposes
	}
}
