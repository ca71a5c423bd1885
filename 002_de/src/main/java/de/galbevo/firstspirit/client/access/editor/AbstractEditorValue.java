package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.common.util.ModifyableDict;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.common.util.OrderedMap;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.BrokerEnabledEditorValue;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.IndexingEditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.reference.AbstractReference;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.value.EmptyNotAllowedException;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.search.AttributeMatch;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Monoglot;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTransformer;
import de.galbevo.firstspirit.access.store.templatestore.gom.Preset;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LegacyAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.common.SetAware;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.forms.rules.Validation;
import de.galbevo.firstspirit.store.access.ConversionSupporting;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.ValueValidationSupporting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Abstrakte Basis fuer EditorValues.
 */
@Deprecated
public abstract class AbstractEditorValue<T>
		implements BrokerEnabledEditorValue<T>, Contrastable, IndexingEditorValue, ConversionSupporting<T>, ValueValidationSupporting<T> {
	public static final String CDATA_BEGIN = "<![CDATA[";
	public static final String CDATA_END = "]]>";

	/**
	 * Wird in LANG-Tags geschrieben, um zu kennzeichnen, ob der Wert gesetzt ist.
	 */
	public static final String LANG_SET = "set";
	protected static final String SET_ATTRIBUTE = "set";

	private static final Map<String, Language> SOLE_LANGUAGE_MAP = Collections.singletonMap(SOLE_LANGUAGE.getAbbreviation(), SOLE_LANGUAGE);

	/**
	 * Der AgentSubsystemBroker.
	 */
	private SpecialistsBroker _broker;

	private DataValue _parent;

	private GomFormElement _form;

	private final ModifyableDict<Language, T> _valueMap = CollectionUtil.createThreadSafeDict();

	private final Set<Language> _setInLanguage = CollectionUtil.createThreadSafeSet();

	/*
	 * Used for ValueChangedEvents to inform interested parties.
	 */
	private final ModifyableDict<Language, ValueChangeInjector<T>> _valueListeners = CollectionUtil.createThreadSafeDict();
	private final Set<EditorValueListener> _editorValueListeners = CollectionUtil.createThreadSafeSet();

	/**
	 * Der Hauptattributname.
	 */
	private String _key;

	private String _oldKey = "self";

	/**
	 * Enth√§lt den Tagnamen des EditorValues.
	 */
	private String _tagName;
	private boolean _languageDependent;
	private ValueConverter<T> _valueConverter;
	private ValueValidating<T> _valueValidating;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;

		return sameContent((AbstractEditorValue) obj);
	}

	@SuppressWarnings({"SimplifiableIfStatement"})
	private boolean sameContent(AbstractEditorValue other) {
		return NullSafe.equal(this._setInLanguage, other._setInLanguage)
				&& NullSafe.equal(this._valueMap, other._valueMap);
	}

	/**
	 * Natural constructor using the NO-Args Constructor pattern
	 */
	protected AbstractEditorValue() {
	}

	/**
	 * Initializes this EditorValue.
	 *
	 * @param userService Used to transform the form to the GUI-format.
	 * @param parent      The DataValue.
	 * @param dataNode    The XML data-node.
	 * @param formElement The form used for transforming to GUI, callbacks and default values.
	 */
	@SuppressWarnings({"UnusedParameters", "deprecation"})
	@Override
	@Deprecated
	public final void initialize(final UserService userService, final DataValue parent, final Element dataNode, final GomFormElement formElement) {
		assert userService != null;
		initialize(UserServiceDelegatingSpecialistsBroker.from(userService), parent, dataNode, formElement);
	}

	@Override
	public void initialize(final SpecialistsBroker broker, final DataValue parent, final Element dataNode, final GomFormElement formElement) {
		_broker = broker;
		_parent = parent;

		setForm(formElement);

		if (dataNode != null) {
			setValueNode(dataNode);
		} else {
			clear(true);
		}
	}

	@Override
	public Class<?> getContentType() {
		return getValueType();
	}

	@Override
	public void setTagName(final String value) {
		_tagName = value;
	}

	@Override
	public String getTagName() {
		return this._tagName;
	}

	protected DataValue getParent() {
		return _parent;
	}

	public IDProvider getOwner() {
		final DataValue parent = getParent();
		if (parent != null) {
			final Data data = parent.getData();
			if (data instanceof DataImpl) {
				return ((DataImpl) data).getOwner();
			}
		}
		return null;
	}

	/**
	 * Gibt den UserService zurueck.
	 */
	@Deprecated
	public UserService getUserService() {
		return getBroker().requireSpecialist(LegacyAgent.TYPE).getUserService();
	}

	/**
	 * Returns the {@link SpecialistsBroker} as passed with {@link #initialize(de.galbevo.firstspirit.agency.SpecialistsBroker, DataValue, org.w3c.dom.Element, de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement)}.
	 */
	public SpecialistsBroker getBroker() {
		return _broker;
	}

	protected Language getMasterLanguage() {
		if (isDefault()) {
			return FALLBACK_LANGUAGE;
		} else {
			return getBroker().requireSpecialist(LanguageAgent.TYPE).getMasterLanguage();
		}
	}

	/**
	 * Bildet eine Sprache auf die intern verwendete Sprache ab: SOLE_LANGUAGE, wenn nicht sprachabhaengig, sonst die
	 * Mastersprache fuer null bzw. SOLE_LANGUAGE.
	 */
	protected final Language getMappedLanguage(final Language language) {
		if (!isLanguageDependent()) {
			return SOLE_LANGUAGE;
		}
		if (language == null || SOLE_LANGUAGE.equals(language)) {
			return getMasterLanguage();
		}

		return language;
	}

	/**
	 * Gibt zur√ºck, ob das Mapping auf der Meta-Ebene ist.
	 */
	public boolean isMeta() {
		return getParent().isMeta();
	}

	@Override
	public boolean isDefault() {
		return getParent().isDefault();
	}

	public boolean isRelease() {
		return getParent().getData().isRelease();
	}

	/**
	 * Gibt die Sprachen zurueck, die zum Lesen und Schreiben benutzt werden.
	 */
	protected Map<String, Language> getUsedLanguages() {
		if (isLanguageDependent()) {
			return getEditorLanguages();
		} else {
			return SOLE_LANGUAGE_MAP;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Language> getEditorLanguages() {
		return getProjectLanguages(isDefault());
	}

	/**
	 * Returns a set of languages of the current project: languages offered in the language chooser. This always returns
	 * the same languages and does not care about the editor locale or #isLanguageDependent().
	 */
	private Map<String, Language> getProjectLanguages(final boolean includeFallback) {
		return getBroker().requireSpecialist(LanguageAgent.TYPE).getProjectLanguages(includeFallback);
	}

	/**
	 * Hauptattributname beim GOMForm, z.B. "Title".
	 */
	public final String getKey() {
		return _key;
	}

	protected final void setKey(final String mainAttributeName) {
		_key = mainAttributeName;
	}

	/**
	 * Veraltete Version des Hauptattributnamens beim GOMForm.
	 */
	public final String getOldKey() {
		return _oldKey;
	}

	protected final void setOldKey(final String oldMainAttributeName) {
		_oldKey = oldMainAttributeName;
	}

	@Override
	public void addEditorValueListener(final EditorValueListener listener) {
		if (listener != null) _editorValueListeners.add(listener);
	}

	@Override
	public void removeEditorValueListener(final EditorValueListener listener) {
		if (listener != null) _editorValueListeners.remove(listener);
	}

	private void fireEditorValueChanged(final Language language, final Object oldValue, final Object newValue) {
		if (!_editorValueListeners.isEmpty()) {
			final EditorValueChangedEvent event = new EditorValueChangedEvent(this, language, oldValue, newValue);
			for (final EditorValueListener listener : _editorValueListeners) {
				listener.editorValueChanged(event);
			}
		}
	}

	/**
	 * Erzeugt die internen Daten-Strukturen der Values und wandelt sie in Java-Objekte um.
	 *
	 * @param dataXml Der XML-Knoten aus den bereits geholten Daten.
	 */
	@Override
	public void setValueNode(final Element dataXml) {
		// EditorValues, die ein Node "ATTR" enthalten, haben einen veralteten Formulardefinition, sie wurden mit
		// FS Version 3.1 erstellt. Diese Datenstruktur ist ungueltig und erkennbar an dem Node "ATTR".
		// Es wird geloggt und die Werte dann interpretiert indem die ATTR-Knoten ignoriert werden.

		// Sucht die Sprachknoten im √ºbergebenen XML-Code
		final OrderedMap<String, Element> languageElements = new OrderDecoratingMap<String, Element>();
		for (Node child = dataXml.getFirstChild(); child != null; child = child.getNextSibling()) {
			if ("LANG".equals(child.getNodeName())) {
				final Element element = (Element) child;
				languageElements.put(element.getAttribute("id"), element);
			}
		}

		// Migration:
		// Wenn eine leere oder die Fallback-Sprachbezeichnung verwendet wird und gerade kein Default-Projekt ist:
		//   Verwende diesen Knoten als "Sole language".
		if (languageElements.containsKey("")) {
			// A LANG node with an empty id is migrated to the sole language and takes precedence
			// over a fallback-language node, which is migrated only outside the default project.
			languageElements.put(SOLE_LANGUAGE.getAbbreviation(), languageElements.remove(""));
		} else if (!isDefault() && languageElements.containsKey(FALLBACK_LANGUAGE.getAbbreviation())) {
			languageElements.put(SOLE_LANGUAGE.getAbbreviation(), languageElements.remove(FALLBACK_LANGUAGE.getAbbreviation()));
		}

		// wenn Knoten in verschiedenen Sprachen existieren
		Element soleElement = null;
		if (!languageElements.isEmpty()) {
			// Wir verwenden bevorzugt den Wert in der speziellen "Sole language"
			soleElement = languageElements.get(SOLE_LANGUAGE.getAbbreviation());

			// Nicht sprachabhaengige EditorValues ohne "Sole language"-Knoten suchen sich den Wert aus einer anderen Sprache.
			if (soleElement == null && !isLanguageDependent()) {
				// Bevorzugt die Sprache des Monoglot.
				final Monoglot monoglot = getParent().getData().getMonoglot();
				if (monoglot != null && monoglot.getLanguage() != null) {
					soleElement = languageElements.get(monoglot.getLanguage().getAbbreviation());
				}
				// Sonst die Mastersprache.
				if (soleElement == null) {
					soleElement = languageElements.get(getMasterLanguage().getAbbreviation());
					// Fehlt diese oder ist sie ein leeres 3.1-Element "<ATTR/>", nehmen wir das Element der ersten gefundenen Sprache.
					if (soleElement == null || isEmptyLegacyPersistence(soleElement)) {
						// getFirst relies on the OrderDecoratingMap keeping insertion order, so
						// the first LANG child in document order wins; the map is non-empty here
						// because the enclosing branch checked it.
						soleElement = languageElements.getFirst().getValue();
					}
				}
			}
		}

		// Wenn ein einzelner Knoten gefunden wurde, wird nur dieser benutzt
		if (soleElement != null) {

			// A language-dependent value with a sole-language node copies that single node into
			// every used language, so each language is parsed separately and gets its own value
			// object.
			if (isLanguageDependent()) {
				for (final Language language : getUsedLanguages().values()) {
					// Nutze den Aktuellen Wert f√ºr alle sprachabh√§ngigen Editoren.
					parseDataElement(language, soleElement);
					computeUnset(language, soleElement);
					checkAndGet(language);
				}
			} else {
				parseDataElement(SOLE_LANGUAGE, soleElement);
				computeUnset(SOLE_LANGUAGE, soleElement);
				checkAndGet(SOLE_LANGUAGE);

			}
		} else {
			// Sonst die Werte je Sprache; fehlende Sprachen werden als nicht gesetzt markiert.
			for (final Language language : getUsedLanguages().values()) {
				final Element element = languageElements.get(language.getAbbreviation());
				// For a language-independent value every language maps onto SOLE_LANGUAGE, so
				// later languages in the loop overwrite earlier ones and the last present node
				// wins.
				final Language targetLanguage = isLanguageDependent() ? language : SOLE_LANGUAGE;
				if (element == null) {
					setUnset(targetLanguage, true);
				} else {
					parseDataElement(targetLanguage, element);
					computeUnset(targetLanguage, element);
				}
				// Presets are applied after the set state is known, because a copy preset only
				// fills in the default when the language is unset.
				checkAndGet(targetLanguage);
			}
		}
	}


	/**
	 * @param element on 31 & 40plus
	 * @return <b>true</b>; if <b>element</b> is a 3.1 element like this <LANG set="1" id="ISL"><ATTR/></LANG>
	 * <b>false</b>; otherwise
	 */
	private boolean isEmptyLegacyPersistence(Element element) {
		Node attrNode = element.getFirstChild();
		if (attrNode != null && "ATTR".equals(attrNode.getNodeName())) {
			log_if_deprecated_fs31_data_format(Logger.LogLevel.WARN, attrNode);
			Node childNode = attrNode.getFirstChild();
			return childNode == null;
		}
		return false;

	}

	/**
	 * Liest die Kindelemente des Sprachknotens und setzt den daraus erzeugten Wert.
	 */
	void parseDataElement(final Language language, final Element dataElement) {
		if (dataElement == null) {
			return;
		}
		// liest als Key die Attr-Knoten
		final HashMap<String, Element> attributes = new LinkedHashMap<String, Element>(); // will map 'Name to DataXMLNode
		for (Node child = dataElement.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (Node.ELEMENT_NODE == child.getNodeType()) {
				// 'self'-Attribute aus dem 3.1-Format werden uebersprungen
				String elementName = child.getNodeName();
				// Legacy ATTR elements are keyed by their name attribute; an empty name means
				// "self", and the old key is renamed to the current key before the self check, so
				// an old key of "self" is still kept.
				if ("ATTR".equals(elementName)) {
					elementName = ((Element) child).getAttribute("name");
					if (elementName.length() == 0) {
						elementName = "self";
					}
					if (elementName.equals(getOldKey())) {
						elementName = getKey();
					}
					if ("self".equals(elementName)) {
						continue;
					}
				}

				// All Element Keys are uppercased for Lookup
				attributes.put(elementName.toUpperCase(Locale.ENGLISH), (Element) child); // always uppercase!!
			}
		}
		// The parsed value is stored without touching the set state; callers follow with
		// computeUnset so the set flag is derived from the XML or from emptiness after the value
		// is in place.
		definitelySet(language, parseValue(language, attributes));
	}

	void setUnset(Language language, final boolean unset) {
		// The flag is stored under the mapped language, so null, SOLE_LANGUAGE and the master
		// language share one entry for language-dependent values.
		language = getMappedLanguage(language);

		if (unset) {
			_setInLanguage.remove(language);
		} else {
			_setInLanguage.add(language);
		}
	}

	boolean isUnset(final Language language) {
		return !_setInLanguage.contains(getMappedLanguage(language));
	}

	private void computeUnset(final Language language, final Element element) {
		final String set = element.getAttribute(SET_ATTRIBUTE);
		// In the default project the set attribute is ignored and emptiness alone decides;
		// otherwise only the literal "0" means unset, and any other value counts as set.
		if (StringUtil.isEmpty(set) || isDefault()) {
			// Kein set-Attribut (oder Default-Projekt). Wir sehen anhand des Wertes, ob er unset ist.
			setUnset(language, isEmpty(language));
		} else {
			// set-Attribut vorhanden. Wir sehen anhand des Attributs, ob es unset ist.
			setUnset(language, "0".equals(set));
		}
	}

	/**
	 * Erzeugt das Java-Objekt aus den XML-Elementen der Attribute.
	 *
	 * @param attributes Eine Map mit den XML-Elementen, die einen Value beinhalten.
	 * @return Das Objekt √ºber das der Attribut-Wert entnommen wird.
	 */
	protected abstract T parseValue(Language language, HashMap<String, Element> attributes);

	/**
	 * Wandelt das √ºbergebene Element in einen String.
	 *
	 * @param element Das Element, aus dem der String gewonnen werden soll.
	 * @return Das Ergebnis in String-Form. Ist das Element null oder keine Kindelemente vorhanden wird null zur√ºck
	 * gegeben.
	 */
	protected String parseString(final Element element) {
		if (element != null && element.hasChildNodes()) {
			final StringBuilder nodeValueBuffer = new StringBuilder();
			for (Node val = element.getFirstChild(); val != null; val = val.getNextSibling()) {
				if (val.getNodeType() == Node.TEXT_NODE || val.getNodeType() == Node.CDATA_SECTION_NODE) {
					nodeValueBuffer.append(val.getNodeValue());
				} else if (val.getNodeType() == Node.ELEMENT_NODE) {
					nodeValueBuffer.append(XmlUtilities.getXML(val));
				}
			}
			return nodeValueBuffer.toString();
		}
		return null;
	}

	/**
	 * Marshals the value of all used languages as XML, including the set state of each language.
	 *
	 * @return The XML-representation of the value.
	 */
	@Override
	public String toXml() {
		final StringBuilder result = new StringBuilder();
		// The TreeSet sorts languages by their natural order so the XML output is stable
		// regardless of the order the language agent returns them in.
		final Set<Language> languages = new TreeSet<Language>(getUsedLanguages().values());
		for (final Language language : languages) {
			appendValue(result, language);
		}
		return result.toString();
	}

	/**
	 * Das Gleiche wie #toXml() f√ºr die (abgebildete) angegebene Sprache.
	 *
	 * @return Die XML-Repr√§sentation des Wertes.
	 */
	@Override
	public final String toXml(final Language language) {
		// map!!
		return appendValue(null, getMappedLanguage(language)).toString();
	}

	/**
	 * Schreibt die angegebene Sprache auf den StringBuilder.
	 *
	 * @param value    Der StringBuilder, auf dem die Werte geschrieben werden.
	 * @param language Die Sprache in der geschrieben werden soll
	 * @return Der StringBuilder.
	 */
	private StringBuilder appendValue(StringBuilder value, final Language language) {
		// Neuen Puffer anlegen, wenn noch nicht existiert.
		if (value == null) {
			value = new StringBuilder();
		}

		final boolean isSet = isSet(language);

		// XML schreiben
		value.append("<LANG id=\"").append(language.getAbbreviation()).append('\"');
		// The set flag is written even for empty values, so an explicitly set empty value and an
		// unset value can be told apart when the XML is parsed again.
		value.append(" ").append(LANG_SET).append("=\"").append(isSet ? '1' : '0').append('\"');

		// formatValue is only called for set languages; an unset language or an empty formatted
		// string produces a self-closing LANG element.
		final String value_ = isSet ? formatValue(language) : null;
		if (StringUtil.isEmpty(value_)) {
			value.append("/>");
		} else {
			value.append('>');
			value.append(value_);
			value.append("</LANG>");
		}
		return value;
	}

	/**
	 * Wandelt den Wert des Editors in eine String-Repr√§sentation. Wird nur aufgerufen, wenn der Wert in der Sprache
	 * gesetzt ist.
	 *
	 * @param language Die Sprache, f√ºr die der Editor den Wert darstellen soll.
	 * @return Der Wert des Editors als String.
	 */
	protected abstract String formatValue(Language language);

	@Override
	public DataValue getDataValue() {
		return getParent();
	}

	@Override
	public boolean isLanguageDependent() {
		return _languageDependent;
	}

	protected boolean providesLanguageDependency() {
		return true;
	}

	/**
	 * Gibt den Wert zur√ºck; ist er nicht gesetzt, den Defaultwert, fehlt auch dieser, den leeren Wert.
	 *
	 * @return Der gespeicherte Wert.
	 */
	@Override
	public T get(final Language language) {
		T value = internalGet(language);
		// The stored value is fetched first but replaced by the default when the language is
		// unset; if both are null, the editor-specific empty value is returned.
		if (!isSet(language)) {
			value = getDefault(language);
		}
		if (value == null) {
			value = getEmpty(language);
		}

		// Registering the returned object lets later in-place changes to it flow back through the
		// injector into this editor value.
		listenTo(language, value);
		return value;
	}

	private void listenTo(Language language, final T value) {
		language = getMappedLanguage(language);
		// One injector exists per mapped language and is reused; setValue retargets it to the
		// object most recently handed out by get.
		ValueChangeInjector<T> listener = _valueListeners.get(language);
		if (listener == null) {
			listener = createValueChangeInjector(language);
			_valueListeners.put(language, listener);
		}
		listener.setValue(value);
	}

	protected final void stopListeningTo(final Language language) {
		final ValueChangeInjector<T> listener = _valueListeners.get(getMappedLanguage(language));
		if (listener != null) {
			listener.halt();
		}
	}

	protected final void resumeListeningTo(final Language language) {
		final ValueChangeInjector<T> listener = _valueListeners.get(getMappedLanguage(language));
		if (listener != null) {
			listener.resume();
		}
	}

	/**
	 * Creates the listener responsible for receiving changes from the value
	 * by using {@link ValueChangeInjector#setValue(Object)} and injecting them
	 * to {@link #definitelySet(Language, Object)}
	 *
	 * @param language the language the listener belongs to
	 * @return a new listener
	 */
	protected ValueChangeInjector<T> createValueChangeInjector(final Language language) {
		return new ValueChangeInjector<T>(this, language);
	}

	/**
	 * Internal helper to to avoid proxy checks (set/default/copy) interfering with the get() method for certain language.
	 *
	 * @param language the desired language
	 * @return the internal stored field value which might be null
	 */
	protected final T internalGet(final Language language) {
		return _valueMap.get(getMappedLanguage(language));
	}

	/**
	 * Writes the adopted value to the valueMap in the mapped language. Does NOT change the set state. Does NOT call
	 * #checkAndGet(). Does NOT inform listeners.
	 */
	void definitelySet(final Language language, final T value) {
		// value=null wird definitiv auf null gesetzt.
		final T adoptedValue = adopt(language, value);
		_valueMap.put(getMappedLanguage(language), adoptedValue);
	}

	/**
	 * Wendet das Preset des Formulars an: uebernimmt den Default, wenn der Wert nicht gesetzt ist und das Preset
	 * kopiert, oder den Wert aus {@link #handlePreset(Language, Preset)}. Ein so ermittelter Wert wird gespeichert und
	 * als gesetzt markiert.
	 *
	 * @return Der danach intern gespeicherte Wert.
	 */
	private T checkAndGet(final Language language) {
		final GomFormElement form = getForm();
		// Presets are never applied in the default project or without a form; a non-null result is
		// stored directly, bypassing adopt, and the language is marked set.
		if (!isDefault() && form != null) {
			T t = null;
			final Preset preset = form.preset();

			// Nicht gesetzt und Preset "copy"?
			if (isUnset(language) && preset.isCopy()) {
				// fallback the default
				t = getDefault(language);
			} else if (!preset.isDefault()) {
				t = handlePreset(language, preset);
			}
			if (t != null) {
				// Speichern des korrigierten Werts und als gesetzt markieren!
				_valueMap.put(getMappedLanguage(language), t);
				beSet(language);
			}
		}
		return internalGet(language);
	}

	/**
	 * Berechnet einen Wert basierend auf einer Preset-Definition.
	 *
	 * @param language die Sprache
	 * @param preset   die Preset-Definition
	 * @return den berechneten Wert - oder null, falls keiner berechnet wurde.
	 */
	protected T handlePreset(final Language language, final Preset preset) {
		return null;
	}

	/**
	 * Value f√ºr jeden Editor umsetzen. Standardm√§√üig unver√§ndert.
	 *
	 * @return Der Wert j√ºr diesen Editor.
	 * @throws IllegalArgumentException Falls der eingegebene Wert b√ºr diesen Editor ung√ºltig ist.
	 */
	protected T adopt(final Language language, final T value) throws IllegalArgumentException {
		return value;
	}

	/**
	 * Setzt den Wert in der angegebenen Sprache, nach Validierung, und informiert die Listener.
	 *
	 * @param language Die Sprache, f√ºr die der Wert gesetzt wird.
	 * @param value    Der Wert, der gesetzt werden soll.
	 */
	@Override
	public void set(final Language language, final T value) throws InvalidValueException {
		// The injector is halted while setting, so the write below is not fed back through the
		// listener as a second change; the finally block always resumes it, even when validation
		// throws.
		stopListeningTo(language);
		try {
			// Validierung nur, wenn die Sprache sie nicht ignoriert.
			if (language != null && !language.ignoreValidation()) {
				validate(language, value);
			}

			// Outside the default project a set always marks the language as set, even for an
			// empty value; only in the default project does an empty value become unset.
			setUnset(language, isDefault() && isEmpty(value));

			final T oldValue = internalGet(language);

			// This is an identity check, so the same object is not stored again; an equal but
			// distinct object still goes through adopt.
			if (oldValue != value) {
				definitelySet(language, value);
			}

			// Listeners receive the value after presets are applied, which may differ from the
			// argument passed in.
			fireEditorValueChanged(language, oldValue, checkAndGet(language));
		} finally {
			resumeListeningTo(language);
		}
	}

	@Override
	public boolean isValid() {
		// Tueftelt mit wenig Effizienz alle Sprachen durch

		if (!allowsEmpty()) {
			// A value that must not be empty is valid only when every used language is set; a set
			// but empty value still passes here.
			for (final Language language : getUsedLanguages().values()) {
				if (!isSet(language)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * √úbernimmt einen Wert beliebigen Typs: ein LANG-Element wird geparst, ein nicht gesetzter oder leerer Wert leert
	 * die Sprache, sonst wird der Wert konvertiert und gesetzt.
	 */
	@Override
	public void assimilate(final Language language, final Object object) throws IllegalArgumentException, InvalidValueException {

		// Sonderbehandlung! Wenn der Value ein LANG-Element ist, wird er direkt geparst.
		if (object instanceof Element && "LANG".equals(((Element) object).getNodeName())) {
			final Element element = (Element) object;
			parseDataElement(language, element);
			computeUnset(language, element);
		} else {

			// A SetAware object reporting itself as unset clears the language instead of being
			// converted.
			if (object instanceof SetAware && !((SetAware) object).isSet()) {
				clearAndValidate(language, true);
			} else {
				final T value = convertIfPossible(language, object);
				if (value == null) {
					clearAndValidate(language, true);
				} else {
					set(language, getValueType().cast(value));
				}
			}
		}
	}

	/**
	 * Konvertiert einen Wert in den Wertetyp des Editors.
	 *
	 * @return Der Wert objekt.
	 * @throws IllegalArgumentException Falls der angegebene Wert nicht vom definierten Konversations-Typ ist.
	 */
	protected T convertIfPossible(final Language language, final Object value) throws IllegalArgumentException {
		if (value == null) {
			return null;
		}
		if (getValueType().isInstance(value)) {
			return getValueType().cast(value);
		} else {
			//noinspection ThrowableResultOfMethodCallIgnored
			throw new IllegalArgumentException("Cannot convert value from '" + value + "' to '" + getValueType().getSimpleName() + "'.");
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public final ValueConverter<T> getValueConverter() {
		if (_valueConverter == null) {
			_valueConverter = new ValueConverter<T>() {
				@Override
				public T convert(final Language language, final Object value) throws IllegalArgumentException {
					return convertIfPossible(language, value);
				}
			};
		}
		return _valueConverter;
	}

	/**
	 * Liefert eine Property des Wertes.
	 *
	 * @param value    zu untersuchendes Objekt
	 * @param name     Property-Name
	 * @param language Sprache
	 * @return valuable property
	 * @throws PropertiesNotSupportedException Value unterst√ºtzt grunds√§tzlich keine Properties
	 * @throws UnsupportedPropertyException    Property {@code name} wird nicht unterst√ºtzt
	 */
	@SuppressWarnings({"UnusedDeclaration"})
	protected Object getProperty(final T value, final String name, final Language language) throws UnsupportedPropertyException, PropertiesNotSupportedException {
		throw new PropertiesNotSupportedException();
	}

	/**
	 * Liefert die Integrit√§tspr√ºfungen der Referenzen des Wertes.
	 *
	 * @param value    Wert zur Validation
	 * @param language Sprache der Validation
	 * @return evtl erzeugte Validation-Objekte
	 */
	protected Set<Validation> validateReferences(final T value, final Language language) {
		return EditorValues.validateReferences(this, value, language);
	}

	/**
	 * @return Das Objekt, √ºber das die Value Validation durchgef√ºhrt wird.
	 */
	@Override
	public ValueValidating<T> getValueValidating() {
		if (_valueValidating == null) {
			_valueValidating = new ValueValidatingImpl();
		}
		return _valueValidating;
	}

	/**
	 * @param value
	 * @throws InvalidValueException
	 */
	@Override
	public void validate(final Language language, final T value) throws InvalidValueException {
		// Leer validieren, so nicht g√ºltig
		if (!allowsEmpty() && (isEmpty(value))) {
			throw new EmptyNotAllowedException(this);
		}
	}

	/**
	 * Hebt die Set-Markierung auf und entfernt das Value aus der internen Map.
	 */
	protected T remove(final Language language) {
		// Unlike setUnset and internalGet, the language is used unmapped, so the caller must pass
		// the already mapped language or nothing is removed.
		_setInLanguage.remove(language);
		return _valueMap.remove(language);
	}

	/**
	 * Liefert den Defaultwert aus dem Default-EditorValue des Formulars. Auf der Meta-Ebene wird die Fallback-Sprache
	 * verwendet.
	 *
	 * @return Der Defaultwert oder null, wenn keiner vorhanden ist oder das Projekt das Default-Projekt ist.
	 */
	protected T getDefault(Language language) {
		final GomFormElement form = getForm();
		if (form != null && !isDefault()) {
			// Defaults on the meta level are always read in the fallback language.
			if (isMeta()) {
				language = FALLBACK_LANGUAGE;
			}
			@SuppressWarnings({"unchecked"})
			final EditorValue<T> defaultEditorValue = (EditorValue<T>) form.getDefaultValue();

			// The self check keeps an editor value that is its own form default from recursing
			// through get and getDefault.
			if (defaultEditorValue != null && defaultEditorValue != this) {
				// Propagiere 'Kopie-Verweis'
				if (defaultEditorValue.isSet(language)) {
					return copy(defaultEditorValue.get(language), null);
				} else if (defaultEditorValue.isLanguageDependent()) {
					final T defaultValue = defaultEditorValue.get(FALLBACK_LANGUAGE);
					// Dessen Fallback!
					return copy(defaultValue, getEmpty(language));
				}
			}
			return null;
		} else {
			return null;
		}


	}

	protected T copy(final T from, final T to) {
		return from;
	}

	/**
	 * Gibt den leeren Wert zur√ºck, der in get(..) verwendet wird, wenn weder Wert noch Default vorhanden ist.
	 * Standardm√§√üig null.
	 */
	protected T getEmpty(final Language language) {
		return null;
	}

	/**
	 * Pr√ºft, ob der an die Methode √ºbergebene Wert leer ist.
	 *
	 * @param value der zu testende Wert
	 * @return ob der Wert leer ist
	 */
	@Override
	public boolean isEmpty(final T value) {
		return value == null;
	}

	/**
	 * pr√ºft, ob der an die Methode √ºbergebene Wert leer ist.
	 *
	 * @param value              der zu testende Wert
	 * @param contextualElement  used to obtain properties and references
	 * @return ob der Wert leer ist
	 */
	protected boolean isEmpty(final T value, final StoreElement contextualElement) {
		return isEmpty(value);
	}

	protected boolean isEmpty(final Language language) {
		return isEmpty(internalGet(language));
	}

	/**
	 * Fragt f√ºr die benutzten Sprachen ab, ob sie gesetzt sind.
	 *
	 * @return Wahr, wenn mindestens eine Sprache gesetzt worden ist.
	 */
	@Override
	public boolean isSet() {
		for (final Language language : getUsedLanguages().values()) {
			if (isSet(language)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isSet(final Language language) {
		return !isUnset(language);
	}

	@Override
	public void beSet(final Language language) {
		setUnset(language, false);
	}

	@Override
	public final void clear() {
		clear(true);
	}

	private void clearAndValidate(final Language lang, final boolean unset) throws InvalidValueException {
		clear(lang, unset);
		// Unlike set, lang must not be null here, because ignoreValidation is called on it
		// directly.
		if (!lang.ignoreValidation()) {
			validate(lang, internalGet(lang));
		}
	}

	/**
	 * Setzt alle benutzten Sprachen auf den Defaultwert zur√ºck.
	 */
	protected void clear(final boolean unset) {
		for (final Language language : getUsedLanguages().values()) {
			clear(language, unset);
		}
	}

	/**
	 * Setzt eine Sprache auf den Standardwert zur√ºck.
	 */
	@Override
	public void clear(final Language language) {
		clear(language, true);
	}

	/**
	 * Setzt eine Sprache auf den Standardwert zur√ºck.
	 */
	protected void clear(final Language language, final boolean unset) {
		stopListeningTo(language);
		try {
			final T oldValue = internalGet(language);

			setUnset(language, unset);
			// The value is cleared to null before checkAndGet, so a copy preset can refill the
			// default and mark the language set again despite the unset request.
			definitelySet(getMappedLanguage(language), null);
			final T newValue = checkAndGet(language);
			// Listeners are only notified when the value really changed, compared with null-safe
			// equality.
			if (!NullSafe.equal(oldValue, newValue)) {
				fireEditorValueChanged(language, oldValue, newValue);
			}
		} finally {
			resumeListeningTo(language);
		}
	}

	/**
	 * Liefert das Gui f√ºr den Einbau in ein Layout.
	 *
	 * @return Das Gui
	 */
	@SuppressWarnings("deprecation")
	@Deprecated
	@Override
	public Element getGuiXml() {
		final GomTransformer transformer = new GomTransformer(getBroker());
		final String xml = transformer.transformGomElement(getForm());
		try {
			return XmlUtilities.parse(xml).getDocumentElement();
		} catch (final Exception neverHappens) {
			throw new IllegalStateException("Transformer produced invalid XML!" + neverHappens.getMessage());
		}
	}

	@Override
	public GomFormElement getForm() {
		return _form;
	}

	protected final void setForm(final GomFormElement formElement) {
		_form = formElement;
		// Language dependency is fixed when the form is set; meta data, blank forms and subclasses
		// that disable it are always language-independent. The blank-form check comes before
		// usesLanguages is called on the form.
		_languageDependent = providesLanguageDependency()
				&& !isMeta()
				&& !EditorValueFactory.isBlankForm(formElement)
				&& formElement.usesLanguages();
		updateForm();
	}

	@SuppressWarnings({"EmptyMethod"})
	protected void updateForm() {
	}

	public boolean allowsEmpty() {
		final GomFormElement form = getForm();
		if (form == null) {
			// Without a form, empty values are allowed only in the default project.
			return isDefault();
		}
		return form.allowsEmpty() || isDefault();
	}

	private class ValueValidatingImpl implements ValueValidating<T> {

		@Override
		public Object getProperty(final T value, final String name, final Language language) throws PropertiesNotSupportedException, UnsupportedPropertyException {
			return AbstractEditorValue.this.getProperty(value, name, language);
		}

		@Override
		public boolean isEmpty(final T value, final StoreElement contextualElement) {
			return AbstractEditorValue.this.isEmpty(value, contextualElement);
		}

		@Override
		public Set<Validation> validateIntegrity(final T value, final Language language) {
			final Set<Validation> validations = new LinkedHashSet<Validation>();

			final Validation validation = EditorValues.validate(AbstractEditorValue.this, value, language);
			if (validation != null) {
				validations.add(validation);
			}

			if (value != null) {
				validations.addAll(validateReferences(value, language));
			}

			return validations;
		}

	}

	@Override
	public String getSearchableString(final Language language) {
		final StringBuilder searchable = new StringBuilder();
		final ValueIndexer indexer = new ValueIndexerAdapter() {
			@Override
			public void append(final String name, final String value) {
				if (searchable.length() > 0) {
					searchable.append(' ');
				}
				searchable.append(value);
			}
		};
		appendIndexData(indexer, language, true);
		return searchable.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void appendIndexData(final ValueIndexer indexer, final Language language, final boolean recursive) {
		final T value;
		if ((value = internalGet(language)) != null) {
			final String searchableString = value.toString();
			if (!StringUtil.isEmpty(searchableString)) {
				indexer.append("value", searchableString);
			}
		}
	}

	/**
	 * Sucht in den gesetzten Werten aller benutzten Sprachen nach Referenzen und liefert diese als Liste zur√ºck.
	 *
	 * @return Liste der Referenzen, welche im Editorvalue enthalten sind; ist keine Referenz enthalten, eine leere Liste.
	 */
	@Override
	public List<Reference> findReferences() {
		if (isLanguageDependent()) {
			final List<Reference> result = new ArrayList<Reference>();
			for (final Language language : getUsedLanguages().values()) {
				// Only set languages are searched for references, so defaults shown for unset
				// languages contribute none.
				final T element = isSet(language) ? internalGet(language) : null; // require EditorValue state to be set to keep use cases lean, examples: 'duplicate page', 'change date', 'change author'
				if (!isEmpty(element)) {
					assert element != null;
					result.addAll(findReferences(element, language));
				}
			}
			return result;
		} else {
			final T element = isSet(SOLE_LANGUAGE) ? internalGet(SOLE_LANGUAGE) : null; // require EditorValue state to be set to keep use cases lean, examples: 'duplicate page', 'change date', 'change author'
			if (!isEmpty(element)) {
				assert element != null;
				// References of a language-independent value are looked up with a null language.
				return findReferences(element, null);
			}
		}

		return Reference.EMPTY_REFERENCE_LIST;
	}

	/**
	 * Fuegt einen AttributeMatch hinzu, wenn der ganze Text auf das Pattern passt.
	 */
	protected final boolean addMatch(
			final Pattern pattern,
			final PatternClause clause,
			final String text,
			final String attribute,
			final List<? super AttributeMatch> matches
	) {
		if (text != null) {
			final Matcher matcher = pattern.matcher(text);
			// matches requires the whole text to match, so the recorded start is always 0 and the
			// end is the text length.
			final boolean match = matcher.matches();
			if (match) {
				matches.add(new AttributeMatch(clause, matcher.start(), matcher.end(), attribute));
				return true;
			}
		}
		return false;
	}

	/**
	 * Legt fest, ob und wie im EditorValue nach Referenzen gesucht wird. Die Default-Implementierung liefert eine leere Liste, welche Subklassen bei Bedarf √ºberschreiben sollen.
	 *
	 * @return Liste der enthaltenen Referenzen. Eine leere Liste entspricht keiner Referenz.
	 */
	protected List<Reference> findReferences(final T element, final Language language) {
		return Reference.EMPTY_REFERENCE_LIST;
	}

	@Override
	public List<Difference> contrastWith(final Language language, final Object other) throws IllegalArgumentException {
		// Behind the feature flag, only the stored value is compared, without defaults or the
		// empty value substituted by get.
		final T currentValue = TsFeatures.CORE_9861.isEnabled() ? internalGet(language) : get(language);
		final Modification modification;
		if (Objects.equal(currentValue, other)) {
			modification = Modification.NONE;
		} else {
			if (currentValue == null) {
				modification = Modification.INSERTED;
			} else if (other != null && getValueType().isInstance(other)) {
				modification = Modification.CHANGED;
			} else {
				modification = Modification.DELETED;
			}
		}
		return Collections.singletonList(new Difference(currentValue, modification));
	}

	@HideJavaDoc
	public void changeReference(final AbstractReference ref, final Object newTarget) {
		throw new UnsupportedOperationException(
				"changeReference not supported for editor '" + getClass() + '\'');
	}


	protected List<Reference> getReferences(final Link link, final Language language, final boolean isRelease) {
		return link.findReferences(language);
	}


	/**
	 * Liefert den Wert im Editor.
	 *
	 * @return Der Attribut-Wert.
	 * @deprecated Nutze {@link BrokerEnabledEditorValue#get get()}
	 */
	@SuppressWarnings({"deprecation"})
	@Deprecated
	@Override
	public Object getValue() {
		return getValue(getMasterLanguage());
	}

	/**
	 * Gibt eine Logmeldung aus, wenn das darunterliegende DOM mit der alten FirstSpirit 3.1-Datenhaltung erzeugt wurde. Dann ist der Node ein
	 * "&lt;ATTR&gt;"-Element.<br>
	 * Der Aufrufende Code sollte das "&lt;ATTR&gt;"-Element ignorieren. Der Benutzer sollte seine Daten erneut speichern.
	 *
	 * @param node
	 */
	protected final void log_if_deprecated_fs31_data_format(final Logger.LogLevel logLevel, final Node node) {
		if (node != null && "ATTR".equals(node.getNodeName())) {
			// The project and form lookups happen only when the log level is enabled, so disabled
			// logging costs nothing more.
			if (Logging.isEnabled(logLevel, this.getClass())) {
				String tagName = getTagName();
				final ProjectAgent projectAgent = getBroker().requireSpecialist(ProjectAgent.TYPE);
				final String projectName = projectAgent.getName();
				final long projectId = projectAgent.getId();
				final GomFormElement form = getForm();
				final String formName = form != null ? form.getName().toString() : "?";
				final String uid;
				{
					String _uid = "";
					final DataValue dataValue = getParent();
					if (dataValue != null) {
						final Data data = dataValue.getData();
						if (data != null) {
							final GomEditorProvider gomProvider = data.getGomProvider();
							if (gomProvider != null) {
								// The uid stays an empty string when any link in the parent, data
								// or provider chain is missing.
								_uid = gomProvider.getUid();
							}
						}
					}
					uid = _uid;
				}

				final String message;
				// At WARN or above the stronger "incompatible" wording is used; lower levels only
				// report deprecated data.
				if (logLevel.ordinal() >= Logger.LogLevel.WARN.ordinal()) {
					message = "Incompatible FirstSpirit 3.1 data found, persistency format should be FirstSpirit 4 or higher. Please save your data with FirstSpirit 4 once.\n"
							+ "\t' Tag="
							+ tagName
							+ " FormName="
							+ formName
							+ ((uid != null) ? " uid=" + uid : "")
							+ "' (project=" + projectName
							+ ", project_id="
							+ projectId
							+ ')';
				} else {
					message = "Deprecated FirstSpirit-3.1 data found. Try saving your data with FirstSpirit4 once.\n"
							+ "\t' Tag="
							+ tagName
							+ " FormName="
							+ formName
							+ ((uid != null) ? " uid=" + uid : "")
							+ "' (project=" + projectName
							+ ", project_id="
							+ projectId
							+ ')';
				}

				Logging.log(logLevel, message, getClass());
			}
		}
	}
}
