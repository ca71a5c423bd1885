/*
 * Answers gadget property reads and writes for a catalog list. SIZE and ENTRIES are read from the
 * grid model, and any name that CatalogAction.from resolves maps to that action's enabled flag in
 * the action state model. That flag is the only kind of property that can be written.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog;

import de.galbevo.firstspirit.client.access.editor.lists.CatalogImpl;
import de.galbevo.firstspirit.ui.gadgets.GadgetProperty;
import de.galbevo.firstspirit.ui.gadgets.aspects.PropertyProcessing;
import de.galbevo.firstspirit.ui.gadgets.lists.catalog.CatalogAction;

import java.util.HashSet;

/**
 * The implementation of CatalogPropertyProcessing supports retrieving and setting special properties.
 */
class CatalogPropertyProcessing implements PropertyProcessing {
  private final CatalogSnippetGridModel _model;
  private final CatalogAction.Model _actionStateModel;

  CatalogPropertyProcessing(final CatalogSnippetGridModel model, final CatalogAction.Model actionStateModel) {
    _model = model;
    _actionStateModel = actionStateModel;
  }

  @Override
  public Object getProperty(final String name) throws NoSuchPropertyException {
    if (GadgetProperty.SIZE.hasName(name)) {
      return _model.size();
    }

    // Collects distinct template UIDs, so three cards built from two templates yield a set of two,
    // and card order is not kept.
    if (GadgetProperty.ENTRIES.hasName(name)) {
      final HashSet<String> values = new HashSet<>();
      for (int i = 0, n = _model.size(); i < n; i++) {
        final CatalogImpl.IdentifiedCard entry = _model.get(i);
        values.add(entry.getTemplateUid());
      }
      return values;
    }

    final CatalogAction action = CatalogAction.from(name);
    if (action != null) {
      return _actionStateModel.isEnabled(action);
    }

    throw new NoSuchPropertyException();
  }

  @Override
  public boolean setProperty(final String name, final Object value) throws NoSuchPropertyException, InvalidValueException {
    // SIZE and ENTRIES are read-only here, and any name that does not resolve to a catalog action
    // is rejected.
    final CatalogAction action = CatalogAction.from(name);
    if (action == null) {
      throw new NoSuchPropertyException();
    }

    if (value instanceof Boolean) {
      final Boolean enabled = (Boolean) value;
      // Returns false when the flag already has the requested value, so callers can tell whether
      // anything changed.
      if (enabled == _actionStateModel.isEnabled(action)) {
        return false;
      } else {
        _actionStateModel.setEnabled(action, enabled);
        return true;
      }
    } else {
      throw new InvalidValueException();
    }
  }
}
