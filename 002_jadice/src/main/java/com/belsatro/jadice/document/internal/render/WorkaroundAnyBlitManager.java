package com.belsatro.jadice.document.internal.render;

import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.lang.reflect.Method;
import java.security.AccessControlException;

/**
 * This class manages the installation of the {@link WorkaroundAnyBlit}.
 * Callers should always use {@link #isInstalled()} to check whether
 * installation was successful.
 */
public class WorkaroundAnyBlitManager
{
  private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(WorkaroundAnyBlitManager.class);
  public static final WorkaroundAnyBlitManager INSTANCE = new WorkaroundAnyBlitManager();

  private boolean isInstalled;
  private boolean isInstallationAllowed = true;

  private WorkaroundAnyBlitManager()
  {
  }

  /**
   * Actually installs the work-around for JDK bug 6775390 if possible.
   * 
   * @return {@code true} if the work-around is finally installed; {@code false}
   *         otherwise.
   * @see #isInstalled()
   */
  public boolean install()
  {
    // A second call does not reinstall and returns false even though the workaround is active.
    if (isInstalled())
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn(RenderLogMessages.ANY_BLIT_WORKAROUND_ALREADY_INSTALLED);
      }
      return false;
    }

    // When installation is suppressed, nothing is attempted and the result is whatever
    // isInstalled() already reports.
    if (isInstallationAllowed())
    {
      try
      {
        final String myPackage = WorkaroundAnyBlitManager.class.getPackage().getName();
        final String workaroundName = myPackage + ".WorkaroundAnyBlit";
        final Class<?> clazz = Class.forName(workaroundName);
        final Method installMethod = clazz.getMethod("install", (Class<?>[]) null);

        // Call the install method in WorkaroundAnyBlit using reflection, so
        // there is no compile-time dependency on it.
        installMethod.invoke(null, (Object[]) null);
        // Set only after the reflective call returns normally, so any failure leaves the flag
        // false.
        isInstalled = true;
      }
      catch (AccessControlException e)
      {
        // A security-manager denial is an expected outcome and is logged at debug level only.
        LOG
            .debug("Could not install the work-around for SUN Bug 6775390: Security manager denied installation. Will use manual clip path application.");
      }
      /*
       * This could happen e.g. if the sun.java2d classes are not available.
       */
      catch (LinkageError e)
      {
        // LinkageError is not an Exception, so it needs its own handler to be caught.
        LOG.warn(RenderLogMessages.CANT_INSTALL_ANY_BLIT_WORKAROUND, new Object[] { e.getMessage() });
      }
      catch (Exception e)
      {
        LOG.warn(RenderLogMessages.CANT_INSTALL_ANY_BLIT_WORKAROUND, new Object[] { e.getMessage() });
      }
    }

    // False if installation is not allowed or any attempt failed.
    return isInstalled();
  }

  /**
   * @return Whether the {@link WorkaroundAnyBlit} has been successfully installed.
   */
  public boolean isInstalled()
  {
    return isInstalled;
  }

  /**
   * @return Whether the work-around is allowed to be installed.
   */
  public boolean isInstallationAllowed()
  {
    return isInstallationAllowed;
  }

  /**
   * Sets whether the work-around is allowed to be installed. This can be used to
   * suppress the installation.
   * 
   * @param isInstallationAllowed
   *          {@code true} to allow installation; {@code false} to suppress it.
   */
  public void setInstallationAllowed(boolean isInstallationAllowed)
  {
    this.isInstallationAllowed = isInstallationAllowed;
  }
}
