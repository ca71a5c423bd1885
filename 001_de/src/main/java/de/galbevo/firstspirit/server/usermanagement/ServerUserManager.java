package de.galbevo.firstspirit.server.usermanagement;

import de.galbevo.firstspirit.access.DuplicateUserException;
import de.galbevo.firstspirit.manager.UserManager;

/**
 * Server-spezifische Erweiterung des {@link de.galbevo.firstspirit.manager.UserManager}.
 */
public interface ServerUserManager extends UserManager {

  /**
   * Validiert einen Benutzer mittels seines Benutzernamens und seines Passwort Hash.
   *
   * @param username der Benutzername des Users
   * @param passwordHash das Passwort Hash des Users
   * @return den mit Benutzernamen und Passwort validierten {@link UserDTO}
   * @throws InvalidUserException Wenn der User nicht validiert werden konnte.
   */
  @Deprecated
  UserDTO validateUserByHash(String username, String passwordHash) throws InvalidUserException;

  /**
   * Exportiere einen lokalen User als {@link UserDTO}.
   *
   * @param userId die User Id
   * @return den exportierten User
   */
  UserDTO exportUser(long userId);

  /**
   * Füge einen entfernten Benutzer lokal hinzu.
   *
   * @param dto der entfernte Benutzer.
   * @return den hinzugefügten User.
   */
  UserDTO importUser(UserDTO dto) throws DuplicateUserException;
}
