package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.StringUtil;
import de.galbevo.common.util.ComparableRenderer;
import de.galbevo.firstspirit.access.Language;

/**
 * A {@link ComparableRenderer} that allows to obtain {@link Option}s in a particular
 * {@link Language} from an {@link OptionModel}.
 *
 * @see #render(Object)
 * @see #asLabelRenderer()
 */
public class OptionRenderer implements ComparableRenderer<Option> {

  private static final long serialVersionUID = 0x2;

  Language _language;

  private OptionModel _options;

  /**
   * Creates a new renderer for the given {@link OptionModel}.
   *
   * @param language    initial language of the renderer.
   * @param optionModel the underlying {@link OptionModel}.
   */
  public OptionRenderer(Language language, OptionModel optionModel) {
    // These checks only run when assertions are enabled with -ea. Otherwise null arguments are
    // accepted here and fail later, on first use.
    assert language != null : "Must provide a language!";
    assert optionModel != null : "Must provide options!";

    this._language = language;
    this._options = optionModel;
  }

  /**
   * Changes the {@link Language} for this renderer.
   *
   * @param language the new language for this renderer to work with.
   */
  public void setLanguage(Language language) {
    this._language = language;
  }

  /**
   * Renders the given object and returns an {@link Option} labeled in the renderer's
   * current {@link Language}.
   *
   * An {@link Option} is wrapped directly; any other object is looked up in the
   * underlying {@link OptionModel options} using its {@link String#valueOf(Object)
   * string value} as key. If no option is found, an empty option is returned.
   *
   * @param object the object to render.
   * @return the rendered value.
   */
  @Override
  public Option render(Object object) {
    if (object == null) return new RenderedOption(SimpleOption.valueOf(""));

    Option option;
    // An option that is already rendered passes through unchanged, so rendering twice never wraps
    // it twice.
    if (object instanceof RenderedOption) {
      return (Option) object;
    } else if (object instanceof Option) {
      option = (Option) object;
    } else {
      // Any other object is looked up by its String.valueOf text. For example, Integer 5 looks up
      // the key "5".
      option = this._options.getOption(String.valueOf(object));
    }

    if (option == null) return SimpleOption.valueOf("");

    return new RenderedOption(option);
  }

  /**
   * Both the value and the key are the wrapped option's label in the renderer's language, read
   * anew on every call. This means setLanguage also changes options that were rendered earlier.
   */
  private class RenderedOption extends OptionImpl {
    private final Option _option;

    RenderedOption(Option option) {
      super(null);
      this._option = option;
    }

    @Override
    public Object getValue() {
      return this._option.getLabel(OptionRenderer.this._language);
    }

    @Override
    public String getKey() {
      return (String) getValue();
    }

    @Override
    public String getLabel(Language language) {
      // An empty label renders as a single space. The language argument is ignored in favour of
      // the renderer's own language.
      return StringUtil.isEmpty(getKey()) ? " " : getKey();
    }

    public String getLabel(String language) {
      return getKey();
    }

    /**
     * Labels come from the wrapped option, so putLabel does nothing.
     */
    public void putLabel(Language language, String label) {
    }

    public void putLabel(String language, String label) {
    }
  }

  public ComparableRenderer<String> asLabelRenderer() {
    return new ComparableRenderer<String>() {
      @Override
      public String render(Object object) {
        // Returns the key. For a RenderedOption, the key is the label in the renderer's current
        // language.
        return OptionRenderer.this.render(object).getKey();
      }
    };
  }
}
