package com.belsatro.jadice.document.internal.cms.icc;

import com.belsatro.jadice.document.internal.cms.CIEXYZ;
import com.belsatro.jadice.document.internal.cms.CMS;
import com.belsatro.jadice.document.internal.cms.ColorLogMessages;
import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.metadata.MetadataBuilder;
import com.belsatro.jadice.document.metadata.MetadataEnricher;
import com.belsatro.jadice.document.metadata.MetadataProvider;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.util.base.collections.FrozenList;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * A Java representation of a ICC profile. This class may be accurately
 * restored to a byte stream using the <code>read()</code> and
 * <code>write()</code> methods. The Java restored forms of embedded tags may be
 * added/removed/edited by the user.
 * <p>
 * When the <code>write()</code> method is called, this class will
 * automatically add all of the relevant tag data to the output stream.
 * 
 * <blockquote>
 * <p>
 * For more information, see <a
 * href="http://www.color.org/specification/ICC1v43_2010-12.pdf">ICC.1:2010
 * (Version 4.3.0.0)</a>.
 * </p>
 * </blockquote>
 */
public class ICCProfile implements MetadataProvider {

  /**
   * The ICC profile version for 2.4 (0x02400000)
   */
  public static final int VERSION_2_4 = 0x02400000;
  /**
   * The ICC profile version for 4.2 (0x04200000)
   */
  public static final int VERSION_4_2 = 0x04200000;

  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(ICCProfile.class);
  /**
   * The header is 128 bytes long, and the tag count follows directly after it.
   */
  private static final int hdrOffsetTagTable = 128;
  /**
   * Kept after reading so tags can resolve their offsets, which count from stream position 0.
   */
  ImageInputStream stream;
  ColorSpace dataColorSpace;
  ColorSpace connectionSpace;
  final Map<TagSignature, Tag> tagTable = new HashMap<TagSignature, Tag>();
  String preferredCMMType;
  int version;
  ProfileClass deviceClass;
  Date dateTime;
  String primaryPlatform;
  int embeddedProfile;
  int independentUseAllowed;
  String deviceManufacturer;
  String deviceModel;
  int deviceAttributes;
  RenderingIntent renderingIntent;
  CIEXYZ connectionSpaceIlluminant;
  String creator;

  /**
   * Defaults describe a version 2.4 RGB display profile with a D50 illuminant. There is no stream
   * and there are no tags until some are added.
   */
  public ICCProfile() {
    connectionSpaceIlluminant = CIEXYZ.D50;
    version = VERSION_2_4;
    preferredCMMType = "LCMS";
    primaryPlatform = "JAVA";
    creator = "jLCMS";
    dataColorSpace = ColorSpace.RGB;
    connectionSpace = ColorSpace.XYZ;
    dateTime = new Date();
    deviceClass = ProfileClass.DisplayDevice;
    deviceManufacturer = "jLCMS";
    deviceModel = "jLCMS built-in";
    preferredCMMType = "LCMS";
    primaryPlatform = "JAVA";
    renderingIntent = RenderingIntent.Perceptual;
  }

  public static ICCProfile read(ImageInputStream in) throws IOException {
    return new ICCProfile(in);
  }

  /**
   * The memory cache lets a non-seekable InputStream support the backward seeks to offset 0 and to
   * the tag table.
   */
  public static ICCProfile read(InputStream in) throws IOException {
    return new ICCProfile(new MemoryCacheImageInputStream(in));
  }

  private ICCProfile(ImageInputStream in) throws IOException {

    this.stream = in; // Save this stream for relative offsets from tags

    // Code that locks the same stream object cannot move its position while the header and tag
    // table are read.
    synchronized (in) {

      // The profile must start at stream position 0, because tag offsets are taken from there.
      in.seek(0);
      // ICC fields are big-endian whatever order the stream had before, and this order stays set
      // afterwards.
      in.setByteOrder(ByteOrder.BIG_ENDIAN);

      in.skipBytes(4);// Skip the size of the profile, not used by this
      // implementation

      preferredCMMType = ICC.readSignature(in); // A profile may request a
      // certain CMM to handle it

      version = (int) in.readUnsignedInt();

      int pc = in.readInt();
      deviceClass = ProfileClass.bySignature(pc);

      // An unknown class rejects the whole profile. Unknown tags, by contrast, are only logged and
      // skipped.
      if (null == deviceClass) {
        throw new ICCException(ColorLogMessages.INVALID_PROFILE_FIELD, "profile class", Integer.toHexString(pc));
      }

      int dcs = in.readInt();
      dataColorSpace = ColorSpace.bySignature(dcs);

      if (null == dataColorSpace) {
        throw new ICCException(ColorLogMessages.INVALID_PROFILE_FIELD, "device color space", Integer.toHexString(dcs));
      }

      int pcs = in.readInt();
      connectionSpace = ColorSpace.bySignature(pcs);

      if (null == connectionSpace) {
        throw new ICCException(ColorLogMessages.INVALID_PROFILE_FIELD, "profile connection space",
            Integer.toHexString(pcs));
      }

      dateTime = DateTime.readDateTimeNumber(in);

      if (!ICC.intToSignature(in.readInt()).equals("acsp")) { // Magic - this
                                                              // signature must
                                                              // always be 0x61
                                                              // 0x63 0x73 0x70
        throw new ICCException(ColorLogMessages.INVALID_PROFILE_MAGIC);
      }

      primaryPlatform = ICC.readSignature(in); // The platform signature, e.g.
                                               // MSFT or APPL

      embeddedProfile = in.readBit();
      independentUseAllowed = in.readBit();
      in.skipBytes(4);// Reserved, not used by this implementation

      deviceManufacturer = ICC.readSignature(in);
      deviceModel = ICC.readSignature(in);
      deviceAttributes = in.readInt();
      in.skipBytes(4); // Another field not used by this implementation

      int renderingIntent = in.readInt();
      // Out-of-range values are kept as null. write() calls ordinal() on this field, so an intent
      // must be set before writing.
      this.renderingIntent = (renderingIntent >= 0 && renderingIntent < RenderingIntent.values().length) ? RenderingIntent
          .values()[renderingIntent] : null;
      connectionSpaceIlluminant = CIEXYZ.read(in);
      creator = ICC.readSignature(in);

      readTags();
    }
  }

  /**
   * Reads a count, then 12-byte entries of signature, offset and length. Only offset and length
   * are handed to each Tag here. If a signature appears twice, the later entry replaces the
   * earlier one.
   */
  private void readTags() throws IOException {
    stream.seek(hdrOffsetTagTable);

    int tagTableCount = stream.readInt(); // Tag Count

    for (int i = 0; i < tagTableCount; ++i) {
      int signature = stream.readInt();
      int offset = stream.readInt();
      int length = stream.readInt();
      TagSignature tag = TagSignature.bySignature(signature);
      if (null == tag) {
        if (log.isWarnEnabled()) {
          log.error(ColorLogMessages.ICC_TAG_TABLE_MISSING_SIGNATURE,
              ICC.intToSignature(signature), Integer.toHexString(signature));
        }
        continue;
      }

      tagTable.put(tag, new Tag(tag, this, offset, length));
    }
  }

  /**
   * sanitize runs first and may change this profile, adding tags or resetting the illuminant. Then
   * the header and tags are written, and the size is patched in last.
   */
  public void write(ImageOutputStream out) throws IOException {
    prepareTagsForWrite();

    synchronized (out) {
      out.seek(0);

      out.setByteOrder(ByteOrder.BIG_ENDIAN);
      // The mark is at offset 0, because of the seek above. The reset after writeTags returns here
      // to fill in the total size.
      out.mark(); // Setting marker so we can write profile size once
                  // known
      out.skipBytes(4); // Skip the size of the profile, written last

      ICC.writeSignature(out, preferredCMMType); // A profile may request a
                                                 // certain CMM to handle it

      out.writeInt(version);
      out.writeInt(deviceClass.signature);
      out.writeInt(dataColorSpace.signature);
      out.writeInt(connectionSpace.signature);

      DateTime.writeDateTimeNumber(out, dateTime);

      ICC.writeSignature(out, "acsp"); // Magic signature
      ICC.writeSignature(out, primaryPlatform); // The platform signature, e.g.
                                                // MSFT or APPL

      out.writeBit(embeddedProfile);
      out.writeBit(independentUseAllowed);
      out.write(0);// Reserved - must be zero, not used by
                   // this implementation
      out.write(0);// Reserved - must be zero, not used by
                   // this implementation
      out.write(0);// Reserved - must be zero, not used by
                   // this implementation

      ICC.writeSignature(out, deviceManufacturer);
      ICC.writeSignature(out, deviceModel);
      out.writeInt(deviceAttributes);

      out.skipBytes(4);// Another field not used by this implementation

      // Fails if the intent is null, for example when it was read from an out-of-range value.
      out.writeInt(renderingIntent.ordinal());
      connectionSpaceIlluminant.write(out);
      ICC.writeSignature(out, creator);
      long afterTags = writeTags(out);

      // Pops the mark set at offset 0. The final seek leaves the position at the end of the
      // profile.
      out.reset();
      out.writeInt((int) afterTags);
      out.seek(afterTags);
      out.flush();
    }
  }

  /**
   * Subclasses may override this. The default adds the required tags but not the JDK sRGB tags.
   */
  protected void prepareTagsForWrite() throws IOException {
    sanitize(false);
  }

  /**
   * Writes the count at 128, one 12-byte entry per tag, then the data, each tag starting on a
   * 4-byte boundary. Returns the end offset, which is also the profile size.
   */
  private long writeTags(ImageOutputStream out) throws IOException {
    out.seek(hdrOffsetTagTable);

    out.writeInt(tagTable.size()); // Tag Count
    // The first data byte follows the entries. Example: 10 tags give 132 + 120 = 252.
    long offset = (int) (out.getStreamPosition() + tagTable.size() * 12);

    List<Tag> tags = new ArrayList<Tag>(tagTable.values());
    // Sorting by enum ordinal makes the output independent of HashMap iteration order.
    Collections.sort(tags, new Comparator<Tag>() {
      @Override
      public int compare(Tag tag1, Tag tag2) {
        return tag1.getSignature().ordinal() - tag2.getSignature().ordinal();
      }
    });

    // Keyed on TagData equality, so tags with equal data share one written copy.
    Map<TagData, WriteMemento> writtenData = new HashMap<TagData, WriteMemento>();

    for (Tag tag : tags) {
      WriteMemento writeMemento = writtenData.get(tag.getData());
      if (writeMemento != null) {
        // Tag already written - re-source it
        out.writeInt(tag.getSignature().signature);
        out.writeInt(writeMemento.offset);
        out.writeInt(writeMemento.length);
      }
      else {
        // align tag offset to 4 bytes
        if ((offset % 4) != 0) {
          // Example: an offset of 250 is moved to 252.
          offset += (4 - offset % 4);
        }
        
        // Tag offset reached, write it!
        out.writeInt(tag.getSignature().signature);
        out.writeInt((int) offset);
  
        // This mark sits above the one set in write(). The reset below pops only this one, leaving
        // offset 0 for the size patch.
        out.mark(); // We will write the total length of the data once
                    // we have that figured out
  
        out.seek(offset);
        // The type signature counts toward the recorded length. The data's write() emits the rest.
        out.writeInt(tag.getData().getType().signature);
  
        tag.getData().write(this, tag, out);
  
        // Padding before the next tag is not included in this length.
        int length = (int) (out.getStreamPosition() - offset);
  
        out.reset();
        
        // Fills the entry's length field, which leaves the stream at the next entry.
        out.writeInt(length);
        
        writtenData.put(tag.getData(), new WriteMemento((int)offset, length));
        
        offset += length;
      }
    }

    return offset;
  }
  
  /**
   * Offset and length of data already written, reused by later tags with equal data.
   */
  private static class WriteMemento {
    final int offset;
    final int length;
    
    public WriteMemento(int offset, int length) {
      this.offset = offset;
      this.length = length;
    }
  }

  /**
   * Tests whether the tag table contains a tag with the specified signature.
   * 
   * @param tagName
   *          the signature to test against the tag table
   * 
   * @return <code>true</code> if the tag table contains the signature
   *         <code>tagName</code>, else <code>false</code>
   */
  boolean containsTag(TagSignature tagName) {
    return tagTable.containsKey(tagName);
  }

  /**
   * Gets the tag with the specified signature.
   * 
   * @param tagName
   *          the signature to search for in the tag table
   * 
   * @return the tag in the tag table which has the specified signature, or
   *         <code>null</code> if the tag does not exist
   */
  public Tag getTag(TagSignature tagName) {
    return tagTable.get(tagName);
  }

  /**
   * Returns all of the tag keys (by their tag signatures) in the tag table.
   * 
   * @return A set of immutable tag names as signatures.
   */
  public Collection<TagSignature> allTagKeys() {
    return new FrozenList<TagSignature>(tagTable.keySet());
  }

  /**
   * @param tagName
   *          The signature of the tag to remove from the tag table
   * 
   * @return <code>true</code> if the tag was successfully removed from the tag
   *         table, <code>false</code> if the tag did not exist in the tag table
   */
  public boolean removeTag(TagSignature tagName) {
    return tagTable.remove(tagName) != null;
  }

  public ColorSpace getDataColorSpace() {
    return dataColorSpace;
  }

  public void setDataColorSpace(ColorSpace dataColorSpace) {
    this.dataColorSpace = dataColorSpace;
  }

  public ColorSpace getConnectionSpace() {
    return connectionSpace;
  }

  public void setConnectionSpace(ColorSpace connectionSpace) {
    this.connectionSpace = connectionSpace;
  }

  public String getPreferredCMMType() {
    return preferredCMMType;
  }

  public void setPreferredCMMType(String preferredCMMType) {
    this.preferredCMMType = preferredCMMType;
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public ProfileClass getDeviceClass() {
    return deviceClass;
  }

  public void setDeviceClass(ProfileClass deviceClass) {
    this.deviceClass = deviceClass;
  }

  public Date getDateTime() {
    return dateTime;
  }

  public void setDateTime(Date dateTime) {
    this.dateTime = dateTime;
  }

  public String getPrimaryPlatform() {
    return primaryPlatform;
  }

  public void setPrimaryPlatform(String primaryPlatform) {
    this.primaryPlatform = primaryPlatform;
  }

  public int getEmbeddedProfile() {
    return embeddedProfile;
  }

  public void setEmbeddedProfile(int embeddedProfile) {
    this.embeddedProfile = embeddedProfile;
  }

  public int getIndependentUseAllowed() {
    return independentUseAllowed;
  }

  public void setIndependentUseAllowed(int independentUseAllowed) {
    this.independentUseAllowed = independentUseAllowed;
  }

  public String getDeviceManufacturer() {
    return deviceManufacturer;
  }

  public void setDeviceManufacturer(String deviceManufacturer) {
    this.deviceManufacturer = deviceManufacturer;
  }

  public String getDeviceModel() {
    return deviceModel;
  }

  public void setDeviceModel(String deviceModel) {
    this.deviceModel = deviceModel;
  }

  public int getDeviceAttributes() {
    return deviceAttributes;
  }

  public void setDeviceAttributes(int deviceAttributes) {
    this.deviceAttributes = deviceAttributes;
  }

  public RenderingIntent getRenderingIntent() {
    return renderingIntent;
  }

  public void setRenderingIntent(RenderingIntent renderingIntent) {
    this.renderingIntent = renderingIntent;
  }

  public CIEXYZ getConnectionSpaceIlluminant() {
    return connectionSpaceIlluminant;
  }

  public void setConnectionSpaceIlluminant(CIEXYZ connectionSpaceIlluminant) {
    this.connectionSpaceIlluminant = connectionSpaceIlluminant;
  }

  public String getCreator() {
    return creator;
  }

  public void setCreator(String creator) {
    this.creator = creator;
  }

  /**
   * Adds a tag with the specified signature and text string. The correct tag
   * data instance will be chosen according to what makes sense for the
   * signature.
   * The tag signature must be allowed to have a string type for this operation
   * to be successful.
   * 
   * @param signature
   *          the signature of the tag
   * @param value
   *          the string value that will be used as a parameter for the tag data
   *          constructor
   */
  public void addTag(TagSignature signature, String value) {
    // Only the first allowed type picks the data class. An existing tag with this signature is
    // replaced.
    switch (signature.allowedTypes[0]) {
    case MultiLocalizedUnicode:
      tagTable.put(signature, new Tag(signature, this, new MultiLocalizedUnicode(value)));
      break;
    case Text:
      tagTable.put(signature, new Tag(signature, this, new Text(value)));
      break;
    case TextDescription:
      tagTable.put(signature, new Tag(signature, this, new TextDescription(value)));
      break;
    case Signature:
      tagTable.put(signature, new Tag(signature, this, new Signature(value)));
      break;
    case Data:
      tagTable.put(signature, new Tag(signature, this, new Data(value)));
      break;
    default:
      throw new IllegalArgumentException("A string is not a valid value for " + signature);
    }
  }

  /**
   * Adds a tag with the specified signature and data.
   * The tag signature must be allowed to have the specified data type for this
   * operation to be successful.
   * 
   * @param signature
   *          the signature of the tag
   * @param value
   *          the data stored in the tag
   */
  public void addTag(TagSignature signature, TagData value) {
    // The type is not checked here, and an existing tag with this signature is replaced.
    tagTable.put(signature, new Tag(signature, this, value));
  }

  public boolean hasTag(TagSignature signature) {
    return tagTable.containsKey(signature);
  }

  /**
   * Not every header field is exported: embeddedProfile and deviceAttributes are left out.
   */
  @Override
  public Metadata getMetadata() {

    MutableMetadataNode builder = MetadataBuilder.newDocument(false)
        .setInvalidCharacterHandling(MetadataBuilder.InvalidCharacterHandling.STRIP).addRoot("icc-profile");

    builder.addAttribute("cmm-type", preferredCMMType);
    builder.addAttribute("profile-version", Integer.toHexString(version));
    builder.addAttribute("profile-class", deviceClass);
    builder.addAttribute("data-color-space", dataColorSpace);
    builder.addAttribute("profile-connection-space", connectionSpace);

    builder.addAttribute("created", dateTime);
    builder.addAttribute("primary-platform", primaryPlatform);
    builder.addAttribute("allow-independent-use", independentUseAllowed);
    builder.addAttribute("manufacturer", deviceManufacturer);
    builder.addAttribute("model", deviceModel);

    builder.addAttribute("rendering-intent", renderingIntent);
    builder.addAttribute("illuminant", connectionSpaceIlluminant);
    builder.addAttribute("creator", creator);

    List<Tag> sortedTags = new ArrayList<Tag>(tagTable.values());
    Collections.sort(sortedTags);

    for (Tag t : sortedTags) {
      MutableMetadataNode eTag = builder.addNode("tag");

      eTag.addAttribute("type", t.getType());
      eTag.addAttribute("signature", t.getSignature().name);
      eTag.addAttribute("name", t.getSignature().name());

      if (t.getData() instanceof MetadataEnricher) {
        ((MetadataEnricher) t.getData()).enrichMetadata(eTag);
      }
    }
    return builder.getDocument();
  }

  /**
   * Make sure this ICCProfile has valid data elements
   * @param addMissingSrgbTags shall JDK required sRGB tags be added if missing?
   * 
   * @throws IOException if the sRGB profile used for missing tags cannot be created
   */
  public void sanitize(boolean addMissingSrgbTags) throws IOException {

    // the connection space illuminant must be D50
    if (!connectionSpaceIlluminant.equals(CIEXYZ.D50)) {
      log.warn(ColorLogMessages.CSI_NOT_D50, connectionSpaceIlluminant);
      connectionSpaceIlluminant = CIEXYZ.D50;
    }

    // required tag
    if (!hasTag(TagSignature.ProfileDesc)) {
      log.warn(ColorLogMessages.MISSING_REQUIRED_TAG, TagSignature.ProfileDesc);
      addTag(TagSignature.ProfileDesc, "(missing description tag)");
    }

    // required tag
    if (!hasTag(TagSignature.Copyright)) {
      log.warn(ColorLogMessages.MISSING_REQUIRED_TAG, TagSignature.Copyright);
      addTag(TagSignature.Copyright, "(missing copyright tag)");
    }

    if(deviceClass != ProfileClass.DeviceLink) {
      // required tag for all but device link profiles
      if (!hasTag(TagSignature.MediaWhitePoint)) {
        log.warn(ColorLogMessages.MISSING_REQUIRED_TAG, TagSignature.MediaWhitePoint);
        // The white point is derived from a 6504 K colour temperature.
        addTag(TagSignature.MediaWhitePoint, new XYZ(CMS.whitePointFromTemp(6504).toXYZ()));
      }
    }
    
    // Parametric curves are not supported before version 4.0, replace them by sampled curves
    if (version < 0x04000000) {
      // Iterates a copy so the table can be updated inside the loop.
      for (Tag t : new ArrayList<Tag>(tagTable.values())) {
        boolean changeToSampledCurve = false;
        String newTagType = "???";
        if (t.getType() == TagType.ParametricCurve) {
          changeToSampledCurve = true;
          newTagType = "SampledCurve (1024 points)";
        }
        if (changeToSampledCurve) {
          log.warn(ColorLogMessages.VERSION_COMPATIBILITY, Integer.toHexString(version),
              Integer.toHexString(t.getType().minimumVersion), t.getSignature(), "ParametricCurve", newTagType);
          tagTable.put(t.getSignature(),
              new Tag(t.getSignature(), this, (((ParametricCurve)t.getData()).toSampledCurve(1024, false))));
        }
      }
    }
    
    if (addMissingSrgbTags) {
      // required tags for JDK
      ICCProfile srgb = CMS.create_sRGBProfile();
      TagSignature[] jdkTags = { TagSignature.RedTRC, TagSignature.GreenTRC, TagSignature.BlueTRC, TagSignature.RedXYZ,
          TagSignature.GreenXYZ, TagSignature.BlueXYZ };
      for (TagSignature t : jdkTags) {
        if (!hasTag(t)) {
          log.warn(ColorLogMessages.MISSING_REQUIRED_JDK_TAG, t);
          addTag(t, srgb.getTag(t).getData());
        }
      }
    }
  }
}
