package de.galbevo.firstspirit.server.usermanagement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An entry of the {@link RecentProjectList}: a project opened with a client type at a time.
 */
public class RecentProject {

  private static final String KEY_PROJECT_ID = "projectId";
  private static final String KEY_CLIENT_TYPE = "clientType";
  private static final String KEY_TIME = "time";

  private long _projectId;
  private int _clientType;
  private long _time;

  /**
   * Used for entries that are filled by deserialize.
   */
  RecentProject() {
  }

  RecentProject(final long projectId, final int clientType) {
    _projectId = projectId;
    _clientType = clientType;
    // The time is the moment the entry is created, in milliseconds since the epoch.
    _time = System.currentTimeMillis();
  }

  public long getProjectId() {
    return _projectId;
  }

  public int getClientType() {
    return _clientType;
  }

  public long getTime() {
    return _time;
  }

  /** @return the json-able form of this entry */
  Object serialize() {
    // LinkedHashMap keeps the keys in the order projectId, clientType, time.
    final Map<String, Object> result = new LinkedHashMap<>();
    result.put(KEY_PROJECT_ID, _projectId);
    result.put(KEY_CLIENT_TYPE, _clientType);
    result.put(KEY_TIME, _time);
    return result;
  }

  void deserialize(final Object serialization) {
    final Map<?, ?> map = (Map<?, ?>) serialization;
    _projectId = toLong(map.get(KEY_PROJECT_ID));
    // The value is narrowed to int, so values outside the int range are truncated.
    _clientType = (int) toLong(map.get(KEY_CLIENT_TYPE));
    _time = toLong(map.get(KEY_TIME));
  }

  private static long toLong(final Object value) {
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    // Numbers and numeric strings are both accepted. A missing key gives 0, and other text throws
    // NumberFormatException.
    return value != null ? Long.parseLong(value.toString()) : 0L;
  }
}
