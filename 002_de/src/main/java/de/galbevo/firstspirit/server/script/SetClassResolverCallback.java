package de.galbevo.firstspirit.server.script;

/**
 * Engines implementing this get the registry's class resolver on each lookup; it is never null.
 */
public interface SetClassResolverCallback {

  /**
   * Sets the current class resolver.
   *
   * @param classResolver the new class resolver
   */
  void setClassResolver(ClassResolver classResolver);
}
