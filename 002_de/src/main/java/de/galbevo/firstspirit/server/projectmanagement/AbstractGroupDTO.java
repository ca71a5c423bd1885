/*
 * Base for group transfer objects: clone makes a shallow field copy and rethrows any clone failure
 * unchecked.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.common.UncheckedException;

public class AbstractGroupDTO {

  @Override
  protected AbstractGroupDTO clone() {
    try {
      return (AbstractGroupDTO) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new UncheckedException(e);
    }
  }
}
