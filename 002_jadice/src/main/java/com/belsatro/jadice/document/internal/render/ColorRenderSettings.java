package com.belsatro.jadice.document.internal.render;

import com.belsatro.jadice.document.internal.model.cs.JadiceColorSpace;
import com.belsatro.jadice.document.render.AbstractListenableRenderSettings;
import com.belsatro.jadice.document.render.RenderSettings;
import com.belsatro.util.base.Objects;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.color.ICC_Profile;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The color related settings. The {@link ICC_Profile}s for the device color spaces are loaded as resources relative
 * to this class.
 */
public class ColorRenderSettings extends AbstractListenableRenderSettings {
  private static final long serialVersionUID = 1L;
  private static final Logger LOGGER = LoggerFactory.getLogger(ColorRenderSettings.class);

  /**
   * The default ICC profiles set in the class library resources.
   */
  private final static Map<JadiceColorSpace.Type, ICC_Profile> DEFAULT_PROFILES = new HashMap<JadiceColorSpace.Type, ICC_Profile>();
  static {
    // A failed load is only logged. DEFAULT_PROFILES then has no DeviceCMYK entry, so every new
    // instance returns null for that type.
    try {
      DEFAULT_PROFILES.put(JadiceColorSpace.Type.DeviceCMYK, ICC_Profile.getInstance(ColorRenderSettings.class.getResourceAsStream("Fogra27L.icm")));
    } catch (Exception e) {
      LOGGER.error("Can't load the default ICC device profile for CMYK", e);
    }
  }

  /**
   * The property key for use with the property change event. When the {@link ICC_Profile} changed, it will fire
   * {@link #DEVICE_PROFILE} + "." + {@link JadiceColorSpace.Type#name()}.<br/>
   * e.g. <tt>deviceColorProfile.DeviceCMYK</tt>
   */
  public static final String DEVICE_PROFILE = "deviceColorProfile";

  /** ICC profiles for the device color spaces */
  private final Map<JadiceColorSpace.Type, ICC_Profile> iccDeviceProfiles = new HashMap<JadiceColorSpace.Type, ICC_Profile>();

  /**
   * Each instance copies the shared defaults into its own map, so setDeviceProfile never changes
   * DEFAULT_PROFILES.
   */
  public ColorRenderSettings() {
    // load the defaults
    iccDeviceProfiles.putAll(DEFAULT_PROFILES);
  }

  /**
   * Copies the map entries but not the ICC_Profile objects. Later puts on either instance do not
   * affect the other.
   */
  private ColorRenderSettings(ColorRenderSettings other) {
    iccDeviceProfiles.putAll(other.iccDeviceProfiles);
  }

  /**
   * @see com.belsatro.jadice.document.render.AbstractListenableRenderSettings#createSnapshot()
   */
  @Override
  public ColorRenderSettings createSnapshot() {
    return new ColorRenderSettings(this);
  }

  /**
   * @see com.belsatro.jadice.document.render.AbstractListenableRenderSettings#hashCode()
   */
  @Override
  public int hashCode() {
    // Depends only on the profile map, the same state that equals compares.
    return 0x371133be ^ iccDeviceProfiles.hashCode();
  }

  /**
   * @see com.belsatro.jadice.document.render.AbstractListenableRenderSettings#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    // An exact class match rather than instanceof means a subclass never equals this class. This
    // keeps equals symmetric.
    if (obj != null && obj.getClass().equals(ColorRenderSettings.class)) {
      ColorRenderSettings other = (ColorRenderSettings) obj;
      return this.iccDeviceProfiles.equals(other.iccDeviceProfiles);
    }
    return false;
  }

  /**
   * @see com.belsatro.jadice.document.render.AbstractListenableRenderSettings#update(java.lang.String, com.belsatro.jadice.document.render.RenderSettings,
   *      java.lang.Object[])
   */
  @Override
  public void update(String propertyName, RenderSettings other, Object... args) {
    if (propertyName == null)
      throw new IllegalArgumentException("propertyName must not be null.");
    if (other == null)
      throw new IllegalArgumentException("other setting must not be null.");
    if (!(other instanceof ColorRenderSettings))
      throw new IllegalArgumentException("other setting is not of the same type of this class.");

    ColorRenderSettings otherSettings = (ColorRenderSettings) other;
    // the property is deviceColorProfile or deviceColorProfile.DeviceCMYK etc.
    if (propertyName.startsWith(DEVICE_PROFILE)) {
      // Clearing first removes types that the other settings lack, so the result is an exact copy.
      this.iccDeviceProfiles.clear();
      iccDeviceProfiles.putAll(otherSettings.iccDeviceProfiles);
    }
  }

  /**
   * Sets the {@link ICC_Profile} to be used for the given device color space.<br/>
   * <i>This method fires the property change on {@link #DEVICE_PROFILE} + "." + {@link JadiceColorSpace.Type#name()},</i> where the first value is
   * always the {@code previous profile}.
   * 
   * @param jadiceCnType the color space that uses the given ICC profile.
   * @param profileResourceName the resource path of the {@link ICC_Profile}, resolved relative to this class
   * @throws IOException if the resource cannot be read correctly.
   */
  public void setDeviceProfile(JadiceColorSpace.Type jadiceCnType, String profileResourceName) throws IOException {
    Objects.assertNotNull("type", jadiceCnType);
    Objects.assertNotNull("profileResourceName", profileResourceName);
    // The resource name is resolved relative to getClass(), so for a subclass it is looked up in
    // the subclass's package.
    InputStream in = getClass().getResourceAsStream(profileResourceName);
    ICC_Profile newProfile;
    try {
      newProfile = ICC_Profile.getInstance(in);
    } finally {
      if (in != null)
        in.close();
    }
    // previous is null when no profile was set for this type, and the event's old value is then
    // null.
    final ICC_Profile previous = this.iccDeviceProfiles.put(jadiceCnType, newProfile);
    fireChanged(DEVICE_PROFILE + "." + jadiceCnType.name(), previous, newProfile);
  }

  /**
   * Obtain the {@link ICC_Profile} for use with the given device color space. If there's no device profile specified, this method returns {@code null}.
   * 
   * @param colorSpaceType the color space type
   * @return the {@link ICC_Profile} or {@code null}
   */
  @Deprecated
  public ICC_Profile getDeviceProfile(JadiceColorSpace.Type colorSpaceType) {
    return iccDeviceProfiles.get(colorSpaceType);
  }
}
