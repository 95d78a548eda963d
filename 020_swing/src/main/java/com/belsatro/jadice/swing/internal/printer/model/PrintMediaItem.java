/*
 * Wraps either a print service or a media size value, so both can sit in the same dialog lists,
 * and toString supplies the text shown for each. getPrintService and getMediaSizeName return null
 * when the wrapped object is of the other kind.
 */
package com.belsatro.jadice.swing.internal.printer.model;

import com.belsatro.jadice.printer.internal.PrinterUtilities;

import javax.print.PrintService;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

public class PrintMediaItem
{
  Object item;

  public PrintMediaItem(PrintService service)
  {
    item= service;
  }

  public PrintMediaItem(MediaSizeName msn)
  {
    item= msn;
  }
  
  public PrintMediaItem(Object object)
  {
    item= object;
  }

  public PrintService getPrintService()
  {
    if (item instanceof PrintService)
      return (PrintService) item;
    return null;
  }
  
  /**
   * A MediaSize is reduced to its MediaSizeName, so both forms answer as media.
   */
  public MediaSizeName getMediaSizeName()
  {
    if (item instanceof MediaSizeName)
      return (MediaSizeName) item;
    
    if (item instanceof MediaSize)
      return ((MediaSize) item).getMediaSizeName();
      
    return null;
  }
  
  /**
   * A service shows its name first. Media shows the mapped display name from PrinterUtilities if
   * one exists, or else its standard string. Anything else falls back to the wrapped object's
   * toString, which throws NullPointerException if null was wrapped.
   */
  @Override
  public String toString()
  {
    if (item instanceof PrintService)
    {
      PrintService service= (PrintService) item;
      return service.getName();
    }

    MediaSizeName media= getMediaSizeName();
    if (media != null)
    {
      if (PrinterUtilities.MEDIASIZE_NAME_MAPPING.containsKey( media))
        return PrinterUtilities.MEDIASIZE_NAME_MAPPING.get( media);
      return media.toString();
    }
    return item.toString();
  }

  public Object getItem()
  {
    return item;
  }
}
