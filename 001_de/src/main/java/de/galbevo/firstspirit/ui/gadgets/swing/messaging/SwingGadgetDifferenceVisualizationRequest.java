/*
 * Broadcast request that compares each gadget of one language with a reference value from form
 * data and shows the result. For each responder it reads the stored field, lets
 * DifferenceComputing compute the differences, reduces them to one most significant modification
 * to set marks, passes the list to a visualizing aspect or a legacy fallback, and records a
 * labelled container per gadget in a map that every response shares.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.client.access.editor.Difference;
import de.galbevo.firstspirit.client.gui.comparison.DifferencesContainer;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.aspects.DifferenceComputing;
import de.galbevo.firstspirit.ui.gadgets.aspects.DifferenceVisualizing;
import de.galbevo.firstspirit.ui.gadgets.aspects.Labelable;
import de.galbevo.firstspirit.ui.gadgets.aspects.LegacyGadget;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;
import de.galbevo.firstspirit.ui.gadgets.aspects.Markable;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwingGadgetDifferenceVisualizationRequest extends AbstractSwingGadgetRequest<SwingGadgetDifferenceVisualizationResponse> {

  private static final GadgetIdentifier ANY_GADGET_IDENTIFIER = GadgetIdentifier.on("any gadget", new Serializable() {
    private static final long serialVersionUID = -1L;
  });

  /**
   * Filled by successive handle calls on the same instance; a gadget handled twice overwrites its
   * earlier entry.
   */
  private final Map<GadgetIdentifier, DifferencesContainer> _differences = new HashMap<GadgetIdentifier, DifferencesContainer>();
  private final FormData _formData;
  private final Language _language;

  public SwingGadgetDifferenceVisualizationRequest(final FormData formData, final Language language) {
    super(ANY_GADGET_IDENTIFIER.forLanguage(language));
    _formData = formData;
    _language = language;
  }

  @Override
  public SwingGadgetDifferenceVisualizationResponse notResponsible() {
    return new SwingGadgetDifferenceVisualizationResponse(UNKNOWN_GADGET, null);
  }

  @SuppressWarnings("deprecation")
  @Override
  public SwingGadgetDifferenceVisualizationResponse handle(final GadgetIdentifier responder, final SwingGadgetMediator<?> mediator) throws SwingGadgetFailure {
    if (getIdentifier().equals(responder) || !_language.equals(responder.getLanguage())) {
      return notResponsible();
    }

    Object reference;
    try {
      // The field is looked up by the responder's name; a missing field and an unset field both
      // give a null reference.
      final FormField<?> field = _formData.get(_language, responder.getName());
      reference = field.isSet() ? field.get() : null;
    } catch (final NoSuchFormFieldException e) {
      reference = null;
    }

    // Gadgets without this aspect get no marks, no visualization and no map entry, but still
    // answer with the shared map.
    final DifferenceComputing differenceComputing = mediator.getAspect(DifferenceComputing.TYPE);
    if (differenceComputing != null) {
      final List<Difference> differences = differenceComputing.computeDifferences(reference);
      // Starting at NONE means an empty difference list turns all marks off. Example: CHANGED then
      // INSERTED folds to INSERTED, and a later DELETED wins over both.
      Modification significantModification = Modification.NONE;
      for (final Difference difference : differences) {
        significantModification = mostSignificant(significantModification, difference.getModification());
      }

      final Markable markable = mediator.getAspect(Markable.TYPE);
      if (markable != null) {
        // Each modification is visited, so the matching mark is switched on and the others off;
        // values other than CHANGED, DELETED and INSERTED set nothing.
        for (final Modification modification : Modification.values()) {
          setMarkFromModification(markable, modification, significantModification == modification);
        }
      }

      final DifferenceVisualizing differenceVisualizing = mediator.getAspect(DifferenceVisualizing.TYPE);
      if (differenceVisualizing != null) {
        differenceVisualizing.visualizeDifferences(differences);
      } else {
        // The legacy path recomputes from the reference itself instead of using the computed list.
        final LegacyGadget legacyGadget = mediator.getAspect(LegacyGadget.TYPE);
        if (legacyGadget != null) {
          legacyGadget.computeAndVisualizeDifferences(reference);
        }
      }

      final Labelable labelable = mediator.getAspect(Labelable.TYPE);
      // The label is null when the gadget has no Labelable aspect.
      final DifferencesContainer differencesContainer = new DifferencesContainer(responder, (labelable != null) ? labelable.getLabel() : null, differences);
      _differences.put(responder, differencesContainer);
    }

    return new SwingGadgetDifferenceVisualizationResponse(getIdentifier(), _differences);
  }

  /**
   * Switches the mark of the same name as the modification; any other modification returns without
   * touching the markable.
   */
  public static void setMarkFromModification(final Markable markable, final Modification modification, final boolean on) {
    final Mark mark;
    switch (modification) {
      case CHANGED:
        mark = Mark.CHANGED;
        break;
      case DELETED:
        mark = Mark.DELETED;
        break;
      case INSERTED:
        mark = Mark.INSERTED;
        break;
      default:
        return;
    }

    markable.setMark(mark, on);
  }

  /**
   * Ranks DELETED over INSERTED over CHANGED over NONE and returns the higher of the two. Example:
   * (CHANGED, NONE) gives CHANGED, (INSERTED, CHANGED) gives INSERTED.
   */
  public static Modification mostSignificant(final Modification significantModification, final Modification modification) {
    switch (significantModification) {
      case INSERTED:
        return (modification != Modification.DELETED) ? significantModification : modification;
      case DELETED:
        return significantModification;
      case CHANGED:
        return (modification != Modification.NONE) ? modification : significantModification;
      case NONE:
        return modification;
      default:
        return modification;
    }
  }
}
