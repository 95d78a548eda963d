package com.belsatro.jadice.document.internal.codec.tiff;

import java.io.IOException;

import javax.imageio.stream.ImageOutputStream;

/**
 * A class that can modify the default handling of normalizing values and validating and writing properties of
 * further types than provided by the tiff format.<br>
 * The parameters to all methods may be invalid when not mentioned otherwise.
 * 
 */
public abstract class FieldHandler {
  /**
   * Unmarshals the {@link Field#getValue() value } of the Field into a more complex value. E.g. the
   * {@link ICCProfileFieldHandler} reads the {@code ICCProfile} from a binary byte field. By default the value is
   * returned unchanged.
   * 
   * @return the unmarshaled value. It is valid for the corresponding {@link #validateValue(Field, Object)} and
   *         {@link #writeData(Field, IFD, ImageOutputStream)} methods.
   * @throws IOException
   */
  public Object unmarshalFieldValue(Field field, Object value) throws IOException{
    // The field is ignored here; subclasses may use it, as ICCProfileFieldHandler reads from the
    // field's stream.
    return value;
  }

  /**
   * Called after the given IFD was loaded. Does nothing by default.
   * 
   * @param ifd
   *          the ifd whose load operation was just finished
   * @throws IOException
   */
  public void afterIFDLoad(IFD ifd) throws IOException{

  }

  /**
   * Writes the data of the specified field to the specified stream.
   * 
   * @param field
   *          the field to be written
   * @param myIFD
   *          the ifd containing the field
   * @param out
   *          the destination stream
   * @return the amount of data written or -1 if the field's tag has the code -1
   * @throws IOException
   */
  public int writeData(Field field, IFD myIFD, ImageOutputStream out) throws IOException {
	// A tag code of -1 means nothing is written and -1 is returned instead of a count.
	if (field.getTag().getCode() == Tag.SYNTHETIC)
		return -1;
    field.writeDataDefault(out);
    // Returns the field's value count. This equals the byte count only for one-byte types;
    // ICCProfileFieldHandler returns bytes.
    return field.getCount();
  }

  /**
   * Prepares saving of a tiff image. This method may take care that the {@link IFD} and/or the {@link Field} is
   * consistent and in valid state. The default implementation does nothing.
   * 
   * @throws IOException
   *           if an error occured
   */
  public void prepareSave(IFD ifd, Field field) throws IOException {
  }

  /**
   * Validates the given value.
   * 
   * @return The determined TIFF type of the value
   * @throws IllegalArgumentException
   *           if the value is not acceptable
   */

  public Field.FieldType validateValue(Field field, Object value) {
    // Delegates to the Field default so subclasses can fall back to super for values they do not
    // handle.
    return field.validateValueDefault(value);
  }

  /**
   * Returns the normalized value for the given field.
   * 
   * @param value
   *          the value to be normalized
   * @return the normalized value. The returned value is valid for the
   *         {@link #writeData(Field, IFD, ImageOutputStream)} and
   *         {@link #validateValue(Field, Object) } method .
   */
  public Object normalizeValue(Field field, Object value) {
    // ICCProfileFieldHandler falls back here for any value that is not an ICCProfile.
    return field.normalizeValueDefault(value);
  }
  
}
