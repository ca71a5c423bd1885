package de.galbevo.firstspirit.ui.operations;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.agency.OperationType;

/**
 * The request operation may be used to let the client ask an interactive question to the user.
 * <p>
 * Typical usages of this operation may be:
 * <ul>
 * <li>Displaying an informative message</li>
 * <li>Display an error message</li>
 * <li>Ask the user some question, choosing from a list of given answers</li>
 * </ul>
 *
 * @see OperationFactory
 */
public interface RequestOperation {
  /**
   * The {@code OperationType} which represents this operation type.
   */
  OperationType<RequestOperation> TYPE = new OperationType<RequestOperation>() {};

  /**
   * Sets a title to be applied to the request
   *
   * @param title the title of the request
   */
  void setTitle(String title);

  /**
   * Defines the kind of the request
   *
   * @param kind the kind of the request
   */
  void setKind(Kind kind);

  /**
   * Adds a free text answer to this request
   *
   * @param text information to display
   * @return answer to check against the return value of {@link #perform(String)}
   */
  Answer addAnswer(String text);

  /**
   * Adds an standardized 'Yes'-answer to this request
   *
   * @return answer to check against the return value of {@link #perform(String)}
   */
  Answer addYes();

  /**
   * Adds an standardized 'No'-answer to this request
   *
   * @return answer to check against the return value of {@link #perform(String)}
   */
  Answer addNo();

  /**
   * Adds an standardized 'Ok'-answer to this request
   *
   * @return answer to check against the return value of {@link #perform(String)}
   */
  Answer addOk();

  /**
   * Adds an standardized 'Cancel'-answer to this request
   *
   * @return answer to check against the return value of {@link #perform(String)}
   */
  Answer addCancel();

  /**
   * Sets an initial answer for this request, thus the default preselection.
   *
   * @param answer to be used as default selected option
   */
  void setInitialAnswer(Answer answer);

  /**
   * Provides access to additional configurations that can be applied to this operation.
   * As those additionally configurable properties may differ, depending on the client-interface type,
   * one may access the configurator for those client-specific properties (See
   * {@link ClientSpecificConfigurator})
   *
   * @param configuratorClass The sub type of {@link ClientSpecificConfigurator} to be obtained.
   * @param <C>               The configurator type
   * @return Instance of the passed configurator-type
   * @throws IllegalArgumentException Will be thrown if the passed {@code configuratorType} is not (or not yet)
   *                                  supported by the client.
   */
  @HideJavaDoc
  <C extends ClientSpecificConfigurator> C getConfigurator(Class<C> configuratorClass) throws IllegalArgumentException;

  /**
   * Displays the request to the user.
   *
   * @param message to be displayed
   * @return answer selected by the user, may be 'null'.
   */
  Answer perform(String message);

  /**
   * An answer option of this request
   */
  interface Answer {
  }

  /**
   * A marker interface for all sub-types, each applicable for a specific client-interface
   */
  @HideJavaDoc
  interface ClientSpecificConfigurator {
    // Marker interface for ClientSpecificConfigurators. Used by implementations of this operation to
    //  ensure that they get passed an actual sub-type
  }

  /**
   * The kind of request used.
   */
  enum Kind {
    /**
     * Defines the question as a simple info message
     */
    INFO,
    /**
     * Display the question as a warning
     */
    WARN,
    /**
     * Display the question as an error message
     */
    ERROR,
    /**
     * Pose the question as an actual question.
     */
    QUESTION
  }
}
