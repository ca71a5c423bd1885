/*
 * Script context that binds a script run to a client connection and one current element. Each
 * constructor first stores the element and then fills the property map with user name, id and
 * groups. setStoreElement mirrors the element into properties, including storeName and nodeId.
 * getElement can later rebuild a missing element from exactly those two properties by looking it
 * up in the user's store. User groups are recomputed from the project's groups on every call.
 */
package de.galbevo.firstspirit.impl.access;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.ClientScriptContext;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.impl.access.project.ProjectScriptContextImpl;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientScriptContextImpl extends ProjectScriptContextImpl implements ClientScriptContext {

	private static final String PROPERTY_NODE_ID = "nodeId";
	private static final String PROPERTY_STORE_NAME = "storeName";
	/**
	 * May be null until getElement resolves it from the storeName and nodeId properties; a
	 * successful lookup is cached here.
	 */
	protected IDProvider _storeElement;

	public ClientScriptContextImpl(final SpecialistsBroker broker, final IDProvider storeElement) {
		super(broker, new HashMap<String, Object>());

		setStoreElement(storeElement);
		initializeCommonProperties();
	}

	@SuppressWarnings("UnusedDeclaration")
	public ClientScriptContextImpl(final Connection connection, final UserService us,
			final StoreElement storeElement, final Map<String, Object> properties) {
		// The cast lets the StoreElement variant reuse the IDProvider constructor; an element that
		// is not an IDProvider throws ClassCastException.
		this(connection, us, (IDProvider)storeElement, properties);
	}

	public ClientScriptContextImpl(final Connection connection, final UserService us,
			final IDProvider storeElement, final Map<String, Object> properties) {
		super(connection, us, properties);
		setStoreElement(storeElement);
		initializeCommonProperties();
	}

	private void initializeCommonProperties() {
		setProperty("userGroups", getUserGroups());
		setProperty("userName", getUser().getLoginName());
		setProperty("userId", getUser().getId());
	}

	@Override
	public User getUser() {
		return getConnection().getUser();
	}

	/**
	 * Returns an empty array when there is no project; otherwise it returns the project's groups
	 * whose isMember accepts the current user, in the order the project lists them.
	 */
	@Override
	public Group[] getUserGroups() {
		final List<Group> userGroups = new ArrayList<Group>();
		final Project project = getProject();
		if (project != null) {
			final List<Group> groups = project.getGroups();
			for (final Group group : groups) {
				if (group.isMember(getUser())) {
					userGroups.add(group);
				}
			}
		}
		return userGroups.toArray(new Group[userGroups.size()]);
	}

	/**
	 * @deprecated The usage of deprecated method 'getStoreElement()' is not recommended, use {@link #getElement()} instead
	 */
	@Override
	public StoreElement getStoreElement() {
		logWarning("usage of deprecated method 'ClientScriptContext.getStoreElement()'"
				+ ", please use 'ClientScriptContext.getElement()'");
		final IDProvider element = getElement();
		// For a Dataset, its parent Content2 is returned when one exists; any other element falls
		// through to a direct cast.
		if (element instanceof Dataset) {
			final Content2 parent = ((Dataset) element).getParent();
			if (parent != null) {
				return parent;
			}
		}

		return (StoreElement) element;
	}

	@Override
	public IDProvider getElement() {
		// Example: with storeName set and nodeId 42, the store of that type is fetched and element
		// 42 is looked up. On a miss, an error is logged and null returned, and because the field
		// stays null, the lookup runs again on the next call.
		if (_storeElement == null) {
			// try to calculate it in here
			final String storeName = (String) getProperty(PROPERTY_STORE_NAME);
			// The cast needs nodeId stored as a Long, which setStoreElement provides by boxing
			// getLongID.
			final Long id = (Long) getProperty(PROPERTY_NODE_ID);
			if (storeName != null && id != null) {
				final Store store = getUserService().getStore(Store.Type.forName(storeName), false);
				_storeElement = store.getStoreElement(id);
				if (_storeElement == null) {
					logError("ClientScriptContextImpl: storeElement for '" + storeName + "', id=" + id + " not found");
				}

			}
		}

		return _storeElement;
	}

	@Override
	public void setEnv(final EnumSet<BaseContext.Env> env) {
		// Converts the set into the array form setEnvironment takes; an empty set gives an empty
		// array.
		setEnvironment(env.toArray(new BaseContext.Env[env.size()]));
	}

	protected void setStoreElement(final StoreElement storeElement) {
		setStoreElement((IDProvider) storeElement);
	}

	protected void setStoreElement(final IDProvider storeElement) {
		_storeElement = storeElement;
		// A null element sets no properties, so any storeName and nodeId already in the supplied
		// map stay in place and getElement may resolve from them.
		if (_storeElement != null) {
			setProperty("currentTreeNode", _storeElement);
			setProperty(PROPERTY_STORE_NAME, _storeElement.getStore().getType().getName());
			setProperty("nodeName", _storeElement.getName());
			setProperty("currentStoreElement", _storeElement);
			setProperty(PROPERTY_NODE_ID, _storeElement.getLongID());
		}
	}
}
