package de.galbevo.firstspirit.access.editor;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.client.access.editor.EditorValueListener;
import de.galbevo.firstspirit.server.projectmanagement.LanguageDTO;
import de.galbevo.firstspirit.server.projectmanagement.LanguageImpl;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * This is the base interface of all form field values. It defines general methods which are available for all field values.
 * Additional methods are provided by sub-interfaces, declaring a special set of properties for those field values (e.g. the
 * possibilities for a {@link ComboboxEditorValue}). Furthermore it is possible to define
 * multiple instances of an editor value (e.g. for a {@link MultiEditorValue}) – internally they will be distinguished by the
 * {@link EditorValue}'s tag name.
 *
 * @see EditorValueHolder
 * @see DataValue
 * @deprecated Please use {@link DataValue#getEditor()} instead.
 */
@Deprecated
public interface EditorValue<T>
{

  /**
   * Pseudo language used in case there is no need for a text according to a specific {@link Language}, e.g. when cloning formats.
   */
  Language SOLE_LANGUAGE = new LanguageImpl(new LanguageDTO("§", "Sole", null), null);
  /**
   * Pseudo language signaling, that a text according to this {@link Language} should be used, if no text for a specific language is found..
   */
  Language FALLBACK_LANGUAGE = new LanguageImpl(new LanguageDTO("*", "Fallback", null), null);

  /**
   * Prefix for language-specific attributes, as in LANG_en="..." in the isLanguageDependent
   * example.
   */
  String LANG_KEY = "LANG";
  /**
   * This tag signals, that the value cannot or shall not be shown, e.g. if no value could be created by the dataprocessor during parsing a page.
   */
  String UNSUPPORTED = "UNSUPPORTED";
  /**
   * Denotes a default value, e.g. a preset value from a format template
   */
  String DEFAULT = "DEFAULT";
  /**
   * Denotes a value copied from a source, e.g. in case of preset references
   */
  String COPY_PRESET = "COPYPRESET";

  /**
   * Tag marking a value for deletion.
   */
  String DELETE = "DELETE";

  /**
   * Binds this value to its container, its XML node and its form; takes a user service, where
   * BrokerEnabledEditorValue takes a broker.
   */
  void initialize(UserService userService, DataValue container, Element valueNode, GomFormElement element);

  /**
   * This method sets the value node (e.g. after copying an editor's content).
   * <p/>
   *
   * @param valueNode the value node, may be {@code null}
   */
  void setValueNode(Element valueNode);

  /**
   * Prints value as XML tag.
   *
   * @return the xml-tag
   */
  String toXml();

  /**
   * Prints a format value specific to the given {@link Language} stored according to the relevant {@link DataValue} as XML into a string.
   *
   * @param inLanguage the language for which a specific value should be printed, has no effect if this editor value is not language-specific
   * @return the Xml
   */
  String toXml(Language inLanguage);

  /**
   * Returns the GUI XML of this editor value.
   *
   * @deprecated
   */
  @Deprecated
  Element getGuiXml();

  /**
   * Returns the data type of this editor value.
   *
   * @return the type
   */
  Class<T> getValueType();

  /**
   * Returns the data type of the value this editor value holds.
   *
   * @return the type
   */
  Class<?> getContentType();

  /**
   * Please note that the value in the {@literal value} attribute can be changed to prevent duplicate tag names within one data value!
   *
   * @param tagName the new tag name
   */
  void setTagName(String tagName);

  /**
   * Returns the (unique) tag name of this editor value.
   *
   * @return the tag name
   */
  String getTagName();

  /**
   * Returns the {@link GomFormElement form} describing this editor value.
   *
   * @return the form element
   */
  GomFormElement getForm();

  /**
   * States whether this editor value's default value depends to a language.
   * If {@code true}, this editor value is offering language-dependent default values through an internal language mapping.<br>
   * Language-dependent means that in the data-xml a default value is specified for each language in the following format:
   * <pre>...&lt;CMS_VALUE name="my-value" tag="tag" value="default for my language"
   * LANG_en="default for english" LANG_it="default for italian" LANG_de="default for german" ...&gt;...</pre>
   *
   * @return whether this editor value depends to languages.
   */
  boolean isLanguageDependent();

  /**
   * Returns the languages which are relevant for this editor value.
   *
   * @return the language map
   */
  Map<String, Language> getEditorLanguages();

  /**
   * Returns the value of the editor value as object (e.g. for references the
   * entity, for String value its the String) for the given language.
   *
   * @param language the language
   * @return the value
   * @see #set(Language, Object)
   * @see #assimilate(Language, Object)
   * @see #getValue(Language)
   * @see #isSet(Language)
   * @see #beSet(Language)
   */
  T get(Language language);

  /**
   * Sets the value of this editor value. The value must be valid according to the editor. Throws an InvalidValueException (containing the error code) if not.
   *
   * @param language the language
   * @param value    the value
   * @throws de.galbevo.firstspirit.access.editor.value.InvalidValueException if value is not valid according to language/editor.
   * @see #get(Language)
   * @see #assimilate(Language, Object)
   * @see #getValue(Language)
   * @see #isSet(Language)
   * @see #beSet(Language)
   */
  void set(Language language, T value) throws InvalidValueException;

  /**
   * Checks if the given input value is valid, sets this editor value to it if it is and marks this editor value as set ({@link #isSet()}).
   * <p>If the value is invalid, a {@link de.galbevo.firstspirit.access.editor.value.InvalidValueException} is thrown.</p>
   * <p>A value is valid, when it is non-null, i.e. of the correct instance, and not
   * virtually empty (e.g. empty strings, empty element-values, empty lists).</p>
   *
   * @param value the usual content type of the underlying data format.
   * @throws IllegalArgumentException if value is {@code null} (check by plain reference equality).
   * @throws IllegalArgumentException if the runtime instance is not of the underlying type, e.g. a {@link String} instead of a {@link java.util.Date}.
   * @throws de.galbevo.firstspirit.access.editor.value.InvalidValueException      if the value is virtually an empty instance.
   */
  void assimilate(Language language, Object value) throws IllegalArgumentException, InvalidValueException;

  /**
   * Determines if a uniform value is empty.
   *
   * @param value the value to check
   * @return whether the value is empty
   */
  boolean isEmpty(T value);

  /**
   * Returns whether this editor value is set (any language-specific value).
   *
   * @return whether the value is set
   */
  boolean isSet();

  /**
   * Returns whether this editor value is set for a given language.
   *
   * @param inLanguage the language in which the value is required
   * @return whether this editor value is set for <i>inLanguage</i>
   */
  boolean isSet(Language inLanguage);

  /**
   * Sets this editor value's {@link #isSet()} flag to true.
   *
   * @param inLanguage the language in which the value should be set
   */
  void beSet(Language inLanguage);

  /**
   * Clears the content and sets {@link #isSet()} to false.
   */
  void clear();

  /**
   * Clears the content for a given language.
   *
   * @param forLanguage the language for which the content should be cleared.
   */
  void clear(Language forLanguage);

  /**
   * Returns a stream-parsable string which represents the value of this editor value, if possible, {@code null} if not.
   *
   * @param language a language, if possible, the value in this language is to be returned.
   * @return a machine-parsable string representing the value of this editor value as a string.
   */
  String getSearchableString(Language language);

  /**
   * Finds and returns all references of the editor value.
   * In case of internal references, you can use {@code getForm().getReferenceResolver().parse(myReference)} for finding the referenced unresolved value.
   * A remote reference cannot be resolved.
   */
  List<Reference> findReferences() throws RuntimeException;

  /**
   * States whether this is the default value of the data in this data element, which is assigned if nothing has been set explicitly.
   * Useful on reading data, if no data is present. This does NOT behave the same as {@link #isSet()}!
   *
   * @return whether the object is default
   */
  boolean isDefault();

  /**
   * Returns the {@link DataValue} this EditorValue is contained in.
   *
   * @return the data value
   */
  DataValue getDataValue();

  /**
   * add an {@link EditorValueListener} to this FormField. The listener will be
   * notified whenever the underlying value changes. Be sure to keep a reference
   * to the listener since the websever might use a weak reference to register
   * the listener.
   *
   * @param listener the listener
   */
  void addEditorValueListener(EditorValueListener listener);

  /**
   * remove a given {@link EditorValueListener} from this FormField.
   *
   * @param listener the listener
   */
  void removeEditorValueListener(EditorValueListener listener);

  /**
   * Checks whether the current state of the editor value in combination with the applied constraint is valid
   * or not (i.e. it has set black- or whitelist settings).
   *
   * @return {@code true} if the editorvalue's state is valid, {@code false} otherwise
   */
  boolean isValid();

  /**
   * Validates a value and throws an exception if it is invalid.
   *
   * @param lang  the language to which the value is related
   * @param value the value to validate
   * @throws InvalidValueException if the value is invalid
   */
  void validate(Language lang, T value) throws InvalidValueException;

  /**
   * Boundaries and values of all matches in {@code request} for this EditorValue
   * in DocumentLanguage {@code lang}.
   * This method is used to get some hints for the user of search results.
   * @param lang the language
   * @param request a search request
   * @return all the matches
   */
  List<? extends Match> getMatches(Language lang, Request request);

  /**
   * Returns the value of the editor value as object (e.g. for references the
   * entity, for String value its the String).
   *
   * @return the value
   * @deprecated use {@link #get(Language)} with a valid language instead!
   */
  @Deprecated
  @HideJavaDoc
  Object getValue();

  /**
   * Returns the value indicated by key {@code lang}.<br>
   * If the editor value is language-dependent ({@link #isLanguageDependent()}), this method
   * will try to return a language-specific value for {@code lang} and it will return null, if that is not possible.<br>
   * If the editor value is simply language-specific, this method does not attempt to detect a value-change according to this query, i.e. the stored value is unconditionally
   * returned, regardless if it is from an instance of {@code lang} or any other {@link de.galbevo.firstspirit.access.Language}.
   *
   * @param lang the DocumentLanguage to query
   * @return The result according to {@code lang}
   * @deprecated use {@link #get(Language)}
   */
  @Deprecated
  @HideJavaDoc
  Object getValue(Language lang);

}
