/*
 * Stores a StructRoot in a PropertiesProvider's properties under one fixed key and reads it back.
 * attach rejects a null root, and getStructRoot returns null when the key is absent or holds an
 * object of another type.
 */
package com.belsatro.jadice.document.internal.model.ls;

import com.belsatro.jadice.document.internal.model.ls.tree.StructRoot;
import com.belsatro.jadice.document.util.PropertiesProvider;
import com.belsatro.util.base.Objects;

public final class LogicalStructs {

  /**
   * Properties key.
   * 
   * @see PropertiesProvider#getProperties()
   */
  public static final String PROPERTIES_KEY = "LOGICAL_STRUCT_INTERNAL";

  private LogicalStructs() {

  }

  public static void attach(PropertiesProvider target, StructRoot structRoot) {
    Objects.assertNotNull("structRoot", structRoot);
    target.getProperties()
          .put(LogicalStructs.PROPERTIES_KEY, structRoot);
  }

  public static StructRoot getStructRoot(PropertiesProvider source) {
    Object obj = source.getProperties()
                       .get(PROPERTIES_KEY);

    if (obj instanceof StructRoot) {
      return ((StructRoot)obj);
    }

    return null;
  }
}
