package de.galbevo.firstspirit.event;

import de.galbevo.firstspirit.access.store.BasicElementInfo;

import java.util.Collection;
import java.util.UUID;

/**
 * Provides further information on the bus event operation.
 */
public interface EventInfo extends BasicElementInfo {

  /**
   * Returns true/false if the operation was a release operation.
   *
   * @return true if the events element was released
   */
  boolean isRelease();

  /**
   * Returns the event type.
   *
   * @return event type
   */
  EventType getEventType();

  /**
   * Returns the parent id of the element after the modification.
   *
   * @return parent id of the element after the modification
   */
  long getParentId();

  /**
   * Returns the parent id of the element before the modification.
   *
   * @return parent id of the element before the modification
   */
  long getOldParentId();

  /**
   * Returns the schema id of the modified element.
   *
   * @return schema id of the modified element
   */
  long getSchemaId();

  /**
   * Returns the global resource identifier of the modified element.
   *
   * @return global resource identifier of the modified element
   */
  UUID getGid();

  /**
   * Returns the information of entity changes.
   *
   * @return collection of optional entity changes
   */
  Collection<EntityInfo> getEntities();

  /**
   * Possible event types.
   */
  enum EventType {

    /**
     * A data set or folder has been created.
     */
    ELEMENT_INSERTED(false),
    /**
     * A data set or folder has been changed.
     */
    ELEMENT_CHANGED(false),
    /**
     * A data set or folder has been deleted.
     */
    ELEMENT_DELETED(false),
    /**
     * A data set or folder has been released.
     */
    ELEMENT_RELEASED(false),
    /**
     * A data set or folder has been moved.
     */
    ELEMENT_MOVED(false),

    /**
     * A entity of a data set has been created.
     */
    ENTITY_CREATED(true),
    /**
     * A entity of a data set has been changed.
     */
    ENTITY_CHANGED(true),
    /**
     * A entity of a data set has been deleted.
     */
    ENTITY_DELETED(true),
    /**
     * A entity of a data set has been released.
     */
    ENTITY_RELEASED(true);

    /**
     * Partitions the constants: exactly one of isElement and isEntity is true for each type.
     */
    private final boolean _entity;

    EventType(boolean entity) {
      _entity = entity;
    }

    /**
     * @return true, if the event concerns a data set / folder.
     */
    public boolean isElement() {
      return !_entity;
    }

    /**
     * @return true, if the event concerns an entity of a data set.
     */
    public boolean isEntity() {
      return _entity;
    }

  }

}
