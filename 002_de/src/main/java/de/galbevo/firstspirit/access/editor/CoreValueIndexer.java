package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.Relevancy;
import de.galbevo.firstspirit.forms.FormData;

import java.util.Date;

/**
 * This class is part of the plugin API and is used to selectively index an
 * editor value tree. While extending this class gives direct access to the indexed output,
 * the provided methods ensure proper handling of indexing terms and values.<br/>
 * <br/>
 * The implementation is provided by FirstSPIRIT depending on the calling context.
 *
 */
public interface CoreValueIndexer
{

  /**
   * Gets the maximum length that should be indexed. There is no guarantee about the term
   * limit, but only the first maxIndexingLength characters will be considered for indexing.
   *
   * @return the maximum length to index
   */
  int getMaxLength();

  /**
   * Appends a string value to the index.
   *
   * @param name      the name of the value
   * @param value     the string to be appended
   * @param relevancy the relevancy of the data that is appended
   */
  void append(String name, String value, Relevancy relevancy);

  /**
   * Appends a date value to the index.
   *
   * @param name      the name of the value
   * @param date      the date to be appended
   * @param relevancy the relevancy of the data that is appended
   */
  void appendDate(String name, Date date, Relevancy relevancy);

  /**
   * Appends a number value to the index.
   *
   * @param name      the name of the value
   * @param number    the number to be appended
   * @param relevancy the relevancy of the data that is appended
   */
  void appendNumber(String name, Number number, Relevancy relevancy);

  /**
   * Appends the FormData to the index.
   *
   * @param appendTo           the ValueIndexer to append to
   * @param formData           the FormData object to be indexed
   * @param language           the language to be used for indexing
   * @param entityType         the type of the associated object
   * @param currentLevel       the current level
   * @param followAssociations if true, normal associations are also followed
   */
  void appendFormData(ValueIndexer appendTo, FormData formData, Language language, Object entityType, int currentLevel, boolean followAssociations);
  /**
   * Associates an object with the given association using the current ValueIndexer,
   * if the association has not been associated yet.
   *
   * @param associate the association to associate
   * @return {@code true} if the association has been associated by
   * this method call, {@code false} if this association has already been associated.
   */
  boolean associate(Associate associate);
}
