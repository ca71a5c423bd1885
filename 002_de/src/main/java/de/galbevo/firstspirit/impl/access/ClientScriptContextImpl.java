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

/**
 * ClientScript-context
 */
public class ClientScriptContextImpl extends ProjectScriptContextImpl implements ClientScriptContext {

  private static final String PROPERTY_NODE_ID = "nodeId";
  private static final String PROPERTY_STORE_NAME = "storeName";

  protected IDProvider _storeElement;


  /**
   * @param broker {@link SpecialistsBroker} that this context is based on
   * @param storeElement Focussed store element
   */
  public ClientScriptContextImpl(final SpecialistsBroker broker, final IDProvider storeElement) {
    // The properties map is created here so the broker-based parent constructor fills a fresh map;
    // "userService" is stored in it before this class adds its own keys.
    super(broker, new HashMap<String, Object>());

    // Must run before initializeCommonProperties only by convention; the user and group properties
    // do not depend on the element, but both need the parent constructor to have set the
    // connection.
    setStoreElement(storeElement);
    initializeCommonProperties();

  }

  /**
   * @param connection Connection
   * @param us UserService
   * @param storeElement either StoreElement or Dataset
   * @param properties ContextProperties
   */
  public ClientScriptContextImpl(final Connection connection,
                                 final UserService us,
                                 final StoreElement storeElement,
                                 final Map<String, Object> properties) {
    // The cast picks the IDProvider overload; without it this call would recurse into itself.
    this(connection, us, (IDProvider) storeElement, properties);
  }

  /**
   * @param connection Connection
   * @param us UserService
   * @param storeElement either StoreElement or Dataset
   * @param properties ContextProperties
   */
  public ClientScriptContextImpl(final Connection connection,
                                 final UserService us,
                                 final IDProvider storeElement,
                                 final Map<String, Object> properties) {
    super(connection, us, properties);

    setStoreElement(storeElement);
    initializeCommonProperties();
  }


  /**
   * Both constructors end here, so every context carries the user's groups, login name and id;
   * getUser() fails if the connection has no user.
   */
  private void initializeCommonProperties() {
    setProperty("userGroups", getUserGroups());
    setProperty("userName", getUser().getLoginName());
    setProperty("userId", getUser().getId());
  }


  /**
   * Returns the currently logged in user.
   *
   * @return User
   */
  public User getUser() {
    return getConnection().getUser();
  }


  /**
   * @return Array of all groups of the project the current user is a member of
   */
  public Group[] getUserGroups() {
    // Returns an empty array, never null, when there is no project or the user is in no group.
    final List<Group> userGroups = new ArrayList<Group>();

    final Project project = getProject();
    if (project != null){
      List<Group> groups = project.getGroups();

      for (Group group : groups) {
        if (group.isMember(getUser()))
          userGroups.add(group);
      }
    }

    return userGroups.toArray(new Group[userGroups.size()]);
  }


  /**
   * Use {@link #getElement()} instead.
   *
   * @return {@link StoreElement} focused in this context; for a {@link Dataset} its parent {@link Content2}, if any
   */
  @Override
  public StoreElement getStoreElement() {
    //noinspection deprecation
    logWarning("usage of deprecated method 'ClientScriptContext.getStoreElement()', please use 'ClientScriptContext.getElement()'");

    // Goes through getElement() so a lazily resolved element from the store name and id properties
    // is used too.
    final IDProvider element = this.getElement();
    // A dataset is not a StoreElement, so its parent Content2 is returned; a dataset without
    // parent is returned as is.
    if (element instanceof Dataset) {
      Content2 parent = ((Dataset) element).getParent();
      if (parent != null) {
        return parent;
      }
    }
    return element;
  }


  /**
   * @return {@link StoreElement} or {@link de.galbevo.firstspirit.access.store.contentstore.Dataset} focused in this context
   */
  @Override
  public IDProvider getElement() {
    // Lazy lookup: when no element was set but "storeName" and "nodeId" properties exist, the
    // element is fetched from the store and cached in the field.
    if (_storeElement == null) {
      String storeName = (String) getProperty(PROPERTY_STORE_NAME);
      Long id = (Long) getProperty(PROPERTY_NODE_ID);
      if (storeName != null && id != null) {
        // The false argument selects the store variant passed to getStore; a name unknown to
        // Store.Type.forName is not handled here.
        Store store = getUserService().getStore(Store.Type.forName(storeName), false);
        _storeElement = store.getStoreElement(id);
        // A missing element is only logged; null is returned and the next call tries the lookup
        // again.
        if (_storeElement == null) {
          logError("ClientScriptContextImpl: storeElement for '" + storeName + "', id=" + id + " not found");
        }
      }
    }
    return _storeElement;
  }

  /**
   * Sets the environment variables on this interface.
   *
   * @param env Environment variables
   */
  public void setEnv(EnumSet<BaseContext.Env> env) {
    // just call super - but avoid warning about the wrong parameter type
    setEnv(env.toArray(new BaseContext.Env[env.size()]));
  }


  /**
   * @param storeElement {@link StoreElement} to store in properties
   */
  protected void setStoreElement(StoreElement storeElement) {
    // The cast routes to the IDProvider overload rather than recursing.
    setStoreElement((IDProvider)storeElement);
  }
  
  /**
   * @param storeElement {@link IDProvider} to store in properties
   */
  protected void setStoreElement(IDProvider storeElement) {
    // A null element leaves earlier properties in place, so stale "storeName" and "nodeId" values
    // may later drive the lazy lookup in getElement().
    _storeElement = storeElement;
    if (_storeElement != null) {

      setProperty("currentTreeNode", _storeElement);
      setProperty(PROPERTY_STORE_NAME, _storeElement.getStore().getType().getName());
      setProperty("nodeName", _storeElement.getName());
      setProperty("currentStoreElement", _storeElement);
      // "nodeId" holds a Long, matching the cast in getElement().
      setProperty(PROPERTY_NODE_ID, _storeElement.getLongID());
    }
  }

}
