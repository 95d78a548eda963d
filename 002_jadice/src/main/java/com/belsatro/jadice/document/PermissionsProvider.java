package com.belsatro.jadice.document;

/**
 * An object which provides a {@link Permissions} for a given subject type.
 * 
 * @param <D>
 *          the type of subject on which the {@link Permission}s this permission provider provides apply.
 */
public interface PermissionsProvider<D> {

  /**
   * Returns the {@link Permissions} provided by this provider.
   * 
   * @return the {@link Permissions} provided by this provider.
   */
  public Permissions<D> getPermissions();
}
