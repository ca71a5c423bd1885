/*
 * Builds the action events for feature transport actions. Each static factory pairs one of the
 * event type constants with its payload in a DefaultActionEvent, so a handler tells the actions
 * apart by type and reads the payload it expects. Payloads range from element collections and a
 * single element to a name, a set of project property types, a pair of content and entity ids, or
 * nothing. Creating a feature file uses its own subclass because that event carries two values:
 * the target folder as payload and a storage identifier beside it.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.transport;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.feature.FeatureStorageIdentifier;
import de.galbevo.firstspirit.transport.PropertiesTransportOptions;

import java.io.File;
import java.util.Collection;
import java.util.EnumSet;
import java.util.UUID;

public class FeatureTransportEvents
{
  static final ActionEventType ADD_TO_FEATURE = new ActionEventType("addToFeature");
  static final ActionEventType CREATE_FEATURE = new ActionEventType("createFeature");
  static final ActionEventType OPEN_REFGRAPH = new ActionEventType("openRefgraph");
  static final ActionEventType SAVE_FEATURE = new ActionEventType("saveFeature");
  static final ActionEventType CHANGE_FEATURE_NAME = new ActionEventType("channgeFeatureName");
  static final ActionEventType CREATE_FEATURE_FILE = new ActionEventType("createFeatureFile");
  static final ActionEventType ADD_STORE_NODES_TO_FEATURE = new ActionEventType("addStoreNodesToFeature");
  static final ActionEventType ADD_ENTITY_SOURCES_TO_FEATURE = new ActionEventType("addEntitySourcesToFeature");
  static final ActionEventType REMOVE_ENTITY_SOURCES_FROM_FEATURE = new ActionEventType("removeEntitySourcesFromFeature");
  static final ActionEventType REMOVE_FROM_FEATURE = new ActionEventType("removeFromFeature");
  static final ActionEventType REMOVE_STORE_NODES_FROM_FEATURE = new ActionEventType("removeStoreNodesFromFeature");
  static final ActionEventType REMOVE_ENTITIES_FROM_FEATURE = new ActionEventType("removeEntitiesFromFeature");
  static final ActionEventType CLOSE_FEATURE = new ActionEventType("closeFeature");
  static final ActionEventType INSTALL_FEATURE = new ActionEventType("installFeature");
  static final ActionEventType SET_GLOBAL_EXPORTS = new ActionEventType("CT_setGlobalExports");

  /**
   * The event uses the store-node type rather than the plain add type, so a handler keyed on
   * store-node additions receives this collection as its payload.
   */
  public static ActionEvent addToFeature(Collection<IDProvider> selectedElements)
  {
    return new DefaultActionEvent(ADD_STORE_NODES_TO_FEATURE, selectedElements);
  }

  public static ActionEvent addEntitySourcesToFeature(Collection<Content2> contents)
  {
    return new DefaultActionEvent(ADD_ENTITY_SOURCES_TO_FEATURE, contents);
  }

  static ActionEvent removeEntitySourcesFromFeature(Collection<Content2> contents)
  {
    return new DefaultActionEvent(REMOVE_ENTITY_SOURCES_FROM_FEATURE, contents);
  }

  /**
   * Despite the method name, the event is built with the close type and carries no payload.
   */
  public static ActionEvent deleteFeature()
  {
    return new DefaultActionEvent(CLOSE_FEATURE);
  }

  /**
   * A single element uses the plain removal type, while the collection overload below uses the
   * store-node removal type, so a handler must cover both types to catch every removal made
   * through these two methods.
   */
  public static ActionEvent removeFromFeature(IDProvider toRemove)
  {
    return new DefaultActionEvent(REMOVE_FROM_FEATURE, toRemove);
  }

  public static ActionEvent removeFromFeature(Collection<IDProvider> selectedElements)
  {
    return new DefaultActionEvent(REMOVE_STORE_NODES_FROM_FEATURE, selectedElements);
  }

  /**
   * The pair bundles the content with its entity ids so one payload names both the source and
   * which of its entities to remove.
   */
  static ActionEvent removeEntitiesFromFeature(Content2 content2, Collection<UUID> entityGids)
  {
    return new DefaultActionEvent(REMOVE_ENTITIES_FROM_FEATURE, Pair.create(content2, entityGids));
  }

  static ActionEvent createFeatureFile(File targetFolder, FeatureStorageIdentifier storageIdentifier)
  {
    return new CreateFeatureFileEvent(targetFolder, storageIdentifier);
  }

  public static ActionEvent createFeature()
  {
    // The payload here is the boolean true instead of an empty event.
    return new DefaultActionEvent(CREATE_FEATURE, true);
  }

  public static ActionEvent openRefGraph(IDProvider element)
  {
    return new DefaultActionEvent(OPEN_REFGRAPH, element);
  }

  static ActionEvent changeFeatureName(String name)
  {
    return new DefaultActionEvent(CHANGE_FEATURE_NAME, name);
  }

  static ActionEvent setGlobalExports(EnumSet<PropertiesTransportOptions.ProjectPropertyType> types)
  {
    // The handler receives the whole set of property types in one event rather than one event per
    // type.
    return new DefaultActionEvent(SET_GLOBAL_EXPORTS, types);
  }

  static ActionEvent saveFeature()
  {
    return new DefaultActionEvent(SAVE_FEATURE);
  }

  public static ActionEvent installFeature()
  {
    return new DefaultActionEvent(INSTALL_FEATURE);
  }


  /**
   * Keeps the target folder as the ordinary payload through the superclass and holds the storage
   * identifier in its own field, so a handler must cast the event to this subclass to read the
   * identifier.
   */
  static class CreateFeatureFileEvent extends DefaultActionEvent
  {
    private final FeatureStorageIdentifier _storageIdentifier;

    CreateFeatureFileEvent(File targetFolder, FeatureStorageIdentifier storageIdentifier)
    {
      super(CREATE_FEATURE_FILE, targetFolder);
      _storageIdentifier = storageIdentifier;
    }

    FeatureStorageIdentifier getStorageIdentifier()
    {
      return _storageIdentifier;
    }
  }

}
