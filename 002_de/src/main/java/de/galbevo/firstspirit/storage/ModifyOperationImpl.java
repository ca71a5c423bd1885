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
 * Represents the Modify action on an element
 * 
 * An action object of this type does provide some detailed change information. There are no old/new
 * values or whatsoever, but it provides a list of elements which had been modified.
 *
 */
public class ModifyOperationImpl extends BasicElementInfoOperationImpl implements ModifyOperation
{

  private static final long serialVersionUID = 0x00000001L;

  /**
   * Used for Serialization.
   */
  static final RevisionActionPersistanceUtil PERSISTENCE_UTIL = new PersistenceUtil();

  private BasicElementInfoImpl _modificationRootElement;


  public ModifyOperationImpl()
  {
    super(OperationType.MODIFY);
  }


  @Override
  public BasicElementInfo getModificationRootElement()
  {
    return _modificationRootElement;
  }


  /**
   * Adds a modified element that has been observed in this modify operation.
   *
   * @param modifiedElement the modified element
   * @param isRootElement whether the modified element is considered root element of this operation
   */
  public void addModifiedElement(BasicElementInfoImpl modifiedElement, boolean isRootElement)
  {
    // Only one root is kept, and a second root replaces the first; a root is not also added to the
    // element list.
    if (isRootElement)
    {
      _modificationRootElement = modifiedElement;
    }
    else
    {
      addElement(modifiedElement);
    }
  }


  @Override
  public List<BasicElementInfo> getAdditionalElements()
  {
    // Always exactly one entry, the root, even if null, matching the single extra element the
    // loader reads.
    ArrayList<BasicElementInfo> result = new ArrayList<>(1);
    result.add(_modificationRootElement);
    return result;
  }


  @Override
  public void save(DataOutput out) throws IOException
  {
    // Marker byte that load skips before it reads the elements.
    out.writeByte(0x31);
    super.save(out);
  }


  private static final class PersistenceUtil extends BasicElementInfoPersistanceUtil implements RevisionActionPersistanceUtil<ModifyOperationImpl>
  {

    @Override
    public ModifyOperationImpl load(DataInput in, Map<Long, BasicElementInfoImpl> elementInfos) throws IOException
    {
      final ModifyOperationImpl action = new ModifyOperationImpl();
      // Must be consumed before loadElements, or the element data would be read one byte out of
      // step.
      in.readByte(); // 0x31 byte was written via save()
      final List<BasicElementInfoImpl> additionalElements = loadElements(in, elementInfos, action, 1);
      // The one extra element read back is the root saved by getAdditionalElements.
      action.addModifiedElement(additionalElements.get(0), true);

      return action;
    }

  }

}
