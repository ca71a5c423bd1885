package de.galbevo.firstspirit.client.gui.relationgraph.ppool;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.gui.navigation.ppool.packages.PackagePoolReferencesModel;

import java.util.Comparator;

public class PackagePoolNodeComparator implements Comparator<PackagePoolNode>
{
  private final PackagePoolRelationModel _model;

  public PackagePoolNodeComparator(PackagePoolRelationModel model)
  {
    _model = model;
  }

  /**
   * Reference nodes come before plain element nodes; among reference nodes, missing ones come first
   * and the rest use the reference comparator.
   */
  public int compare(final PackagePoolNode o1, final PackagePoolNode o2)
  {
    final PackagePoolReferencesModel.PackagePoolReference ref1 = o1.getReference();
    final PackagePoolReferencesModel.PackagePoolReference ref2 = o2.getReference();
    if (ref1 != null && ref2 != null)
    {
      final boolean o1Missing = _model.isMissingReference(o1);
      final boolean o2Missing = _model.isMissingReference(o2);
      // Missing references sort first, e.g. a missing node comes before one that exists.
      if (o1Missing != o2Missing)
        return o1Missing ? -1 : 1;
      return PackagePoolReferencesModel.PackagePoolReference.COMPARATOR.compare(ref1, ref2);
    }
    else if (ref1 != null)
      return -1;
    else if (ref2 != null)
      return 1;

    // Both nodes were built from an element here (reference nodes returned above), so nothing is
    // resolved.
    final IDProvider element1 = o1.getElement();
    final IDProvider element2 = o2.getElement();
    if (element1 != null && element2 != null)
      return element1.compareTo(element2);
    else if (element1 != null)
      return 1;
    else if (element2 != null)
      return -1;
    return 0;
  }
}
