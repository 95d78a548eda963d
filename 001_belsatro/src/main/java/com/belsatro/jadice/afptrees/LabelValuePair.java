/*
 * Immutable holder that pairs a label text with the Swing component showing its value. Both are
 * set once in the constructor and only read afterwards.
 */
package com.belsatro.jadice.afptrees;

import javax.swing.JComponent;

/**
 * A POJO holding a label and a value component.
 *
 */
public class LabelValuePair {
    private final String labelText;
    private final JComponent valueComponent;

    public LabelValuePair(final String labelText, final JComponent valueComponent) {
        this.labelText = labelText;
        this.valueComponent = valueComponent;
    }

    public String getLabelText() {
        return labelText;
    }

    public JComponent getValueComponent() {
        return valueComponent;
    }
}
