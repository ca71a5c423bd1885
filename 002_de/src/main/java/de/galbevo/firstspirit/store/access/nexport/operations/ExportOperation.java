package de.galbevo.firstspirit.store.access.nexport.operations;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.ChannelSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.store.access.nexport.ExportInfo;
import de.galbevo.firstspirit.store.access.nexport.exceptions.SyncOperationException;
import de.galbevo.firstspirit.store.access.nexport.io.ExportInfoFileHandle;
import de.galbevo.firstspirit.transport.PropertiesTransportOptions;
import de.galbevo.or.schema.Entity;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Allows to override individual export options when exporting elements from the project database to the filesystem.
 *
 * <p>An ExportOperation object can be obtained via {@link de.galbevo.firstspirit.access.UserService#createOperation(de.galbevo.firstspirit.agency.OperationType, Object...)
 * UserService.createOperation(}{@link #TYPE}{@code , ...)}.</p>
 *
 * @see de.galbevo.firstspirit.access.UserService#createOperation(de.galbevo.firstspirit.agency.OperationType, Object...)
 * @see ImportOperation
 */
public interface ExportOperation {

  /**
   * The operation type all ExportOperations must be created against.
   */
  OperationType<ExportOperation> TYPE = new OperationType<ExportOperation>() {};

  /**
   * Adds the specified element to the export parameters.
   *
   * <p><strong>Note:</strong> The {@code element} has to belong to the same {@link de.galbevo.firstspirit.access.UserService}
   * the operation was created for. Otherwise an exception will be thrown.</p>
   *
   * @param element the store element to add
   * @throws IllegalArgumentException if the specified {@code element} has been deleted
   */
  void addElement(final IDProvider element) throws IllegalArgumentException;

  /**
   * Adds the specified {@code schema} to the export parameters and returns the options for this {@code schema}.
   *
   * <p><strong>Note:</strong> Returns always the same {@code SchemaOptions} object for the same {@code schema}.</p>
   *
   * @param schema the schema to export
   * @return the options for the specified {@code schema}
   * @throws IllegalArgumentException if the specified {@code schema} has been deleted
   */
  SchemaOptions addSchema(final Schema schema) throws IllegalArgumentException;

  /**
   * Adds the specified {@code channelSourceProvider} to the export parameters and returns the options for it.
   *
   * @param channelSourceProvider the template store to export
   * @return the store options for the specified channel source provider
   * @throws IllegalArgumentException if the specified {@code channelSourceProvider} has been deleted
   */
  ChannelsProviderOptions addChannelProvider(final ChannelSourceProvider channelSourceProvider)
      throws IllegalArgumentException;

  /**
   * Returns the properties export options to configure a properties export. Only as soon as these options have been set
   * explicitly the global properties will be exported.
   *
   * @return the properties export options to setup a properties export - always a new object
   * @throws SecurityException if the caller may not configure a properties export
   * @see de.galbevo.firstspirit.transport.PropertiesTransportOptions
   */
  PropertiesTransportOptions configurePropertiesExport() throws SecurityException;

  /**
   * Sets whether release entities should be exported. Defaults to {@code false}.
   *
   * @param enable whether release entities should be exported
   * @deprecated Use {@link #setExportRelease(boolean)}.
   */
  @Deprecated
  void setExportReleaseEntities(boolean enable);

  /** Sets whether release documents should be exported. Defaults to {@code false}. */
  void setExportRelease(boolean enable);

  /** Sets whether child elements should be exported. Defaults to {@code true}. */
  void setExportChildElements(boolean enable);

  /** Sets whether parent elements should be exported. Defaults to {@code true}. */
  void setExportParentElements(boolean enable);

  /** Sets whether obsolete files should be deleted. Defaults to {@code true}. */
  void setDeleteObsoleteFiles(boolean enable);

  /** Sets whether lost+found should be exported. Defaults to {@code false}. */
  void setExportLostAndFound(boolean enable);

  /** Sets a step listener which will be notified on export operations. */
  void setStepsListener(final StepsListener listener);

  /**
   * Excluded from the generated API docs. Defaults to false.
   */
  @HideJavaDoc
  void setUseChecksum(boolean useChecksum);

  /**
   * Performs the export and returns a result describing the actions taken.
   *
   * <p>The export will synchronize the elements which where passed via {@link #addElement(IDProvider)}
   * {@link #addSchema}, {@link #addChannelProvider} based on their configuration.</p>
   *
   * @param fileSystem the filesystem to export
   * @return result describing the actions taken while the current export
   * @throws IOException if an I/O error occurs.
   * @throws SyncOperationException if anything went wrong during the operation.
   */
  Result perform(FileSystem<?> fileSystem) throws IOException, SyncOperationException;

  /**
   * Options on how to export a schema.
   */
  interface SchemaOptions {
    /** Sets whether all datasets of the schema should be exported. Defaults to {@code false} */
    void setExportAllEntities(final boolean enable);
    /** Adds an entity to be exported. */
    void addEntity(final Entity entity) throws IllegalArgumentException;
  }

  /**
   * Options on how to export a template store.
   */
  interface ChannelsProviderOptions {
    /** Uses the presentation channel extensions. */
    void usePresentationExtensions();
    /** Uses the template set extensions. */
    void useTemplateExtensions();
    /** Uses the given custom extension for the given template set. */
    void useCustomExtension(final TemplateSet original, final String extension);
  }

  /**
   * Describes the actions taken while the current export. Contains all deleted or modified files as well as lists of
   * all created, updated or deleted elements.
   */
  interface Result {
    /**
     * Returns a set of all files that have been created during export to the filesystem.
     *
     * @deprecated use {@link #getCreatedFileHandles()} instead
     */
    @Deprecated
    Set<FileHandle> getCreatedFiles();

    /**
     * Returns a set of all files that have been updated during export to the filesystem.
     *
     * @deprecated use {@link #getUpdatedFileHandles()} instead
     */
    @Deprecated
    Set<FileHandle> getUpdatedFiles();

    /**
     * Returns a set of all files that have been deleted during export to the filesystem.
     *
     * @deprecated use {@link #getDeletedFileHandles()} instead
     */
    @Deprecated
    Set<FileHandle> getDeletedFiles();

    /**
     * Returns a set of all files that have been created during export to the filesystem.
     */
    Set<ExportInfoFileHandle> getCreatedFileHandles();

    /**
     * Returns a set of all files that have been updated during export to the filesystem.
     */
    Set<ExportInfoFileHandle> getUpdatedFileHandles();

    /**
     * Returns a set of all files that have been deleted during export to the filesystem.
     */
    Set<ExportInfoFileHandle> getDeletedFileHandles();

    /**
     * Returns a collection of tuples describing if files have been moved during export to the filesystem.
     *
     * <p>The tuple objects consist of two elements. The first one will be the source file handle (old location) and
     * the second one will be the target file handle (new location).
     */
    Collection<Pair<ExportInfoFileHandle, ExportInfoFileHandle>> getMovedFileHandles();

    /** Returns the store elements created during this export. */
    Collection<ExportInfo> getCreatedElements();

    /** Returns the store elements updated during this export. */
    Collection<ExportInfo> getUpdatedElements();

    /** Returns the store elements deleted during this export. */
    Collection<ExportInfo> getDeletedElements();

    /** Returns the store elements that have been moved during this export. */
    Collection<ExportInfo> getMovedElements();
  }
}
