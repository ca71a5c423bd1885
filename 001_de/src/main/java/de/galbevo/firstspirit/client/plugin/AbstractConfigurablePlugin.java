package de.galbevo.firstspirit.client.plugin;

import de.galbevo.common.xml.Property;
import de.galbevo.firstspirit.access.BaseContext;

/**
 * Abstract base class for plugins that expose a setup string as plugin configuration parameter called {@code plugin}.
 * <p/>
 * <p>Classes that are a direct or indirect sub class of <code>AbstractConfigurablePlugin</code> have a
 * setup string available as configuration parameter.</p>
 * <p/>
 * <p>This class
 * extracts the class of the actual plugin, tries to load it via the class loader of current class,
 * instantiates it and implements the {@link Plugin Plugin} interface using the delegate plugin.</p>
 *
 * @param <T> type of the configurable plugin.
 */
public abstract class AbstractConfigurablePlugin<T extends Plugin> implements Plugin, Configurable {

  private final Class<T> _pluginType;
  private String _name;
  private Property _configuration;
  private T _delegate;
  private BaseContext _context;

  /**
   * Creates a new {@link AbstractConfigurablePlugin AbstractConfigurablePlugin}.
   *
   * @param pluginType type of the configurable plugin.
   */
  protected AbstractConfigurablePlugin(final Class<T> pluginType) {
    _pluginType = pluginType;
  }

  /**
   * Provides access to configuration data for this plug-in.
   *
   * @param name          the name of the instance.
   * @param configuration the configuration of the instance.
   */
  public void configure(final String name, final Property configuration) {
    _name = name;
    _configuration = configuration;
  }

  /**
   * Returns the type of our delegate.
   *
   * @return the type of the delegate.
   */
  public final Class<? extends T> getDelegateType() {
    //noinspection unchecked
    return (Class<? extends T>) getDelegate().getClass();
  }

  /**
   * Returns the actual plugin.
   *
   * @return plugin.
   */
  protected final T getDelegate() {
    // The delegate is created on first use and cached, so later calls return the same instance
    // even if configure runs again.
    if (_delegate == null) {
      // getProperty reads _configuration, so configure must have run before the first call or this
      // throws NullPointerException.
      final Property plugin = getProperty("plugin");
      final String typeName = plugin != null ? plugin.getText() : null;

      try {
        if (typeName != null) {
          // Loads through the concrete subclass's class loader and needs an accessible no-arg
          // constructor; a class not assignable to _pluginType fails the cast.
          _delegate = _pluginType.cast(getClass().getClassLoader().loadClass(typeName).newInstance());
        }
      } catch (ClassCastException e) {
        throw new IllegalStateException("Could not load plug-in '" + _name + "'. " + e.getMessage());
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException("Could not load plug-in '" + _name + "'." + e.getMessage());
      } catch (InstantiationException e) {
        throw new IllegalStateException("Could not load plug-in '" + _name + "'." + e.getMessage());
      } catch (IllegalAccessException e) {
        throw new IllegalStateException("Could not load plug-in '" + _name + "'." + e.getMessage());
      }

      // Reached when the "plugin" property or its text is missing, since no load was attempted.
      if (_delegate == null) {
        throw new IllegalStateException("Could not load plug-in '" + _name + "'. " +
          "Configuration does not contain a valid factory definition.");
      }
    }
    return _delegate;
  }

  /**
   * Convenience method for accessing properties. This is simply a call to property.getProperty(name).
   *
   * @param name name of the property.
   * @return the property.
   */
  protected final Property getProperty(final String name) {
    return _configuration.getProperty(name);
  }

  /**
   * Sets up the actual plug-in with the given context.
   *
   * @param context context to be used in plug-in.
   */
  @Override
  public void setUp(final BaseContext context) {
    // tearDown logs through this context, so setUp must precede tearDown.
    _context = context;
    _context.logInfo("Setting up configurable permanent plug-in '" + _name + "'.");
    getDelegate().setUp(_context);
  }

  /**
   * Tears down the actual plug-in.
   */
  @Override
  public void tearDown() {
    _context.logInfo("Tearing down configurable permanent plug-in '" + _name + "'.");
    getDelegate().tearDown();
  }

}
