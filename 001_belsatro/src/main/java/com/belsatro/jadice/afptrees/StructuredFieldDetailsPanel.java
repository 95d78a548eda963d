/*
 * Lays out a grid form showing a structured field's title, path, byte size and code page, followed
 * by any extra label and value rows that the caller passes in. setValues fills the four fixed
 * labels from a StructuredFieldWrapper and can be called again to show another field. The
 * constraint factories build on each other: the two-argument one sets the defaults, the
 * three-argument one changes the weight and insets, and the five-argument one adds a span.
 */
package com.belsatro.jadice.afptrees;

import com.belsatro.jadice.document.util.I18N;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class StructuredFieldDetailsPanel extends JPanel {

	private static final long serialVersionUID = 1533149561388614407L;

	private final JLabel structLabel;
	private final JLabel pathValueLabel;
	private final JLabel sizeValueLabel;
	private final JLabel codePageValueLabel;

	public StructuredFieldDetailsPanel(LabelValuePair... additionalLabels) {
		super();
		setLayout(new GridBagLayout());

		// line is the grid row and moves on after each value cell: the title takes row 0 across 3
		// columns, then Path, Size and Codepage take rows 1 to 3, and extra pairs start at row 4.
		int line = 0;
		add(structLabel = new JLabel("-"),
				getDefaultGridBagConstraints(0, line++, 3, 1, true));
		add(getLabel("afpTrees.Path"), getDefaultGridBagConstraints(0, line,
				true));
		add(pathValueLabel = new JLabel("-"), getDefaultGridBagConstraints(1,
				line++, false));
		add(getLabel("afpTrees.Size"), getDefaultGridBagConstraints(0, line,
				true));
		add(sizeValueLabel = new JLabel("-"), getDefaultGridBagConstraints(1,
				line++, false));
		add(getLabel("afpTrees.Codepage"), getDefaultGridBagConstraints(0, line,
				true));
		add(codePageValueLabel = new JLabel("-"), getDefaultGridBagConstraints(
				1, line++, false));

		for (LabelValuePair p : additionalLabels) {
			add(new JLabel(p.getLabelText()), getDefaultGridBagConstraints(0,
					line, true));
			GridBagConstraints c = getDefaultGridBagConstraints(1, line++, false);
			// Extra value components keep their preferred size instead of stretching to fill the
			// cell like the built-in labels.
			c.fill = GridBagConstraints.NONE;
			add(p.getValueComponent(), c);
		}
	}

	/**
	 * Appends a colon to the text looked up from the PageMetaDataModule bundle.
	 */
	private static JLabel getLabel(String key) {
		return new JLabel(I18N.getBundle(PageMetaDataModule.class).getString(
				key)
				+ ":");
	}

	public static GridBagConstraints getDefaultGridBagConstraints(int gridx,
			int gridy, boolean isLabel) {
		GridBagConstraints c = getDefaultGridBagConstraints(gridx, gridy);
		// Labels get weight 0, so the value column takes all extra width; the insets shrink the
		// default vertical gap from 5 to 1.
		c.weightx = isLabel ? 0d : 1d;
		c.insets = new Insets(1, 5, 1, 5);
		return c;
	}

	public static GridBagConstraints getDefaultGridBagConstraints(int gridx,
			int gridy, int gridWidth, int gridHeight, boolean isLabel) {
		GridBagConstraints c = getDefaultGridBagConstraints(gridx, gridy,
				isLabel);
		c.gridwidth = gridWidth;
		c.gridheight = gridHeight;

		return c;
	}

	public void setValues(StructuredFieldWrapper<?> field, String name) {
		structLabel.setText(name);
		pathValueLabel.setText(extendPath(field.getPath()));
		// Shows the field length with the unit "Bytes" appended.
		sizeValueLabel.setText(field.getField().getLength() + " Bytes");
		codePageValueLabel.setText(String.valueOf(field.getField()
				.getCodePage()));
	}

	/**
	 * The wrapper stores the path from lowest to highest, so it is joined in reverse:
	 * {"A","B","C"} becomes "C > B > A", and an empty path gives "".
	 */
	private String extendPath(String[] path) {
		StringBuilder sb = new StringBuilder();
		for(int i = path.length - 1; i >= 0;--i) {
			sb.append(path[i]);
			if (i > 0) {
				sb.append(" > ");
			}
		}
		return sb.toString();
	}

	/**
	 * Returns a new gbc with default values.
	 * 
	 * <p>
	 * The GBC is assigned the following defaults:
	 * <ul>
	 * <li>ins = {5, 5, 5, 5}</li>
	 * <li>anchor = WEST</li>
	 * <li>fill = BOTH</li>
	 * <li>x = gridx</li>
	 * <li>y = gridy</li>
	 * <li>wx = 0.8</li>
	 * </ul>
	 */
	public static GridBagConstraints getDefaultGridBagConstraints(int gridx,
			int gridy) {
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(5, 5, 5, 5);
		c.fill = GridBagConstraints.BOTH;
		c.gridx = gridx;
		c.gridy = gridy;
		c.weightx = 0.8;
		c.anchor = GridBagConstraints.WEST;

		return c;
	}

}
