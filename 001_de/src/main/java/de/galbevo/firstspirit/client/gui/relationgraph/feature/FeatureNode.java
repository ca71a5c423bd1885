/*
 * Graph node backed either by an element known up front or by a feature reference whose element is
 * loaded on the first getElement(true). _elementRequested records that a load was attempted, so a
 * null result is not fetched again. Equality and hashing use the element when it is known and the
 * reference otherwise. The graph and the comparator rely on this identity.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.feature;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.gui.navigation.ppool.IDProviderProvider;
import de.galbevo.firstspirit.feature.FeatureModel;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

public class FeatureNode implements IDProviderProvider {
  private IDProvider _element;
  private boolean _elementRequested;

  private FeatureModel.FeatureReference<?> _reference;

  private final boolean _isRoot;

  public FeatureNode(IDProvider element) {
    this(element, false);
  }

  public FeatureNode(IDProvider element, boolean isRoot) {
    _element = element;
    // Element-built nodes count as already requested, so the reference path is never taken for
    // them.
    _elementRequested = true;
    _isRoot = isRoot;
  }

  public FeatureNode(FeatureModel.FeatureReference<?> reference) {
    _reference = reference;
    // only nodes created from an element can be the root
    _isRoot = false;
  }

  @Override
  public IDProvider getElement() {
    return getElement(true);
  }

  public IDProvider getElement(boolean request) {
    // Passing false lets callers such as the comparator read the element without triggering a
    // load.
    if (_element == null && !_elementRequested && request) {
      // lazy load data
      _element = _reference.getElement();
      _elementRequested = true;
    }

    return _element;
  }

  public FeatureModel.FeatureReference<?> getReference() {
    return _reference;
  }

  public String getElementType() {
    final IDProvider element = getElement();
    if (element != null) {
      return element.getElementType();
    }

    return "";
  }

  public boolean equals(Object obj) {
    if (obj instanceof FeatureNode) {
      final FeatureNode other = (FeatureNode) obj;

      // test for same type first
      if (Objects.equal(other._elementRequested, _elementRequested)) {
        // now test values
        if (_elementRequested && _element != null) {
          return _element.equals(other._element);
        } else {
          return _reference.equals(other._reference);
        }
      } else {
        // return generous assuming that references and elements are equal as well
        if (_reference != null) {
          return _reference.equals(other._reference);
        } else if (_element != null) {
          return _element.equals(other._element);
        }
      }
    }

    return false;
  }

  public int hashCode() {
    // The constants keep element-based and reference-based hashes in separate families. 513 is
    // used when neither an element nor a reference is available.
    if (_elementRequested && _element != null) {
      return 541 ^ _element.hashCode();
    } else if (_reference != null) {
      return 41 ^ _reference.hashCode();
    }

    return 513;
  }

  public boolean isRoot() {
    return _isRoot;
  }

  public String toString() {
    // Only nodes whose element is known print the element, so a call here never loads data.
    if (_elementRequested) {
      return "FeatureNode[" + AccessImplUtil.getElementLogString(_element) + ']';
    }

    return super.toString();
  }
}
