package de.galbevo.firstspirit.server.module;

import de.galbevo.firstspirit.manager.MetaData;
import de.galbevo.firstspirit.manager.ServiceMetaData;

/**
 * Implements ServiceMetaData for use in instances on the server.
 *
 */
public class ServiceMetaDataImpl implements ServiceMetaData {

  private static final long serialVersionUID = 0L;

  private final String _name;

  private final String _module;

  private final String _description;

  private final String _serviceIntfName;

  private final String _proxyClassName;

  /**
   * @param name             name of the service
   * @param description      some description about the service
   * @param module           the name of the module, that implements this service
   * @param serviceIntfName  the name of the service interface class
   * @param proxyClassName   the name of the proxy class
   */
  ServiceMetaDataImpl(
    final String name,
    final String description,
    final String module,
    final String serviceIntfName,
    final String proxyClassName) {
    _name = name;
    _description = description;
    _module = module;
    _serviceIntfName = serviceIntfName;
    _proxyClassName = proxyClassName;
  }

  @Override
  public String getProxyClassName() {
    return _proxyClassName;
  }

  @Override
  public String getServiceInterfaceName() {
    return _serviceIntfName;
  }

  @Override
  public String getDescription() {
    return _description;
  }

  @Override
  public String getModule() {
    return _module;
  }

  @Override
  public String getName() {
    return _name;
  }

  /**
   * Orders by service name, with null sorting first. A null name on this side, or on the other
   * object's side, makes compareTo throw.
   */
  @Override
  public int compareTo(final MetaData o) {
    if (o == null) {
      return 1;
    }
    return _name.compareTo(o.getName());
  }

  @Override
  public String toString() {
    // Adds the name to Object's class@hash form.
    return super.toString() + '{' + _name + '}';
  }
}
