package com.belsatro.jadice.document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A number of {@link Permission}s which apply the particular subjects.
 * 
 * @param <D>
 *          the types of subjects to which this {@link Permissions} apply.
 */
public class Permissions<D> {

  /**
   * An ArrayList which makes the modCount field accessible via a public method.
   * 
   * @param <E>
   *          the type of elements in this list
   */
  private static class ModCountList<E> extends ArrayList<E> {

    /** Serial version id */
    private static final long serialVersionUID = 1L;

    /**
     * Returns the modification count of this list.
     * <p/>
     * <b>This method is intended for internal use only!</b>
     */
    public int getModCount() {
      // ArrayList raises modCount on structural changes such as add, remove and clear. This
      // accessor lets the owning Permissions notice such edits without keeping its own counter.
      return modCount;
    }
  }

  /**
   * The actual list of permissions
   */
  private final ModCountList<Permission<? super D>> permissions = new ModCountList<Permission<? super D>>();

  /**
   * The modification count during the last access (used to flush the cache)
   */
  private volatile int lastModCount = -1;

  /**
   * A synchronized dynamic list of permissions
   */
  private final List<Permission<? super D>> synchronizedPermissionsList = Collections.synchronizedList(permissions);

  /**
   * A cache of permissions which apply particular {@link Intent}s mapped by the {@link Intent}'s class.
   */
  private final Map<Class<? extends Intent>, List<Permission<? super D>>> permissionCache = new ConcurrentHashMap<Class<? extends Intent>, List<Permission<? super D>>>();

  /**
   * Returns the {@link Permission}s. This list is backed by this instance, i.e. updates of this list reflect in this
   * instance immediately and vice versa.
   * 
   * @return the {@link Permission}s. This list is backed by this instance, i.e. updates of this list reflect in this
   *         instance immediately and vice versa.
   */
  public List<Permission<? super D>> getPermissions() {
    // This is the synchronized wrapper, not the backing list. Under the
    // Collections.synchronizedList contract, a caller iterating it must hold the returned list's
    // monitor.
    return synchronizedPermissionsList;
  }

  /**
   * Returns <code>true</code> if the permission to perform this {@link Intent} is granted on <code>subject</code>.
   * <p>
   * This method uses {@link Permission}s (which all vote with one of {@link Vote}) for determining whether the given
   * {@link Intent} is permitted. The first vote that is not an abstention decides.
   * <p>
   * We can describe this by this truth table:
   * 
   * <pre>
   *    only ABSTAIN  --&gt; GRANT
   *    DENY          --&gt; DENY
   *    GRANT         --&gt; GRANT
   * </pre>
   * 
   * @param subject
   *          the subject of actions guarded by this {@link Permissions}.
   * @param what
   *          the specific action to be permitted.
   * @return <code>true</code> if the permission to perform this {@link Intent} is granted on <code>subject</code>.
   */
  public boolean isPermissionGranted(final D subject, final Intent what) {
    // Permissions are asked in list order, so their position decides which one wins. The first
    // GRANT or DENY ends the loop and later permissions are never consulted.
    for (Permission<? super D> permission : getPermissionsPertainingTo(what)) {
      switch (permission.vote(subject, what)) {
        case GRANT:
          return true;
        case DENY:
          return false;
      }
    }
    // Reached when no permission pertains to the intent's class, or when every pertaining one
    // abstained. Both cases count as granted.
    return true;
  }

  /**
   * Returns all permissions pertaining to the subject's intent class. Usually done via a permission
   * 
   * <pre>
   * &lt; ? super subject's class&gt;
   * </pre>
   * 
   * @param what
   *          the subject's intent
   * @return a list of permissions pertaining to the subject's intent class.
   */
  private List<Permission<? super D>> getPermissionsPertainingTo(final Intent what) {

    // Clear the cache if necessary
    if (lastModCount != permissions.getModCount()) {
      // All cached per-class lists are dropped at once when the modification count differs from
      // lastModCount. This means lists built before a structural edit are not reused.
      permissionCache.clear();
    }

    // Try to get permissions for a specific class from the cache
    final Class<? extends Intent> intentClazz = what.getClass();
    // The cache is keyed by the intent's runtime class. Two intents of the same class share one
    // entry, while a subclass gets its own entry.
    List<Permission<? super D>> pertainingPermissions = permissionCache.get(intentClazz);

    // If there were no permissions cached ...
    if (null == pertainingPermissions) {
      // .. collect them.
      pertainingPermissions = new ArrayList<Permission<? super D>>();

      synchronized (synchronizedPermissionsList) {
        // Iterate over the permissions to find pertaining ones
        for (Permission<? super D> permission : permissions) {
          if (permission.pertainsTo(intentClazz)) {
            pertainingPermissions.add(permission);
          }
        }
      }

      // Two threads may miss the cache together and both build a list. The later put replaces the
      // earlier one, and both hold the same permissions.
      permissionCache.put(intentClazz, pertainingPermissions);
    }

    return pertainingPermissions;
  }

  /**
   * Returns whether all permissions are granted on the given intents.
   * 
   * @param subject
   *          the subject on which to check the intents' permissions.
   * @param what
   *          the specific actions to be permitted.
   * @return <code>true</code> if all of the given intents are granted permission on the subject, <code>false</code>
   *         otherwise.
   */
  public boolean areAllPermissionsGranted(final D subject, final Intent... what) {
    // With no intents given the loop never runs and the result is true. Evaluation stops at the
    // first intent that is not granted.
    for (Intent intent : what) {
      if (!isPermissionGranted(subject, intent)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns whether any permission is granted on the given intents.
   * 
   * @param subject
   *          the subject on which to check the intents' permissions.
   * @param what
   *          the specific actions to be permitted.
   * @return <code>true</code> if any of the given intents is granted permission on the subject, <code>false</code>
   *         otherwise.
   */
  public boolean isAnyPermissionGranted(final D subject, final Intent... what) {
    // With no intents given the result is false. Evaluation stops at the first granted intent.
    for (Intent intent : what) {
      if (isPermissionGranted(subject, intent)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns <code>true</code> if all actions are permitted (i.e. none is denied). This is the case if this
   * {@link Permissions} is initially empty and is still the case.
   * <p>
   * <b>Attension:</b> This is 'reversed behavior': {@link #isPermissionGranted(Object, Intent)} is able to tell whether
   * an intent is allowed. {@link #isGrantAll()} helps to find out whether <b>all</b> intents are allowed.
   * <p>
   * <b>This method should only be used for optimisation purpuses: </b> iff you just want to perform some action which
   * should be permitted on <b>all</b> elements in a {@link UIDocument} and this method returns <code>true</code> you
   * could just do it and omit all kinds of further checks.
   * 
   * @return <code>true</code> if all actions are permitted (i.e. none is denied).
   */
  public boolean isGrantAll() {
    // This looks only at whether any permission is registered, not at how they vote. A list
    // holding only abstaining permissions still yields false.
    return permissions.isEmpty();
  }
}
