package com.belsatro.jadice.format.imageio;

import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.FormatReader;
import com.belsatro.jadice.document.FormatReaderProcessor;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.renderable.SharedImageReaderRable;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.io.SubfileSeekableInputStream;
import com.belsatro.jadice.document.read.ReaderParameters;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

final class ImageIOReader extends FormatReader {

  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(ImageIOReader.class);

  public ImageIOReader() {
    super();
  }

  @Override
  protected void doRead(ReaderParameters parameters, FormatReaderProcessor readerProcessor) throws IOException, JadiceException {

    ImageReader reader = null;
    // A subfile view starting at offset 0 with no upper bound; the ImageIO reader reads this view,
    // while page segments use parameters.getStream().
    SeekableInputStream input = new SubfileSeekableInputStream(parameters.getStream(), 0, Long.MAX_VALUE);

    synchronized (input) { // synchronize on input for thread safety
      // Reset before probing, so the reader candidates see the stream from its initial state.
      input.resetToInitialState();
      // Only the first candidate reader is used; if there is none, an IOException is thrown.
      final Iterator<ImageReader> candidates = ImageIO.getImageReaders(input);
      if (candidates.hasNext()) {
        // just take the 1st one
        reader = candidates.next();
      }
    }
    if (reader == null) {
      throw new IOException("Unexpected inability to create image io reader");
    } else {
      int numImages = 1;

      reader.setInput(input);

      try {
        // Passing true lets the reader scan the whole stream to count images; if that fails, one
        // image is assumed.
        numImages = reader.getNumImages(true);
      } catch (Exception e) {
        log.error(IIOLogMessages.IIO_NUM_IMAGE_ERROR, e);
      }

      // Reported before JPEG filtering, so it can exceed the number of pages actually delivered.
      readerProcessor.expectedPageCountDetermined(numImages);

      String formatName = reader.getFormatName();
      boolean isBmpOrPng = isFormat(formatName, "bmp") || isFormat(formatName, "png"); 

      SharedImageReaderRable.SharedImageReader sharedReader = new SharedImageReaderRable.SharedImageReader(reader, isBmpOrPng);

      if (readerProcessor.isCancelRequested()) {
        log.info("ImageIO (" + formatName + ") "
            + "read process canceled by FormatReaderProcessor: " + readerProcessor);
        return;
      }

      // Holds image indices; -1 marks an index that is skipped.
      int[] readImgIdx = new int[numImages];
      // fill array with [0,1,2,...,numImages-1]
      for (int i = 0; i < readImgIdx.length; i++) {
        readImgIdx[i] = i;
      }

      boolean isJpeg = isFormat(formatName, "jpeg");

      // a JPEG with several images: either check every image or keep
      // only the 1st one, depending on the settings
      if (isJpeg && numImages > 1) {
        if (log.isWarnEnabled()) {
          log.warn(IIOLogMessages.IIO_MULTIPLE_IMAGE_JPEG);
        }

        if (parameters.getControls().getSettings(ImageIOJPEGReaderSettings.class).isSupportMultipleJPEGs()) {
          // Determine the number of the images that are actually
          // available
          for (int i = 0; i < readImgIdx.length; i++) {
            try {
              // Probes each image; an index whose height cannot be read is dropped.
              reader.getHeight(i);
            } catch (Exception e) {
              if (log.isErrorEnabled()) {
                log.error(IIOLogMessages.IIO_MULTIPLE_IMAGE_JPEG_SKIP_PAGE_ERROR,
                    new Object[] {i, e.getMessage() });
              }
              // This index (page) is corrupt,
              // therefore we are not reading it
              readImgIdx[i] = -1;
            }
          }
        } else {
          // we only want to support the 1st image.
          Arrays.fill(readImgIdx, 1, readImgIdx.length, -1);
          if (log.isWarnEnabled()) {
            log.warn(IIOLogMessages.IIO_MULTIPLE_IMAGE_JPEG_SKIP_PAGE_ERROR,
                new Object[] {"2 - " + readImgIdx.length, "Skipped by user configuration." });
          }
        }
      }

      try {
        for (int index : readImgIdx) {
          if (-1 != index) {
            // Cancellation is checked before each page is created.
            if (readerProcessor.isCancelRequested()) {
              log.info("ImageIO (" + formatName + ") "
                  + "read process canceled by FormatReaderProcessor: " + readerProcessor);
              return;
            }

            readerProcessor.readStarted(index);
            ImageIOPageSegment pageSegment = new ImageIOPageSegment(parameters, sharedReader, index);

            readerProcessor.processPageSegment(
                pageSegment, index, DocumentLayer.DEFAULT, null, null);
          }
        }
      } finally {
        // Releasing the reader is only possible after page creation ends: for JPEG, segments cache
        // size and resolution in their constructor, read metadata with their own reader, and decode
        // images from the stream.
        if (isJpeg) {
          // release the JPEG reader
          sharedReader.setReader(null);
          reader.dispose();
        }
      }
    }
  }

  private boolean isFormat(String formatName, String string) {
    return formatName != null && formatName.equalsIgnoreCase(string);
  }

}
