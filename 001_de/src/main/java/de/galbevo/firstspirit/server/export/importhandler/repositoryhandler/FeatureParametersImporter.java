/*
 * Rebuilds serialized feature parameters so that the element references they hold use the ids of
 * the target. importData reads the stored parameters and copies each identifier list and the
 * entity map, passing ids through the context. It then serializes a new FeatureParameters bound to
 * the current project. The entry's own id and type are kept, and empty content is returned
 * unchanged.
 */
package de.galbevo.firstspirit.server.export.importhandler.repositoryhandler;

import de.galbevo.firstspirit.access.feature.ElementIdentifier;
import de.galbevo.firstspirit.access.feature.EntityIdentifier;
import de.galbevo.firstspirit.access.feature.FeatureParameters;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.ByteArrayStreamContent;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces ids in FeatureParameters
 */
public class FeatureParametersImporter implements RepositoryFileImporter {

  @Override
  public boolean accept(Type type) {
    // Matches by base type, so every type whose base type is FEATURE_PARAMETERS is handled as
    // well.
    return type.getBaseType().equals(Types.FEATURE_PARAMETERS);
  }

  @Override
  public long importId(ImportContext context, long oldId, Type oldType) throws IOException {
    return oldId;
  }

  @Override
  public Type importType(ImportContext context, long oldId, Type oldType) throws IOException {
    return oldType;
  }

  @Override
  public StreamContent importData(ImportContext context, String entryName, RevisionImpl revision, StreamContent data) throws IOException {
    if (data.getLength() > 0) {
      final FeatureParameters oldParameters = new FeatureParameters(data.getInputStream());

      // element identifiers
      final List<ElementIdentifier> elementIdentifiers = new ArrayList<ElementIdentifier>(oldParameters.getElementIdentifiers().size());
      for (final ElementIdentifier identifier : oldParameters.getElementIdentifiers()) {
        // Only the id changes, while store type and revision id are copied, so (store, 12, rev 3)
        // becomes (store, newId(12), rev 3).
        elementIdentifiers.add(new ElementIdentifier(identifier.getStoreType(), context.getNewId(identifier.getId()), identifier.getRevisionId()));
      }

      // entity source identifiers
      final List<ElementIdentifier> entitySourceIdentifiers = new ArrayList<ElementIdentifier>(oldParameters.getEntitySourceIdentifiers().size());
      for (final ElementIdentifier identifier : oldParameters.getEntitySourceIdentifiers()) {
        entitySourceIdentifiers.add(new ElementIdentifier(identifier.getStoreType(), context.getNewId(identifier.getId()), identifier.getRevisionId()));
      }

      // entity identifiers
      final Map<ElementIdentifier, Collection<EntityIdentifier>> entityIdentifiers = new HashMap<ElementIdentifier, Collection<EntityIdentifier>>(oldParameters.getEntityIdentifiers().size());
      for (final Map.Entry<ElementIdentifier, Collection<EntityIdentifier>> entry : oldParameters.getEntityIdentifiers().entrySet()) {
        // Map keys are schema element identifiers and get their id mapped. The entity identifiers
        // under each key are copied unchanged into a new list.
        final ElementIdentifier schema = new ElementIdentifier(entry.getKey().getStoreType(), context.getNewId(entry.getKey().getId()), entry.getKey().getRevisionId());
        final List<EntityIdentifier> entites = new ArrayList<EntityIdentifier>(entry.getValue().size());
        for (final EntityIdentifier identifier : entry.getValue()) {
          entites.add(identifier);
        }
        entityIdentifiers.put(schema, entites);
      }

      // The project id is replaced with the current project's id. The revision id, release flag
      // and feature name come from the old parameters.
      final FeatureParameters newParameters = new FeatureParameters(context.getProject().getID(), oldParameters.getRevisionId(),
          oldParameters.isRelease(), oldParameters.getFeatureName(),
          elementIdentifiers, entityIdentifiers);
      // Entity source identifiers are not part of the constructor, so they must be added
      // afterwards and before serializing.
      newParameters.addEntitySourceIdentifiers(entitySourceIdentifiers);
      return new ByteArrayStreamContent(newParameters.toByteArray());
    }

    return data;
  }
}
