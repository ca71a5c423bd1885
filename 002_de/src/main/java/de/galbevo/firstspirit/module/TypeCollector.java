package de.galbevo.firstspirit.module;

import java.util.List;

/**
 * Interface to discover all class and interface names referenced by a Java class.
 *
 */
public interface TypeCollector
{
  /**
   * Collects all types immediately referenced from a class's type definition, such
   * as extending classes and implemented interfaces.
   *
   * @param className className without leading or trailing slash and without '.class' suffix
   * @return list of collected types
   */
  List<String> collect(String className);
}
