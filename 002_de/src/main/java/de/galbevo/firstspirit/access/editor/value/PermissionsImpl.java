package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.base.Logging;
import de.galbevo.common.event.SimpleValueChangeNotifier;
import de.galbevo.common.event.ValueChangeListener;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Objects;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomPermission;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.service.permission.ClientPermissionService;
import de.galbevo.firstspirit.service.permission.PermissionUtil;
import de.galbevo.firstspirit.service.permission.Priority;
import de.galbevo.firstspirit.service.permission.groups.Group;
import de.galbevo.firstspirit.service.permission.groups.GroupRoot;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implement the permission interface to get direct access to the base layers.
 */
public class PermissionsImpl implements Permissions {
	/**
	 * Logging category for errors raised here.
	 */
	private static final Class<?> LOGGER = PermissionsImpl.class;
	/**
	 * Child element tag holding one operation's selected and deselected groups.
	 */
	private static final String OPERATION_TAG = "OPERATION";
	private final GomPermission _form;
	private Document _valueOwner;
	private Element _permissions;
	private SimpleValueChangeNotifier _notifier;
	/**
	 * Explicit group sets per operation name, kept in step with the operation elements by
	 * elementChanged().
	 */
	private final Map<String, Set<String>> _allowed;
	private final Map<String, Set<String>> _forbidden;
	private final Map<String, Element> _operations;
	private boolean _inherited;
	private String _document;
	private Priority _priority;
	private List<String> _activities;
	private Connection _connection;

	public PermissionsImpl(Connection connection, GomPermission form) {
		this(connection,null, form);
	}

	/**
	 * set() is called last, after the maps exist, because elementChanged() fills them.
	 */
	public PermissionsImpl(final Connection connection, final Element permissions, GomPermission form) {
		_connection = connection;
		_form = form;
		_allowed = new TreeMap<String, Set<String>>();
		_forbidden = new TreeMap<String, Set<String>>();
		_operations = new TreeMap<String, Element>();
		set(permissions);
	}

	public static Permissions create(final Connection connection, final Element permissionsElement, GomPermission grom) {
		return new PermissionsImpl(connection, permissionsElement, grom);
	}

	public static Permissions create(final Connection connection, GomPermission form) {
		return new PermissionsImpl(connection, form);
	}

	@Override
	public boolean isEmpty() {
		return _permissions == null;
	}

	/**
	 * Provides the permission definition element to get stored.
	 *
	 * @return The permissions element.
	 */
	@Override
	public Element get() {
		return _permissions;
	}

	/**
	 * Method to retrieve a value owner.
	 *
	 * @return the document to create the element for.
	 */
	protected Document getValueOwner() {
		// Created lazily; every element built or imported here belongs to this one document.
		if (_valueOwner == null) {
			_valueOwner = XmlUtilities.createDocument();
		}
		return _valueOwner;
	}

	private Element getEmpty() {
		Element permissions = getValueOwner().createElement("PERMISSIONS");
		// A fresh element is inheriting, uses the form's group and the default priority.
		permissions.setAttribute("document", _form.getGroup());
		permissions.setAttribute("inherit", "1");
		permissions.setAttribute("priority", Priority.defaultPriority().name().toLowerCase(Locale.getDefault()));
		return permissions;
	}

	@Override
	public void set(final Element permissions) {
		// A null element or one without children and attributes resets to a fresh empty definition,
		// discarding any previous state.
		if ((permissions == null) || (!permissions.hasChildNodes() && !permissions.hasAttributes())) {
			// We got nothing to set anything with so reinitialize.
			_permissions = getEmpty();
			elementChanged();
		} else
			if (_permissions != permissions) {
				// We really need a change in value, so update and copy.
				if (_permissions == null) {
					_permissions = getEmpty();
				} else {
					Node child = _permissions.getFirstChild();
					while (child != null) {
						_permissions.removeChild(child);
						child = _permissions.getFirstChild();
					}
				}

				// Copy child elements.
				Node child = permissions.getFirstChild();
				while (child != null) {
					// Children are deep-imported into the owner document; the caller's element is
					// left unchanged.
					_permissions.appendChild(getValueOwner().importNode(child, true));
					child = child.getNextSibling();
				}
				// Copy attributes.
				NamedNodeMap attributes = permissions.getAttributes();
				Attr attr;
				// Attributes are copied onto existing ones; attributes absent from the source keep
				// their old values.
				for (int iAttr = 0; iAttr < attributes.getLength(); iAttr++) {
					attr = (Attr) attributes.item(iAttr);
					_permissions.setAttribute(attr.getName(), attr.getValue());
				}
				elementChanged();
			}
	}

	/**
	 * Evaluate all changes to the permissions holding element into the synced model.
	 * Called when the permission element changes.
	 */
	private void elementChanged() {

		// Only the exact value "1" counts as inherited.
		_inherited = "1".equals(_permissions.getAttribute("inherit"));
		_document = _permissions.getAttribute("document");
		if (StringUtil.isEmpty(_document)) {
			_document = _form.getGroup();
		}
		String priority = _permissions.getAttribute("priority");
		// A missing or unknown priority falls back to the form's priority; an empty attribute
		// fails valueOf and lands there too.
		try {
			_priority = Priority.valueOf(priority.toUpperCase(Locale.getDefault()));
		} catch (IllegalArgumentException ignore) {
			_priority = _form.getPriority();
		}

		// All caches are rebuilt from the element, so direct element changes only show after this
		// runs.
		_allowed.clear();
		_forbidden.clear();
		_operations.clear();
		Element operation;
		String operationName;
		for (Node child = _permissions.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (OPERATION_TAG.equals(child.getNodeName())) {
				operation = (Element) child;
				operationName = operation.getAttribute("name");
				_operations.put(operationName, operation);
				// Attribute values are comma separated group lists; a missing attribute yields an
				// empty string.
				getAllowedExplicit(operationName).addAll(StringUtil.explode(operation.getAttribute("selected"), ","));
				getForbiddenExplicit(operationName).addAll(StringUtil.explode(operation.getAttribute("deselected"), ","));
			}
		}

		notifyListeners();
	}

	@Override
	public void setConnection(final Connection connection) {
		_connection = connection;
	}

	/**
	 * Provides the name this set of permissions is intended to.
	 *
	 * @return The name of the groups this permissions are related to.
	 */
	@Override
	public String getGroupsName() {
		return _document;
	}

	/**
	 * Provides a list of activities the permissions are related to.
	 *
	 * @return The list of available activities.
	 */
	@Override
	public List<String> getActivityNames() {
		// Computed once; an empty activity list becomes a single empty name so callers always get
		// at least one entry.
		if (_activities == null) {
			_activities = _form.getActivities().names();
			if (_activities.isEmpty()) {
				_activities.add("");
			}
		}
		return _activities;
	}

	/**
	 * Defines whether permissions should be inherited or not.
	 *
	 * @return <code>true</code> only if inheritance is defined.
	 */
	@Override
	public boolean isInherited() {
		return _inherited;
	}

	/**
	 * Defines whether permissions should be inherited or not.
	 *
	 * @param inherited {@code true} if and only if inheritance is desired.
	 */
	@Override
	public void setInherited(final boolean inherited) {
		// Every setter first resets the document attribute to the form's group.
		updateDocument();
		_inherited = inherited;
		_permissions.setAttribute("inherit", inherited ? "1" : "0");
		notifyListeners();
	}

	/**
	 * Returns the priority that is defined for these permissions.
	 *
	 * @return The default priority if no priority is defined.
	 */
	@Override
	public Priority getPriority() {
		// Falls back to the default priority when none is set.
		if (_priority == null) {
			return Priority.defaultPriority();
		}
		return _priority;
	}

	/**
	 * Defines the priority for these permissions.
	 *
	 * @param priority The priority setting.
	 */
	@Override
	public void setPriority(final Priority priority) {
		updateDocument();
		_priority = priority;
		// Stored in lower case, matching the parse in elementChanged().
		_permissions.setAttribute("priority", _priority.name().toLowerCase(Locale.getDefault()));
		notifyListeners();
	}

	@Override
	public Set<String> getAllowed(String operation) {
		return getPermissions(operation, true);
	}

	private void updateDocument() {
		String document = _form.getGroup();
		_permissions.setAttribute("document", document);
		_document = document;
	}

	private Set<String> getPermissions(final String operation, final boolean allow) {
		// Get a clone of the explicit set to prevent modifications.
		final Set<String> allowed = new TreeSet<String>(getAllowedExplicit(operation));
		final Set<String> forbidden = new TreeSet<String>(getForbiddenExplicit(operation));

		ClientPermissionService service = (ClientPermissionService) _connection.getService("PermissionService");
		GroupRoot root = service.getRoot(getGroupsName());
		Set<String> result = new TreeSet<String>();
		// Without a group root the result is empty and an error is logged.
		if (root == null) {
			Logging.logError("no root element for '" + getGroupsName() + '\'', LOGGER);
			return result;
		}

		// Index 0 of the result holds allowed groups, index 1 forbidden ones.
		Group[][] groups = PermissionUtil.normalize(root, allowed, forbidden, getPriority().ordinal());

		Group[] resultingGroups = groups[allow ? 0 : 1];
		for (Group one : resultingGroups) {
			result.add(one.getId());
		}

		return result;
	}

	@Override
	public Set<String> getAllowedExplicit(final String operation) {
		// Creates and keeps an empty set on first access, so even a read adds an entry for the
		// operation to the map.
		Set<String> allowed = _allowed.get(operation);
		if (allowed == null) {
			allowed = new TreeSet<String>();
			_allowed.put(operation, allowed);
		}
		return allowed;
	}

	@Override
	public void setAllowed(final String operation, final Collection<String> groups) {
		updateDocument();
		Set<String> allowed = getAllowedExplicit(operation);
		// Keeps the existing set instance while making its content equal to the given groups.
		allowed.retainAll(groups);
		allowed.addAll(groups);
		// Writes the set back as comma separated list and notifies listeners.
		updateGroups(operation, "selected", allowed);
	}

	@Override
	public Set<String> getForbidden(final String operation) {
		return getPermissions(operation, false);
	}

	@Override
	public Set<String> getForbiddenExplicit(final String operation) {
		Set<String> forbidden = _forbidden.get(operation);
		if (forbidden == null) {
			forbidden = new TreeSet<String>();
			_forbidden.put(operation, forbidden);
		}
		return forbidden;
	}

	@Override
	public void setForbidden(final String operation, final Collection<String> groups) {
		updateDocument();
		Set<String> forbidden = getForbiddenExplicit(operation);
		forbidden.retainAll(groups);
		forbidden.addAll(groups);
		updateGroups(operation, "deselected", forbidden);
	}

	private Element getOperation(String operation, boolean create) {
		Element element = _operations.get(operation);
		// The operation element is created on demand, appended and cached.
		if ((element == null) && create) {
			element = _permissions.getOwnerDocument().createElement(OPERATION_TAG);
			element.setAttribute("name", operation);
			_permissions.appendChild(element);
			_operations.put(operation, element);
		}
		return element;
	}

	private void updateGroups(final String operation, final String attribute, final Set<String> groups) {
		Element element = getOperation(operation, true);
		element.setAttribute(attribute, StringUtil.implode(groups, ","));
		notifyListeners();
	}

	/**
	 * Compares a permission set configuration with another one.
	 *
	 * @param obj The permissions to compare with.
	 *
	 * @return {@code true} if and only if all settings match.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof Permissions) {
			// Any other Permissions implementation causes a ClassCastException here.
			PermissionsImpl other = (PermissionsImpl) obj;
			if ((this.isInherited() != other.isInherited()) || (this.getPriority() != other.getPriority())) {
				return false;
			}
			// Compares only explicit sets, not the element or activity names.
			return Objects.equal(this.getGroupsName(), other.getGroupsName()) &&
					_allowed.equals(other._allowed) &&
					_forbidden.equals(other._forbidden);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.hash(
				HashCodeBuilder.hash(
						HashCodeBuilder.hash(HashCodeBuilder.hash(HashCodeBuilder.hash(18, isInherited()), getPriority()), getGroupsName()), _allowed),
				_forbidden);
	}

	/**
	 * Provides a notifier on changes within the permission set.
	 *
	 * @return The notifier to check change listeners with.
	 */
	@Override
	public SimpleValueChangeNotifier getNotifier() {
		// Created lazily on first listener or notification.
		if (_notifier == null) {
			_notifier = new SimpleValueChangeNotifier(this);
		}
		return _notifier;
	}

	/**
	 * Add a change listener on the permission set.
	 *
	 * @param listener The listener to get notified.
	 */
	@Override
	public void addChangeListener(final ValueChangeListener listener) {
		getNotifier().addChangeListener(listener);
	}

	/**
	 * Removes a change listener from the permissions.
	 *
	 * @param listener The listener to get removed.
	 */
	@Override
	public void removeChangeListener(final ValueChangeListener listener) {
		getNotifier().removeChangeListener(listener);
	}

	/**
	 * Updates all listeners syncing this change.
	 */
	protected void notifyListeners() {
		// Listeners get this object with no old or new value.
		getNotifier().notifyListeners(null, null, this);
	}
}
