package de.galbevo.common.base.sysbean;

import de.galbevo.common.base.control.RegistryEntry;

import java.util.Collection;
import java.util.Collections;

/**
 * Base of sys beans: registers as {@link SysBean}.
 */
public abstract class AbstractSysBean implements SysBean {

  @Override
  public Collection<Class<? extends RegistryEntry>> getRegistryTypes() {
    // Registered under SysBean.class only, whatever the subclass.
    return Collections.<Class<? extends RegistryEntry>>singleton(SysBean.class);
  }

  @Override
  public String toString() {
    // Shows the bean by its name.
    return getName();
  }
}
