package de.galbevo.firstspirit.server.export.importhandler.repositoryhandler;

import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.Type;

import java.io.IOException;

/**
 * Interface, das das Importieren von Revisions uebernimmt. Marker-/Typumwandlung und Inhaltsaenderung
 * sind moeglich.
 */
public interface RepositoryFileImporter {

  /**
   * Prueft, ob die Revisions des gegebenen Typs behandelt werden wollen.
   *
   * @return {@code true} falls revisions des gegebenen Typs behandelt werden wollen.
   */
  boolean accept(Type type);

  /**
   * Gibt die in den neuen Store importierte ID fuer eine Revision des angegebenen Typs zurueck.
   *
   * @return id in neuem Store fuer die Revision mit gegebener id des alten Store.
   */
  long importId(ImportContext context, long oldId, Type oldType) throws IOException;

  /**
   * Gibt den Marker-/Dateityp fuer die neue Store-Revision zurueck.
   *
   * @return Marker-/Dateityp fuer neue Revision.
   */
  Type importType(ImportContext context, long oldId, Type oldType) throws IOException;

  /**
   * Korrigiert, falls noetig, den binaeren Inhalt der Revision.
   *
   * @param entryName aktueller Marker-/Dateiname inkl. Pfad im Repository.
   * @param data      Liefert den binaeren Inhalt.
   * @return Liefert den korrigierten binaeren Inhalt oder einfach data.
   */
  StreamContent importData(ImportContext context, String entryName, RevisionImpl revision, StreamContent data) throws IOException;
}
