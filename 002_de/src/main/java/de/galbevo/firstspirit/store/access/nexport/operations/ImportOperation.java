package de.galbevo.firstspirit.store.access.nexport.operations;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.database.BasicEntityInfo;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.ElementMovedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.store.access.nexport.exceptions.SyncOperationException;
import de.galbevo.firstspirit.transport.LayerMapper;
import de.galbevo.firstspirit.transport.PropertiesTransportOptions;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Allows to override individual import options when importing elements from the filesystem to the project database.
 *
 * <p>An ImportOperation object can be obtained via {@link de.galbevo.firstspirit.access.UserService#createOperation(de.galbevo.firstspirit.agency.OperationType, Object...)
 * UserService.createOperation(}{@link #TYPE}{@code , ...)}</p>
 *
 * @see de.galbevo.firstspirit.access.UserService#createOperation(de.galbevo.firstspirit.agency.OperationType, Object...)
 * @see ExportOperation
 */
public interface ImportOperation {

  /**
   * The operation type all ImportOperations must be created against.
   */
  OperationType<ImportOperation> TYPE = new OperationType<ImportOperation>() {};

  /**
   * A problem encountered during {@link #perform(FileSystem) perform}.
   */
  interface Problem {
    /** Returns the store which encountered the problem. */
    Store.Type getStoreType();
    /** Returns the node id. */
    long getNodeId();
    /** Returns the problem message. */
    String getMessage();
  }

  /** Sets whether entities should be created when importing. */
  @Deprecated
  void setCreateEntities(boolean create);

  /**
   * Specifies whether existing entities on the file system should be ignored when importing.
   *
   * @param ignore {@code true} to ignore file system entities that already exist.
   */
  void setIgnoreEntities(boolean ignore);

  /** Sets a mapper for modifying database layers. */
  @Deprecated
  void setDatabaseLayerMapper(DatabaseLayerMapper mapper);

  /** Sets a mapper for modifying layers. */
  void setLayerMapper(LayerMapper mapper);

  /**
   * Allows to filter elements during {@link #perform(FileSystem)}.
   */
  void setImportFilter(Filter<ImportElementInfo> filter);

  /** Sets a step listener which will be notified on import operations. */
  void setStepsListener(final StepsListener listener);

  /** Sets the revision comment for the import. */
  void setRevisionComment(final String revisionComment);

  /**
   * Performs the import and returns a result describing the persisted changes.
   *
   * @param fileSystem the filesystem to import
   * @return result describing the persisted changes
   * @throws IOException if the filesystem can not be read
   * @throws LockException if an involved element can not be locked
   * @throws ElementDeletedException if an involved element has been deleted
   * @throws ElementMovedException if an involved element has moved to another parent element
   * @throws SyncOperationException if anything went wrong during the operation
   */
  Result perform(final FileSystem<?> fileSystem) throws IOException, LockException,
      ElementDeletedException, ElementMovedException, SyncOperationException;

  /**
   * An import result, describing the elements affected by the performed import.
   */
  interface Result {
    /** Returns a set of the created elements during import. */
    Set<BasicElementInfo> getCreatedElements();

    /** Returns a set of the updated elements during import. */
    Set<BasicElementInfo> getUpdatedElements();

    /** Returns a set of the deleted elements during import. */
    Set<BasicElementInfo> getDeletedElements();

    /** Returns a set of the elements moved to lost+found during import. */
    Set<BasicElementInfo> getLostAndFoundElements();

    /** Returns a set of the moved elements during import. */
    Set<BasicElementInfo> getMovedElements();

    /** Returns a set of the created entities during import. */
    Set<BasicEntityInfo> getCreatedEntities();

    /** Returns a set of the updated entities during import. */
    Set<BasicEntityInfo> getUpdatedEntities();

    /** Returns a set of project global properties affected by this import operation. */
    EnumSet<PropertiesTransportOptions.ProjectPropertyType> getModifiedProjectProperties();

    /** Returns a list of the encountered problems during import. */
    List<Problem> getProblems();
  }

  /** Allows to modify (map) the layer name before an import operation is performed. */
  @Deprecated
  interface DatabaseLayerMapper {
    /**
     * Returns a new layer name. If the input layer name is not valid nor mapped, {@code null} should be returned.
     */
    @Deprecated
    String getLayer(final String layerNameFromFileSystem);
  }

  /**
   * A simple map based database layer mapper.
   *
   * @deprecated Use a {@link LayerMapper} instead.
   */
  @Deprecated
  class MapDatabaseLayerMapper implements DatabaseLayerMapper {
    /**
     * Returns a simple map based database layer mapper.
     *
     * @deprecated Use a {@link LayerMapper} instead.
     */
    @Deprecated
    public static DatabaseLayerMapper from(final Map<String, String> mapping) {
      // Does not copy the map, so later changes to the caller's map change the mapping.
      return new MapDatabaseLayerMapper(mapping);
    }

    protected MapDatabaseLayerMapper(final Map<String, String> mapping) {
      // Fails at construction on a null map rather than on the first lookup.
      this._mapping = Objects.requireNonNull(mapping);
    }

    @Deprecated
    @Override
    public String getLayer(final String layerNameFromFileSystem) {
      // An unmapped name gives null, which by the interface contract marks the layer as invalid or
      // unmapped.
      return _mapping.get(layerNameFromFileSystem);
    }

    private final Map<String, String> _mapping;
  }

  /**
   * Returns every layer name unchanged, including null.
   */
  @Deprecated
  DatabaseLayerMapper IDENTITY_LAYER_MAPPING = new DatabaseLayerMapper() {
    @Override
    public String getLayer(String layerNameFromFileSystem) {
      return layerNameFromFileSystem;
    }
  };
}
