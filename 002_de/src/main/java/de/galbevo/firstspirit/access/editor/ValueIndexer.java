package de.galbevo.firstspirit.access.editor;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.or.schema.Entity;
import org.apache.commons.lang.time.FastDateFormat;

import java.util.Date;
import java.util.TimeZone;

/**
 * This class is combined to the indexing process of indexing distinct values. It is used to distinguish several scenarios for diffrent
 * value sink opimizations.
 */
public interface ValueIndexer {

  /**
   * Date formatter for indexed date values (UTC).
   */
  @HideJavaDoc
  FastDateFormat DATE_INDEX_FORMATTER = FastDateFormat.getInstance("yyyy_MM_dd_HH_mm", TimeZone.getTimeZone("UTC"));

  /**
   * Suffix appended for date fields
   */
  @HideJavaDoc
  String DATE_POSTFIX = "_.d";

  /**
   * Suffix appended for number fields
   */
  @HideJavaDoc
  String NUMBER_POSTFIX = "_.n";

  /**
   * Reserved name for a special nested field meant for key like behaviour in searches.
   */
  String KEY_FIELD = "key";

  /**
   * Reserved name for a special nested field meant for value like behaviour in searches.
   */
  String VALUE_FIELD = "value";

  /**
   * Appends a term and value pair to the indexed values.
   *
   * @param term The index term to append
   * @param value The value to be appended to this index term
   */
  void append(String term, String value);

  /**
   * Appends the given date to this term and the depending storage (number & date indexers).
   *
   * @param term the field to add the date field to
   * @param value the date value
   */
  void appendDate(String term, Date value);

  /**
   * Appends the given number value to the term and depending storage (number index)
   *
   * @param term the field to add the number field to
   * @param value the number value
   */
  void appendNumber(String term, Number value);

  /**
   * This function calls the fieldData's method  <code>EditorValue.appendIndexData()</code>, providing the current ValueIndexer instance
   * as argument. This ensures, that the current context information is correctly used for the following operation.
   *
   * @param fieldData the field data to call this method from
   * @param language the language for the indexing of the field
   * @param followAssociations whether or not the associations should be appended to the index
   */
  void appendFormData(FormData fieldData, Language language, boolean followAssociations);


  /**
   * Appends the form data of the given associate, using the defined associations.
   *
   * @param association the association to be appended.
   */
  boolean appendAssociate(Associate association, Language language, boolean followAssociations);

  /**
   * Appends the given associate to the current context. This method is necessary for nested appending processes. If the current indexer
   * instance does not support associates, it returns false.
   *
   * @param assoc the associate to add (i.e. EMBED, MEDIA, JOIN)
   */
  boolean associate(Entity assoc);
}
