/*
 * Orders feature graph nodes. Reference nodes come before element-only nodes. Among reference
 * nodes, missing ones come first and ties go to the reference comparator. Element-only nodes are
 * ordered by element compareTo, with null elements first. Missing state is read from the relation
 * model passed at construction.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.feature;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.feature.FeatureModel;

import java.util.Comparator;

public class FeatureNodeComparator implements Comparator<FeatureNode> {
  private final FeatureRelationModel _model;

  public FeatureNodeComparator(FeatureRelationModel model) {
    _model = model;
  }

  public int compare(final FeatureNode o1, final FeatureNode o2) {
    final FeatureModel.FeatureReference<?> ref1 = o1.getReference();
    final FeatureModel.FeatureReference<?> ref2 = o2.getReference();
    if (ref1 != null && ref2 != null) {
      // For example, a missing reference against a present one returns -1, so missing references
      // are listed first.
      final boolean o1Missing = _model.isMissingReference(o1);
      final boolean o2Missing = _model.isMissingReference(o2);

      if (o1Missing && !o2Missing) {
        return -1;
      } else if (!o1Missing && o2Missing) {
        return 1;
      } else {
        return FeatureModel.FeatureReference.COMPARATOR.compare(ref1, ref2);
      }
    } else if (ref1 != null) {
      return -1;
    } else if (ref2 != null) {
      return 1;
    }

    // Passing false avoids a lazy load. At this point neither node has a reference, so any element
    // was set at construction.
    final IDProvider element1 = o1.getElement(false);
    final IDProvider element2 = o2.getElement(false);

    if (element1 != null && element2 != null) {
      return element1.compareTo(element2);
    } else if (element1 != null) {
      // Nodes without an element sort before nodes with one.
      return 1;
    } else if (element2 != null) {
      return -1;
    }

    return 0;
  }
}
