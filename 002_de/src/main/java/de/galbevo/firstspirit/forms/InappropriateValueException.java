package de.galbevo.firstspirit.forms;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.UncheckedException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.client.common.locale.LocalizableException;

import java.util.Map;

/**
 * This exception indicates, that something tried to set a (user-)input into
 * a {@link FormField}.
 *
 */
public class InappropriateValueException extends UncheckedException
{
  /**
   * The form, language and value are transient, so a serialized copy of this exception keeps only
   * its message and cause.
   */
  private static final long serialVersionUID = 2L;


  private final transient GomFormElement _form;
  private final transient Language _language;
  private final transient Object _value;


  public InappropriateValueException( GomFormElement form, Language language, Object value, LocalizableException e )
  {
    // The cause must not be null, since its message and descriptor are read here.
    super( enhanceMessage( form, e ), e, e.getDescriptor() );
    this._form = form;
    this._value = value;
    this._language = language;
  }


  private static String enhanceMessage( GomFormElement form, LocalizableException e )
  {
    // Prefixes the cause's message with the form element's name, so the message shows where the
    // value was rejected.
    return "In '" + form.name() + "': " + e.getMessage();
  }

  /**
   * Provides the data describing the model/GOM-sub-tree the ill value is set for.
   *
   * @return the data describing the model/GOM-sub-tree the ill value is set for
   */
  public GomFormElement getForm()
  {
    return _form;
  }


  /**
   * Provides the language the value is for.
   *
   * @return the language the value is for
   */
  public Language getLanguage() {
    return _language;
  }

  /**
   * Provides the inappropriate value.
   *
   * @return the inappropriate value
   */
  public Object getValue()
  {
    return _value;
  }


  @HideJavaDoc
  @Override
  public Map<String, Object> getContext()
  {
    // Builds the context from the localizable cause when there is one, otherwise from this
    // exception itself.
    if ( getCause() instanceof LocalizableException )
      return constructContext( getCause() );

    return constructContext( this );
  }
}
