/*
 * Keeps one settings object per settings class, creating a missing one on first request and
 * deep-copying them through createSnapshot in the copy constructor. Equality and hashing count
 * only settings that differ from a fresh default of their class, and those defaults sit in one
 * static map shared by every instance. So controls holding an untouched default settings object
 * still equal controls that lack that class.
 */
package com.belsatro.jadice.document;

import com.belsatro.jadice.document.config.Jadice;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Partial implementation of the {@link ProcessingControls} interface.
 * 
 * @param <T>
 */
public abstract class AbstractProcessingControls<T extends ProcessingSettings> implements ProcessingControls<T>
{
  /**
   * Filled lazily by isModified with one no-argument instance per settings class; nothing ever
   * removes entries.
   */
  private static final Map<Class<? extends ProcessingSettings>, ProcessingSettings> unmodifiedSettings = new ConcurrentHashMap<Class<? extends ProcessingSettings>, ProcessingSettings>();
  protected final Map<Class<? extends ProcessingSettings>, T> settings;

  /**
   * Creates empty ProcessingControls, without any settings attached
   */
  public AbstractProcessingControls()
  {
    this.settings = new HashMap<Class<? extends ProcessingSettings>, T>();
  }

  /**
   * Create a new instance with copies of the same processing settings than the otherControls are.
   * 
   * @param otherControls
   */
  public AbstractProcessingControls(final AbstractProcessingControls<T> otherControls)
  {
    this.settings = new HashMap<Class<? extends ProcessingSettings>, T>();

    // Each copy is keyed by its runtime class, not the source key; when two values share a runtime
    // class only the first one iterated is kept.
    for (final T pSettings : otherControls.settings.values())
    {
      if (!this.settings.containsKey(pSettings.getClass()))
      {
        this.settings.put(pSettings.getClass(), (T)pSettings.createSnapshot());
      }
    }
  }

  /** {@inheritDoc} */
  public void clearSettings(final Class<? extends T> clsSettings)
  {
    settings.remove(clsSettings);
  }

  /** {@inheritDoc} */
  @SuppressWarnings("unchecked")
  public <S extends T> S getSettings(final Class<S> cls)
  {
    // Lookup is by exact class; a created instance is stored, so later calls return the same
    // object and changes made to it persist.
    T s = settings.get(cls);
    if (null == s)
      try
      {
        s = (T)Jadice.create(cls);
        settings.put(cls, s);
      }
      catch (Exception e)
      {
        throw new RuntimeException("Class " + cls + ", which is supposed to be a ProcessingSettings implementation, does not honour the JavaBean contract.", e);
      }
    return (S)s;
  }

  protected <S extends T> boolean isModified(final S settings)
  {
    ProcessingSettings defaultInstance = unmodifiedSettings.get(settings.getClass());
    if (null == defaultInstance)
    {
      try
      {
        defaultInstance = settings.getClass().newInstance();
      }
      catch (Exception e)
      {
        throw new RuntimeException("Class " + settings.getClass() + ", which is supposed to be a ProcessingSettings implementation, does not honour the JavaBean contract.", e);
      }
      unmodifiedSettings.put(settings.getClass(), defaultInstance);
    }

    // Relies on the settings class's equals; without an overridden equals, only the cached default
    // itself counts as unmodified.
    return !defaultInstance.equals(settings);
  }

  /**
   * This method MUST NOT change {@link #settings}.
   */
  @Override
  public boolean equals(final Object o)
  {
    if (o == null || !(o instanceof AbstractProcessingControls))
    {
      return false;
    }
    final AbstractProcessingControls other = (AbstractProcessingControls)o;

    final Map<Class<? extends ProcessingSettings>, ? extends ProcessingSettings> otherSettings = other.settings;

    try
    {
      for (final Map.Entry<Class<? extends ProcessingSettings>, T> e : settings.entrySet())
      {

        final T s = e.getValue();
        final ProcessingSettings s2 = otherSettings.get(e.getKey());

        // Example: this holds an unmodified A and other lacks A, so m1 and m2 are both false and
        // the entry is skipped; a modified A here against an unmodified one there returns false.
        final boolean m1 = isModified(s);
        final boolean m2 = null != s2 && other.isModified(s2);

        if (m1 != m2)
        {
          return false;
        }
        else if (m1 && !s.equals(s2))
        {
          return false;
        }
      }

      // Catches modified settings present only in the other controls, which the first loop cannot
      // see.
      for (final Map.Entry<Class<? extends ProcessingSettings>, ? extends ProcessingSettings> e : otherSettings.entrySet())
      {
        final ProcessingSettings s = e.getValue();

        if (other.isModified(s) && !settings.containsKey(e.getKey()))
        {
          return false;
        }
      }

    }
    catch (ClassCastException e)
    {
      // An exception from a settings equals is treated as inequality rather than propagated.
      return false;
    }
    catch (NullPointerException e)
    {
      return false;
    }

    return true;
  }

  /**
   * This method MUST NOT change {@link #settings}.
   */
  @Override
  public int hashCode()
  {
    int i = 0;
    for (Map.Entry<Class<? extends ProcessingSettings>, T> e : settings.entrySet())
    {
      T s = e.getValue();
      // Only modified entries contribute, matching equals, and summing keeps the result
      // independent of map iteration order.
      if (isModified(s))
        i += e.hashCode();
    }
    return 0x54493 ^ i;
  }
}
