package com.belsatro.jadice.format.modca.internal.resource;

import com.belsatro.jadice.format.modca.internal.ModcaUtils;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.jadice.format.modca.internal.resource.parameter.Parameter;
import com.belsatro.jadice.format.modca.internal.resource.parameter.ParameterResourceLocation;
import com.belsatro.jadice.format.modca.internal.resource.trackable.TrackableResourceLoader;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.io.InputStream;

public class ReferencedResource {

  private QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(ReferencedResource.class);

  private final ResourceRequest request;
  private final boolean found;

  public ReferencedResource(ResourceRequest r, boolean found) {
    request = r;
    this.found = found;
  }

  public ResourceRequest getRequest() {
    return request;
  }

  public boolean isFound() {
    return found;
  }

  /**
   * found is fixed here from whether the struct was present and is never rechecked.
   */
  public static ReferencedResource create( ResourceObject ro ) {
    return new ReferencedResource( ro.getRequest(), ro.getResource() != null);
  }

  /**
   * Null when not found or when no loader yields a stream; every call builds a fresh request and
   * asks a loader again.
   */
  public InputStream getResource() {
    if (!found) return null;

    // create a new resource request container that contains the individual loader configuration
    ResourceRequest r = ModcaUtils.createResourceRequest(getRequest().getResourceName(), getRequest().getType());

    // retrieve the resource loader configuration
    ResourceLoaderSequence.Entry le = getRequest().getResourceLoaderSequence().getLastEntry();
    // Requires a non-empty loader sequence, since getLastEntry() returns null otherwise.
    Parameter[] parameters = le.getParameters();
    // First try factory-backed location parameters; an IOException is only logged, then the next
    // such parameter or the reflective path below is tried.
    for ( Parameter p : parameters ) {
      if ( p instanceof ParameterResourceLocation ) {
        ParameterResourceLocation resPar = (ParameterResourceLocation) p;
        TrackableResourceLoader resourceLoader = resPar.getFactory().getResourceLoader(resPar.getLocation());
        if ( resourceLoader != null ) {
          try {
           return resourceLoader.getResourceStream(r);
          } catch (IOException e) {
            LOG.error( ModcaLogMessages.ERROR_CREATING_RESOURCE, e, getRequest().getResourceName());
          }
        }
      }
    }

    // late-loading of resource loader class - make a new instance of the ResourceLoader class
    // that has been used to find the requested resource and initialize all Parameter entries.
    // Then let the ResourceLoader find the ReferencedResource by resource name.

    // get the loader class name...
    String loaderClassName = getRequest().getResourceLoaderSequence().getLastEntry().getClassName();
    // Fallback: re-create the loader by class name, which needs an accessible no-arg constructor;
    // a class that is not a TrackableResourceLoader gives null.
    try {
      // create an instance of the loader class
      Class<?> loaderClass = Class.forName(loaderClassName);
      Object instance = loaderClass.newInstance();
      if ( ! (instance instanceof TrackableResourceLoader)) return null;
      TrackableResourceLoader resourceLoader = (TrackableResourceLoader) instance;

      // restore the original loader parameters
      for ( Parameter p : parameters ) {
        // Appended to whatever parameters the new instance already holds.
        resourceLoader.getParameters().add(p);
      }

      // finally get the resource content stream.
      return resourceLoader.getResourceStream(r);

    } catch (ClassNotFoundException ex) {
      LOG.error( ModcaLogMessages.ERROR_CREATING_RESOURCE, ex, getRequest().getResourceName());
    } catch (InstantiationException ex) {
      LOG.error( ModcaLogMessages.ERROR_CREATING_RESOURCE, ex, getRequest().getResourceName());
    } catch (IllegalAccessException ex) {
      LOG.error( ModcaLogMessages.ERROR_CREATING_RESOURCE, ex, getRequest().getResourceName());
    } catch (IOException e) {
      LOG.error( ModcaLogMessages.ERROR_CREATING_RESOURCE, e, getRequest().getResourceName());
    }

    return null;
  }

}
