/*
 * Describes one URL creator by a name, a class loader and a map of string settings, and builds
 * creators and URL factories from those settings. If the settings name a legacy class, that class
 * is instantiated and either returned or wrapped in a PluggableUrlCreator. Otherwise a
 * PluggableUrlCreator is assembled from the configured URL factory, an optional filename factory
 * and the default plugin factory. Classes are loaded through the stored class loader and created
 * with their no-argument constructor. getSpecifications gathers specifications from module
 * components and sorts them by name.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.Property;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 *
 *
 * Implements {@link UrlCreatorSpecification }
 *
 */
public final class UrlCreatorSpecificationImpl implements UrlCreatorSpecification
{
    /**
     * Passed to Logging as the category for each error logged in this class.
     */
    private static final Class<?> LOGGER = UrlCreatorSpecificationImpl.class;

    private final String _name;
    private final ClassLoader _classLoader;
    /**
     * Stored as passed in: from() supplies an immutable single-entry map and the Property
     * constructor a fresh HashMap, while getSettings hands out only a read-only view.
     */
    private final Map<String, String> _settings;
    private final boolean _visible;

    /**
     * Creates a specification for a legacy url creator class.
     *
     * @param classname the legacy url creator class
     * @param classLoader associated class loader
     * @return Appropriate url creator specification
     */
    public static UrlCreatorSpecification from(final String classname, final ClassLoader classLoader)
    {   return new UrlCreatorSpecificationImpl(classname, classLoader, Collections.singletonMap("legacyclass", classname));
    }

    /**
     * Builds the settings map from the configuration's properties through toMap.
     */
    UrlCreatorSpecificationImpl(final String name, final ClassLoader classLoader, Property configuration)
    {   this(name, classLoader, toMap(configuration));
    }

    UrlCreatorSpecificationImpl(final String name, final ClassLoader classLoader, Map<String, String> settings)
    {   _name = name;
        _classLoader = classLoader;
        _settings = settings;
        String visibleValue = _settings.get("visible");
        // The creator is visible unless the value is something other than "1" or "true" in any
        // case. For example, "yes" or "0" make it invisible, unlike asBoolean, where "yes" counts
        // as true.
        _visible = visibleValue == null || "1".equals(visibleValue) || "true".equalsIgnoreCase(visibleValue);
    }

    @Override
    public Map<String, String> getSettings()
    {   return Collections.unmodifiableMap(_settings);
    }

    private static Map<String, String> toMap(final Property configuration)
    {   final Map<String, String> map = new HashMap<String, String>();

        // Each property becomes one entry under its own name. Properties without text are skipped,
        // and a later property with the same name replaces an earlier one.
        for(final Property property : configuration.allProperties())
        {   final String text = property.getText();

            if(text != null)
            {   map.put(property.getName(), text);
            }
        }

        return map;
    }

    @Override
    public String getName()
    {   return _name;
    }

    @Override
    public boolean isVisible()
    {   return _visible;
    }

    @Override
    public String getLegacyClassName()
    {   return _settings.get("legacyclass");
    }

    @Override
    public UrlCreator createUrlCreator()
    {   return createUrlCreator(Collections.<String, String>emptyMap());
    }

    @Override
    public UrlFactory createUrlFactory()
    {
        try
        {
            // The class name is read from the specification's own settings. A missing name and any
            // failure while creating the instance both return null; a failure is logged first.
            final String urlFactoryClassName = _settings.get("urlfactory");
            if (urlFactoryClassName == null) {
                return null;
            }
            return createInstance(UrlFactory.class, urlFactoryClassName);
        }
        catch (Exception e)
        {
            Logging.logError(e.toString(), e, LOGGER);
            return null;
        }
    }

    @Override
    public UrlCreator createUrlCreator(final Map<String, String> parameters)
    {   final Map<String, String> settings;

        // With no parameters, the stored settings are used unchanged and keep the original case of
        // their keys.
        if(parameters.isEmpty())
        {
            settings = _settings;
        }
        else
        {   settings = new HashMap<String, String>();
            // Parameters are copied after the stored settings, so they win on equal keys. Keys are
            // lower-cased in the English locale and null keys are dropped. Example: settings
            // {UrlFactory=a} with parameters {urlfactory=b} give {urlfactory=b}.
            for(final Map<String, String> map : Arrays.asList(_settings, parameters))
            {   for(final Map.Entry<String, String> entry : map.entrySet())
                {   if(entry.getKey() != null)
                    {   settings.put(entry.getKey().toLowerCase(Locale.ENGLISH), entry.getValue());
                    }
                }
            }
        }

        // The legacy class name always comes from the stored settings, so parameters cannot turn
        // the legacy branch on or off.
        final String legacyClassName = getLegacyClassName();
        if (legacyClassName != null)
        {
            final Object creator = createInstance(Object.class, legacyClassName);
            final UrlCreator urlCreator;

            // A creator of the extended interface is used directly, one of the access interface is
            // wrapped by Factory.from, and anything else is rejected.
            if(creator instanceof UrlCreator)
            {   urlCreator = UrlCreator.class.cast(creator);
            }
            else if(creator instanceof de.galbevo.firstspirit.access.UrlCreator)
            {   urlCreator = UrlCreator.Factory.from(de.galbevo.firstspirit.access.UrlCreator.class.cast(creator));
            }
            else
            {   throw new IllegalStateException("Url creator specification '" + getName() + "', illegal value for attribute 'class': " + legacyClassName);
            }

            // A missing useregistry value counts as true, so by default the creator is wrapped.
            // Only a value other than "yes" or "true" returns it bare.
            if(asBoolean(settings.get("useregistry")))
            {   return PluggableUrlCreator.from(urlCreator, settings);
            }
            else
            {   return urlCreator;
            }
        }
        else
        {   final String urlFactoryClassName = settings.get("urlfactory");
            // Without a legacy class, the URL factory class is mandatory. The filename factory
            // falls back to its default, and the plugin URL factory is always the default.
            if (urlFactoryClassName == null)
            {   throw new IllegalStateException("Url creator specification '" + getName() + "', attribute 'UrlFactory' not set");
            }

            final UrlFactory            urlFactory            = createInstance(UrlFactory.class, urlFactoryClassName);
            final String filenameFactoryClassName             = settings.get("filenamefactory");
            FilenameFactory            filenameFactory;
            if (filenameFactoryClassName != null) {
                filenameFactory = createInstance(FilenameFactory.class, filenameFactoryClassName);
            } else {
                filenameFactory = FilenameFactory.DEFAULT_FACTORY;
            }
            final PluginUrlFactory     pluginUrlFactory     = PluginUrlFactory.DEFAULT_FACTORY;

            // The merged settings are handed to the new creator as a read-only view.
            return new PluggableUrlCreator(urlFactory, filenameFactory, pluginUrlFactory, Collections.unmodifiableMap(settings));
        }
    }

    private <T> T createInstance(final Class<T> type, final String classname)
    {
        try
        {
            // Loads the class with the specification's class loader and calls its no-argument
            // constructor. A class of the wrong type fails with ClassCastException from the cast;
            // loading or construction failures become IllegalStateException naming the
            // specification.
            final Class<?> clazz = _classLoader.loadClass(classname);
            return type.cast(clazz.newInstance());
        }
        catch(ClassNotFoundException e)
        {   throw new IllegalStateException("Url creator specification '" + getName() + ", class not found: " + classname);
        }
        catch(InstantiationException e)
        {   throw new IllegalStateException("Url creator specification '" + getName() + ", cannot create instance of " + classname, e);
        }
        catch(IllegalAccessException e)
        {   throw new IllegalStateException("Url creator specification '" + getName() + "', constructor of class " + classname + " not accessible", e);
        }
    }

    /**
     * Null counts as true, as do "yes" and "true" in any case; "1" or "no" count as false.
     */
    private boolean asBoolean(final String value)
    {   return value == null || "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * Returns all registered url creator specifications for the given module manager.
     *
     * @param moduleManager the module manager
     * @return The list of url creator specifications, sorted by name.
     */
    @Deprecated
    public static List<UrlCreatorSpecification> getSpecifications(final ModuleManager moduleManager)
    {   final Collection<ComponentDescriptor> components = moduleManager.getComponents(UrlCreatorSpecification.class);

        final List<UrlCreatorSpecification> result = new ArrayList<UrlCreatorSpecification>(components.size());

        for(final ComponentDescriptor component : components)
        {
            final String moduleName = component.getModuleName();
            final String name       = component.getName();
            final String configuration = component.getConfiguration();

            // Components without configuration are logged and left out. A component whose
            // construction throws a RuntimeException is logged and skipped, so one bad entry does
            // not stop the rest.
            if(configuration == null)
            {
                Logging.logError(moduleName + '.' + name + ": configuration is missing", LOGGER);
            }
            else
            {
                try
                {   final UrlCreatorSpecificationImpl specification = new UrlCreatorSpecificationImpl(name, moduleManager.getClassLoader(moduleName), new Property(configuration));
                    result.add(specification);
                }
                catch(RuntimeException e)
                {
                    Logging.logError(moduleName + '.' + name + ": failed to load - " + e, e, LOGGER);
                }
            }
        }

        // Names are compared with String.compareTo, so upper-case names sort before lower-case
        // ones.
        Collections.sort(result, new Comparator<UrlCreatorSpecification>()
        {
            @Override
            public int compare(final UrlCreatorSpecification urlCreatorSpecification0, final UrlCreatorSpecification urlCreatorSpecification1)
            {
                return urlCreatorSpecification0.getName().compareTo(urlCreatorSpecification1.getName());
            }
        });

        return result;
    }

    @Override
    public String toString()
    {   return super.toString() + '{' + getName() + '}';
    }

    /**
     * Hash code and equality use only the name, so two specifications with the same name but
     * different settings are equal.
     */
    @Override
    public int hashCode()
    {   return _name.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {   return o instanceof UrlCreatorSpecificationImpl && _name.equals(((UrlCreatorSpecificationImpl)o).getName());
    }
}
