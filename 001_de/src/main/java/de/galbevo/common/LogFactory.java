/*
 * Overrides commons-logging's logger creation so each Log it returns is a Log4JLogger. The class
 * is loaded reflectively through the registered GenericClassFactory with this class's loader, and
 * any failure is rethrown as IllegalStateException.
 */
package de.galbevo.common;

import java.lang.reflect.Constructor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogConfigurationException;
import org.apache.commons.logging.impl.LogFactoryImpl;

/**
 * A {@link org.apache.commons.logging.LogFactory} implementation creating Log4J loggers.
 */
public class LogFactory extends LogFactoryImpl {
    private static final String LOG_CLASS_NAME = "org.apache.commons.logging.impl.Log4JLogger";

    protected Log newInstance(String name) throws LogConfigurationException {
        try {
            GenericClassFactory classFactory = FactoryRegistry.getFactory(GenericClassFactory.class);

            Class<?> clazz = classFactory.loadClass(LOG_CLASS_NAME, LogFactory.class.getClassLoader());
            // Needs the constructor taking the logger name as a String; if it is absent, the catch
            // below reports that.
            Constructor<?> constructor = clazz.getConstructor(String.class);
            return (Log) constructor.newInstance(name);
        }
        catch (Throwable e) {
            throw new IllegalStateException("Unable to load Log4JLogger - " + e, e);
        }
    }
}
