package com.belsatro.jadice.swing.tool;

/**
 * In case a Tool should <em>feel activated</em> in response to some mouse
 * button combination.
 * 
 */
public interface ModifierActivated {
    /**
     * @param modifiers or {@linkplain InputEvent} masks
     */
    public void setActivationModifiers(int modifiers);

    /**
     * Returns the InputEvent modifier masks that make the tool feel activated.
     */
    public int getActivationModifiers();
}
