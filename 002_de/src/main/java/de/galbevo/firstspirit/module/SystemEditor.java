package de.galbevo.firstspirit.module;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.common.text.Classname;
import de.galbevo.firstspirit.manager.EditorMetaData;
import de.galbevo.firstspirit.module.configuration.EditorConfiguration;
import de.galbevo.firstspirit.module.descriptor.EditorDescriptor;

import java.util.EnumSet;

/**
 * Editor implementation whose classes are taken from the editor configuration.
 *
 */
public class SystemEditor implements LegacyUiEditor<ServerEnvironment>
{
  /** The configuration */
  private EditorConfiguration _configuration;

  @Override
  public void uninstalling()
  {

  }

  /** {@inheritDoc} */
  @Override
  public void init(final EditorDescriptor descriptor, final ServerEnvironment env)
  {
    // Either init overload must run before any class getter, since those read the configuration
    // without a null check.
    _configuration = EditorConfiguration.from(descriptor.getConfiguration());
  }

  /**
   * Alternative setup from editor metadata when no descriptor is at hand; it replaces any earlier
   * configuration.
   */
  public void init(final EditorMetaData metaData)
  {
    _configuration = EditorConfiguration.from(metaData.getConfiguration());
  }

  /** {@inheritDoc} */
  @Override
  public void installed()
  {
    // nothing to initialize
  }

  /** {@inheritDoc} */
  @Override
  public void updated(final String oldVersionString)
  {
    // do nothing
  }

  /** {@inheritDoc} */
  @Override
  public Class<? extends EditorValue<?>> getEditorValueClass()
  {
    // Null when the configuration names no value class.
    return (Class<? extends EditorValue<?>>) classForName(getConfiguration().getValueClassName(), EditorValue.class);
  }

  private EditorConfiguration getConfiguration()
  {
    return _configuration;
  }

  /** {@inheritDoc} */
  @Override
  public <T> Class<? extends T> getGuiEditorClass(final Class<T> editorClass)
  {
    return classForName(getConfiguration().getEditorClassName(), editorClass);
  }

  /** {@inheritDoc} */
  @Override
  public Class<? extends GomElement> getGomElementClass()
  {
    return classForName(getConfiguration().getGomClassName(), GomElement.class);
  }

  /** {@inheritDoc} */
  @Override
  public EnumSet<GomModule.Kind> getGomElementRestrictions()
  {
    // Passes the configured restriction set through as is.
    return getConfiguration().restrictions();
  }

  /**
   * Loads a class given its fully qualified name, the type of which is expected to be a subclass of expectedClass.
   *
   * @param clazz the full qualified name
   * @param expectedClass the expected class
   * @return the class
   */
  private <T> Class<? extends T> classForName(final Classname clazz, final Class<T> expectedClass)
  {
    // An unset class name in the configuration means "no class", not an error.
    if (clazz == null)
    {
      return null;
    }
    try
    {
      final GenericClassFactory cf = FactoryRegistry.getFactory(GenericClassFactory.class);
      // Loaded through the class loader of this editor, so the named class must be visible from
      // there.
      final Class<?> editorClass = cf.loadClass(clazz.toString(), getClass().getClassLoader());
      return editorClass.asSubclass(expectedClass);
    } catch (ClassCastException e)
    {
      // A class that exists but is not of the expected type is reported the same way as a missing
      // one, wrapped in IllegalStateException.
      throw new IllegalStateException(e);
    } catch (ClassNotFoundException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
