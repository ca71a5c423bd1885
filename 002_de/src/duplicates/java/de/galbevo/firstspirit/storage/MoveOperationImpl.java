/*
 * Records a move of one element from a source parent to a target parent and serialises it as
 * element node ids. save writes three flag/id pairs in a fixed order. PersistenceUtil rebuilds the
 * operation by reading three pairs and resolving each id against a map of already loaded element
 * infos, with the flag deciding which field the element fills. importOperation remaps the node ids
 * of whichever of the three elements are set.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents the Move action on a file or folder.
 *
 */
public class MoveOperationImpl extends RevisionOperationImpl<BasicElementInfo> implements MoveOperation
{

  private static final long serialVersionUID = 0x00000000L;

  /**
   * Used for Serialization.
   */
  static final RevisionActionPersistanceUtil PERSISTENCE_UTIL = new PersistenceUtil();

  /**
   * Each flag byte tags the id that follows it on the stream, so load assigns an element by its
   * flag rather than by its position.
   */
  private static final char SOURCE_PARENT_FLAG = 's';
  private static final char TARGET_PARENT_FLAG = 't';
  private static final char MOVED_ELEMENT_FLAG = 'm';

  private BasicElementInfo _movedElement;
  private BasicElementInfo _sourceParent;
  private BasicElementInfo _targetParent;


  public MoveOperationImpl()
  {
    super(OperationType.MOVE);
  }

  @Override
  public BasicElementInfo getMovedElement()
  {
    return _movedElement;
  }


  public void setMovedElement(BasicElementInfo movedElement)
  {
    _movedElement = movedElement;
  }


  @Override
  public BasicElementInfo getSourceParent()
  {
    return _sourceParent;
  }


  public void setTargetParentElement(BasicElementInfo targetParent)
  {
    _targetParent = targetParent;
  }


  @Override
  public BasicElementInfo getTargetParent()
  {
    return _targetParent;
  }


  public void setSourceParentElement(BasicElementInfo sourceParent)
  {
    _sourceParent = sourceParent;
  }


  @Override
  public Collection<BasicElementInfo> getElements()
  {
    // A HashSet drops duplicates and may hold a null: if the source and target parent are equal
    // the result has two entries, and an unset field contributes a null.
    final Set<BasicElementInfo> elements = new HashSet<BasicElementInfo>();
    elements.add(_movedElement);
    elements.add(_targetParent);
    elements.add(_sourceParent);

    return elements;
  }


  @Override
  public void importOperation(Dict<Long, Long> idMapping)
  {
    for (BasicElementInfo elementInfo : getElements())
    {
      // Unset fields appear as null in getElements and are skipped; every non-null element must be
      // a BasicElementInfoImpl or the cast throws ClassCastException.
      if (elementInfo != null)
      {
        ((BasicElementInfoImpl)elementInfo).setNewNodeId(idMapping);
      }
    }
  }


  @Override
  public void save(DataOutput out) throws IOException
  {
    out.writeByte(SOURCE_PARENT_FLAG);
    // A missing element is written as -1, and load looks that id up in the element map like any
    // other.
    out.writeLong(_sourceParent != null ? _sourceParent.getNodeId() : -1);
    out.writeByte(TARGET_PARENT_FLAG);
    out.writeLong(_targetParent != null ? _targetParent.getNodeId() : -1);
    out.writeByte(MOVED_ELEMENT_FLAG);
    out.writeLong(_movedElement != null ? _movedElement.getNodeId() : -1);
  }


  private static final class PersistenceUtil implements RevisionActionPersistanceUtil<MoveOperationImpl>
  {

    @Override
    public MoveOperationImpl load(DataInput in, Map<Long, BasicElementInfoImpl> elementInfos) throws IOException
    {
      final MoveOperationImpl moveAction = new MoveOperationImpl();

      // Exactly three pairs are read to match the three written by save; reading a different
      // number would misalign the stream for whatever is read after this operation.
      handleFlag((char)in.readByte(), in.readLong(), moveAction, elementInfos);
      handleFlag((char)in.readByte(), in.readLong(), moveAction, elementInfos);
      handleFlag((char)in.readByte(), in.readLong(), moveAction, elementInfos);

      return moveAction;
    }


    private void handleFlag(char flag, long id, MoveOperationImpl moveAction, Map<Long, BasicElementInfoImpl> elementInfos)
    {
      final BasicElementInfo elementInfo = elementInfos.get(id);
      // An id absent from the map, such as -1 for a field that was null when saved, leaves the
      // matching field null instead of failing.
      if (elementInfo == null)
      {
        return;
      }

      switch (flag)
      {
        case SOURCE_PARENT_FLAG:
          moveAction.setSourceParentElement(elementInfo);
          break;
        case TARGET_PARENT_FLAG:
          moveAction.setTargetParentElement(elementInfo);
          break;
        case MOVED_ELEMENT_FLAG:
          moveAction.setMovedElement(elementInfo);
          break;
        // An unknown flag is ignored, so its id is consumed without effect.
        default:
      }
    }

  }

}
