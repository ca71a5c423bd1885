/*
 * Records a server-side release operation: the recursive and parent-path options, how dependent
 * elements are released, the element the release started from and the elements it released. save
 * writes a version byte, the two options and a dependent-release flag, then hands on to the
 * superclass. The nested PersistenceUtil reads those fields back in the same order and then loads
 * the elements. The option setters are private, so after construction only the loader changes
 * them.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ServerReleaseOperationImpl extends AbstractReleaseOperationImpl implements ServerReleaseOperation
{
  private static final long serialVersionUID = 0l;

  /**
   * Shared reader for this operation type, used when stored operation data is loaded.
   */
  static final RevisionActionPersistanceUtil PERSISTENCE_UTIL = new PersistenceUtil();

  private boolean _recursive = false;
  private boolean _releaseParentPath = false;
  /**
   * These defaults hold for objects built by the private constructor until load sets the real
   * values.
   */
  private IDProvider.DependentReleaseType _dependentReleaseType = IDProvider.DependentReleaseType.NO_DEPENDENT_RELEASE;

  /**
   * Used only by the loader, which then fills the fields through the private setters.
   */
  private ServerReleaseOperationImpl() {
    super(RevisionOperation.OperationType.SERVER_RELEASE);
  }

  public ServerReleaseOperationImpl(boolean recursiv, boolean releaseParentPath, IDProvider.DependentReleaseType dependentReleaseType) {
    this();
    _recursive = recursiv;
    _releaseParentPath = releaseParentPath;
    _dependentReleaseType = dependentReleaseType;
  }

  /**
   * The start element is held as the base class's additional element, and getReleaseStartElement
   * reads it back from there.
   */
  public void addReleaseStartElement(BasicElementInfoImpl releaseStartElement) {
    setAdditionalElement(releaseStartElement);
  }

  @Override
  public BasicElementInfoImpl getReleaseStartElement() {
    return getAdditionalElement();
  }

  @Override
  public final void addReleasedElement(final BasicElementInfoImpl releasedElement) {
    addElement(releasedElement);
  }

  private void setRecursive(boolean recursive) {
    _recursive = recursive;
  }

  private void setReleaseParentPath(boolean releaseParentPath) {
    _releaseParentPath = releaseParentPath;
  }

  private void setDependentReleaseType(IDProvider.DependentReleaseType dependentType) {
    _dependentReleaseType = dependentType;
  }

  /**
   * Liefert true false, wenn der Freigabe die Option recursive gesetzt wurde.
   *
   * @return true, wenn der Freigabe die Option recursive gesetzt wurde, ansonsten false.
   */
  public boolean getRecursive() {
    return _recursive;
  }

  /**
   * Liefert true zurück, wenn der Freigabe die Option releaseParentPath gesetzt wurde.
   *
   * @return true, wenn der Freigabe die Option releaseParentPath gesetzt wurde, ansonsten false.
   */
  public boolean getReleaseParentPath() {
    return _releaseParentPath;
  }

  /**
   * Liefert den bei der Freigabe verwendeten {@link IDProvider.DependentReleaseType typ der Freigabe abhängiger Elemente}.
   */
  public IDProvider.DependentReleaseType getDependentReleaseType() {
    return _dependentReleaseType;
  }

  private static final class PersistenceUtil extends BasicElementInfoOperationImpl.BasicElementInfoPersistanceUtil implements
          RevisionActionPersistanceUtil<ServerReleaseOperationImpl>
  {

    private PersistenceUtil() {}

    /**
     * Reads the version byte written by save and ignores it, then the two booleans and the flag.
     * For example, flag 2 gives DEPENDENT_RELEASE_NEW_AND_CHANGED, and any unknown value falls
     * back to NO_DEPENDENT_RELEASE.
     */
    @Override
    public ServerReleaseOperationImpl load(DataInput in, Map<Long, BasicElementInfoImpl> elementInfos) throws IOException {
      final ServerReleaseOperationImpl releaseOperation = new ServerReleaseOperationImpl();
      in.readByte();  // operation details version, currently unused
      releaseOperation.setRecursive(in.readBoolean());
      releaseOperation.setReleaseParentPath(in.readBoolean());
      final byte dependentFlag = in.readByte();
      final IDProvider.DependentReleaseType dependentType;
      switch (dependentFlag) {
        case 1:
          dependentType = IDProvider.DependentReleaseType.DEPENDENT_RELEASE_NEW_ONLY;
          break;
        case 2:
          dependentType = IDProvider.DependentReleaseType.DEPENDENT_RELEASE_NEW_AND_CHANGED;
          break;
        default:
          dependentType = IDProvider.DependentReleaseType.NO_DEPENDENT_RELEASE;
      }
      releaseOperation.setDependentReleaseType(dependentType);
      // Requests one additional element and takes the first of the returned list as the release
      // start element.
      final List<BasicElementInfoImpl> additionalElements = loadElements(in, elementInfos, releaseOperation, 1);
      releaseOperation.addReleaseStartElement(additionalElements.get(0));
      return releaseOperation;
    }
  }

  @Override
  public void save(final DataOutput out) throws IOException {
    out.writeByte('1');  // store operation details version
    out.writeBoolean(_recursive);
    out.writeBoolean(_releaseParentPath);
    final byte dependentFlag;
    // Flags 1 and 2 must match the mapping in PersistenceUtil.load; every other type, including
    // NO_DEPENDENT_RELEASE, is stored as 0.
    switch (_dependentReleaseType) {
      case DEPENDENT_RELEASE_NEW_ONLY:
        dependentFlag = 1;
        break;
      case DEPENDENT_RELEASE_NEW_AND_CHANGED:
        dependentFlag = 2;
        break;
      default:
        dependentFlag = 0;
    }
    out.writeByte(dependentFlag);
    // The superclass output follows these fields, and load reads that part with loadElements after
    // the flag.
    super.save(out);
  }

}
