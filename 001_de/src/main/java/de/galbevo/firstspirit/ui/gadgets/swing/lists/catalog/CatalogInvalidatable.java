/*
 * Resets the catalog grid model and then runs the child-form validation operation obtained through
 * the context's broker, in that order on every call.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog;

import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomCatalogImpl;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.ui.gadgets.aspects.Invalidatable;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ValidateChildFormsOperation;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;

import java.util.Objects;

/**
 * An invalidation helper for {@link CatalogSwingGadget catalog list gadgets}.
 */
class CatalogInvalidatable implements Invalidatable {
  private final CatalogSnippetGridModel _model;
  private final SwingGadgetContext<GomCatalogImpl> _context;

  CatalogInvalidatable(final CatalogSnippetGridModel model, final SwingGadgetContext<GomCatalogImpl> context) {
    _model = model;
    _context = context;
  }

  @Override
  public void invalidate() {
    _model.invalidate();

    final OperationAgent operationAgent = _context.getBroker().requireSpecialist(OperationAgent.TYPE);
    // requireNonNull throws a NullPointerException when the operation agent offers no
    // ValidateChildFormsOperation, so invalidate then fails after the model has already been
    // reset.
    final ValidateChildFormsOperation onValidate = Objects.requireNonNull(operationAgent.getOperation(ValidateChildFormsOperation.TYPE));
    onValidate.perform();
  }
}
