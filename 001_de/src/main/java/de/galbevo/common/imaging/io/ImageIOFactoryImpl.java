/*
 * Creates image I/O service provider objects by class name. The class is loaded through this
 * class's own loader first and the caller's fallback loader second, and then its public
 * no-argument constructor is called.
 */
package de.galbevo.common.imaging.io;

import de.galbevo.common.imaging.ImageIOFactory;

/**
 * Internal implementation of the {@link ImageIOFactory}.
 */
public class ImageIOFactoryImpl implements ImageIOFactory {

    private final static ClassLoader LOADER = ImageIOFactoryImpl.class.getClassLoader();

    @Override
    public Object newServiceInstance(final String providerClassName, final ClassLoader fallback) throws ReflectiveOperationException {
        final Class<?> clazz = loadClass(providerClassName, fallback);
        // A class without a public no-argument constructor fails here with NoSuchMethodException,
        // which is a ReflectiveOperationException the caller must handle.
        return clazz.getConstructor().newInstance();
    }

	@Override
	public Class<?> loadClass(final String providerClassName, final ClassLoader fallback) throws ClassNotFoundException {
		try {
			return LOADER.loadClass(providerClassName);
		} catch (ClassNotFoundException e) {
			if (fallback != null) {
				return fallback.loadClass(providerClassName);
			}
			throw e;
		}
	}
}
