/*
 * Collects the reports a schema validator passes to it as a SAX ErrorHandler: errors and fatal
 * errors go into one list, warnings into another. None of its methods throw, so the handler never
 * stops a validation itself.
 */
package com.belsatro.jadice.document.internal.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * The errors and warnings a schema validation of metadata reported.
 */
public class ValidationResult implements ErrorHandler {
  /**
   * Holds errors in report order. isValid looks only at this list, so a run with only warnings
   * counts as valid.
   */
  private final List<SAXParseException> errors = new ArrayList<SAXParseException>();
  private final List<SAXParseException> warnings = new ArrayList<SAXParseException>();

  public void warning(final SAXParseException exception) {
    warnings.add(exception);
  }

  public void error(final SAXParseException exception) {
    errors.add(exception);
  }

  public void fatalError(final SAXParseException exception) {
    errors.add(exception);
  }

  /**
   * @return whether there were no errors
   */
  public boolean isValid() {
    return errors.isEmpty();
  }

  public List<SAXParseException> getErrors() {
    return Collections.unmodifiableList(errors);
  }

  public List<SAXParseException> getWarnings() {
    return Collections.unmodifiableList(warnings);
  }
}
