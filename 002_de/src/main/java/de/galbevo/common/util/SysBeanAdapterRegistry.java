/*
 * Keeps the SysBeanRegistry bookkeeping and mirrors each add and remove onto the platform MBean
 * server, wrapping each bean in a SysBeanAdapter. Failures to register or unregister are logged as
 * warnings and not thrown, so the registry can change even when the JMX side does not follow.
 */
package de.galbevo.common.util;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.sysbean.SysBean;
import de.galbevo.common.base.sysbean.SysBeanRegistry;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

/**
 * Subclass of 'SysBeanRegistry' exposing all {@link SysBean} as mbeans.
 *
 */
public class SysBeanAdapterRegistry extends SysBeanRegistry {

  private final String _name;

  public SysBeanAdapterRegistry(final String name) {
    _name = name;
  }

  @Override
  public void add(final SysBean sysBean) {
    // The bean joins the registry before its MBean is registered, and on remove the MBean goes
    // first.
    super.add(sysBean);
    addMBean(sysBean);
  }

  @Override
  public void remove(final SysBean sysBean) {
    removeMBean(sysBean);
    super.remove(sysBean);
  }

  /**
   * Unregisters the mbeans of all registered sysbeans.
   */
  public void tearDown() {
    // Beans stay in the registry; only their MBeans are unregistered.
    for (SysBean sysBean : getSysBeans()) {
      removeMBean(sysBean);
    }
  }

  private void addMBean(final SysBean sysBean) {
    final String beanName = createMBeanName(sysBean);
    try {
      ManagementFactory.getPlatformMBeanServer().registerMBean(new SysBeanAdapter(sysBean), new ObjectName(beanName));
    } catch (Exception e) {
      Logging.logWarning("couldn't register mbean '" + beanName + "' !", e, SysBeanAdapterRegistry.class);
    }
  }

  private void removeMBean(final SysBean sysBean) {
    final String beanName = createMBeanName(sysBean);
    try {
      ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(beanName));
    } catch (Exception e) {
      Logging.logWarning("couldn't unregister mbean '" + beanName + "' !", e, SysBeanAdapterRegistry.class);
    }
  }

  private String createMBeanName(final SysBean sysBean) {
    // For example, a registry "app" and a bean "Cache" with identity hash 31 give
    // "name=app_Cache_1f"; two beans with the same name still get distinct names unless their
    // identity hashes collide.
    return "de.galbevo.firstspirit.client.SysBean:name=" + _name + '_' + sysBean.getName() + '_' + Integer.toHexString(System.identityHashCode(sysBean));
  }

}
