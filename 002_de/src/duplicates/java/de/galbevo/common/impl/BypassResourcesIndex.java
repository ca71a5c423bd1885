package de.galbevo.common.impl;

import de.galbevo.common.ResourcesIndex;

import java.util.Collection;

/**
 * Resources index that stores nothing and reports every resource as possibly contained.
 */
public class BypassResourcesIndex implements ResourcesIndex {
  /**
   * Both init methods ignore their input, so mightContain is always true.
   */
  @Override
  public void init(Collection<String> resourceNames) {
  }

  @Override
  public void init(byte[] bytes) {
  }

  @Override
  public boolean mightContain(String resourceName) {
    return true;
  }

  @Override
  public byte[] toByteArray() {
    // These empty bytes match the case where BloomResourcesIndex.init(byte[]) leaves its filter
    // unset.
    return new byte[0];
  }
}
