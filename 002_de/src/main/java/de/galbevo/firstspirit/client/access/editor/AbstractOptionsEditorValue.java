package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.OptionsEditorValue;
import de.galbevo.firstspirit.access.editor.QueryProvider;
import de.galbevo.firstspirit.access.editor.TableTemplateProvider;
import de.galbevo.firstspirit.access.editor.reference.ContentReference;
import de.galbevo.firstspirit.access.editor.reference.ModelElementReference;
import de.galbevo.firstspirit.access.editor.reference.ModelReferencingType;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.OptionFactory;
import de.galbevo.firstspirit.access.editor.value.OptionModel;
import de.galbevo.firstspirit.access.editor.value.SimpleOption;
import de.galbevo.firstspirit.access.search.AttributeMatch;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomSelect;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.server.projectmanagement.LanguageDTO;
import de.galbevo.firstspirit.server.projectmanagement.LanguageImpl;
import de.galbevo.firstspirit.store.access.contentstore.ContentOptionFactory;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.schema.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Abstract super type for any editor value access implementation providing the current selection from a set of possible
 * options and their labels. The options are provided by the option factory of the select form.
 * <p>
 * Subclasses convert between the string representations of the persistent form and the concrete selection value.
 */
public abstract class AbstractOptionsEditorValue<T> extends AbstractEditorValue<T> implements OptionsEditorValue, ModelReferencingType {
  public static final String ERROR_VALUE_NOT_AN_OPTION = "fs-resource.access.editor.ValueNotAnOptionError";

  /**
   * Cache key for the option model when no language is given.
   */
  private static final Language VOID_LANGUAGE = new LanguageImpl(new LanguageDTO("VOID", "VOID", null), null);
  /**
   * Option models cached per mapped language; the cache is cleared whenever the option factory
   * changes.
   */
  private final Map<Language, OptionModel> _optionModels;
  private OptionFactory _optionFactory;
  // define, if values are references
  private boolean isReference = false;

  /**
   * Creates a new abstract options editor value with the default key SEL as the key for the current selection.
   */
  public AbstractOptionsEditorValue() {
    // "SEL" is the attribute name that parseValue reads and formatValue writes.
    setKey("SEL");
    _optionModels = new HashMap<Language, OptionModel>();
  }

  /**
   * Parse the string reference representations of the persistent form and return the concrete selection value. The
   * {@link #parseAttribute(Element, Language)} method calls {@link #parseSelection(Collection, Language) } with the
   * found reference values.
   */
  protected abstract T parseSelection(final Collection<String> values, final Language language);

  /**
   * provides the value from the {@link #getOptionFactory()} by the key. If the key is not a valid option key <code>null</code>
   * will be returned.
   *
   * @param key      the key
   * @param language the language of option
   * @return the option or <code>null</code> if unknown
   */
  protected Option getOption(String key, Language language) {
    if (key == null) {
      return null;
    }

    final Option option = getOptionFactory().create(key);
    // Options marked as ignored for the language count as unknown.
    if (option != null && option.ignore(language)) {
      return null;
    }

    return option;
  }

  /**
   * Transforms the concrete selection value to the string reference representations of the persistent form. This method
   * is used to render the persistent form when writing values (see {@link #formatValue(Language)}).
   */
  protected abstract Collection<String> transformSelection(T value);

  /**
   * Provides the persistent representation of the option.
   *
   * @param option the option to get the persistence of
   * @return the persistent representation
   *
   * @see de.galbevo.firstspirit.access.editor.value.OptionFactory#getPersistence(Option)
   */
  protected final String getPersistence(final Option option) {
    return getOptionFactory().getPersistence(option);
  }

  @Override
  protected T parseValue(final Language language, final HashMap<String, Element> attributes) {
    return parseAttribute(attributes.get("SEL"), language);
  }

  protected T parseAttribute(final Element attribute, final Language language) {
    // Duplicates collapse and the stored order is kept; the subclasses decide the final ordering.
    final Set<String> selections = new LinkedHashSet<>();
    if (attribute != null) {
      for (Node selectionNode = attribute.getFirstChild(); selectionNode != null; selectionNode = selectionNode.getNextSibling()) {
        if (selectionNode.getNodeType() == Node.ELEMENT_NODE) {
          final String value = parseValue((Element)selectionNode);
          // A VALUE element without text becomes the empty string, so it is still a selection
          // entry.
          if (value == null) {
            selections.add("");
          } else {
            selections.add(value);
          }
        }
      }
    }
    return parseSelection(selections, language);
  }

  protected String parseValue(final Element element) {
    // Handle CDATA values-  remove the CDATA-part
    String value = parseString(element);
    if (value != null && value.startsWith("<![CDATA[")) {
      // Strips the leading "<![CDATA[" (9 characters) and the trailing "]]>" (3); it assumes the
      // value ends with "]]>".
      value = value.substring("<![CDATA[".length(), value.length() - "]]>".length());
    }
    return value;
  }

  @Override
  protected String formatValue(Language language) {
    Collection<String> selections = transformSelection(internalGet(language));
    // An empty or null selection is written as the empty element "<SEL/>".
    if (selections == null || selections.isEmpty()) {
      return "<SEL/>";
    } else {
      final StringBuilder result = new StringBuilder("<SEL>");
      appendSelection(result, selections);
      result.append("</SEL>");

      return result.toString();
    }
  }

  protected void appendSelection(StringBuilder result,
                                 Collection<String> selections
  ) {
    for (String selection : selections) {
      // skip empty selection values
      if (selection != null) {
        result.append("<VALUE>").append(XmlUtilities.normalizeText(selection)).append("</VALUE>");
      }
    }
  }

  /**
   * This method provides a new invalid value exception for invalid values.
   *
   * @param value The given value which was faulty.
   * @return invalid value exception according to the given parameters
   */
  protected InvalidValueException newInvalidValueException(final String value) {
    final InvalidValueException e = new InvalidValueException(this, ERROR_VALUE_NOT_AN_OPTION, "The value '${value}' is no valid option!");
    e.addParameter("value", value);
    return e;
  }

  @Override
  protected boolean providesLanguageDependency() {
    // Reference values are the same for every language.
    return !isReference();
  }

  @Override
  @Deprecated
  public boolean isReference() {
    return isReference;
  }

  @Override
  @Deprecated
  public void setReference(final boolean reference) {
    this.isReference = reference;
  }

  public OptionFactory getOptionFactory() {
    return _optionFactory;
  }

  @Override
  public OptionModel getOptionModel(Language language) {
    // Both the null language and mapped languages share one cache entry per resulting language.
    language = language == null ? VOID_LANGUAGE : getMappedLanguage(language);
    OptionModel model = _optionModels.get(language);
    if (model == null) {
      OptionFactory optionFactory = getOptionFactory();
      // Without a factory, null is returned and nothing is cached, so the next call tries again.
      if (optionFactory != null) {
        model = optionFactory.getOptionModel(getBroker(), language, isRelease());
        _optionModels.put(language, model);
      }
    }
    return model;
  }

  protected Option determineOption(final Language language, final String value) {
    return getOptionModel(language).getOption(value);
  }

  @Override
  public List<AttributeMatch> getMatches(final Language language, final Request request) {
    final Collection<String> selections = transformSelection(internalGet(language));
    final Set<PatternClause> clauses = request.getClauses();
    final List<AttributeMatch> matches = new ArrayList<>();
    if (selections != null) {
      for (final PatternClause clause : clauses) {
        // A clause without a variable applies to every field; otherwise it must name this form.
        if (clause.getVariable() == null || clause.getVariable().equals(getForm().name())) {
          final Pattern pattern = request.toPattern(clause);
          boolean match = false;
          for (final String selection : selections) {
            if (addMatch(pattern, clause, selection, selection, matches)) {
              match = true;
            }
          }
          // With AND junction one clause that matches nothing makes the whole result empty.
          if (!match && request.getJunction() == Request.Junction.AND) {
            return Collections.emptyList();
          }
        }
      }
    }
    return matches;
  }

  @Override
  public AbstractGomSelect getForm() {
    return (AbstractGomSelect) super.getForm();
  }

  @Override
  protected void updateForm() {
    // reset the option factory
    AbstractGomSelect form = getForm();

    // if the form is null, use this value as an unstructured value
    if (form == null) {
      // With no form, the value behaves as an unstructured list with a SimpleOptionFactory.
      _optionFactory = new SimpleOptionFactory(null);
    } else {
      _optionFactory = form.getOptionFactory();
    }
    // The cached models belong to the old factory and must be rebuilt.
    _optionModels.clear();
  }

  @Override
  public List<Reference> findReferences() {
    // Only content-backed options can reference entities.
    if (!(_optionFactory instanceof ContentOptionFactory)) {
      return Collections.emptyList();
    }

    return super.findReferences();
  }

  @Override
  protected List<Reference> findReferences(final T element, final Language language) {
    final OptionModel model = getOptionModel(language);

    if (model instanceof TableTemplateProvider) {
      final Collection<String> selections = transformSelection(element);
      final List<Reference> refs = new ArrayList<>(selections.size());
      final TableTemplate tableTemplate = ((TableTemplateProvider)model).getTableTemplate();

      if (tableTemplate != null) {
        for (final String selection : selections) {
          final Option option = model.getOption(selection);

          if (option != null && option.getValue() instanceof Entity) {
            final Entity entity = (Entity)option.getValue();
            refs.add(new ContentReference(tableTemplate.getSchema(), entity, language));
          } else if (selection != null) {
            final OptionFactory optionFactory = getOptionFactory();
            if (optionFactory instanceof ContentOptionFactory) {
              final String keyColumn = ((ContentOptionFactory)optionFactory).getKeyColumn();
              // Selections are only decoded when no key column is configured.
              if (keyColumn == null) {
                // no key column configured, try to interpret selection as id
                if (selection.contains("-")) {
                  try {
                    final UUID gid = UUID.fromString(selection);
                    refs.add(new ContentReference(tableTemplate.getSchema(), tableTemplate.getEntityType().getName(), gid, language));
                  } catch (IllegalArgumentException e) {
                    // probably not a valid uuid, add selection as key to result
                    addKeyValueBasedReference(language, refs, tableTemplate, selection);
                  }
                } else {
                  // probably not a valid uuid, add selection as key to result
                  addKeyValueBasedReference(language, refs, tableTemplate, selection);
                }
              }
            }
          }
        }
      }
      return refs;
    } else {
      return Collections.emptyList();
    }
  }

  private void addKeyValueBasedReference(final Language language, final List<Reference> refs, final TableTemplate tableTemplate, final String selection) {
    final Object[] keyValues = ContentUtil.decodeKey(selection, tableTemplate.getEntityType().getKey());
    refs.add(new ContentReference(tableTemplate.getSchema(), tableTemplate.getEntityType().getName(), keyValues, language));
  }

  @Override
  public Iterable<? extends Reference> collectModelReferences() {
    final StoreAgent storeAgent = getBroker().requireSpecialist(StoreAgent.TYPE);

    List<Reference> modelReferences = new ArrayList<>();

    // Model elements do not depend on the language, so the shared null-language model is used.
    OptionModel model = getOptionModel(null);
    if (model instanceof TableTemplateProvider) {
      final TableTemplate tableTemplate = ((TableTemplateProvider)model).getTableTemplate();
      if (tableTemplate != null) {
        final ModelElementReference reference = new ModelElementReference(tableTemplate.getUid(), TableTemplate.UID_TYPE, "tabletemplate", storeAgent);
        reference.setElement(tableTemplate);
        modelReferences.add(reference);
      }
    }

    if (model instanceof QueryProvider) {
      final Query query = ((QueryProvider)model).getQuery();
      if (query != null) {
        final ModelElementReference reference = new ModelElementReference(query.getUid(), Query.UID_TYPE, "query", storeAgent);
        reference.setElement(query);
        modelReferences.add(reference);
      }
    }

    return modelReferences;
  }

  @Override
  @Deprecated
  public void setValues(Language language, List<String> multiValues) {
    final List<Option> options = new ArrayList<>();
    for (String string : multiValues) {
      final Option option = SimpleOption.valueOf(string);
      options.add(option);
    }
    // Replaces the factory with fixed options built from the strings; the cached models are
    // dropped to match.
    _optionFactory = new SimpleOptionFactory(options);
    _optionModels.clear();
  }

  @Override
  @Deprecated
  public void setLabels(Language language, List<String> labels) {
    OptionModel options = getOptionModel(language);
    // if the options does not contain the correct amount of options
    // copy the names to the keys and continue setting the labels
    if (options.getSize() != labels.size()) {
      this.setValues(language, labels);
      options = getOptionModel(language);
    }
    final Iterator<String> iLabel = labels.iterator();
    for (final Option option : options) {
      if (iLabel.hasNext()) {
        option.putLabel(language, iLabel.next());
      }
    }
  }
}
