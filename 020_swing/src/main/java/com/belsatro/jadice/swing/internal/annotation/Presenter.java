package com.belsatro.jadice.swing.internal.annotation;

import javax.swing.JComponent;

/**
 * An implementation supplies a Representation and is told through activatePresentation and
 * closePresentation when a component starts or stops showing it.
 */
public interface Presenter
{

  /**
   * Return's the {@link Representation} of the Presenter.
   * 
   * @return The {@link Representation} whether it is a {@link Icon} or a {@link Rectangle2D}
   */
  Representation getRepresentation();

  /**
   * If a presentation is selected the passed {@link JComponent} will be informed and can be used to
   * display the presentation.
   * 
   * @param component
   *          The {@link JComponent} to use for the presentation.
   */
  void activatePresentation(JComponent component);

  /**
   * If the presentation of a {@link JComponent} must be closed, this method is called.
   * 
   * @param component
   *          The {@link JComponent} whose presentation is closed.
   */
  void closePresentation(JComponent component);
}
