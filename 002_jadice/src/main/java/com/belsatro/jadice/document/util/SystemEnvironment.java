/*
 * Reads JVM system properties through a privileged lookup and falls back to a caller's default
 * whenever the lookup throws. The java.version string is split on dots, underscores and hyphens
 * into major, minor, micro and build fields. Each parsed field is cached in its own volatile int,
 * where 0 means "not parsed yet". The temp-dir and user-home helpers build on the same secure
 * lookup.
 */
package com.belsatro.jadice.document.util;

import java.io.File;
import java.security.AccessController;

/**
 * Collection of means to get access to basic information of the java vm.
 */
@SuppressWarnings("deprecation")
public final class SystemEnvironment
{

  /**
   * A cached value of 0 doubles as "unknown", so a field that really is 0 or cannot be parsed is
   * parsed again on every call.
   */
  private static volatile int vmMajorVersion = 0;


  private static volatile int vmMinorVersion = 0;


  private static volatile int vmMicroVersion = 0;


  private static volatile int vmBuildVersion = 0;


  /**
   * Get some JVM information
   */
  public static final String getJVMVersion()
  {
    return getSystemPropertySecure("java.version");
  }


  public static final int getJVMMajorVersionNumber()
  {
    if (vmMajorVersion == 0)
    {
      // For "1.8.0_292" the fields are ["1","8","0","292"], giving major 1, minor 8, micro 0 and
      // build 292.
      final String[] fields = splitVersion();
      try
      {
        vmMajorVersion = Integer.parseInt(fields[0]);
      }
      catch (Throwable e)
      {
      }
    }

    return vmMajorVersion;
  }


  public static final int getJVMMinorVersionNumber()
  {
    if (vmMinorVersion == 0)
    {
      final String[] fields = splitVersion();
      try
      {
        vmMinorVersion = Integer.parseInt(fields[1]);
      }
      catch (Throwable e)
      {
      }
    }

    return vmMinorVersion;
  }


  public static final int getJVMMicroVersionNumber()
  {
    if (vmMicroVersion == 0)
    {
      final String[] fields = splitVersion();
      try
      {
        vmMicroVersion = Integer.parseInt(fields[2]);
      }
      catch (Throwable e)
      {
      }
    }

    return vmMicroVersion;
  }


  public static final int getJVMBuildVersionNumber()
  {
    if (vmBuildVersion == 0)
    {
      final String[] fields = splitVersion();
      try
      {
        // For "17.0.2" there is no fourth field; the index error is caught and the build number
        // stays 0.
        vmBuildVersion = Integer.parseInt(fields[3]);
      }
      catch (Throwable e)
      {
      }
    }

    return vmBuildVersion;
  }


  private static String[] splitVersion()
  {
    return getJVMVersion().split("[._-]");
  }


  public static final boolean isJVMMajorVersionNewerOrEqual(final int major)
  {
    // Returns false when the version could not be parsed, because the getter then yields 0.
    return getJVMMajorVersionNumber() >= major;
  }


  public static final boolean isJVMMinorVersionNewerOrEqual(final int minor)
  {
    return getJVMMinorVersionNumber() >= minor;
  }


  public static final boolean isJVMMicroVersionNewerOrEqual(final int micro)
  {
    return getJVMMicroVersionNumber() >= micro;
  }


  public static final boolean isJVMBuildVersionNewerOrEqual(final int build)
  {
    return getJVMBuildVersionNumber() >= build;
  }


  public static final String getLineSeparator()
  {
    return getSystemPropertySecure("line.separator");
  }


  public static final String getTempDir()
  {
    return getTempDir(null);
  }


  public static final String getTempDir(final String defaultValue)
  {
    return getSystemPropertySecure("java.io.tmpdir", defaultValue);
  }


  public static final File getTempDirFile(final String defaultValue)
  {
    final String tmpDir = getSystemPropertySecure("java.io.tmpdir", defaultValue);
    // Null only when the property lookup yields nothing and the caller passed a null default.
    return tmpDir == null ? null : new File(tmpDir);
  }


  public static final String getUserHome()
  {
    return getUserHome(null);
  }


  public static final String getUserHome(final String defaultValue)
  {
    return getSystemPropertySecure("user.home", defaultValue);
  }


  public static final File getUserHomeFile(final String defaultValue)
  {
    final String tmpDir = getUserHome(defaultValue);
    return tmpDir == null ? null : new File(tmpDir);
  }


  public static final String getSystemPropertySecure(final String key)
  {
    return getSystemPropertySecure(key, null);
  }


  public static final String getSystemPropertySecure(final String key, final String defaultValue)
  {
    try
    {
      // Any Throwable thrown here, such as a SecurityException, is turned into the default value,
      // so callers never see an exception.
      return AccessController.doPrivileged(new GetSystemPropertyPrivilegedAction(key, defaultValue));
    }
    catch (Throwable e)
    {
      return defaultValue;
    }
  }


  /**
   * Clears all four caches, so the next getter call parses java.version again.
   */
  static final void resetJVMVersionNumbers()
  {
    vmBuildVersion = 0;
    vmMicroVersion = 0;
    vmMinorVersion = 0;
    vmMajorVersion = 0;
  }
}
