package de.galbevo.common.classloader;

/**
 * Class loader holding no classes of its own; as parent it leaves only the bootstrap classes (java.*).
 */
class NullClassLoader extends ClassLoader {

  NullClassLoader() {
    // A null parent means the bootstrap loader; having no classes of its own, this loader resolves
    // only bootstrap classes.
    super(null);
  }
}
