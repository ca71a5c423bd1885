package de.galbevo.firstspirit.acl.db;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.acl.Acl;
import de.galbevo.firstspirit.acl.Activity;
import de.galbevo.firstspirit.manager.SharedCacheManager;
import de.galbevo.firstspirit.service.permission.Priority;
import de.galbevo.firstspirit.storage.StorageException;
import de.galbevo.storage.Cache;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Die Klasse <code>AccessControlDb</code> verwaltet Dateien und ihre Zugriffsberechtigungen (ACLs) und delegiert
 * dazu an eine {@link AclDbDelegate}-Implementierung.
 */
public class AccessControlDb implements Closeable, Cache {
	
	/**
	 * Class token that is passed to Logging as the log source.
	 */
	private final static Class<?> LOGGER = AccessControlDb.class; 
	
  /**
   * Every public method forwards to this delegate; this class adds no logic of its own.
   */
  private final AclDbDelegate _db;

  /**
   * Erzeugt eine neue Instanz der Datenbank.
   *
   * @param homeDir              Beschreibt das Verzeichnis, in dem die Benutzerdaten gespeichert werden.
   * @param readOnly             Legt fest, ob ein schreibgeschützter Zugriff für die Datenbank eingerichtet wird.
   * @param readLockTimeoutSeconds    	 Timeout für Read-Lock in Sekunden
   * @param writeLockTimeoutSeconds    	 Timeout für Write-Lock in Sekunden
   * @param sharedCacheManager   Globaler Cache-Manager, innerhalb dessen Speicherobjekte erzeugt werden.
   */
  public AccessControlDb(File homeDir, boolean readOnly, int readLockTimeoutSeconds, int writeLockTimeoutSeconds, SharedCacheManager sharedCacheManager) {
    // Fails with IllegalStateException if neither the factory nor the constructor path yields a
    // delegate.
    _db = createDelegate(homeDir, readOnly, readLockTimeoutSeconds, writeLockTimeoutSeconds, sharedCacheManager);
  }

  /**
   * @exclude
   */
  public AccessControlDb(final AclDbDelegate db) {
    _db = db;
  }


  /**
   * Öffnet die Datenbank. Ist sie schon offen, wird keine Aktion ausgeführt.
   *
   * @throws StorageException Wird geworfen, wenn die Datenbank nicht geöffnet werden konnte.
   */
  public void open() throws StorageException {
    _db.open();
  }

  /**
   * @return true, wenn die Datenbank offen ist.
   */
  public boolean isOpen() {
    return _db.isOpen();
  }

  /**
   * Schließt die Verbindung zur Datenbank.
   */
  public void close() {
    _db.close();
  }

  /**
   * Leert die Datenbank.
   *
   * @throws StorageException Wird geworfen, wenn die Datenbank nicht geleert werden konnte.
   */
  public void clear() throws StorageException {
    _db.clear();
  }


  /**
   * Liefert ein File für einen bestimmten Pfad aus der Datenbank.
   *
   * @param path Der Pfad zur Datei, die geladen werden soll.
   * @return Die gesuchte Datei oder {@code null}, wenn sie in der Datenbank nicht enthalten ist.
   * @throws StorageException Wird geworfen, wenn die Datei nicht abgerufen werden konnte.
   */
  public de.galbevo.firstspirit.acl.File getFile(String path) throws StorageException {
    return _db.getFile(path);
  }

  /**
   * Erzeugt eine {@link de.galbevo.firstspirit.acl.File} mit den übergebenen Parametern (funktional äquivalent mit createFile).
   *
   * @param path         Der Pfad zur Datei.
   * @param elementId    Identifikator des Elements, von dem die Datei stammt.
   * @param lastModified Zuletzt geänderte Version der Datei.
   * @param crc32        Prüfsumme der Datei.
   * @param length       Größe der Datei.
   * @param elementUid   UUID des Elements, von dem die Datei stammt.
   * @param elementTag   Tag des Elements, von dem die Datei stammt.
   * @param acl          Dient dem effektiven Auslesen der Zugriffsdaten aus der Datenbank.
   * @param lastUpdate   Zeitpunkt der zuletzt durchgeführten Modifikation.
   * @return Die erzeugte Datei.
   * @throws StorageException Wird geworfen, wenn die Datei nicht angelegt werden konnte.
   */
  public de.galbevo.firstspirit.acl.File createFile(final String path, final long elementId, final String elementUid, final String elementTag, final long length, final long lastModified,
                         final long crc32, final long acl, final long lastUpdate) throws StorageException {
    return _db.createFile(path, elementId, elementUid, elementTag, length, lastModified, crc32, acl, lastUpdate);
  }

  /**
   * Erzeugt eine {@link de.galbevo.firstspirit.acl.File} mit den übergebenen Parametern (funktional äquivalent mit createFile mit Parameter acl).
   *
   * @param path         Der Pfad zur Datei.
   * @param elementId    Identifikator des Elements, von dem die Datei stammt.
   * @param lastModified Zuletzt geänderte Version der Datei.
   * @param crc32        Prüfsumme der Datei.
   * @param length       Größe der Datei.
   * @param elementUid   UUID des Elements, von dem die Datei stammt.
   * @param elementTag   Tag des Elements, von dem die Datei stammt.
   * @param lastUpdate   Zeitpunkt der zuletzt gespeicherten Modifikation.
   * @return Die erzeugte Datei.
   * @throws StorageException Wird geworfen, wenn die Datei nicht angelegt werden konnte.
   */

  public de.galbevo.firstspirit.acl.File createFile(final String path, final long elementId, final String elementUid, final String elementTag, final long length, final long lastModified,
                         final long crc32, final long lastUpdate) throws StorageException {
    return _db.createFile(path, elementId, elementUid, elementTag, length, lastModified, crc32, lastUpdate);
  }


  /**
   * Sichert eine Datei in die Datenbank.
   *
   * @param file Die zu sichernde Datei.
   * @throws StorageException Wird geworfen, wenn die Datei nicht abgespeichert werden konnte.
   */
  public void putFile(final de.galbevo.firstspirit.acl.File file) throws StorageException {
    _db.putFile(file);
  }

  /**
   * Löscht eine Datei aus der Datenbank.
   *
   * @param file Datei, die gelöscht werden soll.
   * @throws StorageException Wird geworfen, wenn die Datei nicht gelöscht werden konnte.
   */
  public void deleteFile(final de.galbevo.firstspirit.acl.File file) throws StorageException {
    _db.deleteFile(file);
  }

  /**
   * Löscht ein Verzeichnis aus der Datenbank.
   *
   * @param path Der Verzeichnispfad.
   * @throws StorageException Wird geworfen, wenn der Ordner nicht gelöscht werden konnte.
   */
  public void deleteDir(final String path) throws StorageException {
    _db.deleteDir(path);
  }


  /**
   * Liefert alle Dateien, die mithilfe der ACL aus der Datenbank abgerufen werden können.
   *
   * @param acl Die {@link Acl}, mit dessen Hilfe die Datenbankanfrage gestartet wird.
   * @return Liste der gefundenen Datenbankeinträge.
   * @throws StorageException Wird geworfen, wenn die Dateien nicht abgerufen werden konnten.
   */
  public List<de.galbevo.firstspirit.acl.File> getFiles(final Acl acl) throws StorageException {
    return _db.getFiles(acl);
  }


  /**
   * Löscht alle Dateien bis zu einem bestimmten Zeitpunkt aus der Datenbank.
   *
   * @param pathPrefix Lösche alle Dateien auf diesem Pfad.
   * @param timestamp  Lösche alle Dateien mit Index (der Zeitpunkt der Abspeicherung) kleiner als <code>timeStamp</code>.
   * @throws StorageException Wird geworfen, wenn die Dateien nicht gelöscht werden konnten.
   */
  public void deleteOldFiles(final String pathPrefix, final long timestamp) throws StorageException {
    _db.deleteOldFiles(pathPrefix, timestamp);
  }


  /**
   * Liefert Dateien auf <code>pathPrefix</code>, deren Index (der Zeitpunkt der Abspeicherung) nicht kleiner als <code>timestamp</code> ist.
   *
   * @param pathPrefix Lies alle Dateien auf diesem Pfad.
   * @param timestamp  Lies alle Dateien mit Index (der Zeitpunkt der Abspeicherung) größer als oder gleich <code>timestamp</code>.
   * @return Liste der gefundenen Datenbankeinträge.
   * @throws StorageException Wird geworfen, wenn die Dateien nicht abgerufen werden konnten.
   */
  public List<de.galbevo.firstspirit.acl.File> getFiles(final String pathPrefix, final long timestamp) throws StorageException {
    return _db.getFiles(pathPrefix, timestamp);
  }


  /**
   * Liefert alle Dateien, deren Zugriffsrechte von einem bestimmten Element abhängig sind.
   *
   * @param elementId Der Identifikator des Elements.
   * @return Liste der gefundenen Datenbankeinträge.
   * @throws StorageException Wird geworfen, wenn die Dateien nicht abgerufen werden konnten.
   */
  public List<de.galbevo.firstspirit.acl.File> getFiles(final long elementId) throws StorageException {
    return _db.getFiles(elementId);
  }


  /**
   * Liefert eine ACL mit einer bestimmten ACL-ID aus der Datenbank.
   *
   * @param id Identifikator der ACL (in der Datenbank).
   * @return Die gefundene ACL oder null bei einer ungültigen ID.
   * @throws StorageException Wird geworfen, wenn die ACL nicht abgerufen werden konnte.
   */
  public Acl getAcl(final long id) throws StorageException {
    return _db.getAcl(id);
  }


  /**
   * Überprüft, ob eine bestimmte ACL (in Form ihrer ID) in der Datenbank existiert.
   *
   * @param id Identifikator der ACL (in der Datenbank).
   * @return {@code true}, wenn eine ACL mit der angegebenen Identifikation in der Datenbank existiert.
   * @throws StorageException Wird geworfen, wenn die Operation nicht durchgeführt werden konnte.
   */
  public boolean containsAcl(final long id) throws StorageException {
    return _db.containsAcl(id);
  }


  /**
   * Liefert alle ACLs, die in der Datenbank enthalten sind.
   *
   * @return Liste der gefundenen Datenbankeinträge.
   * @throws StorageException Wird geworfen, wenn die ACLs nicht abgerufen werden konnten.
   */
  public List<Acl> getAcls() throws StorageException {
    return _db.getAcls();
  }


  /**
   * Liefert eine Acl ohne Inhalt.
   *
   * @return Gibt <code>null</code> zurück wenn die ACL nicht gefunden wurde.
   * @throws StorageException Wenn die Operation nicht durchgeführt werden konnte.
   */
  public Acl getEmptyAcl() throws StorageException {
    return _db.getEmptyAcl();
  }


  /**
   * Erzeugt eine {@link Acl} aus den übergebenen Parametern.
   *
   * @param document    Das Dokument, welches eingelesen wird.
   * @param priority    Priorität der ACL.
   * @param activities  Liste der Aktivitäten, für die bestimmt wird, ob der Zugriff erlaubt ist (Inhalt für nicht in <code>permissions</code> enthaltene Aktivitäten).
   * @param permissions Liste der Aktivitäten mit ihren genauen Zugriffsrechten (nicht alle Aktivitäten müssen aufgelistet werden).
   * @return Die erzeugte ACL.
   * @throws StorageException Wird geworfen, wenn die ACL nicht erzeugt werden konnte.
   */

  public Acl createAcl(final String document, final Priority priority, final List<String> activities,
                       final Map<String, Activity> permissions) throws StorageException {
    return _db.createAcl(document, priority, activities, permissions);
  }


  /**
   * Fügt eine neue ACL in die Datenbank ein.
   *
   * @param acl Die einzufügende ACL.
   * @throws StorageException Wird geworfen, wenn die ACL nicht abgespeichert werden konnte.
   */
  public void putAcl(final Acl acl) throws StorageException {
    _db.putAcl(acl);
  }

  /**
   * Löscht eine bestimmte ACL aus der Datenbank.
   *
   * @param id Der Identifikator der ACL (in der Datenbank).
   * @throws StorageException Wird geworfen, wenn die ACL nicht gelöscht werden konnte.
   */
  public void deleteAcl(final long id) throws StorageException {
    _db.deleteAcl(id);
  }


  /**
   * Removes Acls that no file references; the delegate decides which ones qualify.
   */
  public void deleteUnusedAcls() throws StorageException {
    _db.deleteUnusedAcls();
  }

  /**
   * {@inheritDoc}
   */
  public String getName() {
    return _db.getName();
  }

  /**
   * {@inheritDoc}
   */
  public String getSharedCacheKey() {
    return _db.getSharedCacheKey();
  }

  /**
   * {@inheritDoc}
   */
  public void setSize(long size) {
    _db.setSize(size);
  }

  /**
   * {@inheritDoc}
   */
  public long getSize() {
    return _db.getSize();
  }

  /**
   * {@inheritDoc}
   */
  public double getWeight() {
    return _db.getWeight();
  }

  /**
   * {@inheritDoc}
   */
  public void setWeight(double weight) {
    _db.setWeight(weight);
  }

  /**
   * {@inheritDoc}
   */
  public long getPreferredSize() {
    return _db.getPreferredSize();
  }

  /**
   * {@inheritDoc}
   */
  public long getMissCount() {
    return _db.getMissCount();
  }

  // Tries the factory first and falls back to the Berkeley DB constructor.
  static AclDbDelegate createDelegate(final File homeDir, final boolean readOnly, final int readLockTimeoutSeconds, final int writeLockTimeoutSeconds, final SharedCacheManager sharedCacheManager) {
    // Any failure on the factory path, including a RuntimeException, only logs at debug level and
    // then tries the constructor.
    try {
      return createDelegateByFactory(homeDir, readOnly, readLockTimeoutSeconds, writeLockTimeoutSeconds, sharedCacheManager);
    } catch (RuntimeException|ClassNotFoundException|NoSuchMethodException|IllegalAccessException|InvocationTargetException e) {
    	// Logged at debug level only, because the fallback may still succeed.
    	Logging.logDebug("Unable to create AccessControlDb via FactoryRegistry - " + e, e, LOGGER);
      try {
        return createDelegateByConstructor(homeDir, readOnly, readLockTimeoutSeconds, writeLockTimeoutSeconds, sharedCacheManager);
      } catch (RuntimeException|ClassNotFoundException|NoSuchMethodException|IllegalAccessException|InvocationTargetException|InstantiationException e1) {
        // The first exception e is only logged at debug level and is not attached to this
        // exception.
        throw new IllegalStateException("Unable to create AccessControlDb - " + e1, e1);
      }
    }
  }

  static AclDbDelegate createDelegateByFactory(final File homeDir, final boolean readOnly, final int readLockTimeoutSeconds, final int writeLockTimeoutSeconds, final SharedCacheManager sharedCacheManager)
      throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    // Loaded by name, so this class has no compile-time dependency on the Berkeley DB
    // implementation.
    final Class<?> berkeleyFactory = Class.forName("de.galbevo.firstspirit.storage.BerkeleyFactory");
    // The parameter types must match the factory method exactly, with primitive boolean and int,
    // or NoSuchMethodException is thrown.
    final Method m = berkeleyFactory.getMethod("createAclDbDelegate", File.class, boolean.class, int.class, int.class, SharedCacheManager.class);
    final Object factory = FactoryRegistry.getFactory(berkeleyFactory);
    // The cast throws ClassCastException, a RuntimeException, if the result is not an
    // AclDbDelegate, which also triggers the fallback.
    return (AclDbDelegate) m.invoke(factory, homeDir, readOnly, readLockTimeoutSeconds, writeLockTimeoutSeconds, sharedCacheManager);
  }

  static AclDbDelegate createDelegateByConstructor(final File homeDir, final boolean readOnly, final int readLockTimeoutSeconds, final int writeLockTimeoutSeconds, final SharedCacheManager sharedCacheManager)
      throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
    // Direct constructor of the Berkeley DB delegate; the public constructor must have this exact
    // parameter list.
    final Class<?> berkeleyDelegate = Class.forName("de.galbevo.firstspirit.acl.bdb.BerkeleyAccessControlDb");
    final Constructor<?> constructor = berkeleyDelegate.getConstructor(File.class, boolean.class, int.class, int.class, SharedCacheManager.class);
    // Exceptions thrown inside the constructor come back wrapped in InvocationTargetException.
    return (AclDbDelegate) constructor.newInstance(homeDir, readOnly, readLockTimeoutSeconds, writeLockTimeoutSeconds, sharedCacheManager);
  }
}
