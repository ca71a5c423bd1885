/*
 * Shows one toggle per language that says whether a page-store section is included in output for
 * that language, and lets the user flip it after a yes/no question. setUp registers a toggle
 * model. Its setTool remembers each toggle by language and initialises it, and its onActivation
 * writes the change straight to the section. storeIncluded records which languages now differ from
 * the state at the last store or reload, and isModified reports that record. store forgets the
 * record, and reload resets every known toggle to the section's current state.
 */
package de.galbevo.firstspirit.ui.views.controls.pagestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.aspects.SelectorDecorating;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.SelectorControl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * {@link de.galbevo.firstspirit.ui.views.controls.SelectorControl} implementation which maps
 * {@link de.galbevo.firstspirit.access.store.pagestore.Section#isInOutputIncluded(Language)}
 * to {@link de.galbevo.firstspirit.ui.views.aspects.SelectorDecorating}.
 */
class SectionSelectorControl implements SelectorControl {
	private final Section<?> _element;
	private final IDProviderControl<?> _control;
	private final ControlContext _context;
	/**
	 * Toggles keyed by language as they are handed over in setTool; setEnabled and reload act only
	 * on the toggles registered so far.
	 */
	private final Map<Language, SelectorDecorating.Selector.Toggle> _tools;
	/**
	 * Languages whose output inclusion was flipped an odd number of times since construction, the
	 * last store or the last reload.
	 */
	private final Set<Language> _included;

	<T extends Section<?>> SectionSelectorControl(final T element, final IDProviderControl<T> control,
	                                              final ControlContext context) {
		_element = element;
		_control = control;
		_context = context;
		_tools = new HashMap<Language, SelectorDecorating.Selector.Toggle>();
		_included = new HashSet<Language>();
	}

	@Override
	public void setUp(final SelectorDecorating.Selector selector, final Language language) {
		selector.addToggle(new SelectorDecorating.Selector.Toggle.Model() {
			@Override
			public void setTool(final SelectorDecorating.Selector.Toggle tool) {
				_tools.put(language, tool);
				// A toggle starts enabled exactly when the lock mediator reports locked, and
				// starts selected when the section is currently included for that language.
				tool.setEnabled(_context.getLockMediator().isLocked());
				tool.setSelected(_element.isInOutputIncluded(language));
				tool.setToolTipText(_context.<LocalizationAgent>requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client_DisplaySectionForLanguage"));
			}

			@Override
			public void onActivation(final SelectorDecorating.Selector.Toggle tool) {
				final LocalizationAgent localizationAgent = _context.requireSpecialist(LocalizationAgent.TYPE);
				final String text;
				// The question names the opposite of the current state: a selected toggle asks
				// about exclusion, an unselected one about inclusion.
				if (tool.isSelected()) {
					text = localizationAgent.getMessage("fs-resource.fs.client.gui.TabButtonPanel_SectionExcludeFromOutput");
				} else {
					text = localizationAgent.getMessage("fs-resource.fs.client.gui.TabButtonPanel_SectionIncludeInOutput");
				}

				final OperationAgent operationAgent = _context.requireSpecialist(OperationAgent.TYPE);
				final RequestOperation operation = Objects.requireNonNull(operationAgent.getOperation(RequestOperation.TYPE));
				operation.setKind(RequestOperation.Kind.QUESTION);
				final RequestOperation.Answer yes = operation.addYes();
				operation.addNo();
				// Yes is preselected; any answer other than yes leaves both the section and the
				// toggle untouched.
				operation.setInitialAnswer(yes);
				final RequestOperation.Answer answer = operation.perform(text + "\n\n" + localizationAgent.getMessage("fs-resource.fs.client.gui.TabButtonPanel_Proceed"));
				if (yes.equals(answer)) {
					// The new state is the inverse of the toggle's current state; it is applied to
					// the section first and then mirrored on the toggle.
					final boolean included = !tool.isSelected();

					storeIncluded(language, included);
					tool.setSelected(included);

					// Both the modification and the invalidation are reported for the view
					// identifier of the affected language only.
					_context.getNotificationHost().onModification(
						_control, _context.<UIViewAgent>requireSpecialist(UIViewAgent.TYPE).getIdentifier(language));
					_context.getNotificationHost().onInvalidation(
						_context.<UIViewAgent>requireSpecialist(UIViewAgent.TYPE).getIdentifier(language));
				}
			}

		});
	}

	@Override
	public void setEnabled(final boolean enable) {
		for (final SelectorDecorating.Selector.Toggle tool : _tools.values()) {
			tool.setEnabled(enable);
		}
	}

	@Override
	public boolean isModified(final Language language) {
		return _included.contains(language);
	}

	@Override
	public void store() {
		// Section changes were already written in onActivation, so storing only forgets which
		// languages were flipped.
		_included.clear();
	}

	@Override
	public void reload() {
		_included.clear();

		// Each known toggle is resynchronised with the section after the pending modification
		// marks are dropped.
		for (final Map.Entry<Language, SelectorDecorating.Selector.Toggle> entry : _tools.entrySet()) {
			final Language language = entry.getKey();
			entry.getValue().setSelected(_element.isInOutputIncluded(language));
		}
	}

	private void storeIncluded(final Language language, final Boolean markIncluded) {
		final boolean isIncluded = _element.isInOutputIncluded(language);

		// Nothing changes, not even the modification mark, when the section already has the
		// requested state.
		if (markIncluded != isIncluded) {
			if (markIncluded) {
				_element.includeInOutput(language);
			} else {
				_element.excludeFromOutput(language);
			}

			// Membership is toggled rather than set: excluding an included language adds it here,
			// and including it again removes it, so isModified is false after such a round trip.
			if (isModified(language)) {
				_included.remove(language);
			} else {
				_included.add(language);
			}
		}
	}
}
