package com.belsatro.jadice.document.auth;

import com.belsatro.jadice.document.Intent;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.Permission;

/**
 * <p>
 * Factory for permissions on a {@link PageSegment}.
 * </p>
 * 
 * @see PageSegmentPermissionFactory
 * @see PageSegmentAuthorizer
 */
public abstract class PageSegmentPermission implements Permission<PageSegment> {
  /**
   * An allowing factory for {@link PageSegmentPermission}s
  * 
   */
  public static final PageSegmentPermissionFactory ALLOW = new PageSegmentPermissionFactory(true);
  /**
   * A denying factory for {@link PageSegmentPermission}s
   * 
   */
  public static final PageSegmentPermissionFactory DENY = new PageSegmentPermissionFactory(false);

  /**
   * <p>
   * Accessor to all {@link PageSegmentPermission}s that satisfy a boolean state
   * set at instantiation.
   * </p>
   * 
   */
  public static final class PageSegmentPermissionFactory {

    /**
     * Only the ALLOW and DENY instances above are created.
     */
    PageSegmentPermissionFactory(boolean isAllowed) {
      this.isAllowed = isAllowed;
    }

    /**
     * The field is assigned only in the constructor, so each factory's vote never changes.
     */
    private boolean isAllowed;

    abstract class FactoryPermission extends PageSegmentPermission {
      @Override
      public Vote vote(PageSegment subject, Intent intent) {
        // Every permission from this factory casts the same vote whatever the subject or intent.
        return isAllowed ? Vote.GRANT : Vote.DENY;
      }
    }

    class ExportSelectionPermission extends FactoryPermission {
      @Override
      public boolean pertainsTo(Class<? extends Intent> intentType) {
        // Segment export pertains to ExportSelectionIntent, not ExportIntent, so document-level
        // page export is not covered by this permission.
        return ExportSelectionIntent.class.isAssignableFrom(intentType);
      }
    };

    class OutputPermission extends FactoryPermission {

      @Override
      public boolean pertainsTo(Class<? extends Intent> intentType) {
        return OutputIntent.class.isAssignableFrom(intentType);
      }
    };

    class ModifyOutputPermission extends FactoryPermission {

      @Override
      public boolean pertainsTo(Class<? extends Intent> intentType) {
        return ModifyOutputIntent.class.isAssignableFrom(intentType);
      }
    };

    /**
     * {@link PageSegmentPermission Permission} to export a PageSegment.
     */
    public final PageSegmentPermission export = new ExportSelectionPermission();

    /**
     * {@link PageSegmentPermission Permission} to modify a PageSegment.
     */
    public final PageSegmentPermission modification = new ModifyOutputPermission();

    /**
     * {@link PageSegmentPermission Permission} to output a PageSegment.
     */
    public final PageSegmentPermission output = new OutputPermission();
  }

  /**
   * The package-private constructor keeps subclasses inside this package.
   */
  PageSegmentPermission() {
    // not instantiable
  }

}
