/*
 * Chains loaders and returns the first non-null stream, asking them in insertion order. An
 * exception from one loader is logged and treated as a miss, so the search continues with the next
 * one.
 */
package com.belsatro.jadice.format.modca.internal.resource.trackable;

import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.jadice.format.modca.internal.resource.ResourceRequest;
import com.belsatro.jadice.format.modca.internal.resource.parameter.Parameter;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackableResourceMultiLoader extends TrackableResourceLoader {

  private static final QualifiedLogger LOG = LoggerFactory
          .getQualifiedLogger(TrackableResourceMultiLoader.class);

  /**
   * Iteration works on a snapshot of this CopyOnWriteArrayList, so adding or removing loaders
   * during a lookup does not disturb it.
   */
  protected final List<TrackableResourceLoader> loaders = new CopyOnWriteArrayList<TrackableResourceLoader>();

  public void addLoader(final TrackableResourceLoader loader) {
    loaders.add(loader);
  }

  public void removeLoader(final TrackableResourceLoader loader) {
    if (loaders.contains(loader)) {
      loaders.remove(loader);
    }
  }

  @Override
  public InputStream getResourceStream(final ResourceRequest resourceRequest) throws IOException {
    InputStream in = null;
    final Iterator<TrackableResourceLoader> it = loaders.iterator();
    while (in == null && it.hasNext()) {
      final TrackableResourceLoader loader = it.next();
      try {
        in = loader.getResourceStream(resourceRequest);
      } catch (Exception e) {
        LOG.warn(ModcaLogMessages.RESOURCE_NOT_FOUND, new Object[]{resourceRequest.getResourceName(), e});
      }
    }
    return in;
  }

  public TrackableResourceMultiLoader() {
    super();
    description = "External resource multi loader";
  }

  /**
   * This constructor does not set the multi loader description, so the inherited "External"
   * remains.
   */
  public TrackableResourceMultiLoader(final TrackableResourceLoader... loaders) {
    this.loaders.addAll(Arrays.asList(loaders));
  }

  /**
   * Returns the inherited list, which is empty unless assigned. The parameters of the chained
   * loaders are not merged into it.
   */
  @Override
  public List<Parameter> getParameters() {
    return super.getParameters();
  }
}
