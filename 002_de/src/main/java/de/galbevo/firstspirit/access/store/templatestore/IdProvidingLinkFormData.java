package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.client.access.editor.FormDataImpl;
import de.galbevo.firstspirit.client.access.link.LinkFormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;

/**
 * Form data of a link template; the access to the fields is delegated to
 * {@link LinkFormData}
 */
public class IdProvidingLinkFormData extends FormDataImpl {

  /**
   * The delegate providing data and field access.
   */
  private final LinkFormData _delegate;

  /**
   * Creates new form data from the given {@link Data}, link template and language.
   *
   * @param data   the data
   * @param parent the link template
   * @param lang   the language
   */
  public IdProvidingLinkFormData(final Data data, final LinkTemplate parent, final Language lang) {
    // The superclass and the delegate are both built from the same data and template. The delegate
    // also receives the language, which the superclass constructor does not take.
    super(data, parent);
    _delegate = new LinkFormData(data, parent, lang);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Data getData() {
    // The data comes from the delegate, not from the superclass state.
    return _delegate.getData();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FormField<?> get(final Language language, final String key) throws NoSuchFormFieldException {
    // Field lookup is answered by the link form data. A NoSuchFormFieldException from it reaches
    // the caller unchanged.
    return _delegate.get(language, key);
  }
}
