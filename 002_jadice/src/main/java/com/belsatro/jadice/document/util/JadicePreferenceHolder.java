package com.belsatro.jadice.document.util;

import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.preferences.PreferenceStoreHolder;
import com.belsatro.util.preferences.PropertiesPreferenceStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * This class reads in a user-defined properties file "Jadice.properties" on first call to getInstance.
 * This file must be placed in the classpath. Additionally, all system properties (if available) where
 * added to this preferenceHolder if they contain "jadice" in the key.
 */
public final class JadicePreferenceHolder extends com.belsatro.util.preferences.PreferenceStoreHolder
{

  /**
   * The key needed to get a handle to this PreferenceStoreHolder from the
   * StoreHolderManager.
   */
  public static final String JADICE_CONFIGURATION = "jadice-configuration"; //$NON-NLS-1$


  /**
   * Raised before the initialisation work, not after it, because sanityCheck calls getInstance
   * again; a flag set afterwards would make that call re-enter the initialisation without end.
   */
  private static boolean didInitJadicePrefs = false;


  /**
   * Retrieves an instance of {@code PreferenceStoreHolder}. All instances of
   * this class look up the same preferences, i.e. the class behaves like a
   * singleton.
   * 
   * @return An instance of {@code PreferenceStoreHolder}.
   */
  public static PreferenceStoreHolder getInstance()
  {
    // Created lazily on the first call and reused by every later call.
    if (theInstance == null)
      theInstance = new JadicePreferenceHolder();

    if (!didInitJadicePrefs)
    {
      // Must stay ahead of initJadiceStoreHolder for the same reason: the nested getInstance from
      // sanityCheck then returns at once.
      didInitJadicePrefs = true;
      initJadiceStoreHolder();
    }

    return theInstance;
  }


  /**
   * This method prepares and initializes the jadice store preference storeHolder, adding the
   * properties file and the system props. It is called only once, from {@link #getInstance()}.
   */
  private static void initJadiceStoreHolder()
  {
    // Create an empty PropertiesPreferenceStore
    PropertiesPreferenceStore jadicePrefs = new PropertiesPreferenceStore();

    // read in JadiceDebug.properties
    loadStore("JadiceDebug.properties", jadicePrefs);

    // read in Jadice.properties
    loadStore("Jadice.properties", jadicePrefs);

    // add those system properties containing "jadice"
    try
    {
      Properties systemProps = System.getProperties();
      // Matching is a case-sensitive substring test, so "my.jadice.x" is copied but "Jadice.x" is
      // not.
      for (Iterator it = systemProps.keySet().iterator(); it.hasNext();)
      {
        String key = (String) it.next();
        if (key.indexOf("jadice") != -1)
          jadicePrefs.putPreference(key, systemProps.getProperty(key));
      }
    }
    catch (SecurityException e)
    {
      // the application did not allow us access to the system properties, we continue.
    }

    // Registered only after both files and the system properties are in the store, and before
    // sanityCheck, which reads through getInstance().getPreference.
    addPreferenceStoreByName(JADICE_CONFIGURATION, jadicePrefs);

    // Only warns; deprecated keys stay in the store and keep whatever effect they have.
    sanityCheck();
  }


  /**
   * Looks for a file of this name in the working directory first and reads the classpath only when
   * none is found there. A missing resource or an IOException leaves the store without that file's
   * entries and is not reported.
   */
  private static void loadStore(String resourceName, PropertiesPreferenceStore jadicePrefs)
  {
    InputStream jadiceProperties = null;

    try
    {
      // try to read in property file from current working directory
      try
      {
        jadiceProperties = new FileInputStream(resourceName);
      }
      catch (final Exception ex)
      {
      // ignore it, continue with next step
      }

      if (jadiceProperties != null)
        jadicePrefs.load(jadiceProperties);

      else // we didn't find a properties file

      {
        ClassLoader cl = JadicePreferenceHolder.class.getClassLoader();
        // getClassLoader returns null for classes loaded by the bootstrap loader, so the system
        // loader is used instead.
        if (cl == null)
          jadiceProperties = ClassLoader.getSystemResourceAsStream(resourceName);
        else
          jadiceProperties = JadicePreferenceHolder.class.getClassLoader().getResourceAsStream(resourceName);

        if (jadiceProperties != null)
          jadicePrefs.load(jadiceProperties);
        else
        {
          // could not find file, do nothing.
        }
      }
    }
    catch (IOException e) // we got no properties, we won't log it as a warning as we cannot be sure, that the
                          // file should be available.
    {
    }
    finally
    {
      // Closes the stream whichever source opened it, also when load failed.
      try
      {
        if (jadiceProperties != null)
          jadiceProperties.close();
      }
      catch (IOException e1)
      {
      // Should not happen.
      }
    }
  }


  private static final void sanityCheck()
  {
    final String[] deprecatedProperties = new String[] {"jadice.viewer.afp-print-mode",
        "jadice.viewer.synchronous-rendering", "jadice.viewer.automatic.commands.path",
        "jadice.viewer.zoom.maximum", "jadice.viewer.zoom.alignment",
        "jadice.viewer.keep-rendersettings.FallbackBehavior", "jadice.viewer.selection-creation",
        "jadice.viewer.shadow-color", "jadice.viewer.shadow-thickness",
        "jadice.viewer.mouse-wheel-zoom-support", "jadice.viewer.mouse-wheel-zoom-support.applyTo",
        "jadice.viewer.show-print-dialog", "jadice.viewer.printer-page-format-enabled",
        "jadice.viewer.printer-page-format-border-x", "jadice.viewer.printer-page-format-border-y",
        "jadice.viewer.log-level", "jadice.viewer.use-default-log", "jadice.viewer.afp-print-mode",
        "jadice.viewer.afp-asynchronous-rendering", "jadice.hover-lens.default-scale",
        "jadice.hover-lens.click-scale-step", "jadice.hover-lens.minimum-scale",
        "jadice.viewer.page-prefetching-enabled",
        "jadice.verifier.resources.secsignerSiggProperties.path",
        "jadice.verifier.resources.secsignerHome.path", "jadice.viewer.imaging.rle.resampleFilter",
        "jadice.lens.frozen-text", "jadice.viewer.imageIO.subsampling.enabled",
        "jadice.crosshair.frozen-text", "jadice.hover-lens.show-rotated-magnification",
        "jadice.sorter.single-click-navigates", "jadice.sorter.show-page-numbers",
        "jadice.viewer.pdf-font-validation", "jadice.infoprovider.showMessageMappedOnly"};

    for (String key : deprecatedProperties)
    {
      // A null default marks the key as unset, so only configured keys produce a warning.
      final String value = getInstance().getPreference(key, null);
      if (value != null)
      {
        LoggerFactory.getRootLogger().warn(
            key + " is a deprecated configuration and can cause undesirable behavior.");
      }
    }

  }
}
