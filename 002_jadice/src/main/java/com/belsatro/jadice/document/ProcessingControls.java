package com.belsatro.jadice.document;

/**
 * An object of this type stores a collection of {@link ProcessingSettings}. For each {@link ProcessingSettings} object,
 * an <code>ProcessingControl</code> holds only one instance. This guarantees, that always all {@link ProcessingSettings
 * processing components} "see" a consistent state of all other components' settings.
 * <p>
 * Modifications of any settings are propagated to all interested components. Actual modification of the document's
 * content they may happen asynchronously.
 * 
 * @param <T>
 *          the type of the topmost type of processing settings known be all interested {@link ProcessingSettings
 *          processing components}.
 * 
 * @!published
 */
public interface ProcessingControls<T extends ProcessingSettings> {

  /**
   * Removes the current settings for the given processing control id.
   * 
   * @param clazz the processing control id to reset the settings for.
   * 
   */
  public void clearSettings(final Class<? extends T> clazz);

  /**
   * Returns the processing settings for the given class.
   * 
   * @param clazz
   *          the {@link ProcessingSettings} type to get the settings for.
   * @return the {@link ProcessingSettings} for this type.
   */
  public <S extends T> S getSettings(Class<S> clazz);

  /**
   * Creates a snapshot of the current state of this {@link ProcessingControls}.
   * 
   * @return a snapshot of the current state of this {@link ProcessingControls}.
   */
  public ProcessingControls<T> createSnapshot();
}
