package com.belsatro.jadice.annotation.profiles;

import com.belsatro.util.base.collections.ListObserver;
import com.belsatro.util.base.collections.ObservableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Collects the {@link Label labels} of an element, one for each defined
 * {@link Locale}.
 */
@XmlType(name = "labels")
public class Labels {

  @Deprecated
  public Labels() {
    // required for JAXB
  }

  /**
   * Field initializers run before this body, so adding through the observable list also fills the
   * locale index.
   */
  public Labels(final Label... labels) {
    this.labels.addAll(Arrays.asList(labels));
  }

  /**
   * The observer keeps labelsByLocale in step with this list. If two labels share a locale, the
   * later one shadows the earlier, and removing either one drops the key for both.
   */
  private final List<Label> labels = new ObservableList<Label>(new ArrayList<Label>(), new ListObserver<Label>() {

    public void elementAdded(final int index, final Label label) {
      Labels.this.labelsByLocale.put(label.getLocale(), label);
    }

    public void elementRemoved(final int index, final Label label) {
      Labels.this.labelsByLocale.remove(label.getLocale());
    }

    public void elementSet(final int index, final Label oldLabel, final Label newLabel) {
      Labels.this.labelsByLocale.remove(oldLabel.getLocale());
      Labels.this.labelsByLocale.put(newLabel.getLocale(), newLabel);
    }
  });

  private final Map<String, Label> labelsByLocale = new HashMap<String, Label>();

  /** @return the labels, for each locale one */
  @XmlElement(name = "label")
  public List<Label> getLabels() {
    return this.labels;
  }

  /**
   * @param locale the locale to get the label for
   * @param defaultLabel the label to use if there is no label declared for the
   *          specified <code>locale</code> or a general parent locale like the
   *          language.
   * @return the label for the specified locale or the default label if there is
   *         no label declared for this locale.
   */
  public String getLabel(final Locale locale, final String defaultLabel) {
    // most specific lookup
    final String localeLanguage = locale.getLanguage();
    final String localeCountry = locale.getCountry();
    final String localeVariant = locale.getVariant();
    // Tries the most to the least specific key. For de_DE_POSIX that is "de_DE_POSIX", "de_DE",
    // "de", "", then defaultLabel. A null locale throws.
    Label label = null;
    if (localeVariant.length() > 0) {
      label = this.labelsByLocale.get(localeLanguage + "_" + //$NON-NLS-1$
          localeCountry + "_" + localeVariant); //$NON-NLS-1$
      if (null != label) {
        return label.getText();
      }
    }
    if (localeCountry.length() > 0) {
      // most probable matching of the given locale ...
      label = this.labelsByLocale.get(localeLanguage + "_" + localeCountry); //$NON-NLS-1$
      if (null != label) {
        return label.getText();
      }
    }
    if (localeLanguage.length() > 0) {
      // least probable for a matching locale ...
      label = this.labelsByLocale.get(localeLanguage);
      if (null != label) {
        return label.getText();
      }
    }

    // the 'root' locale, aka 'locale independent' locale
    label = this.labelsByLocale.get(""); //$NON-NLS-1$
    if (null != label) {
      return label.getText();
    }

    return defaultLabel;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("Labels["); //$NON-NLS-1$
    for (final Iterator<Label> labelIt = this.labels.iterator(); labelIt.hasNext();) {
      final Label label = labelIt.next();
      sb.append(label.getLocale());
      sb.append("="); //$NON-NLS-1$
      sb.append(label.getText());
      if (labelIt.hasNext()) {
        sb.append(", "); //$NON-NLS-1$
      }
    }
    sb.append("]"); //$NON-NLS-1$
    return sb.toString();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.labels == null) ? 0 : this.labels.hashCode());
    // The map is derived from the list but still goes into the hash and into equals().
    result = prime * result + ((this.labelsByLocale == null) ? 0 : this.labelsByLocale.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Labels other = (Labels)obj;
    if (this.labels == null) {
      if (other.labels != null) {
        return false;
      }
    }
    else if (!this.labels.equals(other.labels)) {
      return false;
    }
    if (this.labelsByLocale == null) {
      if (other.labelsByLocale != null) {
        return false;
      }
    }
    else if (!this.labelsByLocale.equals(other.labelsByLocale)) {
      return false;
    }
    return true;
  }
}
