package com.belsatro.jadice.document.internal.marshalling;

import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.internal.Qualification;
import com.belsatro.jadice.document.internal.plugins.AbstractRegistryBase;
import com.belsatro.jadice.document.internal.plugins.JadicePluginRegistry;
import com.belsatro.jadice.document.internal.plugins.RegistryInitializationPolicy;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.belsatro.jadice.document.internal.plugins.ServiceRegistry;

/**
 * Registry for {@link PageSegmentMarshaller}s.
 */
public final class PageSegmentMarshallerRegistry extends AbstractRegistryBase {
  private static final Logger LOGGER = LoggerFactory.getLogger(PageSegmentMarshallerRegistry.class);
  private List<PageSegmentMarshaller> marshallers;

  public PageSegmentMarshallerRegistry() {
  }

  private PageSegmentMarshallerRegistry(ServiceRegistry reg) {
    this.reg = reg;
  }

  /**
   * Determines the best suited marshaller given a {@link PageSegment}.
   * 
   * @param segment
   *          The {@link PageSegment} to marshall.
   * @param controls
   *          The {@link MarshallingControls} to pass to the {@link PageSegmentMarshaller}.
   * @return The best suited marshaller given a {@link PageSegment}, or <code>null</code> if none qualifies.
   */
  public PageSegmentMarshaller findMarshaller(PageSegment segment, MarshallingControls controls) {
    Qualification ret = Qualification.NONE;
    PageSegmentMarshaller retMarshaller = null;

    // Built on the first call and kept for the lifetime of this registry instance.
    if (null == marshallers) {
      marshallers = new ArrayList<PageSegmentMarshaller>();

      for (Iterator<PageSegmentMarshaller> iterator = getServiceProviders(PageSegmentMarshaller.class); iterator
          .hasNext();) {
        PageSegmentMarshaller msp = iterator.next();
        try {
          // Create instances, because ServiceProvider uses singleton,
          // but we need one instance per service container.
          marshallers.add(msp.getClass().newInstance());
        } catch (Exception e) {
          LOGGER.warn("Can't use " + msp.getClass().getName() + " as a PageSegmentMarshaller: default instantiation failed", e);
        }
      }
    }

    for (PageSegmentMarshaller marshaller : marshallers) {
      // The cached instances are shared between calls, so these controls replace any set by an
      // earlier call.
      marshaller.setMarshallingControls(controls);
      
      Qualification q = marshaller.getQualification(segment);
      // Only a strictly higher qualification wins. On a tie the earlier marshaller is kept, and
      // NONE is never selected.
      if (0 < q.compareTo(ret)) {
        ret = q;
        retMarshaller = marshaller;
      }
    }

    return retMarshaller;
  }
  
  /**
   * Creates a new {@link PageSegmentMarshallerRegistry}.
   * 
   * @return a new {@link PageSegmentMarshallerRegistry}.
   */
  public static PageSegmentMarshallerRegistry create() {
    // Clones the global registry, so each caller gets its own marshaller instances while sharing
    // one ServiceRegistry.
    return (PageSegmentMarshallerRegistry) JadicePluginRegistry.getRegistry(PageSegmentMarshallerRegistry.class).clone();
  }

  @Override
  protected Object clone() {
    // Shares reg but not the marshallers list. The clone builds its own list on first use.
    return new PageSegmentMarshallerRegistry(reg);
  }

  @Override
  protected RegistryInitializationPolicy getInitalizationPolicy() {
    return RegistryInitializationPolicy.FIRST_DIRECT_ACCESS;
  }

  @Override
  protected void initialize() {
    List<Class<?>> categories = Collections.<Class<?>> singletonList(PageSegmentMarshaller.class);

    // The registry is limited to the PageSegmentMarshaller category.
    reg = new ServiceRegistry(categories.iterator());
    
    registerProviders(categories);
  }
}
