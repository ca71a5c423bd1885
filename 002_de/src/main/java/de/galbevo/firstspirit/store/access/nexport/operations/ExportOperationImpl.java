/*
 * Collects export settings for one run and hands them to ExportUtil.export when perform is called.
 * The flag setters write straight into an ExportParameters object, while schema and template-store
 * options are kept in maps keyed by element and only copied into the parameters during perform.
 * Changes made to a returned options object therefore still count if they happen before perform.
 * perform turns runtime failures into SyncOperationException and clears SyncLoggingContext.get()
 * whether the export succeeded or failed.
 */
package de.galbevo.firstspirit.store.access.nexport.operations;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.IllegalStateRuntimeException;
import de.galbevo.firstspirit.access.store.templatestore.ChannelSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.store.access.nexport.BackgroundActionListener;
import de.galbevo.firstspirit.store.access.nexport.ExportParameters;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.SyncLoggingContext;
import de.galbevo.firstspirit.store.access.nexport.exceptions.SyncOperationException;
import de.galbevo.firstspirit.transport.PropertiesTransportOptions;
import de.galbevo.firstspirit.transport.PropertiesTransportOptionsImpl;
import de.galbevo.or.schema.Entity;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ExportOperationImpl implements ExportOperation {

  /**
   * Log output is attributed to the public interface rather than to this implementation class.
   */
  private static final Class<?> LOGGER = ExportOperation.class;

  private final UserService _userService;
  private final SpecialistsBroker _broker;
  private final ExportParameters _parameters;
  /**
   * Created on the first addSchema call; LinkedHashMap keeps insertion order, so performExport
   * applies schemas in the order they were added.
   */
  private Map<Schema, SchemaOptionsImpl> _schemes;
  /**
   * Created on the first addChannelProvider call and keyed by provider, so repeated calls for the
   * same provider share one options object.
   */
  private LinkedHashMap<ChannelSourceProvider, ChannelsProviderOptionsImpl> _channelProviders;

  private StepsListener _stepListener;
  /**
   * Stays null until configurePropertiesExport is called, and only then does performExport set
   * global exports. Each call replaces the object, so only the last options returned are used.
   */
  private PropertiesTransportOptionsImpl _globalPropertiesExportOptions;

  public ExportOperationImpl(final UserService userService, final SpecialistsBroker broker) {
    _userService = userService;
    _broker = broker;
    _parameters = new ExportParameters();

    // Defaults go through the public setters, so they match the interface docs: parents, children
    // and obsolete-file deletion on; lost+found, release and checksum off.
    setExportParentElements(true);
    setExportChildElements(true);
    setDeleteObsoleteFiles(true);
    setExportLostAndFound(false);
    setExportRelease(false);
    setUseChecksum(false);
  }

  @Override
  public void addElement(final IDProvider element) throws IllegalArgumentException {
    // Compared by identity, so the element's project must hand back this very UserService
    // instance. The ownership check runs before the deletion check, so a deleted element from
    // another service fails as a wrong-service error.
    final UserService userService = element.getProject().getUserService();
    if (userService != _userService) {
      throw new IllegalStateRuntimeException("element from wrong user service ("
          + _userService.getProject().getId() + '/' + _userService.getRevision()
          + " - " + userService.getProject().getId() + '/' + userService.getRevision() + ')');
    }
    if (element.isDeleted()) {
      throw new IllegalArgumentException("Element '" + element.getName() + "' has been deleted.");
    }
    _parameters.addElement(element);
  }

  @Override
  public SchemaOptions addSchema(final Schema element) throws IllegalArgumentException {
    // addElement runs first, so a foreign or deleted schema throws before any options object
    // exists. A repeated call passes the element to the parameters again but returns the same
    // options object.
    addElement(element);
    if (_schemes == null) {
      _schemes = new LinkedHashMap<>();
    }
    SchemaOptionsImpl schemaOptions = _schemes.get(element);
    if (schemaOptions == null) {
      schemaOptions = new SchemaOptionsImpl();
      _schemes.put(element, schemaOptions);
    }
    return schemaOptions;
  }

  @Override
  public ChannelsProviderOptions addChannelProvider(final ChannelSourceProvider element)
      throws IllegalArgumentException {
    addElement(element);
    if (_channelProviders == null) {
      _channelProviders = new LinkedHashMap<>();
    }
    ChannelsProviderOptionsImpl channelsProviderOptions = _channelProviders.get(element);
    if (channelsProviderOptions == null) {
      channelsProviderOptions = new ChannelsProviderOptionsImpl();
      _channelProviders.put(element, channelsProviderOptions);
    }
    return channelsProviderOptions;
  }

  @Override
  public PropertiesTransportOptions configurePropertiesExport() {
    // The access check comes before replacing the field, so a caller without rights keeps any
    // earlier options unchanged.
    PropertiesTransportOptionsImpl.checkAccess(_broker);
    _globalPropertiesExportOptions = new PropertiesTransportOptionsImpl();
    return _globalPropertiesExportOptions;
  }

  @Override
  @Deprecated
  public void setExportReleaseEntities(final boolean enable) {
    _parameters.setRelease(enable);
  }

  @Override
  public void setExportRelease(final boolean enable) {
    _parameters.setRelease(enable);
  }

  @Override
  public void setExportChildElements(final boolean enable) {
    _parameters.setExportChildren(enable);
  }

  @Override
  public void setExportParentElements(final boolean enable) {
    _parameters.setExportParents(enable);
  }

  @Override
  public void setDeleteObsoleteFiles(final boolean enable) {
    // true maps to OBSOLETE_FILES_AND_DIRECTORIES, which covers directories as well as files;
    // false maps to NONE.
    if (enable) {
      _parameters.setDeleteMode(ExportParameters.DeleteMode.OBSOLETE_FILES_AND_DIRECTORIES);
    } else {
      _parameters.setDeleteMode(ExportParameters.DeleteMode.NONE);
    }
  }

  @Override
  public void setExportLostAndFound(final boolean enable) {
    _parameters.setExportLostAndFound(enable);
  }

  @Override
  public void setStepsListener(final StepsListener listener) {
    _stepListener = listener;
  }

  @Override
  public void setUseChecksum(boolean useChecksum) {
    _parameters.setUseChecksum(useChecksum);
  }

  @Override
  public Result perform(final FileSystem<?> fileSystem) throws IOException, SyncOperationException {
    // Any RuntimeException, including the IllegalStateExceptions thrown by performExport for
    // unsaved entities or deleted template stores, is wrapped. IOException passes through
    // unwrapped.
    try {
      return performExport(fileSystem);
    } catch (RuntimeException exception) {
      throw new SyncOperationException(false, exception);
    } finally {
      SyncLoggingContext.get().clear();
    }
  }

  private Result performExport(final FileSystem<?> fileSystem) throws IOException {
    Logging.logInfo(getExportParameterLogInfo(), LOGGER);

    if (_schemes != null) {
      for (Map.Entry<Schema, SchemaOptionsImpl> entry : _schemes.entrySet()) {
        final Schema schema = entry.getKey();
        final SchemaOptionsImpl schemaOptions = entry.getValue();

        // Each added schema gets an explicit mode. Without setExportAllEntities(true), the mode is
        // NO_ENTITIES plus whatever entities were listed individually.
        _parameters.setSchemaExportMode(schema, schemaOptions.exportAllEntities
            ? ExportParameters.SchemaExportMode.ALL_ENTITIES
            : ExportParameters.SchemaExportMode.NO_ENTITIES);

        // Listed entities are ignored once all entities are chosen. Their state is checked again
        // because an entity may have changed after addEntity accepted it. For example, an entity
        // that was added while persistent and then edited aborts the whole export here.
        if (!schemaOptions.exportAllEntities && schemaOptions.entities != null) {
          for (Entity entity : schemaOptions.entities) {
            if (entity.getState() != Entity.PersistentState.PERSISTENT) {
              throw new IllegalStateException("Entity has unsaved changes.");
            }
            _parameters.addExportEntity(schema, entity);
          }
        }
      }
    }

    if (_channelProviders != null) {
      for (Map.Entry<ChannelSourceProvider, ChannelsProviderOptionsImpl> entry : _channelProviders.entrySet()) {
        final ChannelSourceProvider channelSourceProvider = entry.getKey();
        // Checked again because the store may have been deleted after addChannelProvider accepted
        // it.
        if (channelSourceProvider.isDeleted()) {
          throw new IllegalStateException("Element '" + channelSourceProvider.getUid() + "' has been deleted.");
        }
        final ChannelsProviderOptionsImpl channelsProviderOptions = entry.getValue();

        _parameters.setChannelExtensionMode(channelSourceProvider, channelsProviderOptions.mode);
        // Custom extensions are passed on only in USER mode. If useCustomExtension(a, "x") is
        // followed by useTemplateExtensions(), the mode becomes TEMPLATE_SET and "x" is dropped.
        // setChannelUserExtension is keyed by template set only, not by provider.
        if (channelsProviderOptions.mode == ExportParameters.ChannelExtensionMode.USER) {
          final Set<Map.Entry<TemplateSet, String>> customExtensions = channelsProviderOptions.customExtensions.entrySet();
          for (Map.Entry<TemplateSet, String> customExtension : customExtensions) {
            _parameters.setChannelUserExtension(customExtension.getKey(), customExtension.getValue());
          }
        }
      }
    }
    if (_globalPropertiesExportOptions != null) {
      // Translates the property types chosen on the options object into the parameters' global
      // export setting.
      final EnumSet<PropertiesTransportOptions.ProjectPropertyType> exportTypes = _globalPropertiesExportOptions.getGlobalPropertiesTransportTypes();
      _parameters.setGlobalExports(ExportUtil.GlobalExport.from(exportTypes));
    }

    // The steps listener is adapted only when one was set; otherwise null is passed to the export.
    final BackgroundActionListener backgroundActionListener = _stepListener == null ?
        null : new StepsListenerWrappingBackgroundActionListener(_stepListener);

    return ExportUtil.export(fileSystem, _parameters, _userService, backgroundActionListener);
  }

  private String getExportParameterLogInfo() {
    final StringBuilder log = new StringBuilder();
    log.append("ExportParameters = { ");
    log.append("deleteObsoleteFiles=").append(_parameters.getDeleteObsoleteFiles());
    log.append(", exportLostAndFound=").append(_parameters.getExportLostAndFound());
    log.append(", exportRelease=").append(_parameters.isRelease());
    log.append(", exportParents=").append(_parameters.getExportParents());
    log.append(", exportChildren=").append(_parameters.getExportChildren());
    log.append(", useChecksum=").append(_parameters.useChecksum());
    log.append(" }");
    return log.toString();
  }

  /**
   * Holds the options for one schema; its fields are read only by performExport.
   */
  private static class SchemaOptionsImpl implements SchemaOptions {
    @Override
    public void setExportAllEntities(final boolean enable) {
      exportAllEntities = enable;
    }
    @Override
    public void addEntity(final Entity entity) throws IllegalArgumentException {
      // Rejects unsaved entities early with IllegalArgumentException. The LinkedHashSet drops
      // duplicates and keeps insertion order.
      if (entity.getState() != Entity.PersistentState.PERSISTENT) {
        throw new IllegalArgumentException("Entity has unsaved changes.");
      }
      if (entities == null) {
        entities = new LinkedHashSet<>();
      }
      entities.add(entity);
    }
    boolean exportAllEntities;
    Set<Entity> entities;
  }

  /**
   * Each use method overwrites the mode, so the last call decides how extensions are chosen for
   * this provider.
   */
  private static class ChannelsProviderOptionsImpl implements ChannelsProviderOptions {
    @Override
    public void usePresentationExtensions() {
      mode = ExportParameters.ChannelExtensionMode.PRESENTATION_CHANNEL;
    }
    @Override
    public void useTemplateExtensions() {
      mode = ExportParameters.ChannelExtensionMode.TEMPLATE_SET;
    }
    @Override
    public void useCustomExtension(final TemplateSet original, final String mapped) {
      mode = ExportParameters.ChannelExtensionMode.USER;
      customExtensions.put(original, mapped);
    }
    /**
     * Stays DEFAULT until one of the use methods is called. The custom extension map keeps its
     * entries even after another mode is selected.
     */
    ExportParameters.ChannelExtensionMode mode = ExportParameters.ChannelExtensionMode.DEFAULT;
    Map<TemplateSet, String> customExtensions = new HashMap<>();
  }
}
