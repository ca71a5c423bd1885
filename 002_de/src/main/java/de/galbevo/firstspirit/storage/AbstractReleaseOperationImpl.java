/*
 * Base for release operations that carry one extra element beside their ordinary ones; the parent
 * class merges that element into getElements and writes its node id ahead of the ordinary ones
 * when saving.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractReleaseOperationImpl extends BasicElementInfoOperationImpl {
  private static final long serialVersionUID = 0L;

  private BasicElementInfoImpl _additionalElement;

  public AbstractReleaseOperationImpl(RevisionOperation.OperationType type) {
    super(type);
  }

  public abstract void addReleasedElement(BasicElementInfoImpl releasedElementInfo);

  final BasicElementInfoImpl getAdditionalElement() {
    return _additionalElement;
  }

  @Override
  public final List<BasicElementInfo> getAdditionalElements() {
    // Always exactly one entry, holding whatever setAdditionalElement last stored; the capacity of
    // 1 matches that single entry.
    List<BasicElementInfo> result = new ArrayList<BasicElementInfo>(1);
    result.add(_additionalElement);
    return result;
  }

  protected void setAdditionalElement(BasicElementInfoImpl additionalElement) {
    this._additionalElement = additionalElement;
  }

}
