/*
 * Wraps a plug-in whose concrete class is named in its configuration, and forwards setUp and
 * tearDown to that class. configure must run first, because every property lookup reads the stored
 * configuration. The delegate is created on first use and then cached: the class name is the text
 * of the "plugin" property, the class is loaded through this class's own class loader and
 * instantiated, and the result is cast to the type given to the constructor.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.common.xml.Property;
import de.galbevo.firstspirit.access.BaseContext;

public abstract class AbstractConfigurablePlugin<T extends Plugin> implements Plugin, Configurable {

  private final Class<T> _pluginType;
  private String _name;
  private Property _configuration;
  private T _delegate;
  private BaseContext _context;

  protected AbstractConfigurablePlugin(Class<T> pluginType) {
    _pluginType = pluginType;
  }

  @Override
  public void configure(String name, Property configuration) {
    _name = name;
    _configuration = configuration;
  }

  @SuppressWarnings("unchecked")
  public final Class<? extends T> getDelegateType() {
    return (Class<? extends T>) getDelegate().getClass();
  }

  /**
   * Any failure to load, instantiate or cast the class ends in an IllegalStateException naming the
   * plug-in, as does a missing "plugin" property. Nothing is cached after a failure, so the next
   * call tries again.
   */
  protected final T getDelegate() {
    if(_delegate == null) {
      Property plugin = getProperty("plugin");

      String typeName = plugin != null ? plugin.getText() : null;
      try {
        if (typeName != null) {
          _delegate = _pluginType.cast(getClass().getClassLoader().loadClass(typeName).newInstance());
        }
      } catch (ClassCastException e) {
        throw new IllegalStateException("Could not load plug-in '" +_name + "'. " + e.getMessage());
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException("Could not load plug-in '" +_name + "'." + e.getMessage());
      } catch (InstantiationException e) {
        throw new IllegalStateException("Could not load plug-in '" +_name + "'." + e.getMessage());
      } catch (IllegalAccessException e) {
        throw new IllegalStateException("Could not load plug-in '" +_name + "'." + e.getMessage());
      }
      if (_delegate == null) {
        throw new IllegalStateException("Could not load plug-in '" +_name + "'. Configuration does not contain a valid factory definition.");
      }
    }
    return _delegate;
  }

  protected final Property getProperty(String name) {
    // Throws NullPointerException if configure has not been called yet, because _configuration is
    // still null.
    return _configuration.getProperty(name);
  }

  @Override
  public void setUp(BaseContext context) {
    _context = context;
    _context.logInfo("Setting up configurable permanent plug-in '" +_name + "'.");
    getDelegate().setUp(_context);
  }

  @Override
  public void tearDown() {
    // Uses the context stored by setUp, so setUp must have run before tearDown.
    _context.logInfo("Tearing down configurable permanent plug-in '" +_name + "'.");
    getDelegate().tearDown();
  }
}
