package de.galbevo.firstspirit.server.script;

/**
 * Provide a hook for class resolution for script engines which use direct class names or their own classes in the script
 */
public interface ClassResolver {
  /**
   * Resolves the class with the given name. If no matching class can be found, <code>null</code> is expected as the return value.
   * <p><b>Note:</b> Even on success, the result should never be directly used, but only indirectly via {@link Class#newInstance()}
   *
   * @param name      name of the class, must not be {@code null}.
   * @param baseClass class which is used to validate the resolved class
   * @return a {@link Class} subclass extending {@code T}, or {@code null} if no class could be resolved
   */
  <T> Class<? extends T> resolveClass(String name, Class<T> baseClass);
}
