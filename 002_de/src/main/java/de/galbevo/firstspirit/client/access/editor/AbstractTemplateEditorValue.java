/*
 * Reads and writes a table-template entry as XML. appendValue writes a VALUE element holding
 * either the entity's GID or one KEY_VALUE element per key value with its Java class name, and
 * parseEntry turns such an element back into an Entity through the template's schema session. The
 * template is found either by the numeric _templateId or by _templateName, which updateForm fills
 * in from the form's table reference in the template store. collectModelReferences exposes that
 * template name as a model reference, and getMatches never reports search matches.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Objects;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.TableTemplateProvider;
import de.galbevo.firstspirit.access.editor.reference.ModelElementReference;
import de.galbevo.firstspirit.access.editor.reference.ModelReferencingType;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomTableTemplateElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.TableTemplateReference;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Abstract base class for elements whose value is an entry of the dataset defined by a certain template
 */
public abstract class AbstractTemplateEditorValue<T> extends AbstractEditorValue<T>
		implements TableTemplateProvider, ModelReferencingType {

	static final String KEY_VALUE_TAG = "KEY_VALUE";
	static final String GID_TAG = "GID";

	/**
	 * Numeric template id held as text; when set, getTableTemplate parses it with Long.parseLong
	 * and uses it ahead of _templateName.
	 */
	protected String _templateId;
	protected String _tableName;
	/**
	 * Template UID set by updateForm; getTableTemplate falls back to it when _templateId is null,
	 * and collectModelReferences needs it to report anything.
	 */
	protected String _templateName;

	/**
	 * Default constructor.
	 */
	public AbstractTemplateEditorValue() {
		setKey("SEL");
	}

	@Override
	public Class<?> getContentType() {
		return Entity.class;
	}

	@Override
	public AbstractGomTableTemplateElement getForm() {
		return (AbstractGomTableTemplateElement) super.getForm();
	}

	protected Entity parseEntry(org.w3c.dom.Node node) {
		return parseEntry(node, getTableTemplate(), isRelease());
	}

	/**
	 * Returns null rather than failing when the node, template, schema or session is missing; the
	 * session is the release or current one, per the flag. An element with exactly one GID
	 * descendant is looked up by that UUID text; otherwise the key values read from its children
	 * are used, and an empty key list gives null.
	 */
	static Entity parseEntry(org.w3c.dom.Node node, TableTemplate template, boolean release) {
		if (node == null || template == null) {
			return null;
		}

		final Schema schema = template.getSchema();
		if (schema == null) {
			return null;
		}

		final Session session = schema.getSession(release);
		if (session == null) {
			return null;
		}

		Element value = (Element) node;
		// getElementsByTagName searches all descendants, so zero GID elements and several GID
		// elements both fall through to the key-value path.
		final NodeList nodeList = value.getElementsByTagName(GID_TAG);
		if (nodeList.getLength() == 1) {
			final org.w3c.dom.Node uuidElem = nodeList.item(0);
			final String uuid = uuidElem.getFirstChild().getNodeValue();
			return session.find(template.getEntityType(), uuid);
		} else {
			final List<Object> keyValues = getKeyValues(value);
			if (keyValues.isEmpty()) {
				return null;
			} else
				return session.findNotNull(template.getEntityType().getName(), keyValues.toArray(new Object[keyValues.size()]));
		}
	}

	/**
	 * Walks the direct child elements, whatever their tag, and converts each one whose first child
	 * is text, using the class named in its class attribute. For example, a KEY_VALUE element with
	 * class java.lang.Long and text 42 is passed to Objects.fromString with Long.class and "42".
	 * The values keep document order, which is the order parseEntry hands them to findNotNull.
	 */
	static List<Object> getKeyValues(Element value) {
		final List<Object> keyValues = new ArrayList<Object>();
		for (org.w3c.dom.Node keyNode = value.getFirstChild(); keyNode != null; keyNode = keyNode.getNextSibling()) {
			if (keyNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
				Element keyValue = (Element) keyNode;
				final String classname = keyValue.getAttribute("class");

				final org.w3c.dom.Node data = keyValue.getFirstChild();
				if (data instanceof Text) {
					final String datavalue = ((CharacterData) data).getData();
					// A key that cannot be converted, including one with an unknown class name, is
					// logged at debug level and skipped, so the list can be shorter than the
					// number of child elements; Errors are rethrown.
					try {
						Object instance = Objects.fromString(Class.forName(classname), datavalue);
						keyValues.add(instance);
					} catch (Error e) {
						// Allow fatal errors to be thrown
						throw e;
					} catch (Exception e) {
						Logging.logDebug("Could not read key '" + datavalue + "' as '" + classname + "'!", e, AbstractTemplateEditorValue.class);
					}
				}
			}
		}

		return keyValues;
	}

	/**
	 * Writes the format that parseEntry reads. With a GID the result is a VALUE element wrapping a
	 * single GID element; otherwise each key value becomes a KEY_VALUE element whose class
	 * attribute lets getKeyValues rebuild the value's type, with its text passed through
	 * XmlUtilities.normalizeText.
	 */
	protected static void appendValue(StringBuilder builder, Entity entry) {
		builder.append("<VALUE>");
		UUID uuid = entry.getGid();
		if (uuid != null) {
			builder.append("<GID>");
			builder.append(uuid);
			builder.append("</GID>");
		} else {
			final List<Object> values = entry.getKeyValue().getValues();
			for (Object value : values) {
				builder.append("<KEY_VALUE class=\"").append(value.getClass().getName()).append("\">");
				builder.append(XmlUtilities.normalizeText(value.toString()));
				builder.append("</KEY_VALUE>");
			}
		}
		builder.append("</VALUE>");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateForm() {
		final AbstractGomTableTemplateElement form = getForm();
		// Blank forms have no table reference to resolve, so the cached names are left as they
		// are.
		if (!EditorValueFactory.isBlankForm(form)) {
			try {
				final TableTemplateReference tableTemplateReference = form.getTable();
				final TemplateStoreRoot store = (TemplateStoreRoot)
						getBroker().requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE, isRelease());

				final IDProvider storeElement = store.getStoreElement(tableTemplateReference.getName(),
						IDProvider.UidType.TEMPLATESTORE_SCHEMA);
				if (storeElement instanceof TableTemplate) {
					final TableTemplate tableTemplate = (TableTemplate) storeElement;
					// _templateName is set whenever the element is a TableTemplate, while
					// _tableName is only updated when the template has an entity type.
					if (tableTemplate.getEntityType() != null) {
						_tableName = tableTemplate.getEntityType().getName();
					}
					_templateName = tableTemplate.getUid();
				}
			} catch (RuntimeException e) {
				Logging.logError("ContentListEditorValueImpl.updateForm() - " + e, e, ContentListEditorValueImpl.class);
			}
		}
	}

	@Override
	public TableTemplate getTableTemplate() {
		// Uses the release or current template store per isRelease. It returns null when neither
		// _templateId nor _templateName is set, and both branches cast the found element to
		// TableTemplate.
		final TemplateStoreRoot templateStore =
				(TemplateStoreRoot) getBroker()
						.requireSpecialist(StoreAgent.TYPE)
						.getStore(Store.Type.TEMPLATESTORE, isRelease());
		if (_templateId != null) {
			return (TableTemplate) templateStore.getTemplateById(Long.parseLong(_templateId));
		} else if (_templateName != null) {
			final IDProvider storeElement = templateStore.getStoreElement(_templateName,
					TableTemplate.UID_TYPE);
			return (TableTemplate) storeElement;
		}
		return null;
	}

	@Override
	public Iterable<? extends Reference> collectModelReferences() {
		// Returns no references until updateForm has set _templateName; when the referenced
		// template changes, the change support passes the new element to adjustReference.
		if (_templateName == null) {
			return Collections.emptyList();
		}
		final ModelElementReference modelReference = new ModelElementReference(_templateName, TableTemplate.UID_TYPE,
				"tabletemplate", getBroker().requireSpecialist(StoreAgent.TYPE));
		modelReference.addChangeSupport(new ReferenceChangeSupport() {
			@Override
			public void changeReference(Reference reference, IDProvider newValue) {
				adjustReference(newValue);
			}
		});
		return Collections.singletonList(modelReference);
	}

	/**
	 * Hook called with the new element when the referenced template changes; it does nothing here.
	 */
	protected void adjustReference(IDProvider newValue) {
		return;
	}


	/**
	 * Entries are not searched as text, so every request yields a new empty list.
	 */
	@Override
	public List<? extends Match> getMatches(Language language, Request request) {
		return new ArrayList<Match>();
	}
}
