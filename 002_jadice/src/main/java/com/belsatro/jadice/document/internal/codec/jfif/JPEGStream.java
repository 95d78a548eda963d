package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.metadata.MetadataBuilder;
import com.belsatro.jadice.document.metadata.MetadataProvider;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.util.base.Strings;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JPEGStream implements MetadataProvider {
  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(JPEGStream.class);

  public static enum ComponentsConfiguration {
    UNKNOWN,

    /** Luminance component only */
    GRAYSCALE,

    /** 3 Components with RGB color space */
    RGB,

    /** 3 Components with YCbCr color space and typically subsampled chrominance components */
    YCbCr,

    /** 4 Components with CMYK color space and no subsamping */
    CMYK,

    /**
     * 3 Components with YCC (like YCbCr, but with other matrix) and
     * typically subsampled chrominance components - often used with PhotoYCC files.
     */
    YCC,

    /** 4 Components with RGB and alpha */
    RGBA,

    /** 4 Components with YCbCr color space (like YCbCr, but with alpha) and typically subsampled chrominance components */
    YCbCrA,

    /** As {@link #RGBA}, but with small (legacy) Adobe transform marker set */
    RGBA_LEGACY,

    /** As {@link #YCbCrA}, but with small (legacy) Adobe transform marker set */
    YCbCrA_LEGACY,

    /** As {@link #YCbCrA}, but with YCC and typically subsampled chrominance components */
    YCCA,

    /** 4 Components with YCbCr color space (like CMYK) and typically subsampled chrominance components */
    YCbCrK
  }

  private final SeekableInputStream stream;

  private ReadMode readSegmentsMode;

  private List<Segment> segments;

  public enum ReadMode {
    /** Fast header only parsing - stops right after the SOS segment */
    QUICK,
    /** Full stream parse - reads stream to the end */
    FULL;
  }

  public JPEGStream(SeekableInputStream stream) {
    this.stream = stream;
  }

  public List<Segment> getSegments(ReadMode mode) throws IOException {
    readSegments(mode);
    return segments;
  }

  private void readSegments(ReadMode readSegmentsMode) throws IOException {
    if (null != this.readSegmentsMode
        && this.readSegmentsMode.ordinal() >= readSegmentsMode.ordinal()) {
      return;
    }

    synchronized (getStream()) {
      final List<Segment> segments = new ArrayList<Segment>();
      if (null != this.segments && this.segments.size() > 0) {
        segments.addAll(this.segments);
        Segment last = segments.get(segments.size() - 1);
        getStream().seek(last.startOfSegment + last.length);
      } else {
        getStream().seek(0);
      }

      Segment segment;
      while ((segment = readNextSegment()) != null) {
        segments.add(segment);
        final long nextSeg = segment.startOfSegment + segment.length;
        if (nextSeg != getStream().getStreamPosition()) {
          getStream().seek(nextSeg);
        }

        if (readSegmentsMode == ReadMode.QUICK && segment.tag == Marker.SOS)
          break;
      }

      this.segments =
          Collections.unmodifiableList(segments);
    }

    this.readSegmentsMode = readSegmentsMode;
  }

  private Segment readNextSegment() throws IOException {
    int c;

    while ((c = getStream().read()) >= 0) {
      if (c == 0xFF) {
        do {
          c = getStream().read();
        } while (c == 0xFF);

        if (c < 0) return null;
        if (c == 0 || c == 0xff) continue;

        final Marker marker = Marker.byCode((byte)c);
        final long start = getStream().getStreamPosition();
        try {
          if (marker.group == MarkerGroup.Structure || marker.group == MarkerGroup.RST) {
            return new StructuralSegment(marker, getStream());
          }

          return createSegment(marker);
        } catch (final Exception e) {
          boolean severe = false;
          if (marker.group == MarkerGroup.SOF)
            severe = true;
          else if (marker.group == MarkerGroup.APP) {
            switch (marker) {
              case APP0:
              case APP14:
                severe = true;
                break;
            }

          }

          if (severe)
            log.error(JPEGMessages.SEVERE_SEGMENT_CREATION_FAILED, e, marker);
          else
            log.warn(JPEGMessages.SEGMENT_CREATION_FAILED, e, marker);

          getStream().seek(start);
          return new BrokenSegment(marker, getStream(), e);
        }
      }
    }
    return null;
  }

  private Segment createSegment(Marker marker) throws IOException {
    switch (marker.group) {
      case Structure:
      case RST:
        return null;

      case SOF:
        return new SOFSegment(marker, getStream());
      case SOS:
        return new SOSSegment(marker, getStream());
      case DAC:
        return new DACSegment(marker, getStream());
      case DHT:
        return new DHTSegment(marker, getStream());
      case DNL:
        return new DNLSegment(marker, getStream());
      case DQT:
        return new DQTSegment(marker, getStream());
      case DRI:
        return new DRISegment(marker, getStream());
      case COM:
        return new COMSegment(marker, getStream());
      case EXP:
        return new EXPSegment(marker, getStream());

      case APP:
        final String known;
        {
          getStream().mark(50);
          final byte[] b = new byte[Math.min(50, getStream().readUnsignedShort() - 2)];
          getStream().readFully(b);
          known = Strings.asciiString(b);
          getStream().reset();
        }

        switch (marker) {
          case APP0:
            if (known.startsWith("JFIF\u0000")) {
              return new APP0JFIFSegment(marker, getStream());
            } else if (known.startsWith("JFXX\u0000")) {
              return new APP0JFIFExtensionSegment(marker, getStream());
            }
            break;
          case APP1:
            if (known.startsWith("Exif\u0000")) {
              return new APP1EXIFSegment(this, marker, getStream());
            } else if (known.startsWith("http://ns.adobe.com/xap/1.0/\u0000")) {
              return new APP1XMPSegment(marker, getStream());
            } else if (known.startsWith("http://ns.adobe.com/xmp/extension/\u0000")) {
              return new APP1XMPExtensionSegment(marker, getStream());
            }
            break;
          case APP2:
            if (known.startsWith("ICC_PROFILE\u0000")) {
              return new APP2ICCSegment(marker, getStream(), this);
            }
            break;
          case APP13:
            if (known.startsWith("Photoshop 3.0\u0000") || known.startsWith("Adobe_Photoshop2.5:")) {
              return new APP13PhotoshopSegment(marker, getStream());
            }
            break;
          case APP14:
            if (known.startsWith("Adobe")) {
              return new APP14AdobeSegment(marker, getStream());
            }
            break;
        }
    }

    return new GenericSegment(marker, getStream());
  }

  public boolean hasSegment(Class<? extends Segment> segmentClass) throws IOException {
    final ReadMode mode = GenericSegment.class.isAssignableFrom(segmentClass) ? ReadMode.FULL : ReadMode.QUICK;

    readSegments(mode);

    for (final Segment lastSegment : segments) {
      if (segmentClass.isAssignableFrom(lastSegment.getClass())) {
        return true;
      }
    }

    return false;
  }

  @SuppressWarnings("unchecked")
  public <T extends Segment> List<T> getSegments(Class<T> segmentClass) throws IOException {
    final ReadMode mode = GenericSegment.class.isAssignableFrom(segmentClass) ? ReadMode.FULL : ReadMode.QUICK;

    readSegments(mode);

    final List<T> result = new ArrayList<T>();
    for (final Segment lastSegment : segments) {
      if (segmentClass.isAssignableFrom(lastSegment.getClass())) {
        result.add((T)lastSegment);
      }
    }

    return result;
  }

  public <T extends Segment> T getSegment(Class<T> segmentClass) throws IOException {
    final ReadMode mode = GenericSegment.class.isAssignableFrom(segmentClass) ? ReadMode.FULL : ReadMode.QUICK;

    readSegments(mode);

    for (final Segment lastSegment : segments) {
      if (segmentClass.isAssignableFrom(lastSegment.getClass())) {
        return (T)lastSegment;
      }
    }

    return null;
  }

  public ComponentsConfiguration guessComponentsConfiguration() {
    SOFSegment sof = null;
    try {
      sof = getSegment(SOFSegment.class);
    } catch (final Exception e) {
      log.warn(JPEGMessages.COMPONENT_CONFIGURATION_SEGMENT_BROKEN, "SOF");
    }

    if (null == sof)
      return ComponentsConfiguration.UNKNOWN;

    switch (sof.componentSpecifiers.length) {
      case 1:
        return ComponentsConfiguration.GRAYSCALE;
      case 3:
        try {
          final APP0JFIFSegment jfif = getSegment(APP0JFIFSegment.class);
          final APP14AdobeSegment adobe = getCCAPP14Segment();

          if (jfif != null)
            return ComponentsConfiguration.YCbCr;
          if (null != adobe) {
            switch (adobe.transform) {
              case 0:
                return ComponentsConfiguration.RGB;
              case 1:
                return ComponentsConfiguration.YCbCr;
              default:
                log.warn(JPEGMessages.UNKNOWN_ADOBE_TRANSFORM, adobe.transform);
                return ComponentsConfiguration.YCbCr;
            }
          }

          // Neither JFIF nor Adobe marker present: guess from the component identifiers
          final int c0 = sof.componentSpecifiers[0].componentIdentifier;
          final int c1 = sof.componentSpecifiers[1].componentIdentifier;
          final int c2 = sof.componentSpecifiers[2].componentIdentifier;

          if (c0 == 1 && c1 == 2 && c2 == 3)
            return ComponentsConfiguration.YCbCr;

          if (c0 == 0x52 && c1 == 0x47 && c2 == 0x42)
            return ComponentsConfiguration.RGB;

          if (c0 == 0x59 && c1 == 0x43 && c2 == 0x63)
            return ComponentsConfiguration.YCC;

          log.debug("Unknown component IDs: " + c0 + " " + c1 + " " + c2);
          return ComponentsConfiguration.YCbCr;
        } catch (final Exception e) {
          log.warn(JPEGMessages.COMPONENT_CONFIGURATION_SEGMENT_BROKEN, "APP0 JFIF");
        }
        break;
      case 4:

        final APP14AdobeSegment adobe = getCCAPP14Segment();

        if (adobe != null) {
          switch (adobe.transform) {
            case 0:
              return ComponentsConfiguration.CMYK;
            case 2:
              return ComponentsConfiguration.YCbCrK;
            default:
              log.warn(JPEGMessages.UNKNOWN_ADOBE_TRANSFORM, adobe.transform);
              return ComponentsConfiguration.YCbCrK;
          }
        } else {
          final int c0 = sof.componentSpecifiers[0].componentIdentifier;
          final int c1 = sof.componentSpecifiers[1].componentIdentifier;
          final int c2 = sof.componentSpecifiers[2].componentIdentifier;
          final int c3 = sof.componentSpecifiers[3].componentIdentifier;

          if (c0 == 1 && c1 == 2 && c2 == 3 && c3 == 4)
            return ComponentsConfiguration.YCbCrA;

          if (c0 == 0x52 && c1 == 0x47 && c2 == 0x42 && c3 == 0x41)
            return ComponentsConfiguration.RGBA;

          if (c0 == 0x59 && c1 == 0x43 && c2 == 0x63 && c3 == 0x41)
            return ComponentsConfiguration.YCCA;

          return ComponentsConfiguration.CMYK;
        }
    }

    return ComponentsConfiguration.UNKNOWN;
  }

  private APP14AdobeSegment getCCAPP14Segment() {
    APP14AdobeSegment adobe = null;
    try {
      adobe = getSegment(APP14AdobeSegment.class);
    } catch (final Exception e) {
      log.warn(JPEGMessages.COMPONENT_CONFIGURATION_SEGMENT_BROKEN, "APP14 Adobe");
    }
    return adobe;
  }

  @Override
  public Metadata getMetadata() {
    final MutableMetadataNode root = MetadataBuilder
        .newDocument(false)
        .setInvalidCharacterHandling(MetadataBuilder.InvalidCharacterHandling.STRIP)
        .addRoot("jpeg");

    try {
      for (final Segment s : getSegments(ReadMode.QUICK))
        s.enrichMetadata(root);
    } catch (final IOException e) {
      e.printStackTrace();
    }

    return root.getDocument();
  }

  SeekableInputStream getStream() {
    return stream;
  }
}
