package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.or.schema.EntityType;

import java.util.List;

/**
 * Do not use or subclass.
 */
public interface TableTemplateMapping
  extends TableTemplate.Mapping
{
  /**
   * Stub for a more detailed mapping implementation.
   * @param userService
   * @param entityType
   * @param form
   * @param overrideLanguages
   */
  void init(UserService userService, EntityType entityType, GomFormElement form, List<Language> overrideLanguages);
}
