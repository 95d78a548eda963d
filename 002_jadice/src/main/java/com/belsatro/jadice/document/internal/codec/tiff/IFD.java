package com.belsatro.jadice.document.internal.codec.tiff;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.metadata.MetadataBuilder;
import com.belsatro.jadice.document.metadata.MetadataProvider;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.util.base.datatype.Base64;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Document;

/**
 * An IFD represents a collection of fields within a TIFF document.
 */
public final class IFD {

  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(IFD.class);

  /**
   * Loads the IFD at the given offset in the stream.
   * 
   * @throws IOException
   */
  public static IFD load(SeekableInputStream stream, long offset, TagGroup group)
      throws IOException {
    // Locked on the stream because seek and the reads below share its single position; handlers
    // run under the same lock.
    synchronized (stream) {
      stream.seek(offset);
      int length;
      try {
        // The entry count is an unsigned 16-bit value, so 0 to 65535 entries.
        length = stream.readUnsignedShort();
      } catch (EOFException ex) {
        // this seemingly garbage IFD may be caused by an invalid TIFF
        // the IFD's pointer (last IFD's next pointer) was pointing to or beyond EOF
        // we treat that gracefully
        log.warn(IFDLogMessages.TIFF_INVALID_IFD_POINTER);
        // Callers must handle a null result when the pointer leads to or past the end of the
        // stream.
        return null;
      }

      IFD ifd = new IFD(group);
      ifd.fields.clear();
      for (int i = 0; i < length; i++) {
        Field field = Field.read(ifd.tagGroup, stream);
        ifd.fields.put(field.getTag(), field);
      }
      try {
        // If this read fails, nextIFD keeps its initial -1 and the fields already read are kept.
        ifd.nextIFD = stream.readUnsignedInt();
      } catch (EOFException ex) {
        // the next-IFD pointer is missing; keep the fields read so far
        log.warn(IFDLogMessages.TRUNCATED_IFD);
      }
      // Must be set before the handlers run, because they build sub-streams from ifd.getStream().
      ifd.stream = stream;
      
      // Synthetic tags have no entry in the file; their handlers derive fields from the tags just
      // read.
      for (Tag tag : TagGroups.getSyntheticTags(group)) {
        if (tag.getHandler() != null) {
          tag.getHandler().afterIFDLoad(ifd);
        }
      }
      return ifd;
    }
  }

  private final Map<Tag, Field> fields = new TreeMap<Tag, Field>(Tag.BY_CODE_COMPARATOR);
  
  private byte[][] updatedStripData;

  private long nextIFD = -1;

  private SeekableInputStream stream;
  
  private boolean didConsolidateData = false;
    
  private final TagGroup tagGroup;

  /**
   * Constructs a new IFD
   */
  public IFD(TagGroup tagGroup) {
    this.tagGroup = tagGroup;
  }
  
   
  /**
   * Copies the field map entry by entry; the Field objects, stream and updatedStripData array are
   * shared with the source IFD.
   */
  public IFD(IFD ifd) {
  	
  	this.tagGroup = ifd.tagGroup;
  	
  	for (Map.Entry<Tag, Field> entry : ifd.fields.entrySet()) {
      fields.put(entry.getKey(), entry.getValue());
    }
  	
    this.nextIFD = ifd.nextIFD;
    this.stream = ifd.stream;
    this.didConsolidateData = ifd.didConsolidateData;    
    this.updatedStripData = ifd.updatedStripData;
  }

  /**
   * Adds a tag to the IFD.
   * 
   * <p>
   * Note that this method does not check whether the field already exsits. Use {@link #has(Tag)} to do that.
   */
  public synchronized void add(Tag tag, Object value) {
    // Replaces any existing field with the same tag.
    fields.put(tag, new Field(tag, value));
  }

  /**
   * Returns a collection containing all the tags in the IFD.
   */
  public Collection<Tag> getTags() {
    return Collections.unmodifiableCollection(fields.keySet());
  }

  /**
   * Returns whether the tag is present in the IFD.
   */
  public boolean has(Tag tag) {
    return fields.containsKey(tag);
  }

  /**
   * Returns the field with the given tag.
   */
  public Field getField(Tag tag) {
    return fields.get(tag);
  }

  /**
   * Returns the data in the field.
   * 
   * @param tag
   *          The tag that identifies the field. Must not be {@code null}.
   * @param defaultValue
   *          The default value that gets returned if the IFD does not have a field with the given tag.
   * @return Either the field's data or {@code defaultValue} if the field does not exist in the IFD.
   */
  public Object getFieldValue(Tag tag, Object defaultValue) {
    if (tag == null)
      throw new IllegalArgumentException("tag must not be null.");

    if (!has(tag))
      return defaultValue;

    return getField(tag).getValue();
  }

  /**
   * Returns the data in the field, converted to a particular type.
   * 
   * @param tag
   *          The tag that identifies the field. Must not be {@code null}.
   * @param valueType
   *          The desired value type. Must not be {@code null}.
   * @param defaultValue
   *          The default value that gets returned if the IFD does not have a field with the given tag.
   * @return Either the field's data, converted to the target type, or {@code defaultValue} if the field does not exist
   *         in the IFD.
   */
  public <T> T getFieldValueAs(Tag tag, Field.ValueType<T> valueType, T defaultValue) {
    if (tag == null)
      throw new IllegalArgumentException("tag must not be null.");
    if (valueType == null)
      throw new IllegalArgumentException("valueType must not be null.");

    if (!has(tag))
      return defaultValue;

    return getField(tag).getValueAs(valueType, defaultValue);
  }
  
  /**
   * Returns the offset of the following IFD in the document, or -1 if it could not be read.
   */
  long getNextIFD() {
    return nextIFD;
  }
  
  /**
   * Computes the required length of the IFD in bytes.
   */
  public int getIFDSize() {
    // Counts 12 bytes per entry plus each field's data length; the 2-byte count and 4-byte next
    // pointer are not included.
    int length = TIFF.TAG_LENGTH * fields.size();
    for (Field field : fields.values()) {
      length += field.getLength();
    }
    return length;
  }

  /**
   * Saves the IFD to the stream. Makes sure the IFD is always at an even offset.
   * 
   * @throws IOException
   */
  void save(ImageOutputStream stream, boolean writeNextIFDPointer) throws IOException {
    
    // let the tag handlers prepare their fields for saving
    List<Field> fields = new ArrayList<Field>(this.fields.values());
    // Iterates a copy because prepareSave may add fields to this.fields, which would disturb
    // iteration over the live map.
    for( Field field : fields ){
      if (field.getTag().getHandler() != null && field.getStream() == null)
        field.getTag().getHandler().prepareSave(this, field);
    }

    // count the number of tags and write the tag count
    int count = 0;
    for (Field field : this.fields.values()) {
      if (field.getTag().getCode() != Tag.SYNTHETIC) // do not write tags without a TIFF code
        count++;
    }
    // The count is fixed here, so every tag written later must already exist; this is why
    // prepareSave adds placeholder fields.
    stream.writeShort(count);

    // calculate the position of the fields' values and move to it
    long dataOffsets = align(stream.getStreamPosition() + TIFF.TAG_LENGTH * count + 4);
    // The mark lets reset() return to the entry table after the data has been written.
    stream.mark();
    stream.seek(dataOffsets);

    Map<Field, Long> offsets = new HashMap<Field, Long>();
    for (Field field : this.fields.values()) {
      long pos = stream.getStreamPosition();
      field.writeData(this, stream);
      // Only fields that actually wrote data get an offset; the others pass -1 to writeEntry.
      if (stream.getStreamPosition() != pos) {
        offsets.put(field, pos);
        // Keeps each data block at an even offset.
        while (((stream.getStreamPosition() & 1) != 0))
          stream.write(0);
      }
    }
    
    // The next IFD begins at the even position after all field data.
    long newPos = align(stream.getStreamPosition());
    stream.reset();
    
    // write the field entries
    for (Field field : this.fields.values()) {
      if (field.getTag().getCode() != Tag.SYNTHETIC) // do not write tags without a TIFF code
        field.writeEntry(stream, offsets.containsKey(field) ? offsets.get(field) : -1);
    }

    // TIFF offsets are unsigned 32-bit values, so positions above 0xFFFFFFFF cannot be stored.
    if(newPos > 0x0ffffffffl){
      throw new IOException("The stream's length exceeds the maximum length for TIFFs");
    }
    
    if (log.isDebugEnabled()) {
      if( writeNextIFDPointer )
        log.debug( "Next IFD at " + newPos );
      else
        log.debug( "This was the final IFD" );
    }
    
    // write the next IFD's pointer
    stream.writeInt((int) (writeNextIFDPointer ? newPos : 0));

    // The entries and pointer must end exactly where the data began. With an even IFD start this
    // holds, since 2 + 12n + 4 is even.
    if (stream.getStreamPosition() != dataOffsets)
      throw new IOException("Stream position mismatch after IFD fields written");

    stream.seek(newPos);
  }

  /**
   * Rounds a position up to the next even address.
   * 
   * @return Either {@code pos} or, if {@code pos} is odd, {@code pos + 1}.
   */
  public static long align(long pos) {
    // For example, 7 becomes 8 and 8 stays 8.
    if ((pos & 1) != 0) {
      pos++;
    }

    return pos;
  }

  public SeekableInputStream getStream() {
    return stream;
  }
  
  public int getTagCount() {
    return fields.size();
  }
  
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("IFD ").append(tagGroup).append(", size=").append(fields.size()).append("\n");
    for( Field field : fields.values() )
      sb.append("    ").append(field).append("\n");
    return sb.toString();
  }

  public TagGroup getTagGroup() {
    return tagGroup;
  }

  public Metadata createMetadata() {
    final MutableMetadataNode node = MetadataBuilder.newDocument(false).setInvalidCharacterHandling(MetadataBuilder.InvalidCharacterHandling.STRIP).addRoot("ifd");
    node.addAttribute("group", tagGroup.name());
    
    for (Field field: fields.values()) {
      final MutableMetadataNode fieldNode = node.addNode("field");
      
      fieldNode.addAttribute("name", field.getTag().name());
      fieldNode.addAttribute("code", Integer.toString(field.getTag().getCode()));
      fieldNode.addAttribute("type", field.getType().name());
      fieldNode.addAttribute("count", Integer.toString(field.getCount()));
      
      Object value;
      // A field whose value cannot be read is recorded as an invalid node and does not abort the
      // metadata for the whole IFD.
      try {
        value = field.getValue();
      } catch (Exception e) {
        fieldNode.addNode("invalid");
        continue;
      }
      
      if (null == value) continue;
      
      if (value instanceof MetadataProvider) {
        fieldNode.add(((MetadataProvider)value).getMetadata().toDocument());
        
      } else if( value instanceof IFD[]) {
        // Sub-IFDs are added as nested metadata documents.
        for( IFD ifd : (IFD[])value ){
          fieldNode.addDocument(ifd.createMetadata().getRoot());
        }

      
      } else {
        switch (field.getType()) {
        case ASCII:
          if (value instanceof String) {
            fieldNode.addNode("string").setText(value.toString());
          }
          break;
        case BYTE:
        case SBYTE:
        case SHORT:
        case SSHORT:
        case LONG:
        case SLONG:
          if (value instanceof int[]) {
            // At most 100 numbers are emitted; a truncated node records how many were included and
            // the total.
            int max = Math.min(field.getCount(), 100);
            for (int i = 0; i < max; i++) {
              fieldNode.addNode("number").setText(Integer.toString(((int[])value)[i]));
            }
            if (max < field.getCount()) {
              fieldNode.addNode("truncated").addAttribute("included-elements", max).addAttribute("total-elements", field.getCount());
            }
          } else if (value instanceof long[]) {
            int max = Math.min(field.getCount(), 100);
            for (int i = 0; i < max; i++) {
              fieldNode.addNode("number").setText(Long.toString(((long[])value)[i]));
            }
            if (max < field.getCount()) {
              fieldNode.addNode("truncated").addAttribute("included-elements", max).addAttribute("total-elements", field.getCount());
            }
          } else if (value instanceof Document) {
            fieldNode.add((Document)value);
          } else {
            fieldNode.addNode("unknown");
          }
          
          break;
        case FLOAT:
          for (int i = 0; i < field.getCount(); i++) {
            fieldNode.addNode("number").setText(Float.toString(((float[])value)[i]));
          }
          break;
        case DOUBLE:
          for (int i = 0; i < field.getCount(); i++) {
            fieldNode.addNode("number").setText(Double.toString(((double[])value)[i]));
          }
          break;
        case RATIONAL:
        case SRATIONAL:
          // Each rational is written as numerator/denominator.
          long [][] longs = field.getValueAs(Field.ValueType.RATIONAL_LONG_ARRAY);
          for (int i = 0; i < field.getCount(); i++) {
            fieldNode.addNode("number").setText(Long.toString(longs[i][0]) + "/" + Long.toString(longs[i][1]));
          }
          break;
        case UNDEFINED:
        case UNKNOWN:
          if (value instanceof byte[]) {
            fieldNode.addNode("base64").setText(Base64.encode((byte[])value));
          }
          break;
        }
      }
    }
    
    return node.getDocument();
  }

  public void remove(Tag tag) {
    fields.remove(tag);
  }
  
}
