/*
 * Builds options from form value definitions and resolves raw values to options. The static create
 * turns each value entry into a SimpleOption that carries per-language labels and ignore flags.
 * The constructor wraps the resulting list in a ListOptionModel, which backs both string lookup in
 * create and getOptionModel.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.util.FactoryException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.OptionFactory;
import de.galbevo.firstspirit.access.editor.value.OptionModel;
import de.galbevo.firstspirit.access.editor.value.SimpleOption;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLabeledValueEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLabeledValueLangInfo;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLangInfo;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValueLangInfos;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.ArrayList;
import java.util.List;

public class SimpleOptionFactory implements OptionFactory {

	private final ListOptionModel _optionModel;

	/**
	 * Constructor for an simple option factory.
	 *
	 * @param options A list of options.
	 */
	public SimpleOptionFactory(final List<Option> options) {
		_optionModel = new ListOptionModel(options);
	}

	/**
	 * Create the factory.
	 *
	 * @param gomValues A list of values definitions
	 */
	public static SimpleOptionFactory create(final List<GomLabeledValueEntry> gomValues) {
		List<Option> options = new ArrayList<Option>();
		for (GomLabeledValueEntry gomValue : gomValues) {
			SimpleOption option = SimpleOption.valueOf(gomValue.getValue());
			GomValueLangInfos langInfos = gomValue.getLangInfos();
			for (GomLangInfo info : langInfos) {
				String lang = info.getLang().toString();
				option.putLabel(lang, info.getLabel());
				// Each language info is cast to GomLabeledValueLangInfo, so every info of a value
				// entry must be of that type.
				if (((GomLabeledValueLangInfo) info).ignore())
					option.beIgnore(lang);
			}
			options.add(option);
		}
		return new SimpleOptionFactory(options);
	}

	@Override
	public Option create(Object value) throws FactoryException {
		// Resolution order: null stays null, options pass through unchanged, strings are looked up
		// in the model, and anything else, including a string the model returns null for, goes to
		// SimpleOption.valueOf.
		if (value == null)
			return null;

		if (value instanceof Option)
			return (Option) value;

		if (value instanceof String) {
			Option option = _optionModel.getOption((String) value);
			if (option != null)
				return option;
		}

		return SimpleOption.valueOf(value);
	}

	@Override
	public String getPersistence(final Option option) {
		// The option key is the persisted form.
		return option.getKey();
	}

	@Override
	public OptionModel getOptionModel(final SpecialistsBroker broker, final Language language, final boolean release) {
		// The broker and the release flag are not used; only the language is passed on.
		return _optionModel.getRestrictedModel(language);
	}
}
