/*
 * Chains several resource loaders and returns the first non-null stream. Loaders are queried in
 * the order they were added, either through the varargs constructor or through addLoader. An
 * exception from one loader is logged and the search moves on to the next one. The copy-on-write
 * list lets loaders be added or removed while lookups run, without disturbing a lookup already in
 * progress.
 */
package com.belsatro.jadice.format.modca.resource;

import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ResourceMultiLoader implements ResourceLoader {

  private final static QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(DefaultResourceLoader.class);

  private final List<ResourceLoader> loaders = new CopyOnWriteArrayList<ResourceLoader>();

  public void addLoader(ResourceLoader resourceLoader) {
    this.loaders.add(resourceLoader);
  }

  @Override
  public InputStream getResourceStream(String resource, Type type) throws IOException {
    InputStream in = null;

    Iterator<ResourceLoader> iterator = this.loaders.iterator();

    // We traverse through the list of resource-loaders, until we found one
    // loader which returns
    // a not null stream-result.
    while (in == null && iterator.hasNext()) {
      ResourceLoader resourceLoader = iterator.next();
      try {
        in = resourceLoader.getResourceStream(resource, type);
      } catch (Exception e) {
        // The exception is logged as a warning and swallowed, so a failing loader cannot block
        // later ones.
        LOG.warn(ModcaLogMessages.RESOURCE_NOT_FOUND, new Object[]{resource, e});
      }
    }

    return in;
  }

  public ResourceMultiLoader() {
    super();
  }

  public ResourceMultiLoader(ResourceLoader... loaders) {
    // Keeps the argument order, which sets lookup priority; duplicates are kept as well.
    this.loaders.addAll(Arrays.asList(loaders));
  }

  public void removeLoader(ResourceLoader resourceLoader) {
    // remove takes out only the first occurrence of a loader that was added twice.
    if (this.loaders.contains(resourceLoader)) {
      this.loaders.remove(resourceLoader);
    }
  }
}
