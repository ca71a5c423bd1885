/*
 * Wraps another ScheduleContext so that a task runs with a different specialist broker and, when
 * feature TS_201926 is enabled, with its own connection and project. requestSpecialist asks the
 * extra broker first and falls back to the wrapped context only when the broker returns null. With
 * the feature on, getConnection and getProject return the values given to the constructor, and
 * getUserService derives a user service from that project; with it off, all three come from the
 * wrapped context. Task data, variables, properties, state, error counts, logging and closeables
 * are forwarded unchanged, so they are shared with the wrapped context.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.acl.db.AccessControlDb;
import de.galbevo.firstspirit.agency.AbstractSpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.storage.Revision;

import java.io.Closeable;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Special ScheduleContext that delegates to an existing context, but requests specialists from another broker first
 * and, when the feature is enabled, uses its own connection and project.
 *
 */
class DelegatingScheduleContext extends AbstractSpecialistsBroker implements ScheduleContext, LegacyAccessControlDbProvider {
  /**
   * The wrapped context, which holds all state that this class does not replace.
   */
  private final ScheduleContext _delegate;
  private final SpecialistsBroker _broker;
  /**
   * Read only while TS_201926 is enabled; it is then returned as is, even when null.
   */
  private final Connection _connection;
  private final Project _project;

  /**
   * Stores the four references without checks; none of them is used until a method runs.
   */
  DelegatingScheduleContext(final ScheduleContext delegate, final SpecialistsBroker broker, Connection connection, Project project) {
    _delegate = delegate;
    _connection = connection;
    _project = project;
    _broker = broker;
  }

  /**
   * Returns null when the wrapped context does not implement LegacyAccessControlDbProvider, so
   * callers must handle a missing access control database.
   */
  @Override
  public AccessControlDb getAccessControlDb() {
    return _delegate instanceof LegacyAccessControlDbProvider ? ((LegacyAccessControlDbProvider)_delegate).getAccessControlDb() : null;
  }

  @Override
  public AccessControlDb getAccessControlDb(final boolean createIfNotExisting) {
    return _delegate instanceof LegacyAccessControlDbProvider ? ((LegacyAccessControlDbProvider)_delegate).getAccessControlDb(createIfNotExisting) : null;
  }

  @Override
  public ScheduleTask getTask() {
    return _delegate.getTask();
  }

  @Override
  public int getTaskIndex() {
    return _delegate.getTaskIndex();
  }


  @Override
  public List<? extends ScheduleTask> getTasks() {
    return _delegate.getTasks();
  }

  @Override
  public Project getProject() {
    // With the feature on, a null project given to the constructor is returned as null rather than
    // falling back to the wrapped context.
    if (TsFeatures.TS_201926.isEnabled()) {
      return _project;
    }

    return _delegate.getProject();
  }

  @Override
  public UserService getUserService() {
    // The wrapped user service is fetched on every call, because its revision is needed below and
    // it is also the fallback result.
    UserService userService = _delegate.getUserService();

    if (TsFeatures.TS_201926.isEnabled()) {
      if (_project != null) {
        // Carries over the revision of the wrapped user service, so the project's user service
        // works at the same revision. Example: with the feature on, a project set and a null
        // revision, the result is _project.getUserService().
        Revision revision = userService.getRevision();
        if (revision != null) {
          return _project.getUserService(revision);
        }

        return _project.getUserService();
      }
    }

    // Reached when the feature is off or when no project was given.
    return userService;
  }

  @Override
  public String getPath() {
    return _delegate.getPath();
  }

  @Override
  public Set<String> getVariableNames() {
    return _delegate.getVariableNames();
  }

  @Override
  public Object getVariable(final String key) {
    return _delegate.getVariable(key);
  }

  /**
   * Variables are stored in the wrapped context, so values set here can also be read through it.
   */
  @Override
  public void setVariable(final String key, final Serializable value) {
    _delegate.setVariable(key, value);
  }

  @Override
  public void removeVariable(final String key) {
    _delegate.removeVariable(key);
  }

  @Override
  public int getFatalErrorCount() {
    return _delegate.getFatalErrorCount();
  }

  @Override
  public int getErrorCount() {
    return _delegate.getErrorCount();
  }

  @Override
  public int getWarningCount() {
    return _delegate.getWarningCount();
  }

  @Override
  public void setComment(final String comment) {
    _delegate.setComment(comment);
  }

  @Override
  public String getComment() {
    return _delegate.getComment();
  }

  @Override
  public void setStateToFailed() {
    _delegate.setStateToFailed();
  }

  @Override
  public void setStateToSuccess() {
    _delegate.setStateToSuccess();
  }

  @Override
  public boolean isStateFailed() {
    return _delegate.isStateFailed();
  }

  @Override
  public boolean isStateSuccess() {
    return _delegate.isStateSuccess();
  }

  @Override
  public Date getStartTime() {
    return _delegate.getStartTime();
  }

  @Override
  public void setStartTime(final Date startTime) {
    _delegate.setStartTime(startTime);
  }

  /**
   * Registers the closeable on the wrapped context; this wrapper keeps no list of its own.
   */
  @Override
  public void addCloseable(final Closeable closeable) {
    _delegate.addCloseable(closeable);
  }

  @Override
  public Connection getConnection() {
    // Like getProject, returns the constructor's connection when the feature is on, even if it is
    // null.
    if (TsFeatures.TS_201926.isEnabled()) {
      return _connection;
    }

    return _delegate.getConnection();
  }

  @Override
  public Object getProperty(final String key) {
    return _delegate.getProperty(key);
  }

  @Override
  public void setProperty(final String key, final Object value) {
    _delegate.setProperty(key, value);
  }

  @Override
  public void removeProperty(final String key) {
    _delegate.removeProperty(key);
  }

  @Override
  public String[] getProperties() {
    return _delegate.getProperties();
  }

  @Override
  public void logDebug(final String message) {
    _delegate.logDebug(message);
  }

  @Override
  public void logInfo(final String message) {
    _delegate.logInfo(message);
  }

  @Override
  public void logWarning(final String message) {
    _delegate.logWarning(message);
  }

  @Override
  public void logError(final String message) {
    _delegate.logError(message);
  }

  @Override
  public void logError(final String message, final Throwable t) {
    _delegate.logError(message, t);
  }
  
  /**
   * Example: if the broker returns null for a type, the wrapped context's answer is returned, and
   * that answer may also be null.
   */
  @Override
  public <S> S requestSpecialist(SpecialistType<S> type) {
    S specialist = _broker.requestSpecialist(type);

    if (specialist != null) {
      return specialist;
    }

    return _delegate.requestSpecialist(type);
  }

  /**
   * Environment checks always go to the wrapped context.
   */
  @Override
  public boolean is(BaseContext.Env env) {
    return _delegate.is(env);
  }
}
