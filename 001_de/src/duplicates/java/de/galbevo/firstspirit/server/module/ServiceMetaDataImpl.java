/*
 * Holds the metadata of one installed module service: the name, description, owning module,
 * service interface name and proxy class name. The constructor stores all five values and the
 * getters return them unchanged. Instances sort by name alone.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.firstspirit.manager.MetaData;
import de.galbevo.firstspirit.manager.ServiceMetaData;

/**
 * This class is responsible for providing meta-information on an installed module service.
 */
public class ServiceMetaDataImpl implements ServiceMetaData
{
  private static final long serialVersionUID = 0L;
  private final String _name;
  private final String _module;
  private final String _description;
  private final String _serviceIntfName;
  private final String _proxyClassName;

  /**
   * Parameters come in the order name, description, module, which differs from the field order, so
   * callers must pass the description before the module.
   */
  ServiceMetaDataImpl(final String name, final String description, final String module, final String serviceIntfName,
                      final String proxyClassName)
  {
    _name = name;
    _description = description;
    _module = module;
    _serviceIntfName = serviceIntfName;
    _proxyClassName = proxyClassName;
  }

  @Override
  public String getProxyClassName()
  {
    return _proxyClassName;
  }

  public String getServiceInterfaceName()
  {
    return _serviceIntfName;
  }

  @Override
  public String getDescription()
  {
    return _description;
  }

  @Override
  public String getModule()
  {
    return _module;
  }

  @Override
  public String getName()
  {
    return _name;
  }

  @Override
  public int compareTo(final MetaData o)
  {
    // A null argument counts as smaller, so this instance sorts after it. Otherwise only names are
    // compared, so two services with equal names from different modules compare as 0.
    if (o == null)
    {
      return 1;
    }
    return _name.compareTo(o.getName());
  }

  @Override
  public String toString()
  {
    // Appends the service name in braces to Object's default class-and-hash text, for example
    // "...ServiceMetaDataImpl@1a2b{Search}".
    return super.toString() + '{' + _name + '}';
  }
}
