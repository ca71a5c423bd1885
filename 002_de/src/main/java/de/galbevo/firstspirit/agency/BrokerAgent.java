package de.galbevo.firstspirit.agency;

/**
 * The agent for accessing Brokers and their specialists.
 *
 * <p>The agent should be used to retrieve brokers of running projects.</p>
 *
 * @see SpecialistsBroker
 */
public interface BrokerAgent {

  /**
   * the type definition for this agent
   */
  SpecialistType<BrokerAgent> TYPE = new SpecialistType<BrokerAgent>() {
    // empty
  };

  /**
   * Gets the broker for a connected project using the symbolic project name.
   *
   * @param symbolicProjectName the symbolic name of the project
   * @return A SpecialistsBroker for the requested project or null.
   */
  SpecialistsBroker getBroker(String symbolicProjectName);

  /**
   * Gets the broker for a connected project using Id of the project.
   *
   * @param revision the Id of the project
   * @return A SpecialistsBroker for the requested project or null.
   */
  SpecialistsBroker getBroker(long revision);

  /**
   * Gets the broker for a connected project using the symbolic project name.
   *
   * @param symbolicProjectName the symbolic name of the project
   * @return A SpecialistsBroker for the requested project or null.
   */
  SpecialistsBroker getBrokerByProjectName(String symbolicProjectName);

  /**
   * Gets the broker for a connected project using Id of the project.
   *
   * @param revision the Id of the project
   * @return A SpecialistsBroker for the requested project or null.
   */
  SpecialistsBroker getBrokerByProjectId(long revision);
}
