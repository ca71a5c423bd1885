package de.galbevo.firstspirit.agency;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.lang.TypeToken;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.Locale;

/**
 * An agent to create client URLs.
 *
 * <p>Client URLs are used to start e.g. the WebEdit or JavaClient application of project/elements.</p>
 */
public interface ClientUrlAgent {

  /**
   * The type defining this agent.
   */
  SpecialistType<ClientUrlAgent> TYPE = new SpecialistType<ClientUrlAgent>() {
    // empty
  };

  /**
   * Returns a new builder for creating URLs of the given clientType.
   *
   * @param clientType the type of client to create a client URL for, see {@link ClientType ClientType} for possible values
   * @param <T>        the type of a builder instance that should be returned
   * @return a new builder for creating URLs of the given clientType
   */
  <T extends ClientUrlBuilder<?>> T getBuilder(ClientType<T> clientType);

  /**
   * Client type constants that can be used for creating client specific URL builders
   * from {@link ClientUrlAgent}.
   *
   * @param <T> the builder's type
   */
  abstract class ClientType<T extends ClientUrlBuilder<?>> extends TypeToken<T> {

    /**
     * Type constant for creating a URL of the JavaClient.
     */
    public static final ClientType<JavaClientUrlBuilder> JAVACLIENT = new ClientType<JavaClientUrlBuilder>() {
    };

    /**
     * Type constant for creating a URL of the WebEdit.
     */
    public static final ClientType<WebeditUrlBuilder> WEBEDIT = new ClientType<WebeditUrlBuilder>() {
    };

    /**
     * A private constructor means only the constants declared in this class can exist.
     */
    private ClientType() {
    }
  }

  /**
   * A base interface for building URLs of a specific client which are used to start the
   * client with a given project/element context.
   *
   * @param <T> the builder's type
   */
  interface ClientUrlBuilder<T> {

    /**
     * Defines the project context to start the client with.
     *
     * @param project the project
     * @return the updated builder
     */
    T project(Project project);

    /**
     * Defines the element to be displayed in the started client.
     *
     * @param element the element
     * @return the updated builder
     */
    T element(IDProvider element);

    /**
     * Defines the language being used by the started client.
     *
     * @param language the language
     * @return the updated builder
     */
    T language(Language language);

    /**
     * Defines the Locale to be used in the client.
     *
     * @param locale a locale to be used in the client
     * @return the updated builder
     */
    T locale(Locale locale);

    /**
     * Creates an URL for the client using the previously set values.
     *
     * @return the client specific URL
     */
    String createUrl();
  }

  /**
   * Builder for creating a URL for the JavaClient.
   */
  interface JavaClientUrlBuilder extends ClientUrlBuilder<JavaClientUrlBuilder> {

    /**
     * Defines the connection mode of the started JavaClient.
     *
     * @param connectionMode the connection mode, see {@link ConnectionMode ConnectionMode} for possible values
     * @return the updated builder
     */
    JavaClientUrlBuilder connectionMode(ConnectionMode connectionMode);

    /**
     * Connection mode constants that can be used in {@link JavaClientUrlBuilder JavaClientUrlBuilder}.
     */
    enum ConnectionMode {
      /**
       * Creates an HTTP connection.
       */
      HTTP(1),

      /**
       * Creates a SOCKET connection.
       */
      SOCKET(3);

      /**
       * HTTP uses flag 1 and SOCKET uses flag 3.
       */
      private final int _flag;

      @HideJavaDoc
      ConnectionMode(final int flag) {
        this._flag = flag;
      }

      @HideJavaDoc
      int getFlag() {
        return _flag;
      }
    }
  }

  /**
   * Builder for creating an URL for WebEdit.
   */
  interface WebeditUrlBuilder extends ClientUrlBuilder<WebeditUrlBuilder> {

  }
}
