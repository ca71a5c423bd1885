/*
 * Imports scheduler data from archive entries under schedule/: task templates, schedule entries,
 * history, statistics and per-entry storage files. On its first call, analysis copies the
 * importer's task-template id mapping into the context's id mapping and then sets a marker
 * attribute so that later calls do nothing. Transfer dispatches each recognised entry name to a
 * new Helper. The Helper deserializes XML using the server module class loader, remaps ids through
 * an IdContext built on the import context, and saves the results through the ScheduleManager. I/O
 * failures are logged instead of thrown.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.IdContext;
import de.galbevo.firstspirit.server.export.IdContextImpl;
import de.galbevo.firstspirit.server.export.IdMappingException;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryControlDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleManager;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskTemplateDTO;
import de.galbevo.firstspirit.server.scheduler.Statistic;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Import handler for all scheduled jobs.
 */
public class ScheduleImportHandler implements ImportEntryHandler {

    /**
     * Context attribute used only as a once-per-import marker that the template mapping has
     * already been registered.
     */
    private static final String ATTRIBUTE_TEMPLATE_MAPPING = "mappedScheduleTaskTemplates";

    @Override
    public boolean accept(final String entryName) {
        return entryName.startsWith("schedule/");
    }

    @Override
    public void analyse(final ImportContext context, final String entryName, final InputStream inputStream) {
        // analyse runs for every schedule/ entry; this attribute check limits the mapping work to
        // the first call per import context.
        if(context.getAttribute(ATTRIBUTE_TEMPLATE_MAPPING) == null) {
            final Map<Long, Long> templateMapping = context.getImporter().getScheduleTaskTemplateMapping();
            for (Map.Entry<Long, Long> entry : templateMapping.entrySet()) {
                // Templates mapped to -1 are not added to the id mapping; they are imported later.
                if(entry.getValue() != -1) {
                    try {
                        // A conflict with an earlier mapping is reported as a warning only, and
                        // the loop moves on to the next template.
                        context.addId(entry.getKey(), entry.getValue());
                    } catch (final IdMappingException e) {
                        context.log("Warning: Id mapping conflict for new id " + e.getNewId() + ", old id " + e.getOldId() + " was already mapped to new id " + e.getPreviousNewId());
                    }
                }
            }
            context.setAttribute(ATTRIBUTE_TEMPLATE_MAPPING, true);
        }
    }

    @Override
    public void transfer(final ImportContext context, final String entryName, final StreamContent streamContent) {
        try {
            // A new Helper is created for every entry, so its cached manager, IdContext and last
            // status are not carried over between entries.
            final Helper helper = new Helper(context);
            if("schedule/history.xml".equals(entryName)) {
                helper.importScheduleHistory(streamContent.getInputStream());
            } else if("schedule/scheduleEntries.xml".equals(entryName)) {
                helper.importScheduleEntries(streamContent.getInputStream());
            } else if("schedule/scheduleTaskTemplates.xml".equals(entryName)) {
                helper.importScheduleTaskTemplates(streamContent.getInputStream());
            } else if("schedule/statistic.xml".equals(entryName)) {
                helper.importScheduleStatistic(streamContent.getInputStream());
            } else if(entryName.endsWith("_storage.bin")) {
                helper.importScheduleStorage(entryName, streamContent);
            }
        } catch (IOException e) {
            context.log("Error importing schedule", e, true);
        }
    }

    private static final class Helper {

        private final ImportContext _importContext;
        /**
         * Created lazily on first use by getIdContext.
         */
        private IdContext _idContext;
        /**
         * Most recent status message, used as the prefix when a class cannot be loaded during
         * deserialization.
         */
        private String _status;
        /**
         * Looked up lazily from the import context on first use.
         */
        private ScheduleManager _scheduleManager;

        Helper(final ImportContext importContext) {
            _importContext = importContext;
        }

        @SuppressWarnings("unchecked")
        void importScheduleTaskTemplates(final InputStream inputStream) throws IOException {
            setStatus("Importing schedule task templates");
            final Map<Long, Long> templateMapping = _importContext.getImporter().getScheduleTaskTemplateMapping();
            List<ScheduleTaskTemplateDTO> templates = (List<ScheduleTaskTemplateDTO>) deserialize(inputStream);
            for (ScheduleTaskTemplateDTO template : templates) {
                if(template != null) {
                    // Templates with a positive project id and a task are project templates and
                    // are always imported with new ids. All others are handled as global
                    // templates.
                    if(template.getProjectId() > 0 && template.getTask() != null) {
                        // project task template
                        final ScheduleTaskTemplateDTO newTemplateDTO = ScheduleTaskTemplateDTO.importDTO(template, getIdContext());
                        setStatus("Converting schedule task template '" + newTemplateDTO.getTask().getName() + "' (old id = " + template.getId() + ", new id = " + newTemplateDTO.getId() + ")");
                        getScheduleManager().saveScheduleTaskTemplate(newTemplateDTO);
                    } else {
                        // Global templates whose mapping target is not -1 fall through both
                        // branches and are not saved; their id was registered in analyse.
                        if(template.getTask() == null) {
                            // The task may be null (e.g. if its class could not be loaded during deserialization)
                        } else if(templateMapping.get(template.getId()) == -1) {
                            /*
                             * The templateMapping contains the mapping info of mapped global task templates. If -1 is the target id
                             * then the global id was not mapped to an existing global task template. This global template has to be
                             * imported in this case.
                             */
                            final ScheduleTaskTemplateDTO newTemplateDTO = ScheduleTaskTemplateDTO.importDTO(template, getIdContext());
                            setStatus("Importing global schedule task template '" + newTemplateDTO.getTask().getName() + "' (old id = " + template.getId() + ", new id = " + newTemplateDTO.getId() + ")");
                            getScheduleManager().saveScheduleTaskTemplate(newTemplateDTO);
                        }
                    }
                }
            }
        }

        @SuppressWarnings("unchecked")
        void importScheduleHistory(final InputStream inputStream) throws IOException {
            setStatus("Importing schedule history");
            List<ScheduleEntryControlDTO> history = (List<ScheduleEntryControlDTO>) deserialize(inputStream);
            for (ScheduleEntryControlDTO controlDTO : history) {
                if(controlDTO != null) {
                    getScheduleManager().importHistory(controlDTO, getIdContext());
                }
            }
        }

        @SuppressWarnings("unchecked")
        void importScheduleEntries(final InputStream inputStream) throws IOException {
            setStatus("Importing schedule entries");
            // When the importer is set not to activate deployments, every imported entry is forced
            // inactive before it is saved, whatever its exported state.
            final boolean activateEntries = _importContext.getImporter().getActivateDeployments();
            if(!activateEntries) {
                _importContext.setStatus("All schedule entries will be deactivated", true);
            }
            final List<ScheduleEntryDTO> entries = (List<ScheduleEntryDTO>) deserialize(inputStream);
            for (ScheduleEntryDTO entry : entries) {
                if(entry != null) {
                    // Create a new entry for the schedulemanager
                    final ScheduleEntryDTO newEntryDTO = ScheduleEntryDTO.importDTO(entry, getIdContext());
                    if(!activateEntries) {
                        newEntryDTO.setActive(false);
                    }
                    setStatus("Converting schedule entry '" + newEntryDTO.getName() + "' (old id = " + entry.getId() + ", new id = " + newEntryDTO.getId() + ")");
                    getScheduleManager().saveScheduleEntry(newEntryDTO);
                }
            }
        }

        @SuppressWarnings("unchecked")
        void importScheduleStatistic(final InputStream inputStream) throws IOException {
            setStatus("Importing schedule statistics");
            // Statistics are read without the module class loader or the error handler, so a class
            // that cannot be loaded is not turned into null here.
            final Map<Long, Statistic.Entry> statistic = (Map<Long, Statistic.Entry>) XmlSerializer.fromXml(ExportUtil.getXmlReader(inputStream));
            for (Map.Entry<Long, Statistic.Entry> entry : statistic.entrySet()) {
                getScheduleManager().importStatistic(entry.getKey(), entry.getValue(), getIdContext());
            }
        }

        void importScheduleStorage(final String entryName, final StreamContent streamContent) throws IOException {
            setStatus("Importing schedule storage");
            // The old id is the text between the last slash and the next underscore. For example,
            // "schedule/17_storage.bin" gives 17. Because the name ends in _storage.bin, indexOf
            // always finds an underscore.
            final int namePartStartIndex = entryName.lastIndexOf('/') + 1;
            final int idPartEndIndex = entryName.indexOf('_', namePartStartIndex);
            final long oldId = Long.parseLong(entryName.substring(namePartStartIndex, idPartEndIndex));
            final IdContext idContext = getIdContext();
            // The old id is translated through the same IdContext that the other schedule imports
            // use.
            final long newId = idContext.getNewId(oldId);
            final ScheduleManager scheduleManager = getScheduleManager();
            InputStream inputStream = streamContent.getInputStream();
            scheduleManager.importScheduleStorage(newId, inputStream, idContext);
        }

        private ScheduleManager getScheduleManager() {
            if(_scheduleManager == null) {
                _scheduleManager = _importContext.getManager(ScheduleManager.class);
            }
            return _scheduleManager;
        }

        private IdContext getIdContext() {
            if(_idContext == null) {
                _idContext = new IdContextImpl(_importContext);
            }
            return _idContext;
        }

        /**
         * Classes are resolved through the server module class loader. When a class is missing,
         * the error handler logs it under the current status and substitutes null. This is why
         * callers skip null list elements and templates whose task is null.
         */
        private Object deserialize(final InputStream inputStream) throws IOException {
            final ClassLoader classLoader = _importContext.getManager(ModuleManager.class).getServerClassLoader();
            return XmlSerializer.fromXml(ExportUtil.getXmlReader(inputStream), classLoader, new XmlSerializer.DefaultErrorHandler() {
                @Override
                public Object onError(final ClassNotFoundException cause, final Object owner) throws ClassNotFoundException {
                    _importContext.log(_status + ": " + cause, true);
                    return null;
                }
            });
        }

        /**
         * The status is stored as well as shown, so that deserialization errors can be logged with
         * the step in which they happened.
         */
        private void setStatus(final String status) {
            _status = status;
            _importContext.setStatus(status, true);
        }
    }
}
