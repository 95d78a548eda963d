/*
 * Points the inherited resource-configuration load and store at one file under the "config" folder
 * of the directory named by the "netbeans.user" system property, and tells listeners after every
 * store. The constructor fixes the file once. configure builds the same object from a map entry.
 * getInputStream and getOutputStream open streams on that file. storeConfiguration calls the base
 * store and then fires CONFIGURATION_CHANGED with null old and new values.
 */
package com.belsatro.jadice.afpviewer.configuration;

import com.belsatro.jadice.format.modca.internal.resource.config.ResourceConfigException;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceConfigUtils;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourcesConfiguration;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.bind.JAXBContext;

public class AfpViewerConfigUtils extends ResourceConfigUtils
{

  private static final String CONFIG_FOLDER = "config";

  private static final String CONFIG_FILE = "configFile";
  
  public static final String CONFIGURATION_CHANGED = "CONFIGURATION_CHANGED";

  /**
   * Created on first use by getPropertyChangeSupport, so registering listeners and firing events
   * share one instance.
   */
  private PropertyChangeSupport propertyChangeSupport;

  private File configFile;

  public PropertyChangeSupport getPropertyChangeSupport()
  {
    if (propertyChangeSupport == null)
      propertyChangeSupport = new PropertyChangeSupport(this);

    return propertyChangeSupport;
  }

  public void addConfigurationChangedListener(PropertyChangeListener listener)
  {
    getPropertyChangeSupport().addPropertyChangeListener(listener);
  }

  private void fireConfigurationChanged()
  {
    // Both values are null on purpose: PropertyChangeSupport skips an event only when old and new
    // are equal and non-null, so this fires on every call.
    this.getPropertyChangeSupport().firePropertyChange(CONFIGURATION_CHANGED, null, null);
  }

  /**
   * Resolves the configuration file inside the config folder of the NetBeans
   * user directory.
   * 
   * @param filePath
   *          the path of the file relative to the config folder.
   */
  public AfpViewerConfigUtils(String filePath)
  {
    super();
    // Example: with netbeans.user "/u/app" on a system whose separator is '/' and filePath
    // "afp/res.xml", the file is "/u/app/config/afp/res.xml".
    setConfigFile(new File(System.getProperty("netbeans.user") + File.separatorChar + CONFIG_FOLDER
        + File.separatorChar + filePath));
  }

  /**
   * Configures a new {@link AfpViewerConfigUtils} with a given configuration
   * 
   * @param inst
   *          the map holding the path of the file under the key "configFile".
   * 
   * @return the {@link AfpViewerConfigUtils}
   */
  public static AfpViewerConfigUtils configure(Map<String, ?> inst)
  {
    // The value under "configFile" is cast to String, so a value of any other type throws
    // ClassCastException here.
    return new AfpViewerConfigUtils((String)inst.get(CONFIG_FILE));
  }

  public InputStream getInputStream() throws ResourceConfigException
  {
    try
    {
      // Returns null instead of throwing when the file does not exist yet, so a load before the
      // first store gets no stream. An existing file that can't be opened still raises
      // FileNotFoundException, which is wrapped with its cause.
      return (getConfigFile() != null && getConfigFile().exists()) ? new FileInputStream(getConfigFile()) : null;
    }
    catch (FileNotFoundException ioException)
    {
      throw new ResourceConfigException(ioException.getMessage(), ioException);
    }
  }

  public OutputStream getOutputStream() throws ResourceConfigException
  {
    try
    {
      // FileOutputStream creates or truncates the file but does not create missing parent folders;
      // a missing folder surfaces as FileNotFoundException, which is rethrown with its message
      // only.
      return new FileOutputStream(getConfigFile());
    }
    catch (FileNotFoundException e)
    {
      throw new ResourceConfigException(e.getLocalizedMessage());
    }
  }

  /**
   * @return the file
   */
  private File getConfigFile()
  {
    return configFile;
  }

  /**
   * @param filePath
   *          the configuration file.
   */
  private void setConfigFile(File filePath)
  {
    configFile = filePath;
  }

  @Override
  public void storeConfiguration(ResourcesConfiguration rc, JAXBContext jaxbc) throws ResourceConfigException
  {
    // The base store runs first, so listeners reloading on the event read what was just written;
    // if the store throws, no event is fired.
    super.storeConfiguration(rc, jaxbc);
    fireConfigurationChanged();
  }
}
