/*
 * Holds an ordered list of cards, each identified by a UUID and carrying a template plus form
 * data, and keeps at most one card per ID when cards go through add. Cards from other Catalog.Card
 * implementations are copied into ValidCard or InvalidCard. An InvalidCard stands in when the
 * card's template cannot be resolved and keeps that template's uid and uid type. Every data object
 * is built by a DataBuilder configured from the catalog's release, default and meta flags and its
 * monoglot. The same flags choose which languages are copied into card data.
 */
package de.galbevo.firstspirit.client.access.editor.lists;

import de.galbevo.common.base.Logging;
import de.galbevo.common.tools.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.ElementUnavailableException;
import de.galbevo.firstspirit.access.store.IDProvider.UidType;
import de.galbevo.firstspirit.access.store.Monoglot;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog.Card;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormDatas;
import de.galbevo.firstspirit.forms.LanguageRestrictedComparator;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Node;

public class CatalogImpl extends AbstractCollection<Card> implements Catalog, LanguageRestrictedComparator {

  private final Language _language;
  /**
   * Selects the release or current template store and is passed on to every DataBuilder.
   */
  private final boolean _release;
  /**
   * When set and _meta is not, data is copied for the project languages returned by
   * getProjectLanguages(true) instead of all languages.
   */
  private final boolean _default;
  /**
   * Takes priority over _default: only the meta language is copied.
   */
  private final boolean _meta;

  private final SpecialistsBroker _broker;

  /**
   * Keeps insertion order, which equals and equalTo depend on.
   */
  private final ArrayList<IdentifiedCard> _cards;
  final Monoglot _monoglot;

  public CatalogImpl(final Language language, final boolean release, final boolean preset, final boolean meta, final SpecialistsBroker broker,
                     final Monoglot monoglot) {
    _release = release;
    _default = preset;
    _meta = meta;
    _broker = broker;
    _language = language;
    _cards = new ArrayList<IdentifiedCard>();
    _monoglot = monoglot;
  }

  public Language getLanguage() {
    return _language;
  }

  /**
   * Iterates the cards; removal is delegated to the underlying card list.
   */
  @Override
  public Iterator<Card> iterator() {
    return new CardIterator(_cards.iterator());
  }

  @Override
  public boolean add(final Card card) {
    // IdentifiedCard instances are stored as they are, so the caller and the catalog share the
    // card; any other Card is copied first.
    if (card instanceof IdentifiedCard) {
      return _add((IdentifiedCard) card);
    } else {
      return _add(clone(card));
    }
  }

  /**
   * Card equality is by ID, so a card with the same ID is removed first and the new one is
   * appended: with [A, B, C], adding B' with B's ID gives [A, C, B']. The result is true because
   * ArrayList.add returns true.
   */
  private boolean _add(final IdentifiedCard card) {
    _cards.remove(card);
    return _cards.add(card);
  }

  private IdentifiedCard clone(final Card card) {
    UUID id = null;
    try {
      // might actually be null or throw the NPE
      // NSME and AME could be thrown as well ...
      id = card.getId();
    } catch (Throwable e) {
      Logging.logDebug("Invalid Catalog.Card implementation '" + card.getClass() + "'!", e, CatalogImpl.class);
    }
    // A missing or unreadable ID yields a fresh random UUID, so such a copy never replaces an
    // existing card.
    if (id == null) {
      id = UUID.randomUUID();
    }
    try {
      // getTemplate throws ElementUnavailableException for an unresolvable template, including on
      // an InvalidCard, so copying an invalid card yields another invalid card with the same uid
      // and uid type.
      final Template template = card.getTemplate();
      return createValid(id, toData(card.getItem(), template.getGomProvider()), template);
    } catch (ElementUnavailableException e) {
      Logging.logDebug("Tried cloning card with missing template '" + e.getUid() + '/' + e.getUidType() + "'.", CatalogImpl.class);
      return createInvalid(id, e.getUid(), e.getUidType());
    }
  }

  @Override
  public int size() {
    return _cards.size();
  }

  @Override
  public Card create(final Template template, final FormData formData) {
    // Gets a new random ID and is not added to the catalog; the form data is copied, not kept.
    return createValid(UUID.randomUUID(), toData(formData, template.getGomProvider()), template);
  }

  /**
   * Reads a card from its DOM form using the given ID; if the template is not found, the node's
   * content is dropped and an InvalidCard is returned.
   */
  IdentifiedCard create(final UUID id, final Node dataNode, final String templateUid, final UidType templateUidType) {
    final Store templateStore = _broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE, _release);
    final Template template = (Template) templateStore.getStoreElement(templateUid, templateUidType);
    if (template == null) {
      return createInvalid(id, templateUid, templateUidType);
    }
    final DataImpl data = getDataBuilder()
        .basedOn(template.getGomProvider())
        .from(dataNode)
        .toData();
    return createValid(id, data, template);
  }

  private IdentifiedCard createValid(final UUID id, final Data data, final Template template) {
    return new ValidCard(id, new DataWrappingFormData(data, template), template, getOperationalLanguages());
  }

  /**
   * The placeholder data is built from an empty module and empty template content, so the
   * InvalidCard's item holds no fields.
   */
  private IdentifiedCard createInvalid(final UUID id, final String templateUid, final UidType templateUidType) {
    final DataImpl data = getDataBuilder()
        .basedOn("<CMS_MODULE/>")
        .from("<TEMPLATECONTENT/>")
        .toData();
    return new InvalidCard(id, new DataWrappingFormData(data), templateUid, templateUidType, getOperationalLanguages());
  }

  /**
   * Starts from empty data for the template's GOM and copies in only the operational languages; a
   * null formData gives empty data.
   */
  private DataImpl toData(final FormData formData, final GomEditorProvider gomProvider) {
    final DataImpl data = getDataBuilder()
        .basedOn(gomProvider)
        .toData();
    if (formData != null) {
      final List<Language> languages = getOperationalLanguages();
      DataUtil.copy(formData, data, gomProvider, languages);
    }
    return data;
  }

  /**
   * Chooses languages by priority: meta language only, else the project languages, else all
   * languages from getLanguages.
   */
  private List<Language> getOperationalLanguages() {
    final LanguageAgent languageAgent = _broker.requireSpecialist(LanguageAgent.TYPE);
    final List<Language> languages;
    if (_meta) {
      languages = Collections.singletonList(languageAgent.getMetaLanguage());
    } else if (_default) {
      languages = new ArrayList<Language>(languageAgent.getProjectLanguages(true).values());
    } else {
      languages = languageAgent.getLanguages();
    }
    return languages;
  }

  private DataBuilder getDataBuilder() {
    return new DataBuilder(_broker)
        .forRelease(_release)
        .monoglot(_monoglot)
        .forDefault(_default)
        .forMeta(_meta);
  }

  /**
   * Copies even IdentifiedCard instances, so the stored card does not share its item with the
   * argument, while a readable ID is kept and replaces the card with that ID.
   */
  void cloneAndAdd(final Card card) {
    add(clone(card));
  }

  /**
   * Replaces the card at its current position, so the order is kept; the card is found by ID.
   */
  void changeReference(final IdentifiedCard card, final Template template) {
    final int index = _cards.indexOf(card);
    if (index == -1) {
      throw new IllegalArgumentException("Given card '" + card.getId() + "' is not within this catalog.");
    }
    // keep ID and Data, so only the template really changes
    _cards.set(index, createValid(card.getId(), card.getItem().getData(), template));
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof CatalogImpl)) {
      return false;
    }

    final CatalogImpl that = (CatalogImpl) other;

    // Card equality compares IDs only, so two catalogs with the same IDs in the same order are
    // equal even if their data differs.
    if (!_cards.equals(that._cards)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 42 ^ _cards.hashCode();
  }

  @Override
  public boolean equalTo(final Object other, final de.galbevo.firstspirit.access.Language language) {
    if (!(other instanceof Catalog)) {
      return false;
    }
    final Catalog that = (Catalog) other;
    if (this.size() != that.size()) {
      return false;
    }
    final Iterator<Card> thatIterator = that.iterator();
    for (final Card cardOfThis : this) {
      final Card cardOfThat = thatIterator.next();
      if (!Objects.equal(cardOfThis.getId(), cardOfThat.getId())) {
        return false;
      }
      if (!FormDatas.equal(cardOfThis.getItem(), cardOfThat.getItem(), language)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Identity is the UUID alone; equals accepts any Card with the same ID, whatever its class or
   * data.
   */
  public abstract static class IdentifiedCard implements Card {

    private final UUID _id;
    private final Collection<Language> _languages;

    IdentifiedCard(final UUID id, final Collection<Language> languages) {
      _id = id;
      _languages = languages;
    }

    @Override
    public abstract DataWrappingFormData getItem();

    @Override
    public void loadItem(final FormData formData) {
      // Copies only the languages captured when the card was created, not the catalog's current
      // ones.
      DataUtil.copy(formData, getItem(), _languages);
    }

    public abstract String getTemplateUid();

    abstract UidType getTemplateUidType();

    @Override
    public UUID getId() {
      return _id;
    }

    @Override
    public boolean equals(final Object other) {
      if (this == other) {
        return true;
      }
      return other instanceof Card && _id.equals(((Card) other).getId());
    }

    @Override
    public int hashCode() {
      return _id.hashCode();
    }

    @Override
    public String toString() {
      return getClass().getSimpleName() + '{' +
          "_id=" + _id +
          '}';
    }
  }

  /**
   * Template uid and uid type are read from the held template.
   */
  private static class ValidCard extends IdentifiedCard {

    private final Template _template;
    private final DataWrappingFormData _item;

    ValidCard(final UUID id, final DataWrappingFormData item, final Template template, final Collection<Language> languages) {
      super(id, languages);
      _template = template;
      _item = item;
    }

    @Override
    public Template getTemplate() {
      return _template;
    }

    @Override
    public DataWrappingFormData getItem() {
      return _item;
    }

    @Override
    public String getTemplateUid() {
      return _template.getUid();
    }

    @Override
    public UidType getTemplateUidType() {
      return _template.getUidType();
    }

  }

  /**
   * Keeps only the uid and uid type of the unresolved template; its item is the empty placeholder
   * and stays so because loadItem ignores input.
   */
  private static class InvalidCard extends IdentifiedCard {

    private final String _uid;
    private final UidType _uidType;
    private final DataWrappingFormData _item;

    InvalidCard(final UUID id, final DataWrappingFormData item, final String uid, final UidType uidType, final Collection<Language> languages) {
      super(id, languages);
      _uid = uid;
      _uidType = uidType;
      _item = item;
    }

    @Override
    public Template getTemplate() throws ElementUnavailableException {
      throw new ElementUnavailableException(_uid, _uidType);
    }

    @Override
    public DataWrappingFormData getItem() {
      return _item;
    }

    @Override
    public void loadItem(final de.galbevo.firstspirit.forms.FormData formData) {
      // no-op
    }

    @Override
    public String getTemplateUid() {
      return _uid;
    }

    @Override
    public UidType getTemplateUidType() {
      return _uidType;
    }

  }

  /**
   * Removal goes straight to the catalog's card list.
   */
  private static class CardIterator implements Iterator<Card> {

    private final Iterator<IdentifiedCard> _iterator;

    CardIterator(final Iterator<IdentifiedCard> iterator) {
      _iterator = iterator;
    }

    @Override
    public boolean hasNext() {
      return _iterator.hasNext();
    }

    @Override
    public IdentifiedCard next() {
      return _iterator.next();
    }

    @Override
    public void remove() {
      _iterator.remove();
    }

  }

}
