/*
 * Keeps a catalog of cards as an editor value and converts it to and from XML; each card is a
 * form-data item bound to a template UID, a UID type and a UUID. parseValue reads the CATALOG
 * element, or legacy DATA, SECTIONS or LINKS structures when that element is absent, into a
 * CatalogImpl built by getEmpty, and formatValue writes the stored cards back as CARD elements.
 * get and getValue return a copy made by copy, so edits to the returned catalog do not touch the
 * stored one. Search, indexing, reference collection, diffing, validation, properties and save
 * hooks read the stored catalog for a language through _internalGet or
 * EditorValues.internalGetAll, and most of them cast each card to CatalogImpl.IdentifiedCard to
 * reach its id, template and wrapped data.
 */
package de.galbevo.firstspirit.client.access.editor.lists;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.ApiDelegatesFactory;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.reference.ExternalReference;
import de.galbevo.firstspirit.access.editor.reference.ModelElementReference;
import de.galbevo.firstspirit.access.editor.reference.ModelReferencingType;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.reference.StoreElementReference;
import de.galbevo.firstspirit.access.editor.validation.FormValidatingType;
import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.ElementUnavailableException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Monoglot;
import de.galbevo.firstspirit.access.store.MonoglotImpl;
import de.galbevo.firstspirit.access.store.SaveHook;
import de.galbevo.firstspirit.access.store.SaveHooks;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomCatalogImpl;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomTypeRestrictedTemplates;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.editor.AbstractEditorValue;
import de.galbevo.firstspirit.client.access.editor.CatalogEditorValue;
import de.galbevo.firstspirit.client.access.editor.Difference;
import de.galbevo.firstspirit.client.access.editor.EditorValues;
import de.galbevo.firstspirit.client.access.editor.ReferenceChangeSupport;
import de.galbevo.firstspirit.client.access.link.LinkFormData;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormDatas;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.FormValidator;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.store.access.ValueValidationSupporting;
import de.galbevo.firstspirit.ui.gadgets.GadgetProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CatalogEditorValueImpl extends AbstractEditorValue<Catalog> implements CatalogEditorValue, ModelReferencingType, FormValidatingType, SaveHook {
  /**
   * CATALOG_KEY is both the key set in the constructor and the root tag name, so parseValue finds
   * the written root in its attribute map under the same name that formatValue gives it.
   */
  static final String CATALOG_KEY = "CATALOG";
  static final String CARD_KEY = "CARD";

  /**
   * These attribute names are written by appendCards and read back by addCard, so they must stay
   * in step; if an attribute is missing, getAttribute yields an empty string and valueOf or
   * UUID.fromString throws.
   */
  static final String TEMPLATE_UID_ATTRIBUTE_KEY = "template";
  static final String TEMPLATE_UIDTYPE_ATTRIBUTE_KEY = "type";

  static final String CARD_ID_ATTRIBUTE_KEY = "id";

  public CatalogEditorValueImpl() {
    setKey(CATALOG_KEY);
  }

  @Override
  public GomCatalogImpl getForm() {
    return (GomCatalogImpl) super.getForm();
  }

  @Override
  public Class<Catalog> getValueType() {
    return Catalog.class;
  }

  @Override
  public Class<?> getContentType() {
    return Catalog.Card.class;
  }

  /**
   * Builds a fresh empty CatalogImpl that carries this value's release, default and meta flags and
   * a monoglot taken from the parent data, the form and the language; parsing, copying, get and
   * conversion all start from it.
   */
  @Override
  protected CatalogImpl getEmpty(final Language language) {
    final GomCatalogImpl form = getForm();
    return new CatalogImpl(
        language,
        isRelease(),
        isDefault(),
        isMeta(),
        getBroker(),
        MonoglotImpl.from(getParent().getData().getMonoglot(), form, language)
    );
  }

  @Override
  public boolean isEmpty(final Catalog value) {
    return value == null || value.isEmpty();
  }

  /**
   * A null source stays null. If the source is already the stored catalog for the language, it is
   * returned as it is, because copy clears its target first and copying an instance onto itself
   * would empty it; any other source is deep-copied into a new empty catalog.
   */
  @Override
  protected Catalog adopt(final Language language, final Catalog from) throws IllegalArgumentException {
    if (from == null) {
      return null;
    }

    final Catalog to = internalGet(language);
    if (to == from) return to;
    return copy(from, getEmpty(language));
  }

  /**
   * The target is emptied before each card is cloned in, so the result holds exactly the source's
   * cards in source order; a null target is replaced by an empty catalog for SOLE_LANGUAGE, and a
   * null source leaves the target untouched.
   */
  @Override
  protected Catalog copy(final Catalog from, Catalog to) {
    if (from == null) return to;
    if (to == null) {
      to = getEmpty(SOLE_LANGUAGE);
    } else {
      to.clear();
    }

    // cloneAndAdd exists only on CatalogImpl, so any other Catalog implementation would fail the
    // cast below.
    assert to instanceof CatalogImpl;

    for (Catalog.Card card : from) {
      ((CatalogImpl) to).cloneAndAdd(card);
    }
    return to;
  }

  /**
   * Narrows the stored value for a language to CatalogImpl, and returns null when nothing is
   * stored; the readers below treat that null as an empty result.
   */
  private CatalogImpl _internalGet(final Language language) {
    final Catalog catalog = internalGet(language);
    assert catalog == null || catalog instanceof CatalogImpl;
    return (CatalogImpl) catalog;
  }

  /**
   * The new format is chosen whenever a CATALOG element is present, and each element child becomes
   * one card, while text nodes such as whitespace are skipped by the node type check. The legacy
   * path runs only for a non-empty map, so an empty map yields an empty catalog.
   */
  @Override
  protected Catalog parseValue(final Language language, final HashMap<String, Element> attributes) {
    final CatalogImpl catalog = getEmpty(language);
    final Element element = attributes.get(CATALOG_KEY);
    if (element != null) {
      // New format
      for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          addCard(catalog, (Element) child);
        }
      }
    } else if (!attributes.isEmpty()) {
      // Old format
      parseLegacyValue(catalog, attributes);
    }
    return catalog;
  }

  /**
   * Reads a card, that is already imported ...
   */
  private void addCard(final CatalogImpl catalog, final Element element) {
    // The stored UUID is reused rather than regenerated, so a card keeps its id across saves and
    // loads, which contrastWith relies on to pair cards. The card data is the element's first
    // child, which is why appendCards writes no whitespace between the CARD start tag and the data
    // XML.
    final String templateUid = element.getAttribute(TEMPLATE_UID_ATTRIBUTE_KEY);
    final IDProvider.UidType templateUidType = IDProvider.UidType.valueOf(element.getAttribute(TEMPLATE_UIDTYPE_ATTRIBUTE_KEY));
    final UUID id = UUID.fromString(element.getAttribute(CARD_ID_ATTRIBUTE_KEY));

    catalog.add(catalog.create(id, element.getFirstChild(), templateUid, templateUidType));
  }

  /**
   * Reads a legacy catalog format.
   * The legacy format has these elements:
   * DATA -> SECTION -> DATA
   * SECTIONS -> SECTION -> DATA
   * LINKS -> CMS_LINK
   * LINKS -> ENTRY
   */
  private void parseLegacyValue(final CatalogImpl catalog, final HashMap<String, Element> attributes) {
    // Legacy XML records no template UID type, so every legacy card takes the type of the form's
    // allowed templates.
    final GomCatalogImpl form = Objects.requireNonNull(getForm());
    final IDProvider.UidType templateUidType = form.getTemplates().getType().getUidType();

    final Element element = findLegacyElement(attributes);
    if (element != null) {
      for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          addCardFromLegacyElement(catalog, (Element) child, templateUidType);
        }
      }
    }
  }

  /**
   * When several legacy roots exist, DATA wins over SECTIONS, which wins over LINKS; null means
   * none exists, and parseLegacyValue then adds no cards.
   */
  private Element findLegacyElement(final HashMap<String, Element> attributes) {
    // Monoglot data structures were put into DATA (same as XML value).
    if (attributes.containsKey("DATA")) {
      return attributes.get("DATA");
    }
    // Section catalog.
    if (attributes.containsKey("SECTIONS")) {
      return attributes.get("SECTIONS");
    }
    // Internal link collection.
    return attributes.get("LINKS");
  }

  /**
   * Each legacy child maps to one card: SECTION takes its template from "template" or else
   * "templateid", CMS_LINK from "linktemplate", and ENTRY from "template". A SECTION with neither
   * attribute is logged and skipped, and unknown tags are ignored without a log entry.
   */
  private void addCardFromLegacyElement(final CatalogImpl catalog, final Element element, final IDProvider.UidType templateUidType) {
    final String tagName = element.getTagName();
    final String templateUid;
    final Node dataNode;
    if ("SECTION".equals(tagName)) {
      // Section catalog.
      if (element.hasAttribute("template")) {
        templateUid = element.getAttribute("template");
      } else {
        if (element.hasAttribute("templateid")) {
          templateUid = element.getAttribute("templateid");
        } else {
          Logging.logWarning("Legacy entry without template UID in '" + getForm().name() + "'.", CatalogEditorValueImpl.class);
          // legacy entry without template ...
          return;
        }
      }
      dataNode = element.getFirstChild();
    } else if ("CMS_LINK".equals(tagName)) {
      // Internal link collection.
      final String templateId = element.getAttribute("linktemplate");
      // Only the part before the first dot is kept, so a linktemplate of "a.b" gives the UID "a",
      // while a value without a dot is used whole.
      final int indexOfDot = templateId.indexOf('.');
      if (indexOfDot == -1) {
        templateUid = templateId;
      } else {
        templateUid = templateId.substring(0, indexOfDot);
      }
      dataNode = element.getFirstChild();
    } else if ("ENTRY".equals(tagName)) {
      // Monoglot data structures will use same XML node as catalog values.
      templateUid = element.getAttribute("template");
      dataNode = element.getFirstChild();
    } else {
      // Unknown.
      return;
    }

    // Legacy entries carry no id, so each parse gives them new random UUIDs; reading the same
    // legacy XML twice yields cards whose ids do not match.
    final UUID id = UUID.randomUUID();
    catalog.add(catalog.create(id, dataNode, templateUid, templateUidType));
  }

  /**
   * A missing or empty catalog is written as a self-closing CATALOG tag, which parseValue reads
   * back as an empty catalog because it has no element children.
   */
  @Override
  protected String formatValue(final Language language) {
    final CatalogImpl catalog = _internalGet(language);

    final StringBuilder builder = new StringBuilder();
    builder.append('<').append(CATALOG_KEY);
    if (catalog == null || catalog.isEmpty()) {
      builder.append("/>");
    } else {
      builder.append('>');
      appendCards(builder, catalog);
      builder.append("</").append(CATALOG_KEY).append('>');
    }
    return builder.toString();
  }

  private void appendCards(final StringBuilder builder, final CatalogImpl catalog) {
    for (final Catalog.Card card : catalog) {
      // already checked via _internalGet
      final CatalogImpl.IdentifiedCard identifiedCard = (CatalogImpl.IdentifiedCard) card;
      builder.append('<').append(CARD_KEY)
          .append(' ').append(CARD_ID_ATTRIBUTE_KEY).append("=\"").append(identifiedCard.getId()).append("\" ")
          .append(TEMPLATE_UID_ATTRIBUTE_KEY).append("=\"").append(identifiedCard.getTemplateUid()).append("\" ")
          .append(TEMPLATE_UIDTYPE_ATTRIBUTE_KEY).append("=\"").append(identifiedCard.getTemplateUidType())
          .append("\" ").append('>');
      // If a card's data fails to serialize, the error is logged and the card is still closed with
      // no content, so the remaining cards are written and the XML stays well formed.
      try {
        builder.append(identifiedCard.getItem().getData().toXml());
      } catch (RuntimeException e) {
        Logging.logError("Failed to store card for catalog.", e, CatalogEditorValueImpl.class);
      }
      builder.append("</").append(CARD_KEY).append('>');
    }
  }

  /**
   * Copies the stored value into a new empty catalog, so callers may change the result freely;
   * every call builds a new instance.
   */
  @Override
  public Catalog get(final Language language) {
    return copy(super.get(language), getEmpty(language));
  }

  /**
   * A List is turned into cards one FormData at a time: each is unwrapped first, and its template
   * comes from IdProvidingFormData or LinkFormData. Entries that are not FormData, or whose
   * template cannot be found this way, are dropped without error, and values other than lists go
   * to the superclass.
   */
  @Override
  protected Catalog convertIfPossible(
      final Language language, final Object value) throws IllegalArgumentException {
    if (value instanceof List) {
      final CatalogImpl catalog = getEmpty(language);
      final List<?> list = (List) value;
      for (Object o : list) {
        if (o instanceof FormData) {
          final FormData formData = ApiDelegatesFactory.extract((FormData) o);
          Template t = null;
          if (formData instanceof IdProvidingFormData) {
            t = ((IdProvidingFormData) formData).getTemplate();
          } else if (formData instanceof LinkFormData) {
            t = ((LinkFormData) formData).getTemplate();
          }
          if (t != null) {
            catalog.add(catalog.create(t, formData));
          }
        }
      }
      return catalog;
    } else {
      return super.convertIfPossible(language, value);
    }
  }

  /**
   * Only clauses with no variable, or with this form's name as variable, are passed on, joined by
   * OR so that any one clause can match a card. requiredClauses then keeps the clauses no card
   * matched; for example, with clauses A and B, where one card matches A and another matches B,
   * the set becomes empty and both matches are returned.
   */
  @Override
  public List<? extends Match> getMatches(final Language language, final Request request) {
    final CatalogImpl catalog = _internalGet(language);
    if (catalog == null) return Collections.emptyList();

    final String name = Objects.requireNonNull(getForm()).name();
    final Request childRequest = new Request();
    childRequest.setJunction(Request.Junction.OR);
    childRequest.setCaseSensitive(request.isCaseSensitive());

    for (final PatternClause clause : request.getClauses()) {
      final String variable = clause.getVariable();
      if (variable == null || variable.equals(name)) {
        childRequest.addClause(new PatternClause(clause.getPattern(), clause.getModifier()));
      }
    }

    final Collection<PatternClause> requiredClauses = new HashSet<>(childRequest.getClauses());
    final List<HierarchicalMatch> matches = new ArrayList<>();

    for (final Catalog.Card card : catalog) {
      final CatalogImpl.IdentifiedCard identifiedCard = (CatalogImpl.IdentifiedCard) card;
      final HierarchicalMatch hierarchicalMatch = getHierarchicalMatch(language, childRequest, identifiedCard);
      if (hierarchicalMatch != null) {
        requiredClauses.removeAll(hierarchicalMatch.getClauses());
        matches.add(hierarchicalMatch);
      }
    }

    // With an AND request, one unmatched clause empties the whole result; an OR request returns
    // whatever cards matched, even partially.
    if (!requiredClauses.isEmpty() && request.getJunction() == Request.Junction.AND) {
      return Collections.emptyList();
    }

    return matches;
  }

  /**
   * Asks the editor of every field in the card's data, and returns null when none reports a match;
   * otherwise the match carries the card's UUID and the union of all clauses the fields matched.
   */
  private HierarchicalMatch getHierarchicalMatch(final Language language, final Request request, final CatalogImpl.IdentifiedCard identifiedCard) {
    final HashMap<String, List<? extends Match>> childMatches = new HashMap<>();
    final HashSet<PatternClause> childClauses = new HashSet<>();

    for (final DataValue dataValue : identifiedCard.getItem().getData()) {
      final EditorValue<?> editor = dataValue.getEditor();
      if (editor != null) {
        final List<? extends Match> editorMatches = editor.getMatches(language, request);
        if (!editorMatches.isEmpty()) {
          childMatches.put(dataValue.getName(), editorMatches);
          for (final Match match : editorMatches) {
            childClauses.addAll(match.getClauses());
          }
        }
      }
    }

    if (childMatches.isEmpty()) return null;
    return new HierarchicalMatch(identifiedCard.getId(), childClauses);
  }

  /**
   * For every card, the template UID is written under the key "template" before the card's form
   * data, so the index can find cards by their template.
   */
  @Override
  public void appendIndexData(ValueIndexer indexer, Language language, boolean recursive) {
    final CatalogImpl catalog = _internalGet(language);
    if (catalog == null) {
      return;
    }
    for (final Catalog.Card card : catalog) {
      final CatalogImpl.IdentifiedCard identifiedCard = (CatalogImpl.IdentifiedCard) card;
      final DataWrappingFormData formData = identifiedCard.getItem();
      indexer.append("template", identifiedCard.getTemplateUid());
      indexer.appendFormData(formData, language, recursive);
    }
  }

  /**
   * Each card adds a template reference of category "internalLink", then an ExternalReference when
   * a link template yields a URL, then the card data's own references. A template that cannot be
   * loaded is logged at debug level, and its reference is still added without a store element.
   */
  @Override
  protected List<Reference> findReferences(final Catalog catalog, final Language language) {
    if (catalog.isEmpty()) {
      return Reference.EMPTY_REFERENCE_LIST;
    }

    final List<Reference> result = new LinkedList<Reference>();
    for (final Catalog.Card card : catalog) {
      final CatalogImpl.IdentifiedCard identifiedCard = (CatalogImpl.IdentifiedCard) card;
      final StoreElementReference templateReference = new StoreElementReference(identifiedCard.getTemplateUid(), language, "internalLink");
      templateReference.setReferencedUidType(identifiedCard.getTemplateUidType());
      templateReference.setEditorValue(this);
      try {
        final Template template = identifiedCard.getTemplate();
        templateReference.setStoreElement(template);
        if (template instanceof LinkTemplate) {
          final LinkTemplate linkTemplate = (LinkTemplate) template;
          final String url = getExternalUrl(linkTemplate, identifiedCard.getItem());
          if (url != null) {
            result.add(new ExternalReference(null, language, url, linkTemplate.getReferenceCategory()));
          }
        }
      } catch (ElementUnavailableException eue) {
        Logging.logDebug("BrokenReference found for templateUid '" + identifiedCard.getTemplateUid(), CatalogEditorValueImpl.class);
      }
      // The change support is bound to this catalog and card, so retargeting the reference later
      // replaces the template of exactly this card.
      templateReference.addChangeSupport(new ReferenceChangeSupportImpl((CatalogImpl) catalog, identifiedCard));
      result.add(templateReference);
      Collections.addAll(result, getInnerReferences(identifiedCard.getItem(), language));
    }
    return result;
  }

  /**
   * Language-specific references are used only when feature TS_207394 is enabled and the data's
   * monoglot has a language; in every other case all references of the data are returned.
   */
  private Reference[] getInnerReferences(DataWrappingFormData item, Language language) {
    final Data data = item.getData();
    final Monoglot monoglot = MonoglotImpl.from(data.getMonoglot(), getForm(), null);
    final boolean isMonoglot = monoglot != null && monoglot.getLanguage() != null;
    return TsFeatures.TS_207394.isEnabled() && isMonoglot
        ? data.getReferences(language)
        : data.getReferences();
  }

  /**
   * Returns null when the link template names no URL field or the form data lacks that field;
   * otherwise it returns the field's value as a string through NullSafe.toStringOrNull.
   */
  private String getExternalUrl(final LinkTemplate template, final FormData formData) {
    final String fieldNameExternalUrl = template.getExternalUrlEditorName();
    if (fieldNameExternalUrl != null) {
      try {
        final FormField<?> formField = formData.get((Language) null, fieldNameExternalUrl);

        return NullSafe.toStringOrNull(formField.get());
      } catch (NoSuchFormFieldException nsffe) {
        GomCatalogImpl form = Objects.requireNonNull(getForm());
        Logging.logDebug("Form data in '" + form.name()
                             + "' does not contain the defined URL field named '" + fieldNameExternalUrl + "'.",
                         CatalogEditorValueImpl.class);
      }
    }
    return null;
  }

  /**
   * With nothing stored, there is a single difference: INSERTED when other is non-null, NONE
   * otherwise. A non-Catalog other marks the whole catalog DELETED, and otherwise cards are paired
   * by UUID.
   */
  @Override
  public List<Difference> contrastWith(final Language language, final Object other) throws IllegalArgumentException {
    final CatalogImpl catalog = _internalGet(language);
    if (catalog == null) {
      final Modification modification;
      if (other != null) {
        modification = Modification.INSERTED;
      } else {
        modification = Modification.NONE;
      }
      return Collections.singletonList(new Difference(null, modification));
    }
    if (!(other instanceof Catalog)) {
      return Collections.singletonList(new Difference(catalog, Modification.DELETED));
    }

    final Catalog she = (Catalog) other;
    final HashMap<UUID, Catalog.Card> herCards = new HashMap<UUID, Catalog.Card>();
    final HashMap<UUID, Integer> herIndexes = new HashMap<UUID, Integer>();
    int index = 0;
    // Null cards in the other catalog are skipped and do not advance the index, so positions count
    // only non-null cards.
    for (Catalog.Card card : she) {
      if (card != null) {
        herCards.put(card.getId(), card);
        herIndexes.put(card.getId(), index++);
      }
    }

    final ArrayList<Difference> differences = new ArrayList<Difference>();

    final HashSet<UUID> myIds = new HashSet<UUID>();
    index = 0;
    for (Catalog.Card card : catalog) {
      final FormData myData = card.getItem();
      final UUID id = card.getId();
      myIds.add(id);
      final Catalog.Card herCard = herCards.get(id);
      final Modification modification;

      if (herCard == null) {
        modification = Modification.DELETED;
      } else {
        // A card counts as CHANGED if its position differs or its data differs for the language.
        // For example, own [a, b] against other [a, c, b] gives a NONE at 0/0 and b CHANGED at
        // 1/2, and c is inserted below.
        if (index != herIndexes.get(id) || FormDatas.equal(myData, herCard.getItem(), language) == false) {
          modification = Modification.CHANGED;
        } else {
          modification = Modification.NONE;
        }
      }
      differences.add(new Difference(card, modification));
      index++;
    }

    for (Catalog.Card card : herCards.values()) {
      final UUID id = card.getId();
      if (myIds.contains(id) == false) {
        final Integer herIndex = herIndexes.get(id);
        final Difference difference = new Difference(card, Modification.INSERTED);

        // A card found only in the other catalog is inserted at its index there, and appended when
        // that index is beyond the list; in the example above, c has index 1, giving [a, c, b].
        if (differences.isEmpty() || differences.size() < herIndex) {
          differences.add(difference);
        } else {
          differences.add(herIndex, difference);
        }
      }
    }

    return differences;
  }

  /**
   * Runs only when feature TS_215207 is enabled, and then calls the save hooks of every card's
   * form data in every stored language, skipping languages without a catalog.
   */
  @Override
  public void onSave() {
    if (TsFeatures.TS_215207.isDisabled()) {
      return;
    }
    EditorValues.internalGetAll(this).values().stream().filter(Objects::nonNull).forEach(catalog -> catalog.forEach(card -> SaveHooks.callSaveHooks(card.getItem())));
  }

  /**
   * Creates one model reference per allowed template name, typed "sectiontemplate" for section
   * templates and "linktemplate" for all other types; without a form there are none.
   */
  @Override
  public Iterable<? extends Reference> collectModelReferences() {
    final GomCatalogImpl form = getForm();
    if (form == null) {
      return Reference.EMPTY_REFERENCE_LIST;
    }

    final LinkedList<Reference> references = new LinkedList<>();
    final StoreAgent storeAgent = getBroker().requireSpecialist(StoreAgent.TYPE);
    final GomTypeRestrictedTemplates templates = form.getTemplates();

    String referenceType = templates.getType() == GomTypeRestrictedTemplates.TemplateType.SECTION ? "sectiontemplate" : "linktemplate";

    for (String uid : templates.asNameSet()) {
      references.add(new ModelElementReference(uid, templates.getType().getUidType(), referenceType, storeAgent));
    }

    return references;
  }

  /**
   * Each card is validated against its own template for the given language only; cards whose
   * template can no longer be loaded are skipped without a report.
   */
  @Override
  public void validateForm(FormValidator formValidator, Language language) {
    final List<Language> languages = Collections.singletonList(language);
    final CatalogImpl catalog = _internalGet(language);
    if (catalog == null) return;

    for (Catalog.Card card : catalog) {
      final CatalogImpl.IdentifiedCard identifiedCard = (CatalogImpl.IdentifiedCard) card;
      try {
        final Template template = identifiedCard.getTemplate();
        formValidator.validate(identifiedCard.getItem(), ContainerType.FS_CATALOG, template, languages);
      } catch (ElementUnavailableException e) {
        // cannot validate when template was deleted
      }
    }
  }

  /**
   * SIZE gives the card count, or 0 when no catalog is present, and ENTRIES gives the distinct
   * template UIDs, so three cards of which two share a template give a set of two. Other keys go
   * to the superclass.
   */
  @Override
  protected Object getProperty(final Catalog catalog, final String key, final Language language)
      throws ValueValidationSupporting.PropertiesNotSupportedException, ValueValidationSupporting.UnsupportedPropertyException {
    if (GadgetProperty.SIZE.hasName(key)) {
      return catalog == null ? 0 : catalog.size();
    } else if (GadgetProperty.ENTRIES.hasName(key)) {
      final HashSet<String> templateUids = new HashSet<>();
      if (catalog != null) {
        for (Catalog.Card card : catalog) {
          final CatalogImpl.IdentifiedCard identifiedCard = (CatalogImpl.IdentifiedCard) card;
          templateUids.add(identifiedCard.getTemplateUid());
        }
      }
      return templateUids;
    }
    return super.getProperty(catalog, key, language);
  }

  /**
   * {@inheritDoc}
   *
   * @param language The language to apply.
   */
  @Override
  public Object getValue(Language language) {
    // Goes through get, so the result is a copy and not the stored catalog.
    return get(language);
  }

  /**
   * Match subclass used to indicate hierarchical relationships.
   */
  static class HierarchicalMatch extends Match {
    private static final long serialVersionUID = -1L;

    /**
     * UUID of the card whose fields matched; the match's clauses are the union of the clauses
     * matched inside that card.
     */
    private final UUID _id;

    private HierarchicalMatch(final UUID id, final Set<PatternClause> childClauses) {
      super(childClauses);
      _id = id;
    }

    public UUID getId() {
      return _id;
    }
  }

  /**
   * Created in findReferences with the catalog and card current at that moment, so a later change
   * affects that catalog instance.
   */
  private static class ReferenceChangeSupportImpl implements ReferenceChangeSupport {
    private final CatalogImpl _catalog;
    private final CatalogImpl.IdentifiedCard _card;

    ReferenceChangeSupportImpl(final CatalogImpl catalog, final CatalogImpl.IdentifiedCard card) {
      _catalog = catalog;
      _card = card;
    }

    @Override
    public void changeReference(Reference reference, IDProvider newTarget) {
      // Only section or link templates are accepted as new targets, since catalog cards use only
      // those; anything else raises IllegalArgumentException before the catalog is touched.
      if (!(newTarget instanceof Template)) {
        throw new IllegalArgumentException();
      }
      final Template template = (Template) newTarget;
      if (template.getType() != Template.SECTION_TEMPLATE && template.getType() != Template.LINK_TEMPLATE) {
        throw new IllegalArgumentException();
      }
      _catalog.changeReference(_card, template);
    }
  }
}
