package de.galbevo.firstspirit.access.editor.fslist;

import de.galbevo.common.HideDeprecationWarning;
import de.galbevo.firstspirit.access.Public;
import de.galbevo.firstspirit.forms.IdentifiedFormData;

import java.util.List;

/**
 * The interface can be used
 * to get a deeper insight about an user interaction,
 * to modify the default behaviour or
 * to specify a specified Form for a user.
 */
@Deprecated
@HideDeprecationWarning(since = "5.2.311")
public interface FormDataProvider extends Public {

  /**
   * Initialization can find here.
   * @param formDataProviderContext context about this provider for global interaction
   */
  void init(final FormDataProviderContext formDataProviderContext);

  /**
   * Returns the form data, which is depending on the identifiers in ids.
   * The length of the returned list will be the same as the ids list.
   *
   * @param ids the unique identifiers
   * @return a {@link List} of {@link IdentifiedFormData} in the same order as the ids parameter is specified
   */
  List<IdentifiedFormData> get(final List<Long> ids);

  /**
   * Return a list of data identifiers that match the filter string.
   * This can be to search for element names inside a list
   * or to get matching items, which starts with the filter string.
   * @param filter the search or filter string
   * @return a {@link List} of matching identifiers for the input filter string
   */
  List<Long> find(final String filter);

}
