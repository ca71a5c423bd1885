package de.galbevo.firstspirit.impl.access.project;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.ProjectScriptContext;
import de.galbevo.firstspirit.agency.LegacyAgent;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.impl.access.ScriptContextImpl;

import java.util.Map;

public class ProjectScriptContextImpl extends ScriptContextImpl implements ProjectScriptContext {

  private final UserService _userService;
  private final SpecialistsBroker _broker;

  /**
   * @param broker {@link de.galbevo.firstspirit.agency.SpecialistsBroker}
   * @param properties Context properties
   */
  public ProjectScriptContextImpl(final SpecialistsBroker broker,
                                  final Map<String, Object> properties) {
    // The static helper runs before the fields exist, so it resolves the user service once here
    // and determineUserService runs again below.
    super(determineConnection(broker), properties);

    _broker = broker;
    _userService = determineUserService(broker);

    // A null user service is not stored, since setProperty removes keys for null values.
    setProperty("userService", _userService);
  }

  /**
   * @param connection Connection
   * @param userService UserService
   * @param properties Context properties
   */
  public ProjectScriptContextImpl(final Connection connection,
                                  final UserService userService,
                                  final Map<String, Object> properties) {
    super(connection, properties);
    this._userService = userService;

    setProperty("userService", userService);
    // The broker is derived from the user service so requestSpecialist works for both
    // constructors.
    _broker = UserServiceDelegatingSpecialistsBroker.from(userService);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <S> S requestSpecialist(final SpecialistType<S> type) {
    // Replaces the base behaviour, which always answers null.
    return _broker == null ? null : _broker.requestSpecialist(type);
  }

  /**
   * Returns the project user service.
   *
   * @return The project user service or null
   */
  public UserService getUserService() {
    return _userService;
  }

  /**
   * @return Project that this context is based on
   */
  public Project getProject() {
    return _userService == null ? null : _userService.getProject();
  }

  private static UserService determineUserService(final SpecialistsBroker broker) {
    // Throws IllegalStateException when the broker offers no LegacyAgent, so broker-based contexts
    // always have a project.
    LegacyAgent legacyAgent = broker.requestSpecialist(LegacyAgent.TYPE);
    if (legacyAgent == null) {
      // if this exception is thrown, the context has been created without a project/userservice
      throw new IllegalStateException("context creation requires project");
    }
    return legacyAgent.getUserService();
  }

  private static Connection determineConnection(final SpecialistsBroker broker) {
    return determineUserService(broker).getConnection();
  }

}
