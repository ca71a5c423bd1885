package de.galbevo.firstspirit.client.gui.relationgraph.ppool;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.gui.navigation.ppool.IDProviderProvider;
import de.galbevo.firstspirit.client.gui.navigation.ppool.packages.PackagePoolReferencesModel;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

/**
 * A node wraps either an element with its reference type, or a package pool reference whose element
 * is resolved on first request.
 */
public class PackagePoolNode implements IDProviderProvider
{
  /**
   * Resolved lazily from the reference. Once requested, the result is kept even if null, and is
   * never asked for again.
   */
  private IDProvider _element;
  private boolean _elementRequested;
  private final PackagePoolReferencesModel.PackagePoolReference _reference;
  private final PackagePoolReferencesModel.PackagePoolReferencesType _refType;

  public PackagePoolNode(IDProvider element, Pair<PackagePoolReferencesModel.PackagePoolReferencesType, PackagePoolReferencesModel.PackagePoolReference.PackagePoolReferenceState> stateAndType)
  {
    _element = element;
    // Built from an element: no reference to resolve, so the element counts as requested.
    _elementRequested = true;
    _reference = null;
    // Only the type (the pair's key) is kept; the state is dropped. A null pair gives a null type.
    _refType = stateAndType != null ? stateAndType.getKey() : null;
  }

  public PackagePoolNode(PackagePoolReferencesModel.PackagePoolReference reference)
  {
    // The reference must not be null, as its type is read here. The element stays unresolved until
    // getElement().
    _reference = reference;
    _refType = reference.getType();
  }

  @Override
  public IDProvider getElement()
  {
    if (!_elementRequested)
    {
      // Asked for once. A null element is cached too, so later calls do not retry.
      _element = _reference.getElement();
      _elementRequested = true;
    }
    return _element;
  }

  public PackagePoolReferencesModel.PackagePoolReference getReference()
  {
    return _reference;
  }

  public PackagePoolReferencesModel.PackagePoolReferencesType getRefType()
  {
    return _refType;
  }

  /**
   * Nodes are equal by their element; nodes without one by their reference.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof PackagePoolNode))
      return false;
    final PackagePoolNode other = (PackagePoolNode) obj;
    // Calls getElement() on both nodes, so comparing can resolve the elements of both.
    final IDProvider element = getElement();
    final IDProvider otherElement = other.getElement();
    // If either node has an element, both need equal elements; the reference counts only when
    // neither has one.
    if (element != null || otherElement != null)
      return element != null && element.equals(otherElement);
    return _reference != null && _reference.equals(other._reference);
  }

  @Override
  public int hashCode()
  {
    final IDProvider element = getElement();
    // Hashes follow equals: the element hash when there is one, else the reference hash, else a
    // constant.
    if (element != null)
      return 541 ^ element.hashCode();
    if (_reference != null)
      return 41 ^ _reference.hashCode();
    return 513;
  }

  @Override
  public String toString()
  {
    // Resolves the element if that has not happened yet.
    return "PackagePoolNode[" + AccessImplUtil.getElementLogString(getElement()) + ']';
  }
}
