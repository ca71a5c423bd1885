package de.galbevo.firstspirit.access.store;

/**
 * This filter can be used to filter store elements based on a {@link de.galbevo.firstspirit.store.access.PermissionTypes permission type}.
 */
public class TypedPermissionFilter<T extends StoreElement> extends de.galbevo.common.TypedFilter<T> {
  private static final long serialVersionUID = 0x00000000L;

  private final int _permission;

  /**
   * Instantiates a new typed permission filter.
   *
   * @param type the type class
   * @param permission the permission to check
   */
  public TypedPermissionFilter(final Class<T> type, final int permission) {
    super(type);
    _permission = permission;
  }

  /**
   * Creates a new filter for a specific type and a {@link de.galbevo.firstspirit.store.access.PermissionTypes permission}.
   *
   * @param <T> the type generic of the {@link #TypedPermissionFilter(Class, int) TypedPermissionFilter}
   * @param type the type
   * @param permission the permission
   * @return the instantiated TypedPermissionFilter
   */
  public static <T extends StoreElement> TypedPermissionFilter<T> create(final Class<T> type, final int permission) {
    return new TypedPermissionFilter<>(type, permission);
  }

  @Override
  public boolean accept(final T element) {
    // Null is rejected. Elements without permission support always pass, and only supporting
    // elements are checked against the stored permission.
    return element != null && (!element.isPermissionSupported() || element.getPermission().isAllowed(_permission));
  }
}
