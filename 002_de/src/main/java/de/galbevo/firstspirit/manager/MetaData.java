/*
 * Serializable, comparable descriptor with a name and a module.
 */
package de.galbevo.firstspirit.manager;

import java.io.Serializable;

public interface MetaData extends Serializable, Comparable<MetaData> {
  String getName();

  String getModule();

  @Override
  int compareTo(MetaData o);

  @Override
  String toString();
}
