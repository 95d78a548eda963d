package com.belsatro.jadice.format.modca;

import com.belsatro.jadice.document.ProcessingSettings;
import com.belsatro.jadice.document.read.ReaderSettings;
import com.belsatro.jadice.document.util.PropertiesProvider;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Options common to the MO:DCA and AFP reader.
 */
public class MODCAReaderSettings implements ReaderSettings, PropertiesProvider {

  private static final long serialVersionUID = 1L;

  /**
   * The modes to decide how the font data is stored during reading.
   */
  public enum FontMode {
    MAPPED, FOCA_GLYPH, FOCA_RASTER
  }

  private ResourceLoader resourceLoader;
  /**
   * Fonts are stored as FOCA raster data unless set otherwise.
   */
  private FontMode fontMode = FontMode.FOCA_RASTER;
  private boolean enableMediumMapPageRangeCheck = false;
  
  /**
   * A LinkedHashMap keeps properties in insertion order, and snapshots keep that order.
   */
  private Map<String, Object> properties = new LinkedHashMap<String, Object>();
  
  @Override
  public ProcessingSettings createSnapshot() {
    MODCAReaderSettings snapshot = new MODCAReaderSettings();
    
    snapshot.resourceLoader = resourceLoader;
    snapshot.fontMode = fontMode;
    snapshot.enableMediumMapPageRangeCheck = enableMediumMapPageRangeCheck;
    // The map is copied, so later puts or removes on these settings do not show in the snapshot.
    // The values themselves and the resource loader are shared by reference.
    snapshot.properties = new LinkedHashMap<String, Object>(properties);
    
    return snapshot;
  }

  /**
   * @param resourceLoader The implementation of {@link ResourceLoader}.
   */
  public void setResourceLoader(ResourceLoader resourceLoader) {
    this.resourceLoader = resourceLoader;
  }

  /**
   * @return The implementation of {@link ResourceLoader}.
   */
  public ResourceLoader getResourceLoader() {
    return resourceLoader;
  }

  /**
   * @return The mode to decide how the font data is stored during reading.
   */
  public FontMode getFontMode() {
    return fontMode;
  }

  /**
   * @param fontMode The mode to decide how the font data is stored during
   *                 reading.
   */
  public void setFontMode(FontMode fontMode) {
    this.fontMode = fontMode;
  }

  /**
   * Returns a flag that decides the resource request on the Medium Map depending on the page range.
   * @return The flag that decides resource request on the Medium Map depending on the page range.
   */
  public boolean isEnableMediumMapPageRangeCheck() {
    return enableMediumMapPageRangeCheck;
  }

  /**
   * Sets a flag that decides the resource request on the Medium Map depending on the page range.
   * @param enableMediumMapPageRangeCheck The flag to set. Default is <code>false</code>.
   */
  public void setEnableMediumMapPageRangeCheck(boolean enableMediumMapPageRangeCheck) {
    this.enableMediumMapPageRangeCheck = enableMediumMapPageRangeCheck;
  }

  @Override
  public Map<String, Object> getProperties() {
    return properties;
  }
}
