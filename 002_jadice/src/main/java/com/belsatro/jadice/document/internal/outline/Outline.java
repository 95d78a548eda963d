package com.belsatro.jadice.document.internal.outline;

/**
 * The outline is itself the top node of its tree, and adds a type.
 */
public interface Outline extends OutlineNode {
  /** An outline that is embedded in the document */
  public static final String TYPE_EMBEDDED_OUTLINE = "Embedded"; //$NON-NLS-1$

  /** An outline that is generated from a text index document */
  public static final String TYPE_INDEX_OUTLINE = "Index"; //$NON-NLS-1$
  
  public static final String TYPE_CUSTOM_OUTLINE = "Custom";  //$NON-NLS-1$

  
  public String getType();
}
