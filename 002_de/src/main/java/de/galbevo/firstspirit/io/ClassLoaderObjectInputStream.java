package de.galbevo.firstspirit.io;

import de.galbevo.common.util.Objects;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An ObjectInputStream which knows how to load classes with a given class loader.
 */
public class ClassLoaderObjectInputStream extends ObjectInputStream {

	/**
	 * Fallback loader for classes the default resolution cannot find. It can be swapped with
	 * setClassLoader.
	 */
	private ClassLoader _classLoader;

	/**
	 * Constructs an ObjectInputStream which loads classes with the given class loader.
	 *
	 * @param classLoader the class loader to use
	 * @param in the input stream to use
	 */
	public ClassLoaderObjectInputStream(final ClassLoader classLoader, final InputStream in) throws IOException {
		super(in);
		_classLoader = classLoader;
	}
	
	@Override
	protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		// Default resolution is tried first. The configured loader is used only after a
		// ClassNotFoundException or NoClassDefFoundError.
		try {
			return super.resolveClass(desc);
		} catch (final NoClassDefFoundError e) {
			return Objects.classForName(desc.getName(), false, _classLoader);
		} catch (final ClassNotFoundException e) {
			return Objects.classForName(desc.getName(), false, _classLoader);
		}
	}

	/**
	 * Returns the class loader used to resolve classes.
	 *
	 * @return the class loader of this {@link ClassLoaderObjectInputStream}
	 */
	public ClassLoader getClassLoader() {
		return _classLoader;
	}

	public void setClassLoader(final ClassLoader cl) {
		_classLoader = cl;
	}
}
