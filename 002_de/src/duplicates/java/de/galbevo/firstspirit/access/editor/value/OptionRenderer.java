package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.StringUtil;
import de.galbevo.common.util.ComparableRenderer;
import de.galbevo.firstspirit.access.Language;

/**
 * Special renderer that transforms values from the model into a selectable option.
 */
public class OptionRenderer implements ComparableRenderer<Option> {
	/**
	 * The language field is package-visible and read by RenderedOption on every call, so
	 * setLanguage changes what already rendered options return.
	 */
	private static final long serialVersionUID = 2L;
	Language _language;
	private OptionModel _options;

	/**
	 * Constructor.
	 *
	 * @param language
	 * The current language.
	 * @param options
	 * The underlying options model.
	 */
	public OptionRenderer(final Language language, final OptionModel options) {
		super();
		assert (language != null) : "Must provide a language!";
		assert (options != null) : "Must provide options!";
		_language = language;
		_options = options;
	}

	/**
	 * Set the language to render the options for.
	 *
	 * @param language
	 * The current language.
	 */
	public void setLanguage(Language language) {
		_language = language;
	}

	/**
	 * Render an option value.
	 *
	 * @param value
	 * The value defined by the model.
	 * @return An option providing key and label for a representation of the value.
	 */
	@Override
	public Option render(final Object value) {
		// Null renders as a wrapped empty option, while an unknown key falls through to a bare
		// SimpleOption with an empty key.
		if (value == null) {
			return new RenderedOption(SimpleOption.valueOf(""));
		} else
			if (value instanceof RenderedOption) {
				return (Option) value;
			}
		Option option;
		if (value instanceof Option) {
			option = (Option) value;
		} else {
			// Non-option values are looked up by their string form as key.
			option = _options.getOption(String.valueOf(value));
		}
		if (option == null) {
			return SimpleOption.valueOf("");
		}
		return new RenderedOption(option);

	}

	/**
	 * Value object for rendered option measures.
	 */
	private class RenderedOption extends OptionImpl {
		/**
		 * Wraps an option so that its label in the renderer's current language serves as value and
		 * key; equality and sorting therefore follow the label.
		 */
		private final Option _option;

		RenderedOption(final Option option) {
			super(null);
			_option = option;
		}

		@Override
		public Object getValue() {
			return _option.getLabel(_language);
		}

		@Override
		public String getKey() {
			return (String) getValue();
		}

		@Override
		public String getLabel(final Language language) {
			// An empty label is shown as a single space.
			return StringUtil.isEmpty(getKey()) ? " " : getKey();
		}

		@Override
		public String getLabel(final String lang) {
			return getKey();
		}

		@Override
		public void putLabel(final Language language, final String label) {
			// Nicht benötigt.
		}

		@Override
		public void putLabel(final String lang, final String label) {
			// Nicht benötigt.
		}
	}

	/**
	 * Convenience implementation to get the translated key instead of the option.
	 *
	 * @return A view onto this renderer delegating to the labels of the renderer.
	 */
	public ComparableRenderer<String> asLabelRenderer() {
		return new ComparableRenderer<String>() {
			@Override
			public String render(final Object object) {
				// Returns the rendered key, which for wrapped options is the label in the current
				// language.
				return OptionRenderer.this.render(object).getKey();
			}
		};
	}
}
