package com.belsatro.jadice.document.config;

/**
 * {@link ComponentConfigurer}s are used to configure the APIs components before
 * they are delivered to the user.
 * 
 * @param <C> the component type
 */
public interface ComponentConfigurer<C> {

  /**
   * Configures the given component.
   * 
   * @param component the component to configure
   */
  public void configure(C component);

}
