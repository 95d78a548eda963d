package com.belsatro.jadice.format.modca.resource;

import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Interface for all resource loaders.
 */
public interface ResourceLoader {

  /**
   * Type safe enumeration of the supported resources.
   */
  public enum Type {
    /**
     * The extension is what ResourceUrlLoader appends on its second try. The code matches the case
     * labels in ResourceGroupLoader.parseStructure.
     */
    PageSegment("PSG", MODCAConstants.BPS), // Page Segment
    Overlay("OLY", MODCAConstants.BMO), // Page Overlay
    FormMap("FDE", MODCAConstants.BFM), // Form Map
    CharacterSet("BFN", MODCAConstants.BFN), // Font Idx
    CodePage("BCP", MODCAConstants.BCP), // Code Page
    CodedFont("BCF", MODCAConstants.BCF), // Coded Font
    ObjectContainer("BOC", MODCAConstants.BOC), // Object Container
    DataMap("BDM", MODCAConstants.BPM), // Data Map
    ResourceGroup("RES", MODCAConstants.BRG); // Resource Group

    // the preferred extension
    private final String defaultExtension;

    /**
     * Each constant is a single shared instance, so this list is shared by all users of the type.
     */
    private final List<String> additionalExtensions = new LinkedList<>();

    // the matching MODCA Structured Field
    private final int relatedMODCAField;

    private Type(String extension, int structuredFieldCode) {
      defaultExtension = extension;

      relatedMODCAField = structuredFieldCode;
    }

    /**
     * Get the default extension for this resource type.
     */
    public String getDefaultExtension() {
      return defaultExtension;
    }

    /**
     * Get the matching numeric code for the MODCA structured field type for
     * this resource.
     */
    public int getRelatedMODCAFieldCode() {
      return relatedMODCAField;
    }

    /**
     * Returns the live list, so changes made through it are seen everywhere.
     */
    public List<String> getAdditionalExtensions() {
      return additionalExtensions;
    }

  }

  /**
   * Retrieve the stream for a resource of a specified type (cf.
   * <code>Type</code>).
   */
  public InputStream getResourceStream(String resource, Type type) throws IOException;
}
