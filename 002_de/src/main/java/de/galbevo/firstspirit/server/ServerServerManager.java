package de.galbevo.firstspirit.server;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.module.WebAppType;

import java.util.Collection;
import java.util.Set;

/**
 * This interface marks {@link ServerManager}s that should only be used by server components.
 *
 * @see de.galbevo.firstspirit.access.AdminService
 */
public interface ServerServerManager extends ServerManager {

  /**
   * Prefix used for names of password agents; keep it stable, as names built with it are matched
   * against it.
   */
  String PASSWORD_AGENT_PREFIX = "PasswordAgent-";

  /**
   * Encrypts a property value by its name.
   *
   * @param propName The name of the property to encrypt the value of
   * @param value value to be encrypted
   */
  String encryptPasswordProperty(final String propName, final String value);

  /**
   * Decrypts a property value by its name.
   *
   * @param propName The name of the property to decrypt the value of
   * @param value value to be decrypted
   */
  Pair<Boolean, String> decryptPasswordProperty(final String propName, final String value);

  /**
   * Creates a jar file from all classes in the fs-update package
   */
  void writeFsUpdateJar();

  /**
   * Gets all currently started webapps.
   *
   * @return set of the types of the started webapps
   */
  Set<WebAppType> getStartedWebApps();

  /**
   * Removes webapps that have been started from the list of currently started
   * webapps.
   *
   * @param webApps webapps that are in the list of currently started
   *                webapps
   */
  void removeStartedWebApps(final Collection<WebAppType> webApps);
}
