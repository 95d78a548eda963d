package com.belsatro.jadice.swing.commands;

import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.PageSegmentSource;
import com.belsatro.jadice.document.Resolution;
import com.belsatro.jadice.document.internal.render.DocumentModelStatistics;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.util.GraphicsEnvironment;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.pageview.PageViewSettings;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.action.injection.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Sets or changes the zoom factor of the current page in a page view.
 * 
 */
public class ZoomCommand extends AbstractDocumentCommand {
  
  /**
   * This enum encodes all zoom actions, that can be done with this command.
   */
  public static enum Mode {
    /**
     * FIT, FIT_HEIGHT and FIT_WIDTH hand the zoom over to the page view settings. The other modes
     * write a fixed factor into the base render settings.
     */
    FIT, FIT_HEIGHT, FIT_WIDTH, IN, OUT, NATURAL, TO_DEVICE, TO_ABSOLUTE,
  }
  
  private static final Logger log = LoggerFactory.getLogger(ZoomCommand.class);

  /**
   * steps stays null until setSteps is called, and IN and OUT refuse to run without it. upperStep
   * is the step size used above the last border.
   */
  private Mode mode = Mode.NATURAL;
  private float absolute = 1.0f;
  private int upperStep = 0;
  private int[] steps = null;
  
  
  /*
   * (non-Javadoc)
   * 
   * @see com.belsatro.jadice.swing.commands.AbstractDocumentCommand#execute()
   */
  @Override
  protected void execute() {
    switch (mode) {
      case FIT:
        getRenderControls(true).getSettings(PageViewSettings.class).fitBoth();
        break;
      case FIT_HEIGHT:
        getRenderControls(true).getSettings(PageViewSettings.class).fitHeight();
        break;
      case FIT_WIDTH:
        getRenderControls(true).getSettings(PageViewSettings.class).fitWidth();
        break;
      case IN:
      case OUT:
        // Only IN and OUT need steps. The other modes run without them.
        if (null == this.steps) {
          log.error("Missing command parameter for mode " + mode + ": steps");
          return;
        }
        this.applyZoomSteps(getPageView());
        break;
      case NATURAL:
        getRenderControls(true).getBaseRenderSettings().setZoom(1);
        break;
      case TO_ABSOLUTE:
        getRenderControls(true).getBaseRenderSettings().setZoom(getAbsolute());
        break;
      case TO_DEVICE:
        this.zoomToDevice(getPageView());
        break;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belsatro.jadice.swing.commands.AbstractDocumentCommand#canExecute()
   */
  @Override
  protected boolean canExecute() {
    if(!super.canExecute()) return false;
    
    if ((mode == Mode.IN || mode == Mode.OUT) && null == this.steps) return false;
    
    RenderControls renderControls = getRenderControls(false);
    BaseRenderSettings brs = renderControls.getBaseRenderSettings();
    int zoomMode = renderControls.getSettings(PageViewSettings.class)
        .getDynamicZoomMode();
    
    switch (mode) {
        case FIT:
          // The fit modes are matched to the dynamic zoom modes here and in isSelected. Change both
          // places together.
          return zoomMode != PageViewSettings.ZOOM_MODE_FIT_BOTH;
        case FIT_HEIGHT:
          return zoomMode != PageViewSettings.ZOOM_MODE_FIT_HEIGHT;
        case FIT_WIDTH:
          return zoomMode != PageViewSettings.ZOOM_MODE_FIT_WIDTH;
        case IN:
          // 100 is a factor of 10000%, the same upper limit setAbsolute accepts.
          float nextZoomFactorIN = getNextZoomFactor();
          return brs.getZoom() != nextZoomFactorIN && nextZoomFactorIN <= 100;
        case OUT:
          float nextZoomFactorOUT = getNextZoomFactor();
          // getNextZoomFactor returns 0 when no lower step exists, which disables OUT.
          return brs.getZoom() != getNextZoomFactor() && nextZoomFactorOUT > 0;
        case NATURAL:
          return brs.getZoom() != 1;
        case TO_ABSOLUTE:
          return brs.getZoom() != this.getAbsolute();
        case TO_DEVICE:
          if (getPageView().getCurrentPage() != null) {            
            // A negative result means the device factor could not be computed.
            float zoomFactor = this.getDevicePixelZoom(getPageView(), false);
            return zoomFactor > 0 && brs.getZoom() != zoomFactor;
          }
          return brs.getZoom() != this.getAbsolute();
    }

    return false;
  }
  
  private void applyZoomSteps(PageView view) {
    float newZoom = getNextZoomFactor();
    if (newZoom > 0) {
      getRenderControls(true).getBaseRenderSettings().setZoom(newZoom);
    }
  }

  /**
   * Works in whole percent. The current factor is rounded, so 1.234 becomes 123. Returns 0 when no
   * step fits, and callers treat that as "no change".
   */
  private float getNextZoomFactor() {
    float newZoom = 0;
    float z = (float) Math.round(getRenderControls(false).getBaseRenderSettings().getZoom() * 100);
    
    switch(mode){
    case IN:
      // Snaps up to the next grid step above the last border.
      // With last border 100 and upperStep 25, 110 gives 125.
      if (z >= this.steps[this.steps.length - 1]) {
        //exceeding steps border max
        newZoom = ((float) Math.floor((z - this.steps[this.steps.length - 1]) / this.upperStep) + 1) * this.upperStep + this.steps[this.steps.length - 1];
      } else if (z < this.steps[0]) {
        //below steps border min
        newZoom = this.steps[0];
      } else {
        //between steps border min and max
        int actualZoomPosition;
        // Searches downward for the highest step at or below z and returns the next one. With
        // steps 0,10,...,100, both 40 and 45 give 50.
        for (actualZoomPosition = this.steps.length - 2; actualZoomPosition >= 0; actualZoomPosition--) {
          if (z >= this.steps[actualZoomPosition]) {
            newZoom = this.steps[actualZoomPosition + 1];
            break;
          }
        }
      }
      break;
    case OUT:
      // Snaps down to the grid above the last border, never below it. With last border 100 and
      // upperStep 25, 135 gives 125, 125 gives 100 and 105 gives 100.
      if (z > this.steps[this.steps.length - 1]) {
        //exceeding steps border max
        //Math.floor, only zoom out if there is an upperstep fully expired
        //floor -1, if there is no expired upperstep (remaining upperstep) and cut zoom factor is >= border max
        //cut zoom factor at user starting point, not lower than border max 
        newZoom = Math.max(((float) Math.floor((z - this.steps[this.steps.length - 1]) / this.upperStep) 
            - ((z - this.steps[this.steps.length - 1]) % this.upperStep == 0 ? 1 : 0)) * this.upperStep + this.steps[this.steps.length - 1], this.steps[this.steps.length - 1]);
      } else {
        //between steps border min and max
        int actualZoomPosition;
        // Returns the step before the first step at or above z, so 45 gives 40. With a single step
        // the loop never runs and the result is 0.
        for (actualZoomPosition = 1; actualZoomPosition < this.steps.length; actualZoomPosition++) {
          if (z <= this.steps[actualZoomPosition]) {
            newZoom = this.steps[actualZoomPosition - 1];
            break;
          }
        }
      }
      break;
    }
    
    // Percent back to a factor, so 125 becomes 1.25.
    return newZoom / 100f;
  }
  
  /**
   * Calculates the zoom factor, that is required to render the current page at device resolution. For PDF
   * documents an image resolution of 100 is assumed.
   * 
   * @param pv the page view used to determine the current page.
   * @param logErrors if error messages should be logged
   * @return the device pixel zoom factor or a negative value, if the factor could not be calculated.
   */
  private float getDevicePixelZoom(PageView pv, boolean logErrors) {
    // -1 signals failure. On success the factor is the image resolution over the screen
    // resolution, so 300 over 96 gives 3.125.
    float result = -1;
    Page currentPage = pv.getCurrentPage();
    if (currentPage != null) {
      PageSegment ps = currentPage.getPageSegment(DocumentLayer.DEFAULT);
      if (ps != null) {
        Resolution maximumImageResolution = DocumentModelStatistics.get(ps).getMaximumImageResolution();
        if (maximumImageResolution != null) {
          float resolution = 100.0f;
          PageSegmentSource source = ps.getSource();
          // For PDF sources the image resolution is ignored and 100 is used.
          if (source != null && "PDF".equals(source.getFormat().getName())) {
            if (logErrors && log.isDebugEnabled()) {
              log.debug("PDF documents do not have a specified image resolution. Assume 100 as default value.");
            }
          } else {
            resolution = maximumImageResolution.getMax();
          }
          result = resolution / GraphicsEnvironment.getScreenResolution();
        } else if (logErrors && log.isErrorEnabled()) {
          log.error("Could not calculate zoom to device factor. No image resolution available.");
        }
      } else if (logErrors && log.isErrorEnabled()) {
        log.error("Could not calculate zoom to device factor. No page segment available.");
      }
    } else if (logErrors && log.isErrorEnabled()) {
      log.error("Could not calculate zoom to device factor. No page available.");
    }
    return result;
  }

  /**
   * Sets the render scale according to the current page available on the provided page view.
   * 
   * @param pv the page view from which the current page is determined.
   */
  private void zoomToDevice(PageView pv) {
    float zoom = this.getDevicePixelZoom(pv, true);
    // Also filters out the -1 failure value and factors too small to be used.
    if(zoom >= 0.001f) {
      getRenderControls(true).getBaseRenderSettings().setZoom(zoom);
    }
  }
  
  /**
   * Returns the configured absolute zoom factor.
   *
   * @return the absolute zoom factor (1.0 means 100%).
   */
  public float getAbsolute() {
    return this.absolute;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.belsatro.jadice.swing.commands.AbstractDocumentCommand#isSelected()
   */
  @Override
  protected boolean isSelected() {
    // Only the fit modes have a selected state. Every other mode reports false.
    if( null == getPageView()) return false;

    int zoomMode = getRenderControls(false).getSettings(PageViewSettings.class)
        .getDynamicZoomMode();

    switch (mode) {
      case FIT:
        return zoomMode == PageViewSettings.ZOOM_MODE_FIT_BOTH;
      case FIT_HEIGHT:
        return zoomMode == PageViewSettings.ZOOM_MODE_FIT_HEIGHT;
      case FIT_WIDTH:
        return zoomMode == PageViewSettings.ZOOM_MODE_FIT_WIDTH;
    }
    return false;
  }
  
  /**
   * Command parameter "mode".<br>
   * 
   * Sets the zoom action, that is executed by the command.
   * 
   * @param mode the zoom action
   */
  @Parameter
  public void setMode(Mode mode) {
    this.mode = mode;
  }

  /**
   * @return The zoom action, that is executed by the command.
   */
  public Mode getMode() {
    return mode;
  }
  
  /**
   * Command parameter "steps".
   * 
   * Sets the zoom step borders.
   * 
   * @param value
   *          the new step borders for step-wise zoom modes
   */
  @Parameter(optional = true)
  public void setSteps(String value) {
    // value holds alternating "border, step" entries in percent, such as "0,10,100,25". It must
    // not be null. The TreeMap sorts the entries by border, and a repeated border keeps its last
    // step.
    TreeMap<Integer, Integer> checkedSteps = new TreeMap<Integer, Integer>();
    //split each tuple(i.e.: border, step) by anyspace*,anyspace*
    //(group (border,step) tuple)
    String[] separatedTuplesBorderAndStep = value.split("\\s*,\\s*");
    
    //get each border and step two tuples
    String border;
    String step;
    // A trailing border without a step is ignored.
    for (int i = 0; i < separatedTuplesBorderAndStep.length - 1; i = i + 2) {
      border = separatedTuplesBorderAndStep[i];
      step = separatedTuplesBorderAndStep[i + 1];
      
      //check border and step for positive values and store them ordered by border
      try {
        Integer iBorder = Integer.valueOf(border);
        Integer iStep = Integer.valueOf(step);
        // A step of at least 1 keeps the expansion loop below from running forever.
        if (iBorder >= 0 && iStep >= 1) {
          checkedSteps.put(iBorder, iStep);
        } else if (log.isErrorEnabled()) {
          log.error(this.getKey() + " Step \"" + step + "\" or border \"" + border + "\" value is non positive. Ignore this tuple.");
        }
      } catch (NumberFormatException e) {
        if (log.isErrorEnabled()) {
          log.error(this.getKey() + " Step \"" + step + "\" or border \"" + border + "\" value is invalid. Ignore this tuple.");
        }
      }
    }
    
    //Log error if no data will be given
    if (checkedSteps.isEmpty()) {
      log.error("No borders and steps defined for zoom command or invalid. Assuming zoom step value of 10.");
      // Fallback "0,10": a single border at 0 with steps of 10%.
      checkedSteps.put(new Integer(0), new Integer(10));
    }
    
    //set upper step
    this.upperStep = checkedSteps.get(checkedSteps.lastKey());
    
    //expand the borders into the individual zoom steps
    List<Integer> realSteps = new ArrayList<Integer>();
    // Each border's step fills the range up to the next border, and the next border is always
    // added even when it is off-grid. "0,30,100,25" gives 0,30,60,90,100. The last border's step
    // only acts above it, as upperStep.
    Iterator<Integer> treeMapKeys = checkedSteps.keySet().iterator();
    Integer iLowerBorder = treeMapKeys.next();
    realSteps.add(iLowerBorder);

    if (treeMapKeys.hasNext()) {
      Integer iUpperBorder = treeMapKeys.next();
      while (true) {
        int iLowerBorderNextValue = iLowerBorder + checkedSteps.get(iLowerBorder);
        while (iLowerBorderNextValue < iUpperBorder) {
          realSteps.add(iLowerBorderNextValue);
          iLowerBorderNextValue = iLowerBorderNextValue + checkedSteps.get(iLowerBorder);
        }
        realSteps.add(iUpperBorder);
        if (treeMapKeys.hasNext()) {
          iLowerBorder = iUpperBorder;
          iUpperBorder = treeMapKeys.next();
        } else {
          break;
        }
      }
    }
    
    // The result is strictly ascending, which the searches in getNextZoomFactor rely on.
    this.steps = new int[realSteps.size()];
    int i = 0;
    for (int step1 : realSteps) {
      this.steps[i++] = step1;
    }
  }

  /**
   * Returns the zoom step borders.
   * 
   * @return step borders for step-wise zoom modes
   */
  public String getSteps() {
    // Returns the expanded steps, such as "0, 10, 20", not the border and step pairs that were
    // set.
    String s = Arrays.toString(this.steps);
    return s.substring(1, s.length() - 1);
  }
  
  /**
   * Command parameters "absolute".<br>
   * 
   * Sets the absolute zoom level of the PageView
   * 
   * @param value Value of the absolute zoom level
   *
   */
  @Parameter(optional = true)
  public void setAbsolute(String value) {
    
    try {
      Integer iAbsolute = Integer.valueOf(value);
      // Accepts 1 to 10000 percent. "250" becomes a factor of 2.5, and anything rejected falls
      // back to 1.0.
      if (iAbsolute > 0 && iAbsolute <= 10000) {
        this.absolute = iAbsolute / 100.0f;
      } else {
        if (log.isErrorEnabled()) {
          log.error(this.getKey() + " Absolute zoom factor \"" + value + "\" value is a negative value or a as zoom factor too high. Ignore this setting and assume zoom factor 100%.");
        }
        this.absolute = 1.0f;
      }
    } catch (NumberFormatException e) {
      if (log.isErrorEnabled()) {
        log.error(this.getKey() + " Absolute zoom factor \"" + value + "\" value is invalid. Ignore this setting and assume zoom factor 100.");
      }
      this.absolute = 1.0f;
    }
    
  }
}
