package com.belsatro.jadice.format.ps.internal.cmap;

import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.resource.AbstractCategory;
import com.belsatro.jadice.format.ps.internal.resource.IResourceLoader;

/**
 * The cmap resource category. It uses a cmap resource loader unless another
 * loader has been set.
 */
public class CMapCategory extends AbstractCategory
{

  @Override
  public boolean isValidResourceType(PSObject value)
  {
    // Only CMap objects are accepted as resources of this category.
    return value != null && value instanceof CMap;
  }


  @Override
  public IResourceLoader getResourceLoader()
  {
    // A loader that was set earlier is kept. Otherwise a CMapResourceLoader is created on first
    // use and stored, so later calls return the same instance.
    IResourceLoader loader = super.getResourceLoader();
    if (loader == null)
    {
      loader = new CMapResourceLoader();
      setResourceLoader(loader);
    }
    return loader;
  }
}
