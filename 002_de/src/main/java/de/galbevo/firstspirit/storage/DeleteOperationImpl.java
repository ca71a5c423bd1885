/*
 * Represents a delete operation: the BasicElementInfoOperationImpl superclass keeps the nested
 * deleted elements, while the root of the deletion is held separately. getAdditionalElements hands
 * the root to the superclass as its single extra element. The nested PersistenceUtil loads one
 * additional element and makes it the root again.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Represents the Delete action on a file.
 *
 */
public class DeleteOperationImpl extends BasicElementInfoOperationImpl implements DeleteOperation
{

  private static final long serialVersionUID = 0x00000001L;

  /**
   * Used for Serialization.
   */
  static final RevisionActionPersistanceUtil PERSISTENCE_UTIL = new PersistenceUtil();

  private BasicElementInfo _deleteRootElement;


  public DeleteOperationImpl()
  {
    super(OperationType.DELETE);

  }

  @Override
  public BasicElementInfo getDeleteRootElement()
  {
    return _deleteRootElement;
  }

  public void setDeleteRootElement(BasicElementInfo deleteRootElement)
  {
    _deleteRootElement = deleteRootElement;
  }

  /**
   * Deleted elements go into the superclass list, not into the root field; setDeleteRootElement is
   * the only way to set the root.
   */
  public void addDeletedElement(BasicElementInfo deletedElement)
  {
    addElement(deletedElement);
  }

  @Override
  public List<BasicElementInfo> getAdditionalElements()
  {
    // The list always has exactly one entry, even when the root is null, and load depends on that
    // count.
    ArrayList<BasicElementInfo> result = new ArrayList<BasicElementInfo>(1);
    result.add(_deleteRootElement);
    return result;
  }

  private static final class PersistenceUtil extends BasicElementInfoPersistanceUtil implements RevisionActionPersistanceUtil<DeleteOperationImpl>
  {

    @Override
    public DeleteOperationImpl load(DataInput in, Map<Long, BasicElementInfoImpl> elementInfos) throws IOException
    {
      DeleteOperationImpl deleteOperation = new DeleteOperationImpl();
      // The 1 here must match the single entry of getAdditionalElements; the first returned
      // element becomes the root.
      List<BasicElementInfoImpl> additionalElements = loadElements(in, elementInfos, deleteOperation, 1);
      deleteOperation.setDeleteRootElement(additionalElements.get(0));

      return deleteOperation;
    }

  }

}
