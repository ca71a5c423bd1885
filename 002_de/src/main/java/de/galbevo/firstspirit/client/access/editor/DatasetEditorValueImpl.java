/*
 * Holds, for each language, a reference to one dataset (a table row) and converts it to and from
 * XML. Parsing reads either a VALUE element, whose uid attribute names the table template and
 * which holds a GID or a KEY of ITEM values, or a legacy SEL element, whose template comes from
 * the form's LEGACYTEMPLATE setting. Both paths look up the entity through the template schema's
 * session and, when it is found, attach a dataset built by createDataset. formatValue writes the
 * same VALUE shape back and prefers the gid over the key. The nested container keeps the dataset,
 * gid, key and template uid, and a dataset, when set, supplies the key and template uid it
 * reports. The same stored value also feeds reference collection and indexing.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.DatasetEditorValue;
import de.galbevo.firstspirit.access.editor.EntityAssociate;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.reference.ContentReference;
import de.galbevo.firstspirit.access.editor.reference.ModelElementReference;
import de.galbevo.firstspirit.access.editor.reference.ModelReferencingType;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.reference.StoreElementReference;
import de.galbevo.firstspirit.access.editor.value.DatasetContainer;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomContentReferenceEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomContentReferenceList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDataset;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDataset.GomLegacyTableTemplateElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.StoreElementAgent;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.store.access.contentstore.DatasetImpl;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Key;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.or.schema.SimpleAttribute;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DatasetEditorValueImpl extends AbstractEditorValue<DatasetContainer> implements DatasetEditorValue, ModelReferencingType {

  private static final Class<?> LOGGER = DatasetEditorValueImpl.class;

  /**
   * Serves both as the attribute key given to setKey and as the root tag that formatValue writes
   * and parseValue looks up.
   */
  public static final String VALUE_KEY = "VALUE";
  public static final String KEY_TAG = "KEY";
  public static final String GID_TAG = "GID";
  public static final String ITEM_TAG = "ITEM";
  /**
   * Attribute of the VALUE element carrying the table template uid; parseEntry loads the template
   * from the template store with it.
   */
  public static final String TEMPLATE_UID_ATTRIBUTE = "uid";

  public DatasetEditorValueImpl() {
    setKey(VALUE_KEY);
  }

  @Override
  protected DatasetContainer parseValue(final Language language, final HashMap<String, Element> attributes) {
    // The VALUE element wins; the legacy SEL element is read only when VALUE is absent, and null
    // results when neither is present.
    Element e = attributes.get(VALUE_KEY);
    if (e != null) {
      return parseEntry(e, language);
    }
    // legacy code
    e = attributes.get("SEL");
    if (e != null) {
      return parseLegacyEntry(e, language);
    }
    return null;
  }

  /**
   * Maps the i-th ITEM element to the i-th key attribute by calling the attribute type's String
   * constructor, e.g. a Long attribute with ITEM "42" yields new Long("42"). The array is as long
   * as the ITEM list, so surplus ITEMs stay null and surplus attributes are ignored. A conversion
   * failure, such as a type without a String constructor, becomes an IllegalArgumentException,
   * which parseEntry catches.
   */
  private Object[] readKeyValues(final Element root, final Key key) throws IllegalArgumentException {
    final List<SimpleAttribute<?>> attributes = key.getAttributes();
    final NodeList nodeList = root.getElementsByTagName(ITEM_TAG);
    final Object[] result = new Object[nodeList.getLength()];
    for (int i = 0, len = Math.min(result.length, attributes.size()); i < len; ++i) {
      final org.w3c.dom.Node node = nodeList.item(i);
      final SimpleAttribute<?> attribute = attributes.get(i);
      final String s = node.getFirstChild().getNodeValue();
      try {
        result[i] = attribute.getType().getConstructor(String.class).newInstance(s);
      } catch (Exception e) {
        throw new IllegalArgumentException(String.format("DatasetEditorValueImpl.readKeyValues() - %s, '%s'", attribute.getType(), s), e);
      }
    }
    return result;
  }

  @Override
  protected DatasetContainerImpl getEmpty(final Language language) {
    return new DatasetContainerImpl(language);
  }

  @Override
  protected String formatValue(final Language language) {
    final DatasetContainer container = internalGet(language);
    // Nothing is written when there is neither key nor gid, even if a template uid is set, so a
    // container holding only a template uid serializes to null. Example output: <VALUE
    // uid="t"><GID>…</GID></VALUE>.
    if (container != null && (container.getKey() != null || container.getGid() != null)) {
      final StringBuilder sb = new StringBuilder();
      sb.append('<').append(VALUE_KEY)
        .append(' ').append(TEMPLATE_UID_ATTRIBUTE).append("=\"")
        .append(container.getTemplateUid()).append("\">");
      // When both a gid and a key exist only the GID is written, and on reading, findGid is tried
      // before the key.
      final UUID uuid = container.getGid();
      if (uuid != null) {
        sb.append('<').append(GID_TAG).append('>');
        sb.append(uuid);
        sb.append("</").append(GID_TAG).append('>');
      } else {
        final KeyValue kv = container.getKey();
        sb.append('<').append(KEY_TAG).append('>');
        // Holds because the enclosing condition demands a key or a gid, and this branch runs only
        // when the gid is null.
        assert kv != null;
        for (int i = 0; i < kv.size(); ++i) {
          final Object o = kv.getValue(i);
          sb.append('<').append(ITEM_TAG).append('>');
          // Key values are written with toString and read back through the String constructor in
          // readKeyValues, so each value type must round-trip that way; values are XML-escaped.
          sb.append(XmlUtilities.normalizeText(String.valueOf(o)));
          sb.append("</").append(ITEM_TAG).append('>');
        }
        sb.append("</").append(KEY_TAG).append('>');
      }
      sb.append("</").append(VALUE_KEY).append('>');
      return sb.toString();
    } else {
      return null;
    }
  }

  @Override
  public GomDataset getForm() {
    return (GomDataset) super.getForm();
  }

  @Override
  public List<? extends Match> getMatches(final Language language, final Request request) {
    final List<? extends Match> matches = Collections.emptyList();
    // todo search implementation
    return matches;
  }

  @Override
  public Object getValue(final Language language) {
    // Returns the serialized XML string, not the container, and null whenever formatValue finds no
    // key or gid.
    return formatValue(language);
  }

  @Override
  public boolean isEmpty(final DatasetContainer value) {
    // A container that holds only a template uid counts as empty, since
    // DatasetContainerImpl.isEmpty ignores the uid.
    return value == null || value.isEmpty();
  }

  /**
   * Returns null for a null source; otherwise fills the given target (cast to
   * DatasetContainerImpl) or a new container in the source's language.
   */
  @Override
  protected DatasetContainer copy(final DatasetContainer from, final DatasetContainer to) {
    if (from == null) {
      return null;
    }
    DatasetContainerImpl toContainer = (DatasetContainerImpl) to;
    if (toContainer == null) {
      toContainer = getEmpty(from.getLanguage());
    }
    final Dataset dataset = from.getDataset();
    // With no dataset the key, gid and template uid of the source are copied.
    if (dataset == null) {
      toContainer.setKeyValue(from.getKey());
      toContainer.setGid(from.getGid());
      toContainer.setTemplateUid(from.getTemplateUid());
    } else {
      // setDataset takes the key and gid from the dataset's entity, and getTemplateUid then reads
      // the dataset's template, so those fields need no copy here.
      toContainer.setDataset(dataset);
    }
    return toContainer;
  }

  @Override
  public Class<DatasetContainer> getValueType() {
    return DatasetContainer.class;
  }

  @Override
  public Content2 getDefaultContentNode() {
    final SpecialistsBroker broker = getBroker();
    final GomDataset form = getForm();
    // The first node is picked in DatasetUtil's order: the form's source order, or the content
    // store's iteration order when the form names no sources. With no readable node this throws
    // instead of returning null.
    final List<Content2> nodes = DatasetUtil.getAvailableContentNodes(broker, form);
    if (nodes.isEmpty()) {
      throw new IllegalStateException("No content node available or no node with sufficient permissions (CAN_READ) found.");
    }
    return nodes.get(0);
  }

  @Override
  public DatasetContainer createDatasetContainer(final Entity entity, final TableTemplate template, final Language language) {
    // The new container takes its key and gid from the entity through setDataset.
    return new DatasetContainerImpl(createDataset(entity, template), language);
  }

  /**
   * Picks the content node the new dataset belongs to. With form sources it takes the first
   * readable Content2 in the store whose template id equals the given template's and whose uid is
   * among the sources; without sources it asks ContentUtil.findContent by template id; without a
   * form no node is searched. If no node is found the dataset is built from the user service and
   * the template instead.
   */
  private DatasetImpl createDataset(final Entity entity, final TableTemplate template) {
    Content2 content2 = null;
    final StoreAgent storeAgent = getBroker().requireSpecialist(StoreAgent.TYPE);
    final Store store = storeAgent.getStore(Store.Type.CONTENTSTORE, isRelease());
    GomDataset form = getForm();
    if (form != null) {
      GomContentReferenceList sources = form.getSources();
      if (!sources.isEmpty()) {
        List<String> allowed = new ArrayList<String>();
        for (GomContentReferenceEntry source : sources) {
          allowed.add(source.getName().toString());
        }
        // The store's iteration order, not the order of the sources, decides which matching node
        // wins; nodes without permission support count as readable.
        for (Content2 element : store.<Content2>getChildren(Content2.class, true)) {
          if (!element.isPermissionSupported() || element.getPermission().canRead()) {
            if (element.getTemplate().getId() == template.getId() && allowed.contains(element.getUid())) {
              content2 = element;
              break;
            }
          }
        }
      } else {
        content2 = ContentUtil.findContent(store, template.getId());
      }
    }
    return content2 != null ? new DatasetImpl(content2, entity) : new DatasetImpl(getUserService(), template, entity);
  }

  @Override
  protected List<Reference> findReferences(final DatasetContainer ds, final Language language) {
    // Yields at most two references: the table template, when a uid is known, and the row. The row
    // reference comes from the attached dataset's entity, or else from the gid, or else from the
    // key values. If there is no template uid and no dataset, the list stays empty.
    final List<Reference> references = new ArrayList<Reference>(2);
    final Dataset dataset = ds.getDataset();
    TableTemplate tableTemplate = null;
    String templateUid = ds.getTemplateUid();
    if(templateUid != null) {
      tableTemplate = (TableTemplate) getBroker().requireSpecialist(StoreElementAgent.TYPE).loadStoreElement(templateUid, TableTemplate.UID_TYPE, isRelease());
      StoreElementReference templateRef = new StoreElementReference("template:" + templateUid, language, "tabletemplate");
      templateRef.setStoreElement(tableTemplate);
      references.add(templateRef);
    }
    if (dataset == null) {
      if (tableTemplate != null) {
        final UUID gid = ds.getGid();
        if (gid != null) {
          // The gid is preferred over the key, as in formatValue.
          references.add(new ContentReference(tableTemplate.getSchema(), tableTemplate.getEntityType().getName(), gid, language));
        } else {
          final KeyValue key = ds.getKey();
          if (key != null) {
            references.add(new ContentReference(tableTemplate.getSchema(), tableTemplate.getEntityType().getName(), key.getValues().toArray(), language));
          }
        }
      }
    } else {
      final Entity entity = dataset.getEntity();
      final TableTemplate template = dataset.getTableTemplate();
      references.add(new ContentReference(template.getSchema(), entity, language));
    }
    return references;
  }

  @Override
  public Iterable<? extends Reference> collectModelReferences() {
    // Built from the form configuration alone, not from the stored value: one internalLink
    // reference per source content uid plus one for the legacy template. A HashSet collapses
    // references that are equal under Reference equality.
    final GomDataset gomDataset = getForm();
    if (gomDataset == null) {
      return Collections.emptyList();
    }
    final Set<Reference> references = new HashSet<Reference>();
    final StoreAgent storeAgent = getBroker().requireSpecialist(StoreAgent.TYPE);
    //InternalLink
    for (GomContentReferenceEntry gomContentReferenceEntry : gomDataset.getSources()) {
      final String content2Uid = gomContentReferenceEntry.getName().intern();
      references.add(new ModelElementReference(content2Uid, Content2.UID_TYPE, "internalLink", storeAgent));
    }
    //TableTemplate
    final GomLegacyTableTemplateElement legacytemplate = gomDataset.getLegacytemplate();
    if (legacytemplate != null) {
      references.add(new ModelElementReference(legacytemplate.getText(), TableTemplate.UID_TYPE, "tabletemplate", storeAgent));
    }

    return references;
  }

  @Override
  public void appendIndexData(final ValueIndexer indexer, final Language language, final boolean recursive) {
    // Indexes the template uid under "template" and, only when a dataset is attached, passes its
    // entity to the indexer with the recursive flag; a container with only a gid or key adds
    // nothing beyond the template.
    final DatasetContainer container = internalGet(language);
    if (container != null) {
      final String templateUid = container.getTemplateUid();
      if (templateUid != null) {
        indexer.append("template", templateUid);
      }

      final Dataset dataset = container.getDataset();
      if (dataset != null) {
        indexer.appendAssociate(EntityAssociate.on(dataset), language, recursive);
      }
    }
  }

  /**
   * Reads the legacy SEL format, in which the template uid comes from the form's LEGACYTEMPLATE
   * and not from the data. Throws IllegalStateException when that setting is missing or its
   * template is not in the template store. Key values are read by
   * ObjectChooserEditorValueImpl.getKeyValues instead of readKeyValues.
   */
  protected DatasetContainer parseLegacyEntry(final Element e, final Language language) {
    final GomDataset form = getForm();
    assert form != null;
    final GomLegacyTableTemplateElement uidContainer = form.getLegacytemplate();
    if (uidContainer == null) {
      throw new IllegalStateException("cannot parse format of CMS_INPUT_OBJECTCHOOSER, LEGACYTEMPLATE is not set");
    }
    final String uid = uidContainer.getText();
    final TableTemplate template = (TableTemplate) getBroker().requireSpecialist(StoreAgent.TYPE).
            getStore(Store.Type.TEMPLATESTORE, isRelease()).getStoreElement(uid, TableTemplate.UID_TYPE);
    if (template == null) {
      throw new IllegalStateException("cannot parse format of CMS_INPUT_OBJECTCHOOSER, table template '" + uid + "' not found");
    }
    final DatasetContainerImpl container = getEmpty(language);
    final Session session = template.getSchema().getSession(isRelease());
    final EntityType entityType = template.getEntityType();
    final org.w3c.dom.Node entry = e.getFirstChild();
    // no child element: empty entry
    if (entry instanceof Element) {
      final Element element = (Element) entry;
      // A single GID anywhere below the entry selects lookup by gid; otherwise the key values are
      // used.
      final UUID gid = findGid(element);
      final Entity entity;
      if (gid != null) {
        container.setGid(gid);
        entity = session.find(entityType, gid);
      } else {
        List<Object> values = ObjectChooserEditorValueImpl.getKeyValues(element);
        final Object[] keyValues = values.toArray(new Object[values.size()]);
        container.setKeyValue(new KeyValue(template.getEntityType().getName(), keyValues));
        entity = session.find(entityType.getName(), keyValues);
      }
      // When no entity is found, the container keeps only the gid or key read from the XML, so it
      // still serializes back but has no dataset.
      if (entity != null) {
        container.setGid(entity.getGid());
        container.setKeyValue(entity.getKeyValue());
        container.setDataset(createDataset(entity, template));
      }
    }
    return container;
  }

  /**
   * Only exactly one GID element, at any depth, counts; zero or several return null, which makes
   * the caller fall back to the key. Malformed text makes UUID.fromString throw
   * IllegalArgumentException.
   */
  private UUID findGid(final Element element) {
    final NodeList nodeList = element.getElementsByTagName(GID_TAG);
    if (nodeList.getLength() == 1) {
      final org.w3c.dom.Node uuidElem = nodeList.item(0);
      final String uuid = uuidElem.getFirstChild().getNodeValue();
      return UUID.fromString(uuid);
    }
    return null;
  }

  /**
   * A null element gives an empty container. The template uid is stored before the lookup, but
   * with an unknown template the container has neither key nor gid, so formatValue writes nothing
   * back for it.
   */
  protected DatasetContainer parseEntry(final Element e, final Language language) {
    final DatasetContainerImpl container = getEmpty(language);
    if (e == null) {
      return container;
    }
    final String templateUid = e.getAttribute(TEMPLATE_UID_ATTRIBUTE);
    container.setTemplateUid(templateUid);
    final TableTemplate template = (TableTemplate) getBroker().requireSpecialist(StoreAgent.TYPE).
            getStore(Store.Type.TEMPLATESTORE, isRelease()).getStoreElement(templateUid, TableTemplate.UID_TYPE);
    if (template == null) {
      return container;
    }
    try {
      final Session session = template.getSchema().getSession(isRelease());
      final EntityType entityType = template.getEntityType();
      final UUID gid = findGid(e);
      final Object[] values;
      final Entity entity;
      if (gid != null) {
        container.setGid(gid);
        values = null;
        entity = session.find(entityType, gid);
      } else {
        // May throw IllegalArgumentException, as may a malformed GID in findGid; the catch below
        // then returns the container with the template uid and possibly the gid.
        values = readKeyValues(e, entityType.getKey());
        container.setKeyValue(new KeyValue(entityType.getName(), values));
        entity = session.find(entityType.getName(), values);
        // A missing entity in the release session is only logged; the container still keeps the
        // key read from the XML.
        if (session.isRelease() && entity == null) {
          Logging.logWarning("entity with keys " + Arrays.toString(values) + " not found in release session - maybe never released yet", DatasetEditorValueImpl.class);
        }
      }
      if (entity != null) {
        container.setGid(entity.getGid());
        container.setKeyValue(entity.getKeyValue());
        container.setDataset(createDataset(entity, template));
      }
      return container;
    } catch (final IllegalArgumentException x) {
      // key values could not be read; keep the partially filled container
      if (Logging.isTraceEnabled(DatasetEditorValueImpl.class)) {
        Logging.logTrace(x.getMessage(), x, DatasetEditorValueImpl.class);
      } else {
        Logging.logWarning(x.getMessage(), DatasetEditorValueImpl.class);
      }
    }
    return container;
  }

  @Override
  protected DatasetContainer convertIfPossible(Language language, Object value) throws IllegalArgumentException {
    if (value instanceof Dataset) {
      value = ((Dataset) value).getEntity();
    }
    if (value instanceof Entity) {
      Entity entity = (Entity) value;

      final GomDataset form = getForm();
      // allowed?
      if (form != null) {
        if (!form.allowsRelations()) {
          throw new IllegalArgumentException("The configuration does not permit use within a relation!");
        }
        final StoreAgent storeAgent = getBroker().requireSpecialist(StoreAgent.TYPE);
        // See if the dataset is from the form's target template.
        final GomContentReferenceList sources = form.getSources();
        // Only the first source is checked here, while createDataset considers all sources.
        final GomContentReferenceEntry contentReference = sources.isEmpty() ? null : sources.get(0);
        final Store contentStore = storeAgent.getStore(Store.Type.CONTENTSTORE, isRelease());
        final Content2 content2 = contentReference == null ? null : (Content2) contentStore.getStoreElement(contentReference.name(), Content2.UID_TYPE);
        if (content2 != null) {
          TableTemplate template = content2.getTemplate();
          if (template.getEntityType().equals(entity.getEntityType())) {
            return createDatasetContainer(entity, template, language);
          }
        }
        // Try to fall back to legacy template reference if the entity and template match
        final GomLegacyTableTemplateElement templateElement = form.getLegacytemplate();
        if (templateElement != null) {
          final Store templateStore = storeAgent.getStore(Store.Type.TEMPLATESTORE, isRelease());
          final TableTemplate template = (TableTemplate) templateStore.getStoreElement(templateElement.getText(), TableTemplate.UID_TYPE);
          if (template != null && template.getEntityType().equals(entity.getEntityType())) {
            return createDatasetContainer(entity, template, language);
          }
        }
      }
      // Also reached when there is no form at all.
      throw new IllegalArgumentException("The given dataset is not appropriate for this form element!");
    } else if (value instanceof String) {
      /*
       * a string (we may assume) is to be parsed into a dataset
       */
      String xml = null;
      try {
        xml = URLDecoder.decode((String) value, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        Logging.logError("unsupported encoding!", e, LOGGER);
      }
      if (xml == null || xml.length() == 0) {
        // The empty string is handed to the base class as null.
        value = null;
      } else {
        try {
          final Element element = XmlUtilities.parse(xml).getDocumentElement();
          return parseEntry(element, language);
        } catch (Exception e) {
          throw new IllegalArgumentException("Expected a valid XML element. Got '" + xml + "'.", e);
        }
      }
    }
    return super.convertIfPossible(language, value);
  }

  /**
   * Mutable holder of one reference. When a dataset is attached, its entity supplies the key and
   * its template supplies the uid, overriding the stored fields; the gid is always the stored
   * field, which setDataset keeps in line with the entity.
   */
  public static class DatasetContainerImpl implements DatasetContainer {

    private Dataset _dataset;
    private Language _language;
    private String _templateUid;
    private UUID _gid;
    private KeyValue _keyValue;

    public DatasetContainerImpl(final Dataset dataset, final Language language) {
      this(language);
      setDataset(dataset);
    }

    public DatasetContainerImpl(final Language language) {
      _language = language;
    }

    @Override
    public Dataset getDataset() {
      return _dataset;
    }

    public Entity getEntity() {
      if (_dataset == null) {
        return null;
      }
      return _dataset.getEntity();
    }

    @Override
    public KeyValue getKey() {
      final Entity entity = getEntity();
      // The stored key is used only when there is no dataset or its entity is null.
      return entity == null ? _keyValue : entity.getKeyValue();
    }

    public void setKeyValue(final KeyValue keyValue) {
      _keyValue = keyValue;
    }

    @Override
    public Language getLanguage() {
      return _language;
    }

    public TableTemplate getTemplate() {
      final Dataset dataset = getDataset();
      if (dataset == null) {
        return null;
      }
      return dataset.getTableTemplate();
    }

    @Override
    public String getTemplateUid() {
      final TableTemplate template = getTemplate();
      // Falls back to the stored uid only when no dataset, or no template, is attached.
      return template == null ? _templateUid : getTemplate().getUid();
    }

    @Override
    public boolean isEmpty() {
      // Checks the stored fields directly; the template uid alone does not make the container
      // non-empty.
      return _keyValue == null && _gid == null && _dataset == null;
    }

    public void setTemplateUid(final String templateUid) {
      _templateUid = templateUid;
    }

    public void setLanguage(final Language language) {
      _language = language;
    }

    @Override
    public boolean equals(final Object o) {
      // Equality uses only the template uid and the dataset, so two containers without a dataset,
      // with the same template uid but different keys or gids, are equal; hashCode uses the same
      // two fields.
      return this == o || (o instanceof DatasetContainer && equalTo((DatasetContainer) o));
    }

    private boolean equalTo(final DatasetContainer that) {
      return NullSafe.equal(getTemplateUid(), that.getTemplateUid()) && NullSafe.equal(_dataset, that.getDataset());
    }

    @Override
    public int hashCode() {
      String templateUid = getTemplateUid();
      int result = templateUid != null ? templateUid.hashCode() : 0;
      result = 31 * result + (_dataset != null ? _dataset.hashCode() : 0);
      return result;
    }

    @Override
    public UUID getGid() {
      return _gid;
    }

    public void setGid(final UUID gid) {
      _gid = gid;
    }

    public void setDataset(final Dataset dataset) {
      _dataset = dataset;
      // A null dataset clears only the dataset and leaves the earlier key and gid in place; a
      // non-null one overwrites both from its entity, or with null if the entity is null.
      if (_dataset != null) {
        final Entity entity = dataset.getEntity();
        _keyValue = entity != null ? entity.getKeyValue() : null;
        _gid = entity != null ? entity.getGid() : null;
      }
    }
  }
}
