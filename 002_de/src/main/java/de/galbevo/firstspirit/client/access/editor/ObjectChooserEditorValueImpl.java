/*
 * Holds one selected entity per language inside a SEL element and resolves it against the table
 * template for references and indexing. Reading passes the first child of SEL to parseEntry, and
 * writing emits the entity through appendValue, both from the superclass. assimilate also accepts
 * a URL-encoded XML string in the same entry format. Reference and index data are produced only
 * while a table template is available.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EntityAssociate;
import de.galbevo.firstspirit.access.editor.ObjectChooserEditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.reference.ContentReference;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomObjectChooser;
import de.galbevo.or.schema.Entity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Default implementation of an {@link ObjectChooserEditorValue}.
 * <p>
 * Stores the selection inside a {@code SEL} element.
 */
public class ObjectChooserEditorValueImpl extends AbstractTemplateEditorValue<Entity> implements ObjectChooserEditorValue {
	/**
	 * Class used as the log category for Logging calls.
	 */
	private static final Class<?> LOGGER = ObjectChooserEditorValueImpl.class;

	@Override
	public GomObjectChooser getForm() {
		return (GomObjectChooser) super.getForm();
	}

	@Override
	protected Entity parseValue(final Language language, final HashMap<String, Element> attributes) {
		// A missing or childless SEL element reads as no selection; only the first child is
		// parsed.
		final Element element = attributes.get("SEL");
		if (element != null && element.hasChildNodes()) {
			return parseEntry(element.getFirstChild());
		} else {
			return null;
		}
	}

	@Override
	protected String formatValue(Language language) {
		final StringBuilder builder = new StringBuilder();
		builder.append("<SEL");
		// No selection is written as an empty SEL element.
		final Entity entry = get(language);
		if (entry == null) {
			builder.append("/>");
		} else {
			builder.append('>');
			appendValue(builder, entry);
			builder.append("</SEL>");
		}
		return builder.toString();
	}

	@Override
	@Deprecated
	public Object getValue(Language language) {
		return get(language);
	}

	@Override
	public Class<Entity> getValueType() {
		return Entity.class;
	}

	@Override
	public void assimilate(Language language, final Object object) throws IllegalArgumentException, InvalidValueException {
		// Strings are URL-decoded as UTF-8 first, and an empty result clears the language. Any
		// failure while parsing the XML or setting the entry, including an InvalidValueException
		// from set, is rethrown as IllegalArgumentException carrying the decoded text. Other types
		// go to the superclass.
		if (object instanceof String) {
			String value = null;
			try {
				value = URLDecoder.decode((String) object, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Logging.logError("unsupported encoding!", e, LOGGER);
			}
			if (value == null || value.length() == 0) {
				clear(language);
			} else {
				try {
					final Element element = XmlUtilities.parse(value).getDocumentElement();
					set(language, parseEntry(element));
				} catch (Exception e) {
					throw new IllegalArgumentException("Expected a valid XML elements. Got '" + value + "'.", e);
				}
			}
		} else {
			super.assimilate(language, object);
		}
	}

	@Override
	protected List<Reference> findReferences(Entity value, Language language) {
		// Without a table template there is no schema to point into, so no reference is reported;
		// otherwise one content reference is built from the template's schema.
		TableTemplate template = getTableTemplate();
		return template == null ? Collections.<Reference>emptyList() : Collections.<Reference>singletonList(new ContentReference(template.getSchema(), value, language));
	}

  @Override
  public void appendIndexData(ValueIndexer indexer, final Language language, final boolean recursive) {
    final Entity entity = internalGet(language);
    final TableTemplate tableTemplate = getTableTemplate();
    if (entity != null && tableTemplate != null) {
      final Dataset dataset = tableTemplate.getDataset(entity);
      // Nothing is indexed without both an entity and a template, and the template uid is added
      // only when the indexer accepts the dataset associate.
      if (indexer.appendAssociate(EntityAssociate.on(dataset), language, recursive)) {
        indexer.append("template", tableTemplate.getUid());
      }
    }
  }
}
