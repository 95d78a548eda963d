package com.belsatro.jadice.format.imageio;

import com.belsatro.jadice.document.AbstractPageSegment;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Resolution;
import com.belsatro.jadice.document.Unit;
import com.belsatro.jadice.document.internal.codec.jfif.APP14AdobeSegment;
import com.belsatro.jadice.document.internal.codec.jfif.JPEGStream;
import com.belsatro.jadice.document.internal.codec.jfif.JPEGStream.ComponentsConfiguration;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.model.cs.ColorSpaceDeviceCMYK;
import com.belsatro.jadice.document.internal.model.renderable.BaseRable;
import com.belsatro.jadice.document.internal.model.renderable.ComponentDecodeArrayRable;
import com.belsatro.jadice.document.internal.model.renderable.JFIFYCCkDecodeRable;
import com.belsatro.jadice.document.internal.model.renderable.PreconfiguredReaderRable;
import com.belsatro.jadice.document.internal.model.renderable.RawJPEGReaderRable;
import com.belsatro.jadice.document.internal.model.renderable.SharedImageReaderRable;
import com.belsatro.jadice.document.internal.model.renderable.SharedImageReaderRable.SharedImageReader;
import com.belsatro.jadice.document.internal.read.DefaultPageSegmentSource;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.metadata.MetadataBuilder;
import com.belsatro.jadice.document.metadata.MetadataBuilder.InvalidCharacterHandling;
import com.belsatro.jadice.document.metadata.MetadataNamespaceContext;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.jadice.document.read.ReaderParameters;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Dimension;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.io.IOException;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A page segment providing the image reader capabilities of the underlying JVM.
 */
@SuppressWarnings("nls")
public class ImageIOPageSegment extends AbstractPageSegment {

  /**
   * Static so every page segment of this reader shares one logger.
   */
  private static final QualifiedLogger LOGGER = LoggerFactory
      .getQualifiedLogger(ImageIOPageSegment.class);

  /**
   * pixelSize and resolution are computed once, on first request, and cached here.
   */
  private Dimension pixelSize;
  private Resolution resolution;
  private final SharedImageReader imageReader;
  private SeekableInputStream input;
  private final int index;
  private MutableMetadataNode metadata;
  private final ImageIOReaderSettings readerSettings;

  private ImageFormat readerFormat;

  /**
   * Selects the rendering path in createImage and the metadata path in getMetadata.
   */
  private static enum ImageFormat {
    JPEG, JPEG2000, OTHER;

    /**
     * Matches the reader's format name case-insensitively, so "jpeg" and "JPEG" both give JPEG.
     */
    static ImageFormat getFormat(String s) {
      for (ImageFormat format : ImageFormat.values()) {
        if (format.name().equalsIgnoreCase(s)) {
          return format;
        }
      }

      // Any other name, including null, gives OTHER and uses the shared reader path.
      return OTHER;
    }
  }

  ImageIOPageSegment(ReaderParameters readerParameters,
      SharedImageReader imageReader, int imageNumber) throws JadiceException {
    this.index = imageNumber;
    this.imageReader = imageReader;
    this.input = readerParameters.getStream();
    readerSettings = readerParameters.getControls().getSettings(
        ImageIOReaderSettings.class);

    try {
      // Locks the shared reader first and then the stream, the same order getMetadata uses.
      synchronized (this.imageReader) {
        synchronized (input) {
          ImageReader actualReader = this.imageReader.getReader();
          ImageIOFormat format = new ImageIOFormat(actualReader);
          this.setSource(new DefaultPageSegmentSource(readerParameters,
              format, imageNumber));
          readerFormat = ImageFormat.getFormat(actualReader.getFormatName());
        }
      }

      // Size and resolution are computed now and cached, so later calls do not go back to the
      // reader.
      prepare();
    } catch (Exception e) {
      if (LOGGER.isFatalEnabled()) {
        LOGGER.fatal(IIOLogMessages.IIO_CREATION_ERROR, e,
            new Object[]{imageNumber});
      }
      // On failure the stream reference is dropped before the exception is rethrown.
      this.input = null;
      throw new JadiceException(IIOLogMessages.IIO_CREATION_ERROR,
          e, new Object[]{imageNumber});
    }

  }

  /**
   * JPEG is decoded from the raw stream, JPEG2000 through a preconfigured reader, and all other
   * formats through the shared reader.
   */
  private Image createImage() {
    Image result;
    switch(readerFormat) {
      case JPEG:
        result = handleJPEG();
        break;
      case JPEG2000:
        result = new Image(new PreconfiguredReaderRable(imageReader.getReader(), index));
        break;
      default:
        result = new Image(new SharedImageReaderRable(imageReader, index, input));
    }
    return result;
  }

  private Image handleJPEG() {

    try {
      // The component layout is guessed from the JPEG markers, not taken from ImageIO.
      JPEGStream jpegStream = new JPEGStream(input);
      ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
      boolean applyYccTransform = false;

      ComponentsConfiguration componentsConfiguration = jpegStream.guessComponentsConfiguration();

      // Configurations not listed here, such as RGB, keep sRGB and get no YCC transform.
      switch (componentsConfiguration) {
        case YCbCr:
        case YCC:
        case YCbCrA:
        case YCbCrA_LEGACY:
        case YCCA:
          // the default yCbCr case
          applyYccTransform = true;
          break;
        case GRAYSCALE:
          cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
          break;
        case CMYK:
          cs = ColorSpaceDeviceCMYK.INSTANCE;
          break;
        // YCbCrK needs both the CMYK color space and the YCC transform.
        case YCbCrK:
          cs = ColorSpaceDeviceCMYK.INSTANCE;
          applyYccTransform = true;
          break;
      }

      // Alpha is only evaluated for configurations that carry a fourth alpha channel.
      boolean evaluateAlpha = false;
      switch (componentsConfiguration) {
        case YCbCrA:
        case YCbCrA_LEGACY:
        case YCCA:
        case RGBA:
        case RGBA_LEGACY:
          evaluateAlpha = true;
          break;
      }

      BaseRable imageRable = new RawJPEGReaderRable(input, cs, evaluateAlpha);

      // The YCC decode wraps the raw reader, so it receives the undecoded components.
      if (applyYccTransform) {
        imageRable = new JFIFYCCkDecodeRable(imageRable);
      }

      // The Adobe inversion is applied last, on top of any YCC decode.
      if (jpegStream.getSegment(APP14AdobeSegment.class) != null) {
        switch (componentsConfiguration) {
          case CMYK:
          case YCbCrK:
            /*
             * In case we have an Adobe JPEG marker and the JPEG contains 4 channels,
             * we have to invert them!
             */
            imageRable = new ComponentDecodeArrayRable(imageRable, new float[]{ 1, 0, 1, 0, 1, 0, 1, 0 });
            break;
        }
      }

      return new Image(imageRable);

    } catch (IOException e) {
      // This shall not happen and if, there is no further point in
      // either retrying or continuing in a meaningful way.
      throw new RuntimeException(e);
    }

  }

  @Override
  protected CacheableRendering doCreateCacheableRendering() throws JadiceException {
    resolution = getResolution();
    pixelSize = getPixelSize();

    // Correction of ImageIO-Y-down-directionality
    Container container = new Container();
    AffineTransform transforms = resolution.createBaseTransform(pixelSize);

    // Together with the next line, this maps y to 1 - y in the unit square: y = 0 becomes 1 and y
    // = 1 becomes 0.
    transforms.scale(1, -1);
    transforms.translate(0, -1);
    container.setTransformation(transforms);
    // Added after the transform is set, so the image is drawn through the flipped transform.
    container.add(createImage());

    return new CacheableRendering(container, 1000);
  }

  /**
   * Resolves a slash separated path of element names below the given node. A
   * last path element starting with '@' denotes an attribute.
   */
  private String getPathValue(Node node, String path) {
    // A path element starting with '@' ends the walk at once, even if more elements follow.
    StringTokenizer tokenizer = new StringTokenizer(path, "/");
    while (tokenizer.hasMoreElements()) {
      String name = tokenizer.nextToken();
      if (name.startsWith("@")) {
        Node attributeNode = node.getAttributes().getNamedItem(name.substring(1));
        return null != attributeNode ? attributeNode.getNodeValue() : null;
      } else {
        // look one level deeper
        Node child = null;
        for (Node candidate = node.getFirstChild(); candidate != null; candidate = candidate
            .getNextSibling()) {
          if ((candidate.getNodeType() == Node.ELEMENT_NODE)
              && candidate.getLocalName().equals(name)) {
            child = candidate;
            break;
          }
        }
        // The first element child with a matching local name is taken; if there is none, the
        // lookup fails.
        if (null == child) {
          return null;
        } else if (!tokenizer.hasMoreElements()) {
          return child.getNodeValue();
        } else {
          node = child;
        }
      }
    }
    // Only reached for an empty path.
    return null;
  }

  /**
   * @see com.belsatro.jadice.document.PageSegment#getResolution()
   */
  @Override
  public Resolution getResolution() {
    // The sources are tried in order: the standard tree, the native tree, Photoshop resolution
    // info, then XMP. The first one found wins.
    if (resolution == null) {
      IIOMetadata imageMetadata = null;
      try {
        ImageReader reader = imageReader.getReader();
        // Reading metadata moves the stream position, so the reader and the stream are locked
        // together.
        synchronized (reader) {
          synchronized (input) {
            // HINT: The below will change the position of our stream, but
            // from our point of view we are good.
            imageMetadata = reader.getImageMetadata(index);
          }
        }
      } catch (Throwable t) {
        if (LOGGER.isErrorEnabled()) {
          LOGGER.error(IIOLogMessages.IIO_META_DATA_IO_ERROR, t);
        }
      }

      if (imageMetadata != null) {
        if (imageMetadata.isStandardMetadataFormatSupported()) {
          Node tmp = imageMetadata.getAsTree("javax_imageio_1.0");
          // Try to recover the resolution if there is no attribute 'value'
          try {
            String hpix = getPathValue(tmp, "Dimension/HorizontalPixelSize/@value");
            String vpix = getPathValue(tmp, "Dimension/VerticalPixelSize/@value");
            if (null != hpix && null != vpix) {
              // These values are supposed mm
              resolution = new Resolution(25.4f / Float.parseFloat(hpix), 25.4f / Float.parseFloat(vpix));
            }
          } catch (Throwable th) {
            // don't break the parsing if something goes wrong, just log
            // an error, but fail gracefully.
            if (LOGGER.isWarnEnabled()) {
              LOGGER.warn(IIOLogMessages.IIO_META_DATA_RESOLUTION_ERROR, th);
            }
          }
        }

        if (null == resolution) {
          try {
            // Only the first native format is searched for Xdensity/Ydensity attributes.
            resolution = traverseTreeForResolution(imageMetadata.getAsTree(imageMetadata
                .getMetadataFormatNames()[0]));
          } catch (Throwable t) {
            if (LOGGER.isWarnEnabled()) {
              LOGGER.warn(IIOLogMessages.IIO_META_DATA_RESOLUTION_ERROR, t);
            }
          }
        }
      }

      // alternatively try reading the metadata and get the resolution
      // from there (if no resolution could be derived from the IIOMetadata)
      // Currently we supported:
      // - Adobe's resolution info from within the Photoshop ResourceBlock of JPEGs
      // - TIFF XResolution / YResolution from XMP
      if (null == resolution) {
        // getMetadata builds the "/image/..." tree that the XPath expressions below query; the
        // prefixes must be bound here for those expressions.
        Metadata md = getMetadata();
        MetadataNamespaceContext nsContext = md.createNamespaceContext();
        nsContext.addNamespace("xmp", "adobe:ns:meta/");
        nsContext.addNamespace("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        nsContext.addNamespace("tiff", "http://ns.adobe.com/tiff/1.0/");

        resolution = parsePhotoshopResolutionInfo(nsContext);
        if (null == resolution) {
          resolution = parseXMP_TIFFResolutionInfo(nsContext);
        }
      }

      // Any resolution found is clamped to the settings' limits, and a warning is logged only if
      // clamping changed it.
      if (null != resolution) {
        // for safety, we will limit the result of the resolution to
        // the values as provided by the settings:
        Resolution clamped = readerSettings.clampResolution(resolution);
        if (!clamped.equals(resolution)) {
          // log a warning that we had to fiddle with the found resolution
          resolution = clamped;
          if (LOGGER.isWarnEnabled()) {
            LOGGER.warn(IIOLogMessages.DID_FIX_RESOLUTION,
                new Object[]{resolution, readerSettings.getInvalidResolutionHandling()});
          }
        }
      } else {

        if (LOGGER.isWarnEnabled()) {
          LOGGER.warn(IIOLogMessages.IIO_DEFAULT_RESOLUTION, new Object[]{resolution});
        }

        // If we did not get a resolution just go with the default
        resolution = readerSettings.getDefaultResolution();
      }
    }

    return resolution;
  }

  public Dimension getPixelSize() {

    // On an IOException the size falls back to 1x1, so getSize can still be computed.
    if (pixelSize == null) {
      try {
        ImageReader reader = imageReader.getReader();
        synchronized (reader) {
          synchronized (input) {
            pixelSize = new Dimension(reader.getWidth(index), reader
                .getHeight(index));
          }
        }
      } catch (IOException e) {
        if (LOGGER.isErrorEnabled()) {
          LOGGER.error(IIOLogMessages.IIO_SIZE_NOT_FOUND, e, new Object[]{index});
        }
        // Fallback value and continue...
        pixelSize = new Dimension(1, 1);
      }
    }
    return pixelSize;
  }

  @Override
  public Dimension2D getSize() {
    // Combines resolution and pixel size into a size in document units.
    return getResolution().getSize(getPixelSize(),
        Unit.JadiceDocumentUnit);
  }

  private Resolution initializeResolution(NamedNodeMap m) {
    // Both density attributes must be present and integers; otherwise the result is null.
    Node xdpi = m.getNamedItem("Xdensity");
    Node ydpi = m.getNamedItem("Ydensity");

    if (null != xdpi && null != ydpi) {
      try {
        return new Resolution(Integer.parseInt(xdpi.getNodeValue()), Integer
            .parseInt(ydpi.getNodeValue()));
      } catch (NumberFormatException nfe) {
        return null;
      }
    }
    return null;
  }

  private void prepare() throws IOException {
    getSize();
    getResolution();
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "Generic PageSegment: " + this.getSource().getFormat();
  }

  /**
   * Traverses the given Tree of IIOMetadataNode to extract resolution
   * information.
   *
   * @param n
   *          the metadata tree
   * @return the resolution info if found, <code>null</code> otherwise.
   */
  private Resolution traverseTreeForResolution(Node n) {
    // Depth-first, pre-order search: the first node carrying both densities wins.
    Resolution res = initializeResolution(n.getAttributes());

    if (null != res) {
      return res;
    }

    Node ch = n.getFirstChild();

    if (ch != null) {
      while (ch != null) {
        res = traverseTreeForResolution(ch);
        if (null != res) {
          return res;
        }

        ch = ch.getNextSibling();
      }
    }
    return null;
  }

  /**
   * Reads the image metadata once and returns it.
   */
  @Override
  public Metadata getMetadata() {

    // Built once and cached; invalid characters are stripped rather than rejected.
    if (null == metadata) {
      metadata = MetadataBuilder.newDocument(false)
          .setInvalidCharacterHandling(
              InvalidCharacterHandling.STRIP).addRoot("image");
      ImageReader reader = imageReader.getReader();

      // For JPEG, the stream's own marker metadata is added first, under the same root.
      if (readerFormat == ImageFormat.JPEG) {
        synchronized (input) {
          try {
            JPEGStream stream = new JPEGStream(input);
            metadata.add(stream.getMetadata());
          } catch (Exception e) {
            // A failure here is only logged, and the ImageIO metadata is still read.
            LOGGER.error(IIOLogMessages.IIO_META_DATA_IO_ERROR);
          }
        }

        Iterator<ImageReader> jpegReaders = ImageIO.getImageReadersByFormatName("JPEG");
        // A separate JPEG reader is used instead of the shared one and is disposed of in the
        // finally block.
        reader = jpegReaders.next();
      }

      try {
        synchronized (imageReader) {
          reader.setInput(input);

          synchronized (input) {
            // The stream is reset and rewound so metadata is read from the start, whatever earlier
            // reads left behind.
            input.resetToInitialState();
            input.seek(0);

            IIOMetadata localMetadata = reader.getImageMetadata(index);

            if (null != localMetadata) {

              String[] formatNames = localMetadata.getMetadataFormatNames();

              for (String formatName : formatNames) {
                // One child per metadata format name, tagged with that name in its "format"
                // attribute.
                MutableMetadataNode child = metadata.addNode("iio-image-metadata");
                child.addAttribute("format", formatName);

                Node node = localMetadata.getAsTree(formatName);
                child.add((IIOMetadataNode) node);
              }
            }
          }
        }
      } catch (IOException e) {
        LOGGER.error(IIOLogMessages.IIO_META_DATA_IO_ERROR);
      } finally {
        if(readerFormat == ImageFormat.JPEG) {
          reader.dispose();
        }
      }
    }
    return metadata.getDocument();
  }

  /**
   * Parse the metadata for the image resolution - Assume the resolution
   * information is in the 'resolution-info' nodes from the "jpeg" metadata
   * (e.g., "app13-photoshop"). Within the 'resolution-info' nodes we expect
   * the X and Y resolutions as attributes:
   *
   * <code>
   * <pre>
   *  &lt;resolution-info xResolutionUnit="in" xResolution="42" yResolutionUnit="in" yResolution="42"/&gt;
   * </pre>
   * </code>
   *
   * @param md
   *          the metadata containing (among other) the 'resolution-info'
   *          contents.
   * @return a valid {@link Resolution} if the values could be parsed
   */
  private Resolution parsePhotoshopResolutionInfo(Metadata md) {
    try {
      Number xr = md.getRoot().evalToNumber(
          "/image/jpeg/app13-photoshop/resolution-info/@xResolution");
      String xru = md.getRoot().evalToString(
          "/image/jpeg/app13-photoshop/resolution-info/@xResolutionUnit");
      Number yr = md.getRoot().evalToNumber(
          "/image/jpeg/app13-photoshop/resolution-info/@yResolution");
      String yru = md.getRoot().evalToString(
          "/image/jpeg/app13-photoshop/resolution-info/@yResolutionUnit");

      // Both values must be present and positive; a unit other than "cm" is treated as inches.
      if (xr != null && yr != null && xr.floatValue() > 0 && yr.floatValue() > 0) {
        // If the units are other than "in" or "cm" we take standard ~inch
        Unit xUnit = Unit.Inch;
        if (null != xru && xru.equals("cm")) {
          xUnit = Unit.Centimeter;
        }

        Unit yUnit = Unit.Inch;
        if (null != yru && yru.equals("cm")) {
          yUnit = Unit.Centimeter;
        }

        // convert both values to inch
        Resolution result = new Resolution(
            xUnit.convertTo(Unit.Inch, xr.floatValue()), yUnit.convertTo(
                Unit.Inch, yr.floatValue()), Unit.Inch);
        // Returned already clamped.
        return this.readerSettings.clampResolution(result);
      } else {
        return null;
      }
    } catch (NumberFormatException nfe) {
      return null;
    }
  }

  /**
   * Parses the metadata for the image resolution - Assume the resolution
   * information is in the 'rdf:Description' nodes from the "jpeg" metadata
   * (e.g., "app1-xmp"). Within the 'rdf:Description' nodes we expect the X
   * and Y resolutions and the resolution unit as child elements.
   *
   * @param md
   *          the metadata containing (among other) the 'app1-xmp' contents.
   * @return a valid {@link Resolution} if the values could be parsed
   */
  private Resolution parseXMP_TIFFResolutionInfo(Metadata md) {
    String xr = md.getRoot().evalToString(
        "/image/jpeg/app1-xmp/xmp:xmpmeta/rdf:RDF/rdf:Description/tiff:XResolution");
    String yr = md.getRoot().evalToString(
        "/image/jpeg/app1-xmp/xmp:xmpmeta/rdf:RDF/rdf:Description/tiff:YResolution");
    String ru = md.getRoot().evalToString(
        "/image/jpeg/app1-xmp/xmp:xmpmeta/rdf:RDF/rdf:Description/tiff:ResolutionUnit");
    try {
      float xRes = 0.0f;
      float yRes = 0.0f;
      // fallback is the unit of the default resolution
      // which will be clamped to our valid resolutions afterwards.
      Unit resUnit = readerSettings.getDefaultResolution().getUnit();

      // Both values must be present and non-empty; otherwise the result stays 0 and null is
      // returned.
      if (null != xr && xr.length() > 0 && null != yr && yr.length() > 0) {
        // the values are expected as fractions like "72/1"
        String[] parts = xr.split("/");
        int xfraction[] = new int[] { Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 1 };
        // A numerator of 0 leaves the value at 0, which makes the result null.
        if (xfraction[0] != 0) {
          // A fraction such as "300/2" gives 150; a denominator of 0 or below is treated as 1, so
          // "300/0" gives 300.
          xRes = ((float) xfraction[0]) / Math.max(1, xfraction[1]);
        }
        parts = yr.split("/");
        int yfraction[] = new int[] { Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 1 };
        if (yfraction[0] != 0) {
          yRes = ((float) yfraction[0]) / Math.max(1, yfraction[1]);
        }

        // the resolution unit can either be
        // 1 (no absolute unit)
        // 2 (inch)
        // 3 (centimeter)
        if (null != ru && ru.length() > 0) {
          int unit = Integer.parseInt(ru);
          // 1 maps to document units and 3 to centimetres; every other value is treated as inches.
          switch (unit) {
          case 1:
            resUnit = Unit.JadiceDocumentUnit;
            break;
          case 3:
            resUnit = Unit.Centimeter;
            break;
          default:
            // inch was not specified explicitly, but we'll just
            // assume it as its default anyway.
            resUnit = Unit.Inch;
          }
        }
      }

      // if we were able to extract the resolution info, just return it
      if (xRes > 0 && yRes > 0) {
        Resolution result = new Resolution(xRes, yRes, resUnit);

        // and finally make sure it is within our limits.
        Resolution clamped = readerSettings.clampResolution(result);
        if (!clamped.equals(result)) {
          result = clamped;
        }

        return result;
      } else {
        return null;
      }

    } catch (NumberFormatException nfe) {
      return null;
    }
  }
}
