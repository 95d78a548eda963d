package com.belsatro.jadice.document.internal.codec.ccitt;

import java.awt.image.Raster;
import java.awt.image.RenderedImage;

/**
 * This helper class can be used to convert an image into runs.
 * 
 */
public class ImageRunifyer
{
  private final RunDataConsumer consumer;

  /**
   * The color of the very first run
   */
  private boolean firstRunIsWhite = true;

  public ImageRunifyer(RunDataConsumer consumer, boolean firstRunIsWhite)
  {
    this.consumer = consumer;
    this.firstRunIsWhite = firstRunIsWhite;
  }

  public void runifyImage(RenderedImage image)
  {
    final Raster data = image.getData();
    
    int[] pixels  = new int[data.getWidth() * data.getNumBands()];
    
    // The threshold is the sum of all bands, 127 per band, and a band sum at or above it counts as
    // white. For example, with 3 bands the threshold is 381, so (128,128,128) is white and
    // (127,127,127) is black.
    final int halftone = 127 * data.getNumBands();
    // A row of width pixels can change color at most width times, so width+1 slots are always
    // enough.
    final int[] runs = new int[data.getWidth()+1];
    
    boolean isWhite;
    
    int offset;
    int bands;
    int  accumulated;
    
    for (int y = 0, width = data.getWidth(); y < data.getHeight(); ++y)
    {
      offset = 0;
      isWhite = firstRunIsWhite;
      int runIndex = 0;     
      
      // get row
      pixels = data.getPixels(0, y, data.getWidth(), 1, pixels);
      
      // runify
      for (int x = 0; x < width; x++)
      {
        accumulated = 0;
        bands = data.getNumBands();
        while (bands-->0)
        {
          accumulated += pixels[offset++];
        }

        // A boundary is recorded at every x where the color flips. With firstRunIsWhite and a row
        // of white, white, black, black, white, the runs are [2,4] and the count is 2. A black
        // first pixel records 0, which marks an empty leading white run.
        if (isWhite != (accumulated >= halftone))
        {
          isWhite = !isWhite;
          runs[runIndex++] = x;
        }
      }
      
      // transmit row
      consumer.processRunData(y, runs, runIndex);
    }
    
    // finish producing runs
    consumer.runDataComplete();
  }
  
  public void runifyImage(byte[] bytes, int scanLineStride, int width, int height, boolean invert)
  {
    final int[] runs = new int[width+1];
    int byteIndex = 0;

    for (int y = 0; y < height; ++y)
    {
      boolean isWhite = firstRunIsWhite;
      int runIndex = 0;     
      int index = byteIndex;
      int b = 7; 
      // runify the row bit by bit
      for (int x = 0; x < width; x++)
      {
        // Bits are read most significant first. A 0 bit is white unless invert is set.
        boolean white = ((((int)bytes[index]) >> b) & 0x1) == 0;
        
        if (invert) {
          white = !white;
        }
        
        // move on to the next byte once all bits of this one are consumed
        if (--b < 0)
        {
          b = 7; ++index;
        }

        if (isWhite != white)
        {
          isWhite = !isWhite;
          runs[runIndex++] = x;
        }
      }
      
      // transmit row data
      consumer.processRunData(y, runs, runIndex);

      // Each row starts at a multiple of scanLineStride, so padding bits past width at the end of
      // a row are never read.
      byteIndex += scanLineStride;
    }

    // finished
    consumer.runDataComplete();
  }
}
