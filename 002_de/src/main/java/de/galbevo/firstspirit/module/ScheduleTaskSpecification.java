/*
 * Describes one schedule task from a module descriptor: its name, its description, a signature
 * built from module and task name, and the class names of its application and optional form
 * factory. Both classes are instantiated through the given class loader on first request and then
 * cached. The nested Configuration reads the class names from the descriptor Property, also
 * lazily. Any problem loading, instantiating or casting a class is reported as an
 * IllegalStateException naming the task and the kind of class that failed.
 */
package de.galbevo.firstspirit.module;

import de.galbevo.common.util.Objects;
import de.galbevo.common.xml.Property;
import de.galbevo.firstspirit.common.text.Classname;
import de.galbevo.firstspirit.scheduling.ScheduleTaskApplication;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Specification of a schedule task's initial forms in a module descriptor.
 *
 * @see de.galbevo.firstspirit.scheduling.ScheduleTask
 */
public class ScheduleTaskSpecification {

    private final String _name;

    private final String _signature;

    private final String _description;

    private final ClassLoader _classLoader;

    private final Configuration _configuration;

    private ScheduleTaskApplication<?> _application;

    private AtomicReference<Object> _formFactory;

    public ScheduleTaskSpecification(final String moduleName, String name, String description,
        final ClassLoader classLoader, final Property configuration) {
        _name = name;
        _description = description;
        _classLoader = classLoader;
        // The signature joins module and task name with "::"; for example, module "mod" and task
        // "cleanup" give "mod::cleanup".
        _signature = moduleName + "::" + name;
        _configuration = new Configuration(configuration);
    }

    /**
     * Returns the signature of the schedule task.
     *
     * @return The signature of the schedule task.
     */
    public String getSignature() {
        return _signature;
    }

    /**
     * Returns the name of the schedule task as given in the module descriptor.
     *
     * @return The name of the schedule task.
     */
    public String getName() {
        return _name;
    }

    /**
     * Returns the description of the schedule task as given in the module descriptor.
     *
     * @return The description of the schedule task as given in the module descriptor.
     */
    public String getDescription() {
        return _description;
    }

    /**
     * Returns the application.
     *
     * @return The application.
     */
    public ScheduleTaskApplication<?> getApplication() throws IllegalStateException {
        // The application is required: a missing application entry throws on every call, while a
        // successful instance is kept for later calls.
        if (_application == null) {
            final Classname classname = _configuration.getApplicationType();
            if (classname == null) {
                throw new IllegalStateException("Schedule task '" + _name + "' must define an application.");
            }
            _application = createInstance(classname.intern(), ScheduleTaskApplication.class, Configuration.APPLICATION);
        }

        return _application;
    }

    /**
     * Returns the form factory.
     *
     * @return The form factory.
     */
    public <F> F getFormFactory(final Class<F> type) throws IllegalStateException {
        // The AtomicReference is created before the lookup, so an absent form factory is
        // remembered as null and the descriptor is not read again. The instance is created with
        // the type of the first call; later calls only cast the cached object to the type they
        // pass, and an absent factory yields null.
        if (_formFactory == null) {
            _formFactory = new AtomicReference<Object>();

            final Classname classname = _configuration.getFormFactoryType();
            if (classname != null) {
                _formFactory.set(createInstance(classname.intern(), type, "form factory"));
            }
        }

        return type.cast(_formFactory.get());
    }

    /**
     * Loads the class with the specification's class loader and instantiates it through its
     * no-argument constructor. Each failure becomes an IllegalStateException. A class that is not
     * of the requested type is reported as inappropriate, without the ClassCastException attached
     * as the cause.
     */
    private <T> T createInstance(final String classname, final Class<T> type, final String typeDescription) {
        try {
            final Class<?> clazz = Objects.classForName(classname, true, _classLoader);
            return type.cast(clazz.newInstance());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The type given for the '" + typeDescription
                + "' type of the schedule task named '" + _name + "' is not available.", e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Invalid '" + typeDescription
                + "' type for the schedule task '" + _name + "'.", e);
        } catch (InstantiationException e) {
            throw new IllegalStateException("Invalid '" + typeDescription
                + "' type for the schedule task '" + _name + "'.", e);
        } catch (ClassCastException e) {
            throw new IllegalStateException("The type given for the '" + typeDescription
                + "' of the schedule task '" + _name + "' is inappropriate.");
        }
    }

    /**
     * Reads the application and form children of the schedule task's configuration Property.
     */
    public static class Configuration {

        public static final String APPLICATION = "application";

        public static final String FORM = "form";

        private final Property _configuration;

        private Classname _applicationType;

        private Classname _formFactoryType;

        public Configuration(final Property configuration) {
            _configuration = configuration;
        }

        /**
         * The result is cached only once it is non-null, so a missing entry is looked up again on
         * each call; the form factory type works the same way.
         */
        public Classname getApplicationType() {
            if (_applicationType == null) {
                _applicationType = loadType(APPLICATION);
            }

            return _applicationType;
        }

        public Classname getFormFactoryType() {
            if (_formFactoryType == null) {
                _formFactoryType = loadType(FORM);
            }

            return _formFactoryType;
        }

        /**
         * Returns null when the key has no child; otherwise returns the child's text as a
         * Classname.
         */
        private Classname loadType(String key) {
            final Property property = _configuration.getProperty(key);
            return property != null ? Classname.valueOf(property.getText()) : null;
        }
    }

}
