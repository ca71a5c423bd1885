/*
 * Keeps a per-user list of recently opened projects, newest first, with each project kept once per
 * client type. create loads the list from the user's JSON binding. The add, cleanUp and remove
 * calls change the list in memory; store or save must then be called to write it back. At most ten
 * entries are kept, and the oldest ones are dropped first.
 */
package de.galbevo.firstspirit.server.usermanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.common.json.JsonException;
import de.galbevo.common.json.JsonObjects;
import de.galbevo.common.json.JsonTokener;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stores a list with the last 10 opened projects (both java and webclient)
 * by the user.
 */
public class RecentProjectList {

  /**
   * ClientType indicator for webclient connections.
   */
  public static final int WEBCLIENT = 0;

  /**
   * ClientType indicator for java client connections.
   */
  public static final int JAVACLIENT = 1;

  /**
   * The fully qualified class name serves as the key of the user binding that holds the JSON.
   */
  private static final String USER_BINDINGS_KEY = RecentProjectList.class.getName();

  /**
   * Upper bound on the list; add drops entries from the end of the list until this is met.
   */
  private static final int MAX_ENTRIES = 10;

  /**
   * Newest entry at index 0; null until deserialize or add sets it, and remove and serialize
   * require it to be set.
   */
  private List<RecentProject> _list;

  private RecentProjectList() {
  }

  /**
   * Loads the stored binding of the connection's user; a missing or empty binding gives an empty
   * list.
   */
  public static RecentProjectList create(Connection connection) {
    RecentProjectList recent = new RecentProjectList();
    ServerConnection serverConnection = (ServerConnection) connection;
    UserManager userManager = serverConnection.getManager(UserManager.class);
    long userId = connection.getUser().getId();
    String serialization = userManager.getUserBinding(userId, USER_BINDINGS_KEY);
    recent.deserialize(serialization);
    return recent;
  }

  public void addJavaClient(long projectId) {
    this.add(new RecentProject(projectId, JAVACLIENT));
  }

  public void addWebClient(long projectId) {
    this.add(new RecentProject(projectId, WEBCLIENT));
  }

  /**
   * Drops every entry whose project can no longer be found through the connection or is no longer
   * active.
   */
  public void cleanUp(Connection connection) {
    this.remove(new UnavailableFilter(connection));
  }

  /**
   * Puts the JSON string into the given map; if serialization fails, null is put under the key.
   */
  public void store(final Map<String, String> userBindings) {
    userBindings.put(USER_BINDINGS_KEY, serialize());
  }

  /**
   * Reads the user's bindings, replaces this list's entry in them and writes the whole map back to
   * the user.
   */
  public void save(final Connection connection) {
    final User user = connection.getUser();
    final Map<String, String> userBindings = user.getUserBindings();
    store(userBindings);
    user.setUserBindings(userBindings);
  }

  /**
   * Read-only view; changes go through add and remove so that the ordering and size rules hold.
   */
  public List<RecentProject> getEntries() {
    if (_list == null) {
      return Collections.emptyList();
    }

    return Collections.unmodifiableList(_list);
  }

  void add(RecentProject recent) {
    if (_list == null) {
      _list = new ArrayList<>();
    }

    // Removes any entry with the same project id and client type, so re-opening a project moves it
    // to the front instead of adding a duplicate.
    remove(new SimilarFilter(recent));

    _list.add(0, recent);

    // Example: adding to a full list of 10 gives 11 entries, and the last, oldest one is removed.
    while (_list.size() > MAX_ENTRIES) {
      _list.remove(_list.size() - 1);
    }
  }

  /**
   * Removes every entry the filter accepts, using the iterator so removal during the loop is
   * allowed.
   */
  void remove(Filter<RecentProject> removeFilter) {
    Iterator<RecentProject> iterator = _list.iterator();
    while (iterator.hasNext()) {
      RecentProject next = iterator.next();
      if (removeFilter.accept(next)) {
        iterator.remove();
      }
    }
  }

  String serialize() {
    List<Object> list = new ArrayList<>();
    for (RecentProject recent : _list) {
      list.add(recent.serialize());
    }

    try {
      final Object json = JsonObjects.toJson(list);
      return json.toString();
    } catch (JsonException e) {
      Logging.logError("Failed to save recent project list...", e, RecentProjectList.class);
    }

    // Reached only after a JsonException, which has already been logged.
    return null;
  }

  void deserialize(String serialization) {
    // The list is replaced by an empty one even when nothing is parsed, so later add and serialize
    // calls have a list to use.
    _list = new ArrayList<>();

    if (serialization == null || serialization.length() == 0) {
      return;
    }

    try {
      final JsonTokener tokener = new JsonTokener(serialization);
      final Object json = tokener.nextValue();
      final Object object = JsonObjects.fromJson(json);
      final List list = (List)object;
      for (Object entry : list) {
        RecentProject recent = new RecentProject();
        recent.deserialize(entry);
        _list.add(recent);
      }
    } catch (JsonException e) {
      // Entries read before the failure stay in the list; the rest are lost.
      Logging.logError("Failed to load recent project list...", e, RecentProjectList.class);
    }
  }

  private static class UnavailableFilter implements Filter<RecentProject> {
    private static final long serialVersionUID = 1L;
    private final transient Connection _connection;

    UnavailableFilter(final Connection connection) {
      this._connection = connection;
    }

    @Override
    public boolean accept(final RecentProject element) {
      Project nextProject = _connection.getProjectById(element.getProjectId());
      // A project id with no project, or with an inactive project, counts as unavailable and is
      // removed.
      return null == nextProject || !nextProject.isActive();
    }
  }

  private static class SimilarFilter implements Filter<RecentProject> {

    private static final long serialVersionUID = 1L;
    private final RecentProject _recent;

    SimilarFilter(RecentProject recent) {
      _recent = recent;
    }

    @Override
    public boolean accept(RecentProject element) {
      // Entries count as similar only when both client type and project id match, so one project
      // may appear once for each client type.
      return _recent.getClientType() == element.getClientType() && _recent.getProjectId() == element.getProjectId();
    }

  }

}
