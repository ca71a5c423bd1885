package de.galbevo.common.base.sysbean;

import de.galbevo.common.base.control.CollectionRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of the sys beans of an action processor.
 */
public class SysBeanRegistry extends CollectionRegistry<SysBean> {

  public SysBeanRegistry() {
    super(SysBean.class);
  }

  /** A copy of the registered sys beans. */
  public synchronized List<SysBean> getSysBeans() {
    // Copy taken under the registry lock, so callers can iterate it while beans are added or
    // removed.
    return new ArrayList<SysBean>(getEntries());
  }

  @Override
  public synchronized void add(final SysBean entry) {
    // Synchronized like getSysBeans, so a copy never sees a change half done.
    super.add(entry);
  }

  @Override
  public synchronized void remove(final SysBean entry) {
    super.remove(entry);
  }
}
