/*
 * Editor value holding a list of entities per language, serialized as a SEL element whose child
 * elements are the entries. Parsing walks the SEL children, turns each element node into an entity
 * via parseEntry and drops null results, while formatting writes each non-null entry via
 * appendValue. Values live in notifying lists, and adopt and copy refill an existing list in place
 * rather than replacing it, so a list already handed out stays the live one. A value change
 * injector keeps the stored list in step with add and remove events, and references and index data
 * come from the table template.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.UncheckedException;
import de.galbevo.common.base.Logger;
import de.galbevo.common.event.NotifyingList;
import de.galbevo.common.event.ValueChangeEvent;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EntityAssociate;
import de.galbevo.firstspirit.access.editor.TabListEditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.reference.ContentReference;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTabList;
import de.galbevo.or.schema.Entity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

public class TabListEditorValueImpl extends AbstractTemplateEditorValue<List<Entity>> implements TabListEditorValue {

	private static final Class<TabListEditorValueImpl> LOGGER = TabListEditorValueImpl.class;

	@Override
	public Class<List<Entity>> getValueType() {
        // The double cast is needed because a generic Class literal such as List<Entity>.class
        // cannot be written.
        return (Class<List<Entity>>)(Class)List.class;
	}

	@Override
	public GomTabList getForm() {
		return (GomTabList) super.getForm();
	}

    @Override
    protected List<Entity> parseValue(final Language language, final HashMap<String, Element> attributes) {
        // A missing SEL element still yields an empty list, because parseEntries accepts null.
        final Element element = attributes.get("SEL");
        return parseEntries(element);
    }

	protected List<Entity> parseEntries(final Element element) {
		final List<Entity> entries = new NotifyingList<>();
		if (element != null) {
            log_if_deprecated_fs31_data_format(Logger.LogLevel.WARN, element);
			// Every child node is checked for the deprecated format, but only element nodes become
			// entries, so text and whitespace are skipped.
			for (org.w3c.dom.Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
                log_if_deprecated_fs31_data_format(Logger.LogLevel.WARN, node);
				if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
					final Entity entry = parseEntry(node);
					if (entry != null) {
						entries.add(entry);
					}
				}
			}
		}
        return entries;
	}

    @Override
    protected String formatValue(final Language language) {
        final StringBuilder builder = new StringBuilder();
        builder.append("<SEL");
        final List<Entity> entries = get(language);
        // Null and empty lists both produce "<SEL/>", which parses back to an empty list.
        if (entries == null || entries.isEmpty()) {
            builder.append("/>");
        } else {
            builder.append('>');
            appendValues(builder, entries);
            builder.append("</SEL>");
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

    @Override
    protected List<Entity> getEmpty(final Language language) {
        return new NotifyingList<>();
    }

    @Override
    public boolean isEmpty(final List<Entity> value) {
        return super.isEmpty(value) || value.isEmpty();
    }

    @Override
    protected List<Entity> adopt(final Language language, final List<Entity> values) throws IllegalArgumentException {
        if (values == null) {
            return null;
        }
        // Equal lists keep the stored instance, which also keeps values from being wiped by
        // clear() when it is the stored list itself; otherwise the stored list is refilled in
        // place, e.g. stored [a,b] with values [b] becomes [b] as the same object.
        List<Entity> entities = internalGet(language);
        if (values.equals(entities)) {
            return entities;
        }
        if (entities == null) {
            entities = getEmpty(language);
        }
        entities.clear();
        entities.addAll(values);
        return entities;
    }

    @Override
    protected List<Entity> copy(final List<Entity> from, final List<Entity> to) {
        List<Entity> ref;
        // A null source yields null whatever the target. Otherwise the target is cleared and
        // refilled, or a fresh notifying list is made when no target exists.
        if (from == null) {
            ref = null;
        } else {
            ref = to;
            if (ref == null) {
                ref = getEmpty(null);
            } else {
                ref.clear();
            }
            for (final Entity entity : from) {
                ref.add(entity);
            }
        }
        return ref;
    }

    @Override
    protected ValueChangeInjector<List<Entity>> createValueChangeInjector(final Language language) {
        return new ValueChangeInjector<List<Entity>>(this, language) {
            @Override
            public void save(final ValueChangeEvent event) {
                // If the injector's list is not the stored instance (identity check), it is first
                // set as the value, and an invalid-value failure is ignored so the event is still
                // applied.
                final List<Entity> value = TabListEditorValueImpl.this.internalGet(language);
                if (getValue() != value) {
                    try {
                        //noinspection ConstantConditions
                        TabListEditorValueImpl.this.set(language, getValue());
                    } catch (final InvalidValueException ignored) {
                    }
                }
                final Entity entity = (Entity)event.getNewValue();
                // A null new value means the old entity is removed; otherwise the new entity is
                // added only if absent, so the list gets no duplicates.
                if (entity == null) {
                    //noinspection ConstantConditions
                    getValue().remove(event.getOldValue());
                } else {
                    if (!getValue().contains(entity)) {
                        //noinspection ConstantConditions
                        getValue().add(entity);
                    }
                }
            }
        };
    }

    @SuppressWarnings("ThrowInsideCatchBlockWhichIgnoresCaughtException")
	@Override
	public void assimilate(final Language language, final Object object) throws IllegalArgumentException, InvalidValueException {
		if (object instanceof String[]) {
			// From a string array only the first element is used, URL-decoded as UTF-8, and an
			// empty array clears the value.
			final String[] values = (String[]) object;
			if (values.length == 0) {
				clear(language);
				return;
			}
            String value;
			try {
				value = URLDecoder.decode(values[0], "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				throw new UncheckedException(e);
			}
			if (value.length() == 0) {
				clear(language);
			}
			try {
                // The decoded text may hold several sibling elements, so it is wrapped in one
                // DUMMY root. For example "<E/><E/>" becomes "<DUMMY><E/><E/></DUMMY>" and gives
                // two entries; any parse or set failure becomes an IllegalArgumentException
                // quoting the text.
                final Element element = XmlUtilities.parse("<DUMMY>" + value + "</DUMMY>").getDocumentElement();
				set(language, parseEntries(element));
			} catch (Exception e) {
				throw new IllegalArgumentException(
                    "Expected a sequence of valid XML elements. Got '" + value + "'.", e);
			}
		} else {
			super.assimilate(language, object);
		}
	}

    @Override
    public Object getValue(final Language language) {
        return get(language);
    }

	@Override
	protected List<Reference> findReferences(List<Entity> entities, final Language language) {
		// Without a table template the list stays empty; otherwise there is one content reference
		// per entity, in list order, built on the template's schema.
		List<Reference> refs = new ArrayList<>(entities.size());
		final TableTemplate template = getTableTemplate();
		if (template != null) {
			for (Entity entity : entities) {
				refs.add(new ContentReference(template.getSchema(), entity, language));
			}
		}
		return refs;
	}

    @Override
    public void appendIndexData(ValueIndexer indexer, Language language, boolean recursive) {
        final TableTemplate tableTemplate = getTableTemplate();
        final List<Entity> entities = internalGet(language);
        if (entities != null && tableTemplate != null) {
            for (final Entity entity : entities) {
                final Dataset dataset = tableTemplate.getDataset(entity);
                // The template uid is appended only when the indexer accepts the entity's dataset
                // as an associate.
                if (indexer.appendAssociate(EntityAssociate.on(dataset), language, recursive)) {
                    indexer.append("template", tableTemplate.getUid());
                }
            }
        }
    }
}
