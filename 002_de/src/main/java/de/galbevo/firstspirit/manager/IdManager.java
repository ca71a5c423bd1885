package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;

/**
 * Zugriff auf globale, persistente IDs im FirstSpirit-Server.
 */
@PublicManager
public interface IdManager {

  /**
   * The name of the manager.
   */
  String NAME = "IdManager";


  /** Name der Seed-Datei */
  String SEED_FILE_NAME = "idseed.bin";

  /** Wieviele IDs auf Vorrat einlesen/speichern */
  long SAVE_DELTA = 1000;

  /**
   * Liefert die nächste verfügbare ID vom IDManager
   *
   * @return neue eindeutige ID zum Anlegen
   */
    long getNextId();

  /**
   * Liefert die nächste verfügbare ID vom IDManager
   *
   * @param sessionType Art der session
   * @return neue eindeutige ID zum Anlegen
   */
    long getNextId(byte sessionType);

  /**
   * Liefert die größte ID des IDServers.
   *
   * @return größte ID auf dem IDServer
   */
    long getMaxId();

  /**
   * Meldet die höchste ID und aktualisiert den Counter
   *
   * @param maxID Höchste ID zu einem Zeitpunkt
   */
    void updateIdCounter(long maxID);

}
