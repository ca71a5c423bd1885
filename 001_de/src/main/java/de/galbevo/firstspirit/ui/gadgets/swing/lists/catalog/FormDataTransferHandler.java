/*
 * Accepts FormData transfers into the catalog grid. isResponsible claims every such transfer, and
 * accept does the filtering: the gadget must be enabled and each item must be an
 * IdProvidingFormData whose template matches the form's restrictions, after which the drop
 * position is marked. handle inserts all items at the drop index through CatalogGridUtil.addCards.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog;

import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomCatalogImpl;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomTypeRestrictedTemplates;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.client.access.editor.lists.CatalogImpl;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.common.swing.snippet.DropTarget;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGrid;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.TransferHandler;

import java.awt.Point;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * {@link TransferHandler} for {@link FormData}.
 */
class FormDataTransferHandler implements TransferHandler<Catalog, CatalogImpl.IdentifiedCard, FormData>
{
  private final SpecialistsBroker _broker;
  private final CatalogSnippetGridModel _model;
  private final GomCatalogImpl _form;
  private final BooleanSupplier _isEnabled;

  FormDataTransferHandler(final SpecialistsBroker broker, final CatalogSnippetGridModel model,
                          final GomCatalogImpl form, final BooleanSupplier isEnabled)
  {
    _broker = broker;
    _model = model;
    _form = form;
    _isEnabled = isEnabled;
  }

  @Override
  public TransferType<FormData> getTransferType()
  {
    // Looked up from the broker's TransferAgent on each call.
    return _broker.requireSpecialist(TransferAgent.TYPE).getFormDataType();
  }

  @Override
  public boolean isResponsible(final List<FormData> formDatas, final boolean wasDropped, final ActionType action)
  {
    // Claimed regardless of drop state or action type; rejection happens only in accept.
    return true;
  }

  @Override
  public boolean accept(final List<FormData> formDatas, final Point location,
                        final SnippetGrid<CatalogImpl.IdentifiedCard> snippetGrid, final Catalog catalog)
  {
    if (!_isEnabled.getAsBoolean()) {
      return false;
    }
    final GomTypeRestrictedTemplates templates = _form.getTemplates();
    final Set<String> uids = templates.asNameSet();
    for (final FormData formData : formDatas) {
      // Only IdProvidingFormData exposes a template, so any other FormData in the list rejects the
      // whole transfer.
      if (!(formData instanceof IdProvidingFormData)) {
        return false;
      }
      final Template template = ((IdProvidingFormData) formData).getTemplate();
      // A null template rejects first; then the same rules as for external cards apply: wrong uid
      // type, hidden template, or a uid missing from a non-empty allowed-name set.
      if (template == null || template.getUidType() != templates.getType().getUidType() || template.isHidden() ||
          !uids.isEmpty() && !uids.contains(template.getUid()))
      {
        return false;
      }
    }

    // Reached only when every item passed, so the indicator never shows for a rejected transfer.
    final DropTarget dropTarget = snippetGrid.getDropTarget(location, false);
    snippetGrid.setDropInformation(dropTarget);
    return true;
  }

  @Override
  public boolean handle(final CommodityContainer commodities, final List<FormData> formDatas, final Point location,
                        final SnippetGrid<CatalogImpl.IdentifiedCard> snippetGrid, final Catalog catalog)
      throws TransferException
  {
    final DropTarget dropTarget = snippetGrid.getDropTarget(location, false);
    // The insert index is computed from the same drop target query as in accept.
    final int dropIndex = dropTarget.getInsertIndex();
    try {
      CatalogGridUtil.addCards(formDatas, _model, dropIndex, catalog, snippetGrid);
      return true;
    }
    catch (final IllegalArgumentException e) {
      // An IllegalArgumentException from adding cards is reported as a TransferException carrying
      // its message.
      throw new TransferException(e.getMessage());
    }
  }
}
