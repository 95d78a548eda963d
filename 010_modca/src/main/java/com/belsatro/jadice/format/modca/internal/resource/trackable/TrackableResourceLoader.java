/*
 * Base for resource loaders that carry a mutable description and a parameter list. A name-and-type
 * lookup is turned into a ResourceRequest and handed to the request-based method that each
 * subclass implements.
 */
package com.belsatro.jadice.format.modca.internal.resource.trackable;

import com.belsatro.jadice.format.modca.internal.resource.ResourceRequest;
import com.belsatro.jadice.format.modca.internal.resource.parameter.Parameter;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public abstract class TrackableResourceLoader implements ResourceLoader {
  protected String description = "External";

  public abstract InputStream getResourceStream(ResourceRequest resourceRequest) throws IOException;

  public void setDescription(final String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  /**
   * The default list is Collections.emptyList(), which is immutable, so add on getParameters()
   * throws UnsupportedOperationException unless a subclass assigns its own list.
   */
  protected List<Parameter> parameters = Collections.emptyList();

  public List<Parameter> getParameters() {
    return parameters;
  }

  /**
   * Each call builds a new request, so the loader sequence recorded in it starts empty for every
   * lookup.
   */
  @Override
  public InputStream getResourceStream(final String resourceName, final Type type)
          throws IOException {
    final ResourceRequest request = new ResourceRequest(resourceName, type);
    return getResourceStream(request);
  }
}
