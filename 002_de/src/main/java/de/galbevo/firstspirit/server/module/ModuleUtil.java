package de.galbevo.firstspirit.server.module;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.Public;
import de.galbevo.firstspirit.common.util.ReflectionUtil;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Universal handler for public classes. Gives access to the {@code ServerConnection} that is supplied by one of the
 * methods '{@code getPublicClasses(Connection, Class)}', 'createPublicInstances(Connection, Class)'. Easier to use
 * than calling directly {@code ModuleManager.getPublicClasses(Class)}.
 *
 * @see de.galbevo.firstspirit.access.Public
 * @see ModuleManager#getPublicClasses(Class)
 */
public class ModuleUtil {

  /**
   * Returns the server directory (relative to the server base) holding the module directories of the given type.
   */
  public static String getSubBase(final ModuleManager.DirType dirType) {
    switch (dirType) {
      case CONF:
        return de.galbevo.firstspirit.server.CMSManager.MODULES_CONF_DIR;
      case DATA:
        return de.galbevo.firstspirit.server.CMSManager.MODULES_DATA_DIR;
      case LOG:
        return de.galbevo.firstspirit.server.CMSManager.MODULES_LOG_DIR;
      default:
        throw new IllegalStateException("wrong dir type");
    }
  }

    /**
     * Returns a string that represents the component.
     *
     * @param component Component to convert to a String.
     * @return String representation of the component.
     */
    public static String getComponentIdentifier(final ComponentDescriptor component) {
        // The identifier is the module name, a dot, then the component name, for example
        // "mymodule.mycomponent". Neither part is escaped, so a dot inside a name makes the result
        // ambiguous.
        return component.getModuleName() + '.' + component.getName();
    }

    /**
     * Returns a string that represent the component.
     *
     * @param moduleName Name of the module.
     * @param componentName Name of the appendant component.
     * @return String representation of the component.
     */
    public static String getComponentIdentifier(final String moduleName, final String componentName) {
        // This builds the same format as the descriptor overload, so identifiers from either path
        // compare equal.
        return moduleName + '.' + componentName;
    }

    /**
     * Returns a collection of public classes of the given type.
     *
     * @param conn Connection on which the access on a module manager is performed.
     * @param publicType Base class or interface used to search for the public class.
     * @param <T> Type of the public class.
     * @return Collection of all found public classes that implement the given type.
     * @throws NullPointerException  If specified connection is null.
     */
    public static <T> Collection<Class<? extends T>> getPublicClasses(final Connection conn, final Class<T> publicType) {
        // The cast fails with a ClassCastException for any Connection that is not a
        // ServerConnection. A null connection passes the cast and fails with a
        // NullPointerException on the next line.
        final ServerConnection connection = (ServerConnection) conn;
        final ModuleManager manager = connection.getManager(ModuleManager.class);
        // The collection comes straight from the module manager without a copy.
        return manager.getPublicClasses(publicType);
    }

    /**
     * Creates a collection of new instances of all public classes of the given type.
     *
     * @param conn Connection on which the access on a module manager is performed.
     * @param publicType Base class or interface used to search for the public class.
     * @param <T> Type of the public class.
     * @return Collection of all instances of the found public classes that implement the given type.
     * @throws NullPointerException  If specified connection is null.
     * @see #getPublicClasses(de.galbevo.firstspirit.access.Connection, Class)
     */
    public static <T extends Public> Collection<T> createPublicInstances(final Connection conn,
                                                                         final Class<T> publicType) {
        // This resolves the manager the same way getPublicClasses does; a null connection fails
        // with a NullPointerException here.
        final ServerConnection connection = (ServerConnection) conn;
        final ModuleManager manager = connection.getManager(ModuleManager.class);
        final Collection<T> instances = new ArrayList<>();
        final Collection<Class<? extends T>> publicClasses = manager.getPublicClasses(publicType);
        for (final Class<? extends T> publicClass : publicClasses) {
            // Null class entries are skipped rather than instantiated.
            if (publicClass != null) {
                // newInstance returns null when construction fails; such classes are left out of
                // the result. One failing class does not stop the others from being created.
                final T instance = newInstance(publicClass);
                if (instance != null) {
                    instances.add(instance);
                }
            }
        }
        return instances;
    }

    /**
     * This never throws. Every failure is logged and turned into a null result.
     */
    private static <T> T newInstance(final Class<T> type) {
        try {
            return ReflectionUtil.newInstance(type);
        } catch (InvocationTargetException e) {
            // The target exception is logged so the log shows the constructor's own failure rather
            // than the reflection wrapper.
            Logging.logError("Public class instantiation failed for type=" + type, e.getTargetException(), ModuleUtil.class);
        } catch (Exception e) {
            Logging.logError("Public class instantiation failed for type=" + type, e, ModuleUtil.class);
        }
        return null;
    }

}
