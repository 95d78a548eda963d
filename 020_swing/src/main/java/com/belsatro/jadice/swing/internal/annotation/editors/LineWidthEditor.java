/*
 * Builds the popup editor for a Float line-width property, together with the sample-line icons
 * shown in it. The popup always lists the property's preferred widths as buttons. Below them it
 * shows either every allowed width in a scrolling grid (for a DiscreteProperty) or a spinner
 * bounded by the range (for a RangeProperty). Choice buttons preview a width while hovered and
 * commit it on click through the session's listeners. The spinner writes each new value to the
 * selection at once and, on its first change, swaps a placeholder for a revert button.
 */
package com.belsatro.jadice.swing.internal.annotation.editors;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.profiles.DiscreteProperty;
import com.belsatro.jadice.annotation.profiles.PropertyProfile;
import com.belsatro.jadice.annotation.profiles.RangeProperty;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.internal.gui.HoverButton;
import com.belsatro.util.swing.infobar.RackLayout;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LineWidthEditor	extends PopupActivatedPropertyEditor<Float>
{
	private static class LineWidthIcon implements Icon
	{
		/**
		 * Used for any width of zero or less; paintIcon compares by identity with it to decide
		 * whether to draw the marker cross.
		 */
		private static final Stroke ZERO_STROKE = new BasicStroke(0.5f);
		private static final Stroke DEFAULT_STROKE = new BasicStroke(1.0f);
		/**
		 * The 16 initializer is always replaced by the constructor argument; getValueIcon passes
		 * 48.
		 */
		private int iconWidth = 16;
		
		private final Stroke stroke;
		
		public LineWidthIcon(float width, int iconWidth)
		{
			this.stroke = width > 0f ? new BasicStroke(width) : ZERO_STROKE;
			this.iconWidth = iconWidth;
		}
		
		public void paintIcon(Component component, Graphics g, int x, int y)
		{
			final Graphics2D g2d = (Graphics2D) g;
			// Stroke, colour, antialias hint and clip are saved so the caller's Graphics is left
			// as it was found.
			final Stroke oldStroke = g2d.getStroke();
			final Color oldColor = g2d.getColor();
			final Object oldAA = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			final Shape oldClip = g2d.getClip();
			
			g2d.setStroke(stroke);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setColor(Color.WHITE);
			
			final int h = getIconHeight();
			final int w = getIconWidth();
			// clipRect intersects the caller's clip, so a thick stroke cannot spill past the w x h
			// icon box or the caller's visible area. The old clip is put back at the end.
			g2d.clipRect(x, y, w, h);
			// Vertical centre of the icon; with y=0 and height 16, yc=8, and the line spans x to
			// x+w-1, i.e. exactly w pixels.
			final int yc = y + h / 2;
			g2d.drawLine(x, yc, x + w - 1, yc);
			
			if (stroke == ZERO_STROKE)
			{
				// Antialiasing off and a 1px stroke keep the 5x5 square and its diagonals on whole
				// pixels; for w=48 the square is centred at x+24.
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				g2d.setStroke(DEFAULT_STROKE);
				final int xc = x + w / 2;
				
				// fill a cross with 2px edges:
				g2d.setColor(Color.BLACK);
				g2d.fillRect(xc - 2, yc - 2, 5, 5);
				g2d.setColor(Color.WHITE);
				g2d.drawLine(xc - 2, yc - 2, xc + 2, yc + 2);
				g2d.drawLine(xc - 2, yc + 2, xc + 2, yc - 2);
			}
			
			g2d.setColor(oldColor);
			g2d.setStroke(oldStroke);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAA);
			g2d.setClip(oldClip);
		}
		
		public int getIconWidth()
		{
			return iconWidth;
		}
		
		public int getIconHeight()
		{
			// Height is fixed at 16 for every width, so strokes thicker than 16 are cut off by the
			// clip.
			return 16;
		}
	}
	
	private final class SpinnerListener extends MouseAdapter implements ChangeListener
	{
		private final JButton applyButton;
		private final JSpinner spinner;
		private final Box spinnerBox;
		private final PopupEditSession session;
		/**
		 * Stays false until the first model change, so the placeholder swap and the mouse-listener
		 * registration each happen once.
		 */
		private boolean applyButtonActivated;
		
		private SpinnerListener(JButton applyButton, JSpinner spinner, Box spinnerBox, PopupEditSession session)
		{
			this.applyButton = applyButton;
			this.spinner = spinner;
			this.spinnerBox = spinnerBox;
			this.session = session;
		}
		
		public void stateChanged(ChangeEvent e)
		{
			// Each spinner change is written to every selected annotation immediately; nothing is
			// committed until the session closes.
			session.setValue(((Number) spinner.getValue()).floatValue());
			
			if (!applyButtonActivated)
			{
				// Index 1 is the rigid area added in createPopup with the button's preferred size,
				// so the swap leaves the box width unchanged.
				spinnerBox.remove(1);
				spinnerBox.add(applyButton);
				spinnerBox.revalidate();
				applyButtonActivated = true;
				spinner.addMouseListener(this);
			}
		}
		
		@Override
		public void mouseEntered(MouseEvent e)
		{
			// Re-applies the spinner's current value to the selection each time the pointer enters
			// the spinner.
			session.setValue(((Number) spinner.getValue()).floatValue());
		}
	}
	
	@Override
	protected Icon createPopupButtonIcon(PropertyProfile<Float> property, List<? extends Annotation> selection)
	{
		// Any property type other than Float is rejected before a toolbar button is built.
		if (!Float.class.isAssignableFrom(property.getPropertyType()))
			throw new IllegalArgumentException("The LineWidthEditorFactory cannot be used with a property of type "
					+ property.getPropertyType());
		// The toolbar icon is the same for every current width.
		return AnnotationHoverEditor.EDITOR_ICONS.getIcon("width");
	}
	
	@Override
	protected JPanel createPopup(final PopupEditSession session)
	{
		final PopupBuilder builder = new PopupBuilder();
		
		builder.addSectionTitle(AnnotationTool.BUNDLE.getString("LineWidthEditor.preferred"));
		final PropertyProfile<Float> property = session.getProperty();
		
		for (Float value : property.getPreferredValues())
		{
			final Icon icon = getValueIcon(property, value);
			builder.add(makeChoiceButton(session, value, icon));
		}
		
		// A property that is neither discrete nor range gets only the preferred-values section.
		if (property instanceof DiscreteProperty<?>)
		{
			builder.addSectionTitle(AnnotationTool.BUNDLE.getString("LineWidthEditor.available"));
			final JScrollPane scroller = new JScrollPane();
			scroller.setOpaque(false);
			scroller.getViewport().setOpaque(false);
			
			scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			final JPanel panel = new JPanel();
			panel.setOpaque(false);
			panel.setLayout(new RackLayout(panel, 3));
			
			for (Float value : ((DiscreteProperty<Float>) property).getAllowedValues())
			{
				final Icon icon = getValueIcon(property, value);
				panel.add(makeChoiceButton(session, value, icon));
			}
			
			scroller.setViewportView(panel);
			final Dimension d = scroller.getPreferredSize();
			// Caps the height at six times the first button's height; with 20px buttons the grid
			// shows at most 120px and scrolls for the rest. An empty allowed-value list leaves no
			// component at index 0.
			d.height = Math.min(d.height, panel.getComponent(0).getPreferredSize().height * 6);
			scroller.setPreferredSize(d);
			scroller.setBorder(null);
			scroller.setAlignmentX(Component.LEFT_ALIGNMENT);
			builder.add(scroller);
		}
		else if (property instanceof RangeProperty<?>)
		{
			final RangeProperty<Float> rangeProperty = (RangeProperty<Float>) property;
			// Reads the width of the first annotation in the selection, so the spinner starts from
			// that value even when the others differ.
			final Float initialValue = session.getCurrentValue();
			builder.addSectionTitle(property.getLabel());
			
			// Step 0.5 within the profile's bounds; for example 1.0 steps to 1.5 and then 2.0.
			final JSpinner spinner = new JSpinner(new SpinnerNumberModel(initialValue.doubleValue(), rangeProperty.getMinimumValue()
							.doubleValue(), rangeProperty.getMaximumValue().doubleValue(), 0.5))
			{
				// the width is fixed to eight columns plus the insets of the spinner
				private static final long serialVersionUID = 1L;
				private final int columns = 8;
				private int columnWidth;
				
				@Override
				public Dimension getPreferredSize()
				{
					Dimension preferredSize = super.getPreferredSize();
					Insets insets = getInsets();
					
					// Width is 8 times the width of 'm' plus the left and right insets; a 10px 'm'
					// with 3px insets gives 86.
					preferredSize.width = columns * getColumnWidth() + insets.left + insets.right;
					
					return preferredSize;
				}
				
				protected int getColumnWidth()
				{
					// Zero means not yet measured; the font metrics are read once and then cached.
					if (columnWidth == 0)
					{
						columnWidth = getFontMetrics(getFont()).charWidth('m');
					}
					
					return columnWidth;
				}
			};
			
			final Box spinnerBox = new Box(BoxLayout.LINE_AXIS);
			spinnerBox.add(spinner);
			// The button wraps RevertAction, so a click closes the session and restores the state
			// saved when the popup opened.
			final JButton applyButton = new HoverButton(new RevertAction(session));
			// The placeholder reserves the button's space until the first spinner change.
			spinnerBox.add(Box.createRigidArea(applyButton.getPreferredSize()));
			spinner.setAlignmentX(Component.LEFT_ALIGNMENT);
			spinner.setBorder(new EmptyBorder(3, 3, 3, 3));
			spinner.setOpaque(false);
			ChangeListener listener = new SpinnerListener(applyButton, spinner, spinnerBox, session);
			// Registered on the model rather than the component, so changes from arrows, keys and
			// typing all reach the listener.
			spinner.getModel().addChangeListener(listener);
			builder.add(spinnerBox);
		}
		
		return builder.getPopup();
	}
	
	private JButton makeChoiceButton(final PopupEditSession session, Float value, final Icon icon)
	{
		// The label is the value, a space and the localized unit, e.g. "1.5 " followed by that
		// string.
		JButton button = new HoverButton(value + " " + AnnotationTool.BUNDLE.getString("LineWidthEditor.pt"), icon);
		button.setHorizontalTextPosition(SwingConstants.LEADING);
		button.setHorizontalAlignment(SwingConstants.LEADING);
		// Hovering pushes a memento and sets the value, and leaving pops it; the click listener
		// only commits, relying on the value the hover already set.
		button.addChangeListener(new PreviewApplicator(session, button, value));
		button.addActionListener(new SelectedValueApplicator(session, value));
		return button;
	}
	
	private Icon getValueIcon(PropertyProfile<Float> property, Float value)
	{
		if (!Float.class.isAssignableFrom(property.getPropertyType()))
			throw new IllegalArgumentException("The LineWidthIconFactory cannot be used with a property of type "
					+ property.getPropertyType());
		// Choice buttons use 48-pixel-wide sample icons.
		return new LineWidthIcon(value, 48);
	}
}
