/*
 * Records a modify operation that keeps one root element apart from the elements held by the base
 * class. It is written as a leading version byte followed by whatever the base class saves. The
 * nested loader reads and skips that byte, loads one element through loadElements and installs the
 * first element returned as the root.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the {@link ModifyOperation} interface.
 */
public class ModifyOperationImpl extends BasicElementInfoOperationImpl implements ModifyOperation {
  private static final long serialVersionUID = 1L;

  static final RevisionActionPersistanceUtil PERSISTENCE_UTIL = new PersistenceUtil();

  private BasicElementInfoImpl _modificationRootElement;

  public ModifyOperationImpl() {
    super(OperationType.MODIFY);
  }

  @Override
  public BasicElementInfo getModificationRootElement() {
    return _modificationRootElement;
  }

  /**
   * Routes the element by the flag: a root replaces the current root, and any other element is
   * handed to the base class through addElement.
   */
  public void addModifiedElement(BasicElementInfoImpl newElement, boolean isRootElement) {
    if (isRootElement) {
      _modificationRootElement = newElement;
    } else {
      addElement(newElement);
    }
  }

  /**
   * Despite the name, the list holds only the root element; if no root was ever set, it holds a
   * single null.
   */
  public List<BasicElementInfo> getAdditionalElements() {
    final ArrayList<BasicElementInfo> result = new ArrayList<>(1);
    result.add(_modificationRootElement);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void save(final DataOutput out) throws IOException {
    // The loader reads and discards this leading byte before reading the base data, so this byte
    // must come before the super.save call.
    out.writeByte('1');
    super.save(out);
  }

  private static final class PersistenceUtil extends BasicElementInfoPersistanceUtil implements RevisionActionPersistanceUtil<ModifyOperationImpl> {
    @Override
    public ModifyOperationImpl load(final DataInput in, final Map<Long, BasicElementInfoImpl> elementInfos) throws IOException {
      final ModifyOperationImpl modifyOperation = new ModifyOperationImpl();
      in.readByte(); // version
      final List<BasicElementInfoImpl> additionalElements = loadElements(in, elementInfos, modifyOperation, 1);
      // The first element read back becomes the root, matching how addModifiedElement treats an
      // element flagged as root.
      modifyOperation.addModifiedElement(additionalElements.get(0), true);
      return modifyOperation;
    }
  }

}
