package com.belsatro.jadice.document;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.write.FormatWriter;

import java.io.IOException;
import java.util.Arrays;

import javax.activation.MimeType;

/**
 * The Format class holds additional information about different {@link Document} types, e.g. rasterized documents such
 * as TIFF.
 * <p>
 * A Format is used when reading documents.
 * <p>
 * Formats that cannot be used for writing documents return false from {@link #canWrite()}.
 *
 */
public abstract class Format
    implements Cloneable
{
  /**
   * Bounds of the priority scale. getPriority() returns DEFAULT_PRIORITY unless overridden.
   */
  protected static final int MIN_PRIORITY = 0;
  protected static final int MAX_PRIORITY = 100;
  protected static final int DEFAULT_PRIORITY = 50;
  
  /**
   * The product information artifact of the jadice document module.
   * 
   * @see #getVersion()
   */
  protected static final ProductInformation.Artifact BASE_FORMAT_VERSION = ProductInformation
      .getArtifact("com.belsatro.jadice.documentplatform:jadice-document");

  /**
   * Returns a human readable description of this format.
   * @return a human readable description of this format
   */
  @Override
  public String toString()
  {
    // Combines description and extension list, e.g. "Tagged Image (Ext: "[tif, tiff]" )".
    return this.getDescription() + " (Ext: \"" + Arrays.toString(getDefaultExtensions()) + "\" )";
  }

  /**
   * Create a new {@link Format} using default settings. 
   */
  protected Format()
  {
    // empty
  }

  /**
   * Returns an array of default file extensions for this format, in lower case..
   * @return the array of file name extensions for this format
   */
  public abstract String[] getDefaultExtensions();

  /**
   * Returns a human readable description of this format.
   * @return a human readable description of this format
   */
  public abstract String getDescription();

  /**
   * Returns a unique name for this format.
   * @return a unique name for this format.
   */
  public abstract String getName();

  /**
   * Returns a version for this format, this is not necessarily the version of the implementation of the
   * {@link Format}.
   * <p>
   * The main use for this value is the documentation of the supported formats or well-known versions such as
   * "TIFF 1.0"' or "JPEG-1997"
   * <p>
   * Implementations may choose to use the product version of the implementations artifact as returned by
   * {@link ProductInformation}.
   * 
   * @return A recognizable version, not empty.
   */
  public abstract String getVersion();
  
  /** 
   * Returns the MimeType associated with this format
   * 
   * @return the MIME type associated with this format
   */
  public abstract MimeType getMimeType();

  /**
   * Checks whether the given {@link SeekableInputStream} is in a format which can be supported by this format.
   * <p>
   * Implementors of this method are required to make sure to restore the position of the given SeekableInputStream to
   * its original state before leaving this method.
   * 
   * @param stream
   *        a {@link SeekableInputStream} pointing to the beginning of the document to be tested
   * 
   * @return true, if the stream contains data of the format this instance is describing.
   * @throws IOException
   *         Whenever an error is reported by the underlying stream system.
   */
  public abstract boolean matches(SeekableInputStream stream)
      throws IOException;

  /**
   * Get a priority for the Format.
   * <p>Implementations are free to return any integer value, with higher values indicating that implementation
   * should
   * be favored on usage.</p>
   * <p>The default value is {@value #DEFAULT_PRIORITY}</p>
   * 
   * @return the priority for this format
   */
  public int getPriority()
  {
    // Subclasses override this to be favoured (higher) or passed over (lower) relative to other
    // formats.
    return Format.DEFAULT_PRIORITY;
  }

  // reading related support
  
  /**
   * Returns <code>true</code> if this format can be used to read data. If <code>false</code> is returned
   * {@link #createReader()} throws an {@link UnsupportedOperationException}.
   * 
   * @return <code>true</code> if this format supports reading of documents
   */
  public boolean canRead()
  {
    return true;
  }
  
  /**
   * Creates and returns a {@link FormatReader} that can be used to read data of this format from an input stream into a
   * process a {@link Document} instance.
   * 
   * @return a format reader for this format.
   * @throws UnsupportedOperationException
   *         if this format doesn't support reading. In this case {@link #canRead()} must return <code>false</code>.
   */
  public FormatReader createReader()
  {
    // Formats that read override this together with canRead().
    throw new UnsupportedOperationException("Reading " + this.getName() + " is not supported");
  }

  // writing related support
  
  /**
   * Returns <code>true</code> if this format can be used to write data ("save a document"). If <code>false</code> is
   * returned {@link #createWriter()} throws an {@link UnsupportedOperationException}.
   * 
   * @return <code>true</code> if this format supports writing documents
   */
  public boolean canWrite()
  {
    // Writing is off by default, matching createWriter() throwing; writable formats override both.
    return false;
  }

  /**
   * Creates and returns a {@link FormatWriter} that can be used to write a Document instance to a given output stream.
   * 
   * @return a format writer for this format.
   * @throws UnsupportedOperationException
   *         if this format doesn't support writing. In this case {@link #canWrite()} must return <code>false</code>.
   */
  public FormatWriter createWriter()
  {
    throw new UnsupportedOperationException("Writing " + this.getName() + " is not supported");
  }
  
  /**
   * @return whether this format is to be considered a 'secondary' instance not including any of the main content of the document.
   */
  public boolean isSecondary()
  {
    return false;
  }
  
  /**
   * Returns a hash code based on the class of this instance.
   * @return a hash code based on the class of this instance.
   */
  @Override
  public int hashCode()
  {
    // Hash depends only on the concrete class, consistent with equals: copies made by create()
    // hash and compare equal to their original.
    return this.getClass().hashCode();
  }

  /**
   * Compare the instance to another {@link Object}.
   * <p>The result is true if and only if the argument is not <code>null</code> and is the same <i>type</i> as this object.</p>
   * @param obj The other Object to be compared.
   * @return true if this object is the same as the obj argument; false otherwise.
   */
  @Override
  public boolean equals(Object obj)
  {
    // Equality is by exact class, so a subclass instance never equals an instance of its parent
    // format.
    return obj != null && this.getClass().equals(obj.getClass());
  }
  
  /**
   * Creates a new copied instance of the format whose {@link #getMimeType()} matchs to the given imported one.
   * <p>
   * If a format is able to support multiple MIME types it shall override this method, create a copied instance of
   * their own and call in any case <code>super.create(mime)</code>.
   * 
   * @param importedMimeType - the previously imported MIME type to create the new format for.
   * @return a copied instance of the format whose {@link #getMimeType()} matchs to the given imported one
   * @throws IllegalArgumentException - if the given imported MIME type is not supported
   * 
   * @see #getMimeType()
   * @see #isSupported(MimeType)
   */
  public Format create(MimeType importedMimeType)
  {
    // Support is checked before copying, so an unsupported MIME type never produces a copy.
    if (! isSupported(importedMimeType)) {
      throw new IllegalArgumentException("Unsupported MIME type " + importedMimeType);
    }
    
    try {
      // Unless a subclass overrides clone(), this is Object.clone, a shallow copy; Format
      // implements Cloneable, so the catch is reached only if an override throws.
      return (Format)clone();
    } catch (CloneNotSupportedException e) {
      // The Format instance must implement by default the Cloneable interface
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Checks whether this format is able to support the given imported MIME type
   * 
   * @param importedMimeType - the previously imported MIME typ
   * @return <code>true</code> if a this format can create a matching instance, otherwise <code>false</code>
   * 
   * @see #getMimeType()
   * @see #create(MimeType)
   */
  public boolean isSupported(MimeType importedMimeType)
  {
    // javax.activation MimeType.match compares primary type and subtype, ignoring parameters; a
    // "*" subtype on either side matches any subtype.
    return getMimeType().match(importedMimeType);
  }
}
