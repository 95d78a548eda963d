package com.belsatro.jadice.afpviewer.configuration.gui;

/**
 * Entry of a combo box: shows its label and carries a value, which may be null.
 * 
 * @param <T> the type of the value
 */
public class ComboboxItem<T>
{
  private final String label;

  private final T value;

  public ComboboxItem(final String label, final T value)
  {
    this.label = label;
    this.value = value;
  }

  public T getValue()
  {
    return this.value;
  }

  /**
   * The combo box shows this text.
   */
  @Override
  public String toString()
  {
    return this.label;
  }
}
