/*
 * Lets a TIFF field carry an ICC profile: unmarshalling parses it from the field's value stream,
 * validation accepts only ICCProfile instances and reports UNDEFINED, normalization passes
 * profiles through, and writing serializes the profile into memory before copying it out.
 */
package com.belsatro.jadice.document.internal.codec.tiff;

import com.belsatro.jadice.document.internal.cms.icc.ICCProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Field handler for fields holding an {@link ICCProfile}.
 * 
 * 
 */
public class ICCProfileFieldHandler extends FieldHandler {

  @Override
  public Object unmarshalFieldValue(Field field, Object value) throws IOException {
    return ICCProfile.read((ImageInputStream) field.getValueAsStream());
  }

  @Override
  public int writeData(Field field, IFD myIFD, ImageOutputStream out) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    final ImageOutputStream bosWrapper = new MemoryCacheImageOutputStream(bos);
    ICCProfile iccProfile = (ICCProfile) field.getValue();
    iccProfile.write(bosWrapper);
    // Pushes bytes cached in the wrapper into bos; without it toByteArray could return fewer bytes
    // than were written.
    bosWrapper.flush();
    final byte[] byteArray = bos.toByteArray();
    out.write(byteArray);

    // Reports bytes written, not field.getCount() as the default handler does.
    return byteArray.length;
  }

  @Override
  public Field.FieldType validateValue(Field field, Object value) {
    if (!(value instanceof ICCProfile))
		throw new IllegalArgumentException("Only an ICCProfile is an acceptable value for the ICCProfile field");
    return Field.FieldType.UNDEFINED;
  }

  @Override
  public Object normalizeValue(Field field, Object value) {
    if (value instanceof ICCProfile)
		return value;
    return super.normalizeValue(field, value);
  }

}
