package com.belsatro.jadice.afpViewer.tools;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * A class which contains some standard methods to create components with
 * standard properties
 *
 */
public class DefaultSwingComponents {

	/**
	 * returns a new GridBagConstraints with default property values
	 */
	public static GridBagConstraints getDefaultGridBagConstraints(int gridx,
			int gridy, int GridWidth, int GridHeight) {
		// Start from the two-argument defaults so only the span differs; spans count grid cells.
		final GridBagConstraints gbc = getDefaultGridBagConstraints(gridx,
				gridy);
		gbc.gridwidth = GridWidth;
		gbc.gridheight = GridHeight;
		return gbc;
	}

	/**
	 * returns a new GridBagConstraints with default property values
	 */
	public static GridBagConstraints getDefaultGridBagConstraints(int gridx,
			int gridy) {
		final GridBagConstraints gbc = new GridBagConstraints();
		// Five pixels on each side, so neighbouring components end up ten pixels apart.
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = gridx;
		gbc.gridy = gridy;
		// Weight 0.8 lets this column take extra horizontal width; weighty stays zero, so rows do
		// not stretch vertically.
		gbc.weightx = 0.8;
		gbc.anchor = GridBagConstraints.WEST;
		return gbc;
	}

	/**
	 * creates a new JTextField with predefined properties
	 */
	public static JTextField createTextfield(boolean editable) {
		final JTextField tf = new JTextField();
		tf.setEditable(editable);
		return tf;
	}

    /**
     * creates a new JLabel with predefined properties
     */
    public static JLabel createLabel(String text) {
        return new JLabel(text);
    }
	
    /**
     * A simple factory method for creating a {@link JComboBox} according to the current
     * settings: the items ({@code items}) will be nonmodifiable. Their behaviour will also
     * depend of the {@code enabled} setting.
     * @param <T> The type of items, the combo box will hold.
     * @param items The items, which the combo box shall hold.
     * @param enabled Whether the combo box shall be enabled.
     * @param editable Not used; the combo box is never editable.
     * @return The new combo box.
     */
    public static <T> JComboBox<T> createCombobox(T[] items, boolean enabled, boolean editable) {
        final JComboBox<T> comboBox = new JComboBox<>(items);
        // False whatever the editable argument says, so users can only pick listed items.
        comboBox.setEditable(false);
        comboBox.setEnabled(enabled);
        return comboBox;
    }
	
}
