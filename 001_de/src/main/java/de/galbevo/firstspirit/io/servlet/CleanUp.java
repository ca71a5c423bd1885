/*
 * Runs when the servlet context is destroyed and does three things in a fixed order. First it uses
 * reflection to stop a static cleaner thread of the Batik library and to null its static reference
 * queue. Next it deregisters image IO providers whose class loader is the web app's loader or has
 * that loader as an ancestor. Last, and only when the web app's loader also loaded
 * ThreadFactoryProvider, it interrupts pending tasks, shuts down the cached thread factories and
 * the servlet executor, and waits up to about a second for the executor to end.
 */
package de.galbevo.firstspirit.io.servlet;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.ThreadFactoryProvider;
import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ImageIOFactory;
import de.galbevo.common.imaging.ImageIOPlugins;
import de.galbevo.common.util.SuspendableThreadFactory;

import java.lang.ref.ReferenceQueue;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Provides a mechanism, to shutdown FirstSPIRIT threads and deregister image IO readers and writers.
 */
public class CleanUp implements ServletContextListener {
    /**
     * Used twice: as the class to load, and as the declared type of the static field that holds
     * the running cleaner thread.
     */
    static final String BATIK_CLEANER_THREAD_TYPE = "org.apache.batik.util.CleanerThread";
    /**
     * Used as the logging category, and its class loader is the fallback when loading the Batik
     * class.
     */
    private static final Class<?> LOGGER = CleanUp.class;

    @Override
    public void contextInitialized(final ServletContextEvent sce) {
        // nothing to do here ...
    }

    @Override
    public void contextDestroyed(final ServletContextEvent sce) {
        final ServletContext context = sce.getServletContext();

        // The Batik step catches its own runtime and reflective exceptions, so a failure there
        // still lets the image IO and thread steps run.
        shutdownBatikCleaner();
        deregisterImageIO(context);
        shutdownThreads(context);
    }

    private static void shutdownThreads(final ServletContext context) {
        final ClassLoader webAppLoader = context.getClassLoader();
        final ClassLoader singletonLoader = ThreadFactoryProvider.class.getClassLoader();

        // The shared factories and executor are shut down only when this web app's loader is the
        // one that loaded them; under any other loader they are left running.
        if (webAppLoader == singletonLoader) {
            // enforce interrupt to all pending FutureTasks
            SuspendableThreadFactory.forceInterrupt();

            // shutdown cached thread factories
            ThreadFactoryProvider.shutdown();

            // shutdown FS servlet executor service
            FSServlet.EXECUTOR.shutdownNow();

            // wait for termination
            for (int i = 0; i < 10; i++) {
                // Up to 10 rounds of 100 ms, so at most about one second. The loop does not break
                // early, but once the executor has terminated it stops parking, and parkNanos may
                // return sooner than asked.
                if (!FSServlet.EXECUTOR.isTerminated()) {
                    LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(100));
                }
            }

            if (!FSServlet.EXECUTOR.isTerminated()) {
                context.log("failed to terminate executor");
            }
        }
    }

    private static void deregisterImageIO(final ServletContext context) {
        // deregisters image IO factory resources, when class loader matches
        final ClassLoader webAppLoader = context.getClassLoader();

        // The predicate decides, provider by provider, what is removed; null providers and
        // providers from unrelated loaders are kept.
        ImageIOPlugins.deregister(provider -> accept(webAppLoader, provider));
    }

    /**
     * Walks up the parent chain from the provider's loader. For example, a provider loaded by a
     * child loader whose parent is the web app's loader fails the first check, steps to the parent
     * and returns true. A bootstrap-loaded class has a null loader and yields false at once.
     */
    private static boolean accept(final ClassLoader webAppLoader, final Object provider) {
        if (provider == null) {
            return false;
        }

        ClassLoader loader = provider.getClass().getClassLoader();

        while (loader != null) {
            if (webAppLoader.equals(loader)) {
                return true;
            }

            loader = loader.getParent();
        }

        return false;
    }

    private static void shutdownBatikCleaner() {
        try {
            // Resolve Batik cleaner thread type
            final ImageIOFactory factory = FactoryRegistry.getFactory(ImageIOFactory.class);

            final ClassLoader fallback = LOGGER.getClassLoader();
            // If the class cannot be loaded, the catch below only logs at debug level, so a
            // missing Batik library is not treated as an error.
            final Class<?> cleanerClass = factory.loadClass(BATIK_CLEANER_THREAD_TYPE, fallback);

            // Stop cleaner thread
            stopBatikCleanerThread(cleanerClass);

            // Clear reference queue
            clearBatikReferenceQueue(cleanerClass);
        } catch (final RuntimeException | ReflectiveOperationException e) {
            Logging.logDebug("Error accessing Batik cleaner thread - " + e, e, LOGGER);
        }
    }

    /**
     * Matches on the field's type name rather than its field name, checks only fields declared on
     * clazz itself, and returns the first static match or null.
     */
    static Field getFieldByTypeName(final Class<?> clazz, final String typeName) {
        // find static field whose type is named typeName
        for (final Field field : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && typeName.equals(field.getType().getName())) {
                // This is needed so private static fields can be read and written. If access is
                // refused, a RuntimeException is thrown, which the callers catch.
                field.setAccessible(true);
                return field;
            }
        }

        return null;
    }

    private static void stopBatikCleanerThread(final Class<?> cleanerClass) {
        try {
            // find static cleaner thread field
            final Field cleanerField = getFieldByTypeName(cleanerClass, BATIK_CLEANER_THREAD_TYPE);

            if (cleanerField != null) {
                // The field is static, so get takes null. The value is cast to Thread because the
                // field's type is the cleaner thread class.
                final Thread thread = (Thread) cleanerField.get(null);

                if (thread != null) {
                    //noinspection deprecation
                    thread.stop(); // just kill it

                    // Nulls the static field so the class no longer references the stopped thread;
                    // if the field cannot be written, the reflective exception is logged.
                    cleanerField.set(null, null); // reset thread
                }
            }
        } catch (final RuntimeException | ReflectiveOperationException e) {
            Logging.logDebug("Error stopping Batik cleaner thread - " + e, e, LOGGER);
        }
    }

    private static void clearBatikReferenceQueue(final Class<?> cleanerClass) {
        try {
            // find static ReferenceQueue field
            final Field referenceQueue = getFieldByTypeName(cleanerClass, ReferenceQueue.class.getName());

            if (referenceQueue != null) {
                // Only the static reference is nulled; queued references are not drained.
                referenceQueue.set(null, null); // reset reference queue
            }
        } catch (final RuntimeException | ReflectiveOperationException e) {
            Logging.logDebug("Error clearing Batik reference queue - " + e, e, LOGGER);
        }
    }
}
