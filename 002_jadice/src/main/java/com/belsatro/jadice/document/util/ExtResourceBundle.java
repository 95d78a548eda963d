package com.belsatro.jadice.document.util;

import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <p>
 * I18N aware {@link ResourceBundle}. {@link #getString(String)} returns a <tt>###key###</tt> if a resource is missing
 * and not defined in the parent.
 * </p>
 * 
 * @see I18N
 */
public class ExtResourceBundle extends ResourceBundle {

  private static final Logger LOGGER = LoggerFactory.getLogger(ExtResourceBundle.class);

  private final String bundleName;
  private final ResourceBundle delegate;

  /**
   * This objects {@link #parent} is initialized with the <code>parent</code> argument.
   * 
   * @param arg
   *          the bundle name
   * @param parent
   *          the parent for this object (the fallback if a <tt>key</tt> could not be found)
   */
  public ExtResourceBundle(final String arg, final ResourceBundle parent) {
    this.bundleName = arg;
    this.parent = parent;
    // Loads with the default locale. A missing bundle throws MissingResourceException from this
    // constructor.
    this.delegate = ResourceBundle.getBundle(arg);
  }

  /*
   * @see java.util.ResourceBundle#handleGetObject(java.lang.String)
   */
  @Override
  protected Object handleGetObject(final String key) {
    try {
      // The delegate's own parent chain is searched first; this.parent is tried only after that
      // fails.
      return this.delegate.getString(key);
    } catch (final MissingResourceException e) {
      // fallback to the parent implementation if possible
      if (this.parent != null) {
        try {
          return this.parent.getString(key);
        } catch (final MissingResourceException ex) {
          // fall through
        }
      }

      // no resource for the key found
      LOGGER.warn("Missing I18N resource for key " + key + " in bundle " + this.bundleName);
      // Never returns null, so getObject and getString never throw MissingResourceException for
      // this bundle. For example, key title yields ###title###.
      return "###" + key + "###";
    }
  }

  /**
   * Delegates to the wrapped <tt>ResourceBundle</tt>
   * 
   * @see java.util.ResourceBundle#getKeys()
   */
  @Override
  public Enumeration<String> getKeys() {
    // Lists only the delegate's keys, not those reachable through the parent.
    return this.delegate.getKeys();
  }

  /**
   * Returns a {@link MessageFormat formatted} String using the JDK Specification of {@link MessageFormat}.
   * 
   * @param key
   *          the message key
   * @param arguments
   *          the arguments to include into the message for formatting
   * @return the message
   */
  public String getString(final String key, final Object... arguments) {
    // Missing keys are formatted too and come back as the placeholder. Single quotes in a message
    // act as MessageFormat quote characters.
    return MessageFormat.format(this.getString(key), arguments);
  }

  /**
   * Check if there is a resource for the given <tt>key</tt>.
   * 
   * @param key
   *          the key
   * @return <tt>true</tt> if there is a resource for <tt>key</tt>
   */
  public boolean hasResource(final String key) {
    try {
      // Checks only the delegate, so a key found only in the parent counts as missing.
      this.delegate.getObject(key);
      return true;
    } catch (final MissingResourceException e) {
      return false;
    }
  }
}
