/*
 * Handles catalog cards transferred from another gadget into this catalog grid. isResponsible
 * claims a transfer only when at least one reference comes from a gadget other than _source.
 * accept checks the enabled flag and each card's template against the form's template
 * restrictions, then marks the drop position on the grid. handle copies every card into the target
 * catalog, inserts the copies into the shared grid model at the drop index, and selects them.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog;

import de.galbevo.firstspirit.access.store.ElementUnavailableException;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomCatalogImpl;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomTypeRestrictedTemplates;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.client.access.editor.lists.CatalogImpl;
import de.galbevo.firstspirit.ui.common.swing.snippet.DropTarget;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGrid;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.TransferHandler;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * {@link TransferHandler} for catalog cards from other {@link Catalog}s.
 */
class ExternalReferenceTransferHandler implements
    TransferHandler<Catalog, CatalogImpl.IdentifiedCard, CardReference>
{
  /**
   * The gadget that owns this handler; references whose source equals it count as internal and are
   * not taken by this handler.
   */
  private final SwingGadget _source;
  private final SpecialistsBroker _broker;
  private final CatalogSnippetGridModel _model;
  private final GomCatalogImpl _form;
  /**
   * Evaluated on every accept call, so the enabled state is read at drop time, not fixed at
   * construction.
   */
  private final BooleanSupplier _isEnabled;

  ExternalReferenceTransferHandler(
      final SwingGadget source,
      final SpecialistsBroker broker,
      final CatalogSnippetGridModel model,
      final GomCatalogImpl form,
      final BooleanSupplier isEnabled
  )
  {
    _source = source;
    _broker = broker;
    _model = model;
    _form = form;
    _isEnabled = isEnabled;
  }

  @Override
  public TransferType<CardReference> getTransferType()
  {
    // The transfer type is fetched from the broker's TransferAgent on each call, as the raw value
    // type for CardReference.
    final TransferAgent transferAgent = _broker.requireSpecialist(TransferAgent.TYPE);
    return transferAgent.getRawValueType(CardReference.class);
  }

  @Override
  public boolean isResponsible(final List<CardReference> references, final boolean wasDropped, final ActionType action)
  {
    // A list mixing own and foreign cards counts as external; an empty list counts as internal, so
    // the handler is not responsible for it.
    return !isInternal(references);
  }

  @Override
  public boolean accept(final List<CardReference> references, final Point location,
                        final SnippetGrid<CatalogImpl.IdentifiedCard> snippetGrid, final Catalog catalog)
  {
    // Checked first, so a disabled gadget neither validates templates nor shows a drop indicator.
    if (!_isEnabled.getAsBoolean()) {
      return false;
    }
    final GomTypeRestrictedTemplates templates = _form.getTemplates();
    // An empty name set means no restriction by name; only the uid type and hidden checks then
    // apply.
    final Set<String> uids = templates.asNameSet();

    for (final CardReference reference : references) {
      final CatalogImpl.IdentifiedCard card = reference.get();
      try {
        final Template template = card.getTemplate();
        // One failing card rejects the whole transfer, e.g. with allowed names {"a", "b"} a card
        // whose template uid is "c" makes accept return false.
        if (template.getUidType() != templates.getType().getUidType() || template.isHidden()
            || !uids.isEmpty() && !uids.contains(template.getUid()))
        {
          return false;
        }
      }
      catch (final ElementUnavailableException e) {
        // A card whose template cannot be loaded also rejects the whole transfer.
        return false;
      }
    }

    // The drop indicator is set only after all cards passed; handle asks for the target with the
    // same arguments.
    final DropTarget dropTarget = snippetGrid.getDropTarget(location, false);
    snippetGrid.setDropInformation(dropTarget);

    return true;
  }

  @Override
  public boolean handle(final CommodityContainer commodities, final List<CardReference> references, final Point location,
                        final SnippetGrid<CatalogImpl.IdentifiedCard> snippetGrid, final Catalog catalog)
      throws TransferException
  {
    // All copies are made before any insertion, so a TransferException from copy leaves the model
    // unchanged.
    final List<CatalogImpl.IdentifiedCard> cards = new ArrayList<>();

    for (final CardReference reference : references) {
      final CatalogImpl.IdentifiedCard copy = copy(catalog, reference.get());
      cards.add(copy);
    }

    final DropTarget dropTarget = snippetGrid.getDropTarget(location, false);
    int dropIndex = dropTarget.getInsertIndex();
    // The index grows per card so copies keep their order, e.g. insert index 2 with three cards
    // gives positions 2, 3 and 4.
    for (final CatalogImpl.IdentifiedCard item : cards) {
      _model.add(dropIndex++, item);
    }

    snippetGrid.setSelection(cards);
    // The first copy gets focus, which requires a non-empty reference list.
    snippetGrid.setFocusOwner(cards.get(0));

    return true;
  }

  private boolean isInternal(final List<CardReference> references)
  {
    for (final CardReference reference : references) {
      // Returns false at the first reference whose source differs from this gadget.
      if (!reference.getSource().equals(_source)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Creates a new card in the target catalog from the original card's template and item; a missing
   * template becomes a TransferException with the original as cause.
   */
  private static CatalogImpl.IdentifiedCard copy(final Catalog catalog, final CatalogImpl.IdentifiedCard card)
      throws TransferException
  {
    try {
      return (CatalogImpl.IdentifiedCard) catalog.create(card.getTemplate(), card.getItem());
    }
    catch (final ElementUnavailableException e) {
      throw new TransferException("Copying card failed", e);
    }
  }
}
