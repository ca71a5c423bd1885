package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.server.templatemanagement.ConversionTableImpl;
import de.galbevo.firstspirit.server.templatemanagement.PresentationChannelImpl;

import java.util.List;

/**
 * Zugriff auf Standardportal Informationen und Konvertierungrsregeln.
 */
@PublicManager
public interface TemplateManager extends CachingTemplateManager {
  /**
   * Name under which this manager is looked up and called remotely; TemplateManagerProxy sends its
   * uncached calls under this name.
   */
  String NAME = "TemplateManager";

  /**
   * Sets a Presentation Channel into the Project Properties.
   *
   * @param newChannel the channel to be set (by id)
   */
  void setPresentationChannel(PresentationChannelImpl newChannel);

  /**
   * removes the Presentation Channel from the project.
   *
   * @param id id of the channel to be removed
   * @return true if the given channel was deleted
   */
  boolean deletePresentationChannel(long id);

  /**
   * @param table the new table
   * @throws de.galbevo.firstspirit.common.CMSException if the given table could not be set
   */
  void setConversionTable(ConversionTableImpl table) throws CMSException;

  /**
   * @param tableName the table name
   * @return the associated conversion table
   */
  ConversionTableImpl getConversionTable(String tableName);

  /**
   * Returns only the names of the conversion tables, so callers can list them without loading
   * every table.
   */
  String[] getConversionTableNames();

  /**
   * returns all conversion tables
   * @return the conversion tables
   */
  List<ConversionTableImpl> getConversionTables();

  /**
   * Deletes a table.
   *
   * @param name the name of the table to be deleted
   */
  void deleteConversionTable(String name);
}
