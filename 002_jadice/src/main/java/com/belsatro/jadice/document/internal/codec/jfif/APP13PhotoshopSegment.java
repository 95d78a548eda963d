/*
 * Holds an APP13 Photoshop segment, passing the marker and stream to Segment and adding no fields.
 */
package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * <p>
 * APP13 Photoshop Segment
 * </p>
 */
public class APP13PhotoshopSegment extends Segment {
  public APP13PhotoshopSegment(Marker marker, SeekableInputStream sis) throws IOException {
    super(marker, sis);
  }
}
