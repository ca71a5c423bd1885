/*
 * Reuses the data XML comparison for meta XML files and records the results as
 * MetaXmlChangeDetail.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.util.HashSet;
import java.util.Set;

/**
 * Handler for meta xml file changes using {@link MetaXmlChangeDetail}.
 */
public class MetaXmlHandler extends DataXmlHandler {

  private static final Set<Type> ALLOWED_TYPES = new HashSet<>();

  /**
   * Adds to a static set on every construction; because it is a set, repeated construction leaves
   * only one entry.
   */
  public MetaXmlHandler() {
    ALLOWED_TYPES.add(Types.META_XML);
  }

  @Override
  protected Set<Type> getAllowedTypes() {
    return ALLOWED_TYPES;
  }

  @Override
  protected DataChangeDetailImpl createChangeDetail() {
    return new MetaXmlChangeDetail();
  }

}
