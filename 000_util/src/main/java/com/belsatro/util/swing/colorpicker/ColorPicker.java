/*
 * Combines a hue/saturation palette with brightness and opacity sliders and an optional hex field
 * into one colour chooser. Every edit goes through select, which stores the colour, rewrites the
 * hex text and fires SELECTED_COLOR_PROPERTY. setColor first pushes a colour out to the palette
 * and sliders, muting their listeners meanwhile, so each outside change is reported once.
 */
package com.belsatro.util.swing.colorpicker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Picks a colour: hue and saturation on the {@link ColorPickerPanel palette}, brightness and
 * opacity with sliders. A change fires the property {@link #SELECTED_COLOR_PROPERTY}.
 */
public class ColorPicker extends JPanel {
	private static final long serialVersionUID = 1L;

	public static final String SELECTED_COLOR_PROPERTY = "selected color";

	private final ColorPickerPanel colorPanel = new ColorPickerPanel();
	private final JSlider brightness = new JSlider(JSlider.VERTICAL, 0, 255, 255);
	private final JSlider opacity = new JSlider(0, 255, 255);
	private final JTextField hexField = new JTextField(7);
	private final JPanel lowerRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
	private final boolean includeOpacity;
	private Color color;
	/**
	 * True while setColor moves the controls, so the change events those moves raise do not each
	 * call select.
	 */
	private boolean adjusting;

	/**
	 * @param showExpertControls whether a field for the hexadecimal RGB value is shown
	 * @param includeOpacity whether the opacity can be picked; else colours are opaque
	 */
	public ColorPicker(boolean showExpertControls, boolean includeOpacity) {
		super(new BorderLayout());
		this.includeOpacity = includeOpacity;
		add(colorPanel, BorderLayout.CENTER);
		add(brightness, BorderLayout.EAST);
		JPanel south = new JPanel(new BorderLayout());
		if (showExpertControls)
			south.add(hexField, BorderLayout.WEST);
		if (includeOpacity)
			south.add(opacity, BorderLayout.CENTER);
		south.add(lowerRight, BorderLayout.EAST);
		add(south, BorderLayout.SOUTH);

		// Rebuilds the colour from the palette's hue and saturation and the slider's brightness,
		// and writes that brightness back to the palette so its marker and shading follow the
		// slider.
		ChangeListener picked = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!adjusting) {
					float[] hsb = colorPanel.getHSB();
					colorPanel.setHSB(hsb[0], hsb[1], brightness.getValue() / 255f);
					Color rgb = Color.getHSBColor(hsb[0], hsb[1], brightness.getValue() / 255f);
					select(new Color(rgb.getRed(), rgb.getGreen(), rgb.getBlue(), opacity.getValue()));
				}
			}
		};
		colorPanel.addChangeListener(picked);
		brightness.addChangeListener(picked);
		opacity.addChangeListener(picked);
		hexField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Color.decode reads forms such as #FF8000 or 0xFF8000 and the slider's
					// opacity is kept; text it cannot parse is replaced by the current colour's
					// hex.
					Color rgb = Color.decode(hexField.getText().trim());
					setColor(new Color(rgb.getRed(), rgb.getGreen(), rgb.getBlue(), opacity.getValue()));
				} catch (NumberFormatException ex) {
					hexField.setText(hex(color));
				}
			}
		});
		// Starts from opaque white, so getColor and the hex field have a value before any user
		// edit.
		setColor(Color.WHITE);
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color c) {
		float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
		adjusting = true;
		colorPanel.setHSB(hsb[0], hsb[1], hsb[2]);
		brightness.setValue(Math.round(hsb[2] * 255));
		// Without an opacity slider, alpha is pinned to 255, so every colour is opaque.
		opacity.setValue(includeOpacity ? c.getAlpha() : 255);
		adjusting = false;
		select(new Color(c.getRed(), c.getGreen(), c.getBlue(), opacity.getValue()));
	}

	private void select(Color c) {
		Color old = color;
		color = c;
		hexField.setText(hex(c));
		firePropertyChange(SELECTED_COLOR_PROPERTY, old, c);
	}

	/**
	 * Drops the alpha byte, so a half-transparent red gives #FF0000.
	 */
	private static String hex(Color c) {
		return String.format("#%06X", c.getRGB() & 0xFFFFFF);
	}

	public ColorPickerPanel getColorPanel() {
		return colorPanel;
	}

	/**
	 * Adds a component to the lower right corner, beside the ones added before.
	 */
	public void addLowerRightComponent(JComponent c) {
		lowerRight.add(c);
	}
}
