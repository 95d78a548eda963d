/*
 * Carries a dialog model change as a PropertyChangeEvent whose source is the model and whose
 * property name is one of the string constants declared here. The constants serve both as event
 * names and as the keys for named registration in DialogModelChangeSupport. That is how the two
 * submit constants route maySubmit and isSubmitting calls to listeners registered under those
 * names. paramString formats the name and both values for logging.
 */
package com.belsatro.jadice.swing.internal.printer.model;

import java.beans.PropertyChangeEvent;

public class DialogModelEvent extends PropertyChangeEvent
{
  private static final long serialVersionUID= 5481947834598887945L;

  /**
   * Names of the two submission events; the change support fires them with null old and new
   * values.
   */
  public static final String PRINTMODEL_MAY_SUBMIT= "MaySubmit";
  public static final String PRINTMODEL_IS_SUBMITTING= "IsSubmitting";

  public static final String PRINTSERVICE= "PrintService";
  public static final String PRINTSERVICE_LOCATION= "PrintService-Location";
  public static final String PRINTSERVICE_STATE= "PrintService-State";
  public static final String PRINTSERVICE_JOBCOUNT= "PrintService-JobCount";

  public static final String COPIES_SUPPORT= "Copies-Supported";
  public static final String COPIES= "Copies";


  public static final String SELECTION_CURRENT= "Selection-Current";
  public static final String SELECTION_ALLPAGES= "Selection-AllPages";
  public static final String SELECTION_CUSTOM= "Selection-Custom";

  public static final String ORIENTATION_LANDSCAPE_SUPPORT= "OrientationLandscapeSupport";
  public static final String ORIENTATION_PORTRAIT_SUPPORT= "OrientationPortraitSupport";
  public static final String ORIENTATION= "Orientation";

  public static final String SIDES_SINGLE_SIDE_SUPPORT= "SingleSideSupport";
  public static final String SIDES_DUPLEX_SUPPORT= "DuplexSideSupport";
  public static final String SIDES_TUMBLE_SUPPORT= "TumbleSideSupport";

  public static final String DESTINATION_SUPPORT= "PrintDestination-Supported";
  public static final String DESTINATION_REQUEST= "PrintDestinationRequest";
  public static final String DESTINATION= "Destination";

  public static final String MEDIA= "PrintMedia";
  /**
   * Named registration must use this string value, since the change support matches listeners by
   * the event name string, not by the constant's name.
   */
  public static final String MEDIA_VALID= "PrintMedia-Problem";

  public static final String SIDES= "Sides";

  public static final String PRINT_ELEMENT_SELECTED_LAYERS= "PrintElement-SelectedLayers";
  public static final String PRINT_ELEMENT_DECORATOR= "PrintElement-PageDecorator";
  public static final String ADJUST_REFERENCE_BASE= "AdjustReferenceBase";
  
  public static final String FIT_ENABLED= "Fit-Enabled";
  public static final String FIT_ENLARGE= "Fit-Enlarge";
  public static final String FIT_SHRINK= "Fit-Shrink";
  public static final String FIT_ROTATE= "Fit-Rotate";
  
  public static final String PRINT_ELEMENT_SEPARATORPAGE_SELECTION= "PrintElement-SeparatorPage-Selection";
  public static final String PRINT_ELEMENT_SEPARATORPAGE_CONTENT= "PrintElement-SeparatorPage-Content";

  /**
   * The model must not be null, because the EventObject superclass rejects a null source with
   * IllegalArgumentException.
   */
  public DialogModelEvent(DialogModel printModel, String propertyName, Object oldValue, Object newValue)
  {
    super( printModel, propertyName, oldValue, newValue);
  }

  /**
   * The cast holds because the only constructor accepts nothing but a DialogModel as source.
   */
  DialogModel getPrintModel()
  {
    return (DialogModel) getSource();
  }

  /**
   * The leading newline starts each logged event on its own line; values appear through their
   * toString, so submission events show "null" for both.
   */
  public String paramString()
  {
    StringBuffer sb= new StringBuffer();
    sb.append( "\nPropertyChangeEvent:");
    sb.append( "\n PropertyName: " + getPropertyName());
    sb.append( "\n Old value: " + getOldValue());
    sb.append( "\n New value: " + getNewValue());
    return sb.toString();
  }

}
