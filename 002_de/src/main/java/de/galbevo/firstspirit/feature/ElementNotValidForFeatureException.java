package de.galbevo.firstspirit.feature;

import de.galbevo.firstspirit.access.store.ElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.store.access.ElementInfoImpl;
import de.galbevo.or.EntityInfo;
import de.galbevo.or.impl.schema.EntityInfoImpl;
import de.galbevo.or.schema.Entity;

/**
 * This exception is thrown if the element or document object passed to the FEATURE API is invalid for the method called.
 */
public class ElementNotValidForFeatureException extends IllegalArgumentException {
  private static final long serialVersionUID = 1L;

  private ElementInfo _elementInfo;
  private EntityInfo _entityInfo;

  /**
   * Only the element info is set, so getEntityInfo returns null for exceptions built this way.
   */
  ElementNotValidForFeatureException(final String message, final IDProvider element) {
    super(message);
    _elementInfo = ElementInfoImpl.from(element);
  }

  /**
   * Only the entity info is set, built from the schema's id and uid, so getElementInfo returns
   * null here.
   */
  ElementNotValidForFeatureException(final String message, final Schema schema, final Entity entity) {
    super(message);
    _entityInfo = EntityInfoImpl.from(schema.getId(), schema.getUid(), entity);
  }

  /**
   * Returns the {@link ElementInfo} for the invalid element.
   *
   * @return the element information
   */
  public ElementInfo getElementInfo() {
    return _elementInfo;
  }

  /**
   * Returns the {@link EntityInfo} for the invalid document.
   *
   * @return the entity information
   */
  public EntityInfo getEntityInfo() {
    return _entityInfo;
  }
}
