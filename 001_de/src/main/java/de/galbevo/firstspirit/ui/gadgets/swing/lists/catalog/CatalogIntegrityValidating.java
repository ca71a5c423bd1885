package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomCatalogImpl;
import de.galbevo.firstspirit.client.access.editor.lists.CatalogImpl;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.IntegrityValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.StatefulProblem;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A helper to validate the integrity of a catalog list.
 */
class CatalogIntegrityValidating implements IntegrityValidating {
  private final CatalogSnippetGridModel _model;
  private final SwingGadgetContext<GomCatalogImpl> _context;

  /**
   * Instantiates a new catalog integrity validating helper.
   *
   * @param model The model to be validated.
   * @param context The context of the list.
   */
  CatalogIntegrityValidating(final CatalogSnippetGridModel model, final SwingGadgetContext<GomCatalogImpl> context) {
    _model = model;
    _context = context;
  }

  @Override
  public Set<? extends Problem> validateIntegrity() {
    final Set<Problem> problems = new HashSet<Problem>();

    for (int i = 0, n = _model.size(); i < n; i++) {
      final CatalogImpl.IdentifiedCard card = _model.get(i);
      ValueState state = _model.getValueState(card);
      // Value states are cached in the model; only cards without a cached state are validated
      // here, and the stored value is used in case another caller set one first.
      if (state == null) {
        final DataWrappingFormData item = card.getItem();
        state = _model.setValueStateIfAbsent(card, determineValueState(item));
      }

      // Problems go into a set, so many invalid cards yield at most one warning and one error
      // entry.
      if (state == ValueState.WARN) {
        problems.add(new StatefulProblem("fs-resource.fs.client.gadgets.swing.fslist_EntryValidateToWarning", ValueState.WARN));
      } else if (state == ValueState.ERROR) {
        problems.add(new StatefulProblem("fs-resource.fs.client.gadgets.swing.fslist_EntryValidateToError", ValueState.ERROR));
      }
    }

    return problems;
  }

  /**
   * Determines the value state of a card's form data.
   *
   * @param formData The form data used to validate.
   */
  private ValueState determineValueState(final DataWrappingFormData formData) {
    // SAVE is checked first so a card failing both scopes is reported as ERROR, not WARN.
    if (!isValid(formData, Rule.Scope.SAVE)) {
      return ValueState.ERROR;
    }

    if (!isValid(formData, Rule.Scope.RELEASE)) {
      return ValueState.WARN;
    }

    return ValueState.OK;
  }

  /**
   * Validates a form data for the given rule scope.
   *
   * @param formData The form data to validate.
   * @param scope The validation scope of the rules.
   *
   * @return <code>true</code> if the form data is valid.
   */
  public boolean isValid(final DataWrappingFormData formData, final Rule.Scope scope) {
    // Only the persistency language is validated, not every project language.
    Set<Language> languages = Collections.singleton(_context.getPersistencyLanguage());
    return Rules.validate(formData, ContainerType.FS_CATALOG, _context.getElement(), languages, scope, _context.getBroker()).isValid();
  }
}
