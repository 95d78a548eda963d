/*
 * Moves a ThumbnailView's thumbnail width one step through a comma-separated list of widths and
 * sets the height to the new width times the ratio; the list, ratio and direction arrive as
 * injected parameters and the view as a required argument.
 */
package com.belsatro.jadice.swing.thumbnailview;

import com.belsatro.util.swing.action.injection.Argument;
import com.belsatro.util.swing.action.injection.InjectedCommand;
import com.belsatro.util.swing.action.injection.Parameter;

import java.awt.Dimension;
import java.util.Arrays;

/**
 * Steps the thumbnail width of a {@link ThumbnailView} to the next larger or
 * smaller of the configured widths, keeping the configured ratio.
 */
public class ThumbnailResizeCommand extends InjectedCommand
{
  private boolean increase;
  private int[] widths;
  private float ratio;
  private ThumbnailView view;

  @Argument(optional = false)
  public void setView(ThumbnailView view)
  {
    this.view = view;
  }

  protected boolean canExecute()
  {
    int w = view.getThumbnailSize().width;
    // Compares only against the first and last entries, so the widths must be in ascending order.
    return increase ? w < widths[widths.length - 1] : w > widths[0];
  }

  protected void execute()
  {
    int w = view.getThumbnailSize().width;
    int nw = w;
    // Going up takes the first width larger than the current one and going down the last smaller
    // one; with widths 80, 120, 160 and a current width of 100 that is 120 or 80, and with ratio
    // 1.4 the height becomes 168. If no width qualifies, the width stays the same.
    if(increase)
    {
      for(int i = 0; i < widths.length; ++i)
      {
        if(widths[i] > w)
        {
          nw = widths[i];
          break;
        }
      }
    }
    else
    {
      for(int i = widths.length - 1; i >= 0; --i)
      {
        if(widths[i] < w)
        {
          nw = widths[i];
          break;
        }
      }
    }
    view.setThumbnailSize(new Dimension(nw, Math.round(nw * ratio)));
  }

  public boolean isIncrease()
  {
    return increase;
  }

  @Parameter
  public void setIncrease(boolean increase)
  {
    this.increase = increase;
  }

  public String getWidths()
  {
    String s = Arrays.toString(widths);
    // Drops the brackets that Arrays.toString adds, so the result has the same comma-separated
    // form that setWidths reads.
    return s.substring(1, s.length() - 1);
  }

  @Parameter
  public void setWidths(String widths)
  {
    String[] ss = widths.split("\\s*,\\s*");
    this.widths = new int[ss.length];
    for(int i = 0; i < ss.length; ++i)
    {
      this.widths[i] = Integer.parseInt(ss[i]);
    }
  }

  public float getRatio()
  {
    return ratio;
  }

  @Parameter
  public void setRatio(float ratio)
  {
    this.ratio = ratio;
  }

}
