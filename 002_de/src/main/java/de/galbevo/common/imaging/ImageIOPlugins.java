/*
 * Registers a fixed set of ImageIO service providers, named by class name, into the default
 * IIORegistry, and can later remove them again. register gets an ImageIOFactory from
 * FactoryRegistry, builds each provider through it with this class's loader as fallback, and logs
 * and skips any provider that cannot be created or registered. deregister scans every registry
 * category for providers whose class name is in the set and that pass the optional filter, and
 * removes them only after the scan. A static flag set by register makes deregister return at once
 * if register has not run.
 */
package de.galbevo.common.imaging;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.base.Logging;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ServiceRegistry;

/**
 * A helper class to register ImageIO plugins.
 * The services are defined in a collection {@link #SERVICES} and instantiated through the {@link ImageIOFactory}.
 *
 * @see ImageIOFactory
 */
public class ImageIOPlugins {

   /**
    * Serves both as the logging source and, through its class loader, as the fallback loader
    * handed to the factory.
    */
   private static final Class<?> LOGGER = ImageIOPlugins.class;

   private static final Collection<String> SERVICES;
   static {
        // A TreeSet sorts the names, so providers are registered in alphabetical order rather than
        // in the order added here, and duplicates collapse.
        final Set<String> services = new TreeSet<>();
        services.add("com.github.jaiimageio.impl.stream.ChannelImageInputStreamSpi");
        services.add("com.github.jaiimageio.impl.stream.ChannelImageOutputStreamSpi");
        services.add("com.github.jaiimageio.impl.plugins.wbmp.WBMPImageReaderSpi");
        services.add("com.github.jaiimageio.impl.plugins.bmp.BMPImageReaderSpi");
        services.add("com.github.jaiimageio.impl.plugins.pcx.PCXImageReaderSpi");
        services.add("com.github.jaiimageio.impl.plugins.pnm.PNMImageReaderSpi");
        services.add("com.github.jaiimageio.impl.plugins.raw.RawImageReaderSpi");
        services.add("com.github.jaiimageio.impl.plugins.tiff.TIFFImageReaderSpi");
        services.add("com.github.jaiimageio.impl.plugins.wbmp.WBMPImageWriterSpi");
        services.add("com.github.jaiimageio.impl.plugins.bmp.BMPImageWriterSpi");
        services.add("com.github.jaiimageio.impl.plugins.gif.GIFImageWriterSpi");
        services.add("com.github.jaiimageio.impl.plugins.pcx.PCXImageWriterSpi");
        services.add("com.github.jaiimageio.impl.plugins.pnm.PNMImageWriterSpi");
        services.add("com.github.jaiimageio.impl.plugins.raw.RawImageWriterSpi");
        services.add("com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriterSpi");
        services.add("com.luciad.imageio.webp.WebPImageReaderSpi");
        services.add("com.luciad.imageio.webp.WebPImageWriterSpi");
        services.add("com.twelvemonkeys.imageio.plugins.svg.SVGImageReaderSpi");
        services.add("com.twelvemonkeys.imageio.plugins.wmf.WMFImageReaderSpi");
        SERVICES = Collections.unmodifiableSet(services);
   }

   /** Currently only used to optimize {@link #deregister(ServiceRegistry.Filter)} calls. */
   private static boolean _registryInitialized;

    /**
     * Registers the ImageIO plugins, using the class loader of this class as fallback.
     */
    public static void register ()
    {
        final ImageIOFactory factory = FactoryRegistry.getFactory(ImageIOFactory.class);
        final ClassLoader fallback = LOGGER.getClassLoader();
        final IIORegistry registry = IIORegistry.getDefaultInstance();
        // Set before the loop, so deregister still scans even if every provider later fails to
        // register.
        _registryInitialized = true;

        for (String service : SERVICES)
        {
            try
            {
                // A class that cannot be found or instantiated ends up in the catch below, so one
                // bad entry does not stop the remaining registrations.
                final Object instance = factory.newServiceInstance(service, fallback);
                registry.registerServiceProvider(instance);
            }
            catch (RuntimeException | ReflectiveOperationException e)
            {
                Logging.logWarning("Unable to register '" + service + "' - " + e, LOGGER);
            }
        }
    }

    /**
     * Deregisters the plugins listed in {@link #SERVICES} for which the filter returns {@code true}
     * (all of them, if the filter is {@code null}).
     *
     * @param filter The filter.
     */
    public static void deregister (final ServiceRegistry.Filter filter)
    {
        if (!_registryInitialized) return;

        final IIORegistry registry = IIORegistry.getDefaultInstance();
        final Iterator<Class<?>> categories = registry.getCategories();

        // Collecting first leaves the registry unchanged while its iterators are in use, and a
        // provider found under several categories is kept only once.
        final Set<Object> toRemove = new HashSet<>();

        while (categories.hasNext())
        {
            // Only providers whose exact runtime class name is listed match; with a null filter
            // every listed provider matches, and false asks for no ordering.
            final Iterator<?> providers = registry.getServiceProviders(
                categories.next(),
                provider -> SERVICES.contains(provider.getClass().getName()) && (filter == null || filter.filter(provider)),
                false);

            while (providers.hasNext())
            {
                toRemove.add(providers.next());
            }
        }
        toRemove.forEach(registry::deregisterServiceProvider);
    }
}
