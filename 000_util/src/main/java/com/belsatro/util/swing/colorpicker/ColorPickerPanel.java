/*
 * Draws a hue-by-saturation palette and turns mouse presses and drags into a new hue and
 * saturation, then tells change listeners, which read the result through getHSB. The owner sets
 * all three components with setHSB, which only repaints and notifies no one.
 */
package com.belsatro.util.swing.colorpicker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The palette of a {@link ColorPicker}: hue from left to right, saturation from bottom to top.
 * Clicking or dragging picks hue and saturation.
 */
public class ColorPickerPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Brightness starts at 1, so the palette is drawn fully bright before any setHSB.
	 */
	private float hue, saturation, brightness = 1;
	private boolean syncPaletteToSatBri = true;

	public ColorPickerPanel() {
		setPreferredSize(new Dimension(150, 150));
		MouseAdapter picker = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				pick(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				pick(e);
			}
		};
		addMouseListener(picker);
		addMouseMotionListener(picker);
	}

	/**
	 * Whether the palette is drawn at the picked brightness (else at full brightness).
	 */
	public void setSyncPaletteToSatBri(boolean syncPaletteToSatBri) {
		this.syncPaletteToSatBri = syncPaletteToSatBri;
		repaint();
	}

	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	float[] getHSB() {
		return new float[]{hue, saturation, brightness};
	}

	void setHSB(float hue, float saturation, float brightness) {
		this.hue = hue;
		this.saturation = saturation;
		this.brightness = brightness;
		repaint();
	}

	private void pick(MouseEvent e) {
		// Math.max(1, ...) avoids dividing by zero on an empty panel; at 150 pixels wide, x=149
		// gives hue 1, and drags outside the panel are clamped into 0..1.
		hue = clamp(e.getX() / (float) Math.max(1, getWidth() - 1));
		saturation = clamp(1 - e.getY() / (float) Math.max(1, getHeight() - 1));
		repaint();
		for (ChangeListener l : listenerList.getListeners(ChangeListener.class))
			l.stateChanged(new ChangeEvent(this));
	}

	private static float clamp(float v) {
		return Math.max(0, Math.min(1, v));
	}

	@Override
	protected void paintComponent(Graphics g) {
		int w = getWidth(), h = getHeight();
		float b = syncPaletteToSatBri ? brightness : 1;
		// Fills strips two pixels tall, halving the fillRect calls; the mapping matches pick, so
		// each colour is drawn where a click would pick it.
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y += 2) {
				g.setColor(Color.getHSBColor(x / (float) Math.max(1, w - 1), 1 - y / (float) Math.max(1, h - 1), b));
				g.fillRect(x, y, 1, 2);
			}
		int mx = Math.round(hue * (w - 1)), my = Math.round((1 - saturation) * (h - 1));
		// A dark ring on bright colours and a light one on dark colours keeps the marker visible.
		g.setColor(brightness > 0.5f ? Color.BLACK : Color.WHITE);
		g.drawOval(mx - 4, my - 4, 8, 8);
	}
}
