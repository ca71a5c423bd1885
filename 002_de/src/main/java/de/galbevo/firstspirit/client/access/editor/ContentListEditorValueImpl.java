/*
 * Holds a per-language list of content entities for a content-list form field and converts it to
 * and from XML. parseValue reads a LIST or SEL element and records any table and template names
 * not yet set. parseEntries then turns each child element into an entity through parseEntry and
 * orders the list by the form's index attribute. formatValue writes the list back as a LIST
 * element, and assimilate accepts URL-encoded XML strings or lists. The table template turns the
 * list into content references and index data.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;
import de.galbevo.common.event.NotifyingList;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.ContentListEditorValue;
import de.galbevo.firstspirit.access.editor.EntityAssociate;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.reference.ContentReference;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomContentList;
import de.galbevo.or.schema.Entity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of <tt>ContentListEditorValue</tt>
 *
 */
public class ContentListEditorValueImpl extends AbstractTemplateEditorValue<List<Entity>> implements ContentListEditorValue {
    /**
     * {@inheritDoc}
     */
    @Override
    public Class<List<Entity>> getValueType() {
        return (Class<List<Entity>>) (Class<?>) List.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GomContentList getForm() {
        return (GomContentList) super.getForm();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<Entity> parseValue(@SuppressWarnings("UnusedParameters") final Language language, final HashMap<String, Element> attributes) {
        final Element element;
        // prefer the "LIST" key, fall back to "SEL"
        if (attributes.containsKey("LIST")) {
            element = attributes.get("LIST");
        } else {
            element = attributes.get("SEL");
        }

        log_if_deprecated_fs31_data_format(Logger.LogLevel.WARN, element);

        if (element != null) {
            // Table and template names are taken from the stored XML only while still null, so
            // values already set on this instance win over the attributes.
            if (_tableName == null && element.hasAttribute("table")) {
                _tableName = element.getAttribute("table");
            }
            if (_templateName == null && element.hasAttribute("template")) {
                _templateName = element.getAttribute("template");
            }
        }

        // When neither key is present the element is null and the result is an empty list, not
        // null.
        return parseEntries(element);
    }

    /**
     * Only child element nodes are read; text and comment nodes are skipped, and entries for which
     * parseEntry returns null are dropped. Without a table template nothing is parsed, giving an
     * empty list.
     */
    protected List<Entity> parseEntries(final Element element) {
        final List<Entity> entries = new NotifyingList<Entity>();
        if (element != null) {
            final TableTemplate template = getTableTemplate();
            if (template != null) {
                for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        final Entity entry = parseEntry(node);
                        if (entry != null) {
                            entries.add(entry);
                        }
                    }
                }
            }
        }
        // Whenever the form defines an index attribute, entries end up in index order rather than
        // document order.
        sortList(entries);
        return entries;
    }

    /**
     * Sorts in place by the numeric index attribute of each entity; with no form or no index
     * attribute the list keeps its order. Collections.sort is stable, so ties keep their relative
     * order.
     */
    private void sortList(final List<?> entries) {
        final GomContentList form = getForm();
        final String indexAttribute = form != null ? form.getIndexAttribute() : null;
        if (indexAttribute != null) {
            Collections.sort(entries, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    if (o1 instanceof Entity && o2 instanceof Entity) {
                        final Number v1 = (Number) ((Entity) o1).getValue(indexAttribute);
                        final Number v2 = (Number) ((Entity) o2).getValue(indexAttribute);
                        // Entities without an index value sort after those with one; values 3,
                        // null and 1 end up as 1, 3, null.
                        if (v1 == null) {
                            return v2 != null ? 1 : 0;
                        } else {
                            if (v2 == null) return -1;
                            // Comparing as long lets different Number types compare with each
                            // other, but fractions are cut off, so 1.2 and 1.8 count as equal.
                            final long a = v1.longValue();
                            final long b = v2.longValue();
                            return a < b ? -1 : (a == b ? 0 : 1);
                        }
                    }
                    // Non-entities compare equal to everything, so the stable sort leaves them
                    // where they are.
                    return 0;
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String formatValue(@SuppressWarnings("UnusedParameters") final Language language) {
        // With table "t", template name "x" and no entries the result is <LIST table="t"
        // template="x"/>. A set template id is written instead of the template name.
        final StringBuilder builder = new StringBuilder();
        builder.append("<LIST table=\"");
        if (_tableName != null) {
            builder.append(XmlUtilities.normalizeAttribute(_tableName));
        }
        builder.append('"');
        if (_templateId == null) builder.append(" template=\"").append(_templateName).append('"');
        else builder.append(" templateId=\"").append(XmlUtilities.normalizeAttribute(_templateId)).append('"');
        final List<Entity> entries = get(language);
        if (entries == null || entries.isEmpty()) {
            builder.append("/>");
        } else {
            builder.append('>');
            appendValues(builder, entries);
            builder.append("</LIST>");

        }
        return builder.toString();
    }

    protected void appendValues(final StringBuilder builder, final List<Entity> entries) {
        for (final Entity entry : entries) {
            if (entry != null) {
                appendValue(builder, entry);
            }
        }
    }

    /**
     * Each call returns a fresh list, so adopt and copy never share one.
     */
    @Override
    protected List<Entity> getEmpty(@SuppressWarnings("UnusedParameters") final Language language) {
        return new NotifyingList<Entity>();
    }

    @Override
    public boolean isEmpty(final List<Entity> value) {
        return super.isEmpty(value) || value.isEmpty();
    }

    /**
     * Copies the entries into the list already held for the language, keeping that list object
     * rather than replacing it. Equal input returns the held list unchanged, and null input yields
     * null.
     */
    @Override
    protected List<Entity> adopt(final Language language, final List<Entity> values) throws IllegalArgumentException {
        if (values == null) return null;

        List<Entity> entities = internalGet(language);
        if (values.equals(entities)) return entities;

        if (entities == null) entities = getEmpty(language);

        entities.clear();
        entities.addAll(values);
        return entities;
    }

    /**
     * A given target is cleared and refilled, otherwise a new empty list is made. A null source
     * yields null and leaves the target untouched.
     */
    @Override
    protected List<Entity> copy(final List<Entity> from, List<Entity> to) {
        if (from == null) return null;

        if (to == null) to = getEmpty(null);
        else to.clear();

        to.addAll(from);
        return to;
    }

    @Override
    public void assimilate(final Language language, final Object object) throws IllegalArgumentException, InvalidValueException {
        // Only the first array element is used; it is URL-decoded as UTF-8 and parsed as a
        // sequence of XML elements.
        if (object instanceof String[]) {
            final String[] values = (String[]) object;
            // An empty array clears the value for the language instead of setting an empty list.
            if (values.length == 0) {
                clear(language);
                return;
            }
            String value = null;
            try {
                value = URLDecoder.decode(values[0], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logging.logWarning("unsupported encoding!", e, ContentListEditorValueImpl.class);
            }
            if (value != null && value.length() == 0) {
                clear(language);
            }

            try {
                // Wrapping in a DUMMY root lets several sibling entry elements parse as one
                // well-formed document. Any failure is rethrown as IllegalArgumentException
                // carrying the input text.
                final Element element = XmlUtilities.parse("<DUMMY>" + value + "</DUMMY>").getDocumentElement();
                set(language, parseEntries(element));
            } catch (Exception e) {
                throw new IllegalArgumentException("Expected a sequence of valid XML elements. Got '" + value + "'.", e);
            }
        } else if (object instanceof List<?>) {
            final List<Entity> list;
            // A NotifyingList is sorted in place and passed on as is; any other list is first
            // copied into a fresh list, so only the copy is reordered.
            if (object instanceof NotifyingList<?>) {
                list = (List<Entity>) object;
            } else {
                list = getEmpty(language);
                list.addAll((List<Entity>) object);
            }
            sortList(list);
            super.assimilate(language, list);
        } else {
            super.assimilate(language, object);
        }
    }

    /**
     * @deprecated use {@link #get(de.galbevo.firstspirit.access.Language)}
     */
    @Override
    @Deprecated
    public Object getValue(final Language language) {
        // Gives only the concatenated entry XML, without the enclosing LIST element.
        final StringBuilder builder = new StringBuilder();
        appendValues(builder, get(language));
        return builder.toString();
    }

    @Override
    protected List<Reference> findReferences(final List<Entity> entities, final Language language) {
        // Each entity becomes one ContentReference on the table template's schema and the given
        // language; without a template the result is empty.
        final List<Reference> refs = new ArrayList<Reference>(entities.size());
        final TableTemplate template = getTableTemplate();
        if (template != null) {
            for (final Entity entity : entities) {
                refs.add(new ContentReference(template.getSchema(), entity, language));
            }
        }
        return refs;
    }

    @Override
    protected void adjustReference(IDProvider newValue) {
        super.adjustReference(newValue);
        // Only a table template is accepted. Its UID becomes the template name and the id is
        // cleared, so formatValue then writes template instead of templateId.
        if (newValue instanceof TableTemplate) {
            final TableTemplate tt = (TableTemplate) newValue;
            _templateId = null;
            _templateName = tt.getUid();
        } else {
            throw new IllegalArgumentException(newValue.getClass().getName());
        }
    }

    @Override
    public void appendIndexData(final ValueIndexer indexer, final Language language, final boolean recursive) {
        // Each held entity's dataset is appended as an associate, and the template UID is added
        // only when appendAssociate returns true. Nothing is appended without a value for the
        // language or without a table template.
        final TableTemplate tableTemplate = getTableTemplate();

        final List<Entity> entities = this.internalGet(language);
        if (entities != null && tableTemplate != null) {
            for (final Entity entity : entities) {
                final Dataset dataset = tableTemplate.getDataset(entity);
                if (indexer.appendAssociate(EntityAssociate.on(dataset), language, recursive)) {
                    indexer.append("template", tableTemplate.getUid());
                }
            }
        }
    }
}
