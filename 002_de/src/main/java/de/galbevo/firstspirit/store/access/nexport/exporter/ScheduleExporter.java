/*
 * Exports a project's schedule entries and the task templates they use as two XML files under
 * Schedule, registering every collected entry and template with the context. Entries are held in
 * ascending id order. Templates include the project's own templates plus those of other projects
 * that entry tasks point at. On load, each DTO is rebuilt through importDTO with an
 * ExportIdContext that maps ids via the context's source ids. ScheduleSerializer rewrites
 * execution ids, and the _version fields are passed to the serializer as SCHEDULE_IGNORE_FIELDS.
 * The entries file is always produced; the templates file only when there is a template.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.server.export.IdContext;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryControlDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleManager;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskTemplateDTO;
import de.galbevo.firstspirit.store.access.nexport.BaseExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.GlobalFileInfo;
import de.galbevo.firstspirit.store.access.nexport.xml.XmlFieldSerializer;
import de.galbevo.firstspirit.store.access.nexport.xml.XmlSerializerUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class ScheduleExporter extends AbstractGlobalExporter {
	private static final Class<?> LOGGER = ScheduleExporter.class;

	/**
	 * Filled reflectively at class load; if either field is missing, class initialisation fails
	 * with the wrapped IllegalStateException.
	 */
	private static final Field[] SCHEDULE_IGNORE_FIELDS; 

	static {
		try {
			SCHEDULE_IGNORE_FIELDS = new Field[2];
			SCHEDULE_IGNORE_FIELDS[0] = ScheduleEntryDTO.class.getDeclaredField("_version");
			SCHEDULE_IGNORE_FIELDS[1] = ScheduleTaskTemplateDTO.class.getDeclaredField("_version");
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Directory name used both for the produced files and for matching paths in isExporterFrom.
	 */
	public static final String PATH = "Schedule";
	public static final String ENTRIES = "Entries.xml";
	public static final String TEMPLATES = "TaskTemplates.xml";

	private static final String GID_TYPE_SCHEDULE_ENTRY = "ScheduleEntry";
	public static final String GID_TYPE_SCHEDULE_TASK_TEMPLATE = "ScheduleTaskTemplate";

	public ScheduleExporter() {
		super(ExportUtil.GlobalExport.SCHEDULE_TASKS);
	}

	@Override
	public boolean isExporterFrom(final List<String> path) {
		// Matches only Schedule/Entries.xml and Schedule/TaskTemplates.xml; paths with fewer than
		// two segments return false.
		if (path.size() >= 2) {
			String dir = path.get(path.size() - 2);
			String name = path.get(path.size() - 1);
			if (PATH.equals(dir)) {
				return ENTRIES.equals(name) || TEMPLATES.equals(name);
			}
		}
		return false;
	}

	@Override
	public List<? extends GlobalFileInfo> exportFiles(final BaseExportContext context) {
		ScheduleManager scheduleManager = context.getManager(ScheduleManager.class);
		final Project project = context.getProject();
		final long projectId = project.getId();
		final long lastModified = getLastModified(context);
		final ScheduleSerializer serializer = new ScheduleSerializer(context);

		// The TreeMap keyed by id makes entries serialise in ascending id order; an entry with a
		// repeated id replaces the earlier one, yet addSourceId is still called for each.
		final SortedMap<Long, ScheduleEntryDTO> scheduleEntries = new TreeMap<Long, ScheduleEntryDTO>();
		for (ScheduleEntryDTO entry : scheduleManager.getScheduleForProject(projectId)) {
			scheduleEntries.put(entry.getId(), entry);
			// Register in context
			addSourceId(context, entry.getId(), GID_TYPE_SCHEDULE_ENTRY, entry.getName());
		}
		final SortedMap<Long, ScheduleTaskTemplateDTO> exportTemplates = new TreeMap<Long, ScheduleTaskTemplateDTO>();
		for (ScheduleTaskTemplateDTO template : scheduleManager.getScheduleTaskTemplates(projectId)) {
			long id = template.getId();
			// The first template seen for an id wins and is registered only once.
			if (!exportTemplates.containsKey(id)) {
				exportTemplates.put(id, template);
				// Register in context
				addSourceId(context, id, GID_TYPE_SCHEDULE_TASK_TEMPLATE, template.getTask().getName(), true);
			}
		}

		// Second pass: tasks with a template id above zero may point at templates of other
		// projects, and those are added here. Same-project templates were already taken from the
		// first pass, so they are skipped, and templates the manager cannot find are skipped too.
		// Example: in project 7, a task using template 15 that belongs to project 3 adds template
		// 15.
		for (ScheduleEntryDTO entryDTO : scheduleEntries.values()) {
			for (ScheduleTaskDTO taskDTO : entryDTO.getTasks()) {
				if (taskDTO.getTemplateId() > 0) {
					ScheduleTaskTemplateDTO template = scheduleManager.getScheduleTaskTemplate(taskDTO.getTemplateId());
					if (template != null) {
						long id = template.getId();
						if (template.getProjectId() != projectId) {
							if (!exportTemplates.containsKey(id)) {
								exportTemplates.put(id, template);
								// Register in context
								addSourceId(context, id, GID_TYPE_SCHEDULE_TASK_TEMPLATE, template.getTask().getName(),
										true);
							}
						}
					}
				}
			}
		}
		// Both file infos share lastModified and the same serializer instance.
		List<BufferedFileInfo> infos = new ArrayList<BufferedFileInfo>();
		infos.add(new BufferedFileInfo(ENTRIES, false, lastModified, "text/xml", PATH) {
			@Override
			public void loadContent(final FileBufferedOutputStream buffer) throws IOException {
				Writer writer = null;
				try {
					writer = new OutputStreamWriter(buffer, "UTF-8");
					// exportEntries runs inside loadContent, so the id lookups see every
					// registration made above.
					XmlSerializerUtil.save(exportEntries(context, scheduleEntries.values()), writer, serializer,
							SCHEDULE_IGNORE_FIELDS);
				} finally {
					IoUtil.safeClose(writer);
				}
			}
		});
		// The templates file exists only when at least one template was collected.
		if (!exportTemplates.isEmpty()) {
			infos.add(new BufferedFileInfo(TEMPLATES, false, lastModified, "text/xml", PATH) {
				@Override
				public void loadContent(final FileBufferedOutputStream buffer) throws IOException {
					Writer writer = null;
					try {
						writer = new OutputStreamWriter(buffer, "UTF-8");
						XmlSerializerUtil.save(exportTemplates(context, exportTemplates.values()), writer, serializer,
								SCHEDULE_IGNORE_FIELDS);
					} finally {
						IoUtil.safeClose(writer);
					}
				}
			});
		}

		return infos;
	}

	private List<ScheduleEntryDTO> exportEntries(final BaseExportContext context,
			final Collection<ScheduleEntryDTO> entries) {
		// Each call creates a fresh id context; setContextInfo runs before each importDTO, so
		// unmapped-id warnings name the DTO being processed.
		ExportIdContext idContext = new ExportIdContext(context);
		List<ScheduleEntryDTO> result = new ArrayList<ScheduleEntryDTO>(entries.size());
		for (ScheduleEntryDTO entry : entries) {
			idContext.setContextInfo("ScheduleEntry(id=" + entry.getId() + ", name=" + entry.getName() + ", project="
					+ entry.getProjectId() + ')');
			// The returned list holds the DTOs produced by importDTO with this id context, not the
			// originals.
			result.add(ScheduleEntryDTO.importDTO(entry, idContext));
		}
		return result;
	}

	private List<ScheduleTaskTemplateDTO> exportTemplates(final BaseExportContext context,
			final Collection<ScheduleTaskTemplateDTO> templates) {
		ExportIdContext idContext = new ExportIdContext(context);
		List<ScheduleTaskTemplateDTO> result = new ArrayList<ScheduleTaskTemplateDTO>(templates.size());
		for (ScheduleTaskTemplateDTO template : templates) {
			idContext.setContextInfo("ScheduleTaskTemplate(id=" + template.getId() + ", task=" + template.getTask()
					+ ", project=" + template.getProjectId() + ')');
			result.add(ScheduleTaskTemplateDTO.importDTO(template, idContext));
		}
		return result;
	}

	/**
	 * Internal id context which does not allow to add ids.
	 */
	private static class ExportIdContext implements IdContext, Dict<Long, Long> {
		private final BaseExportContext _context;

		/**
		 * Stays null until setContextInfo is first called, and warnings then show "null".
		 */
		private String _contextInfo;

		ExportIdContext(final BaseExportContext context) {
			_context = context;
		}

		void setContextInfo(final String contextInfo) {
			_contextInfo = contextInfo;
		}

		@Override
		public void setStatus(final String status) {
			// Nothing
		}

		@Override
		public void setStatus(final String status, final boolean writeStatusToLog) {
			// The one-argument setStatus is a no-op; this one logs only when asked to.
			if (writeStatusToLog) {
				_context.logInfo(status, LOGGER);
			}
		}

		@Override
		public void addOldId(final long id) {
			throw new IllegalStateException("Method not supported: addOldId");
		}

		@Override
		public void addId(final long oldId, final long newId) {
			throw new IllegalStateException("Method not supported: addId");
		}

		@Override
		public long getNewId(final long oldId) {
			long id = _context.getSourceId(oldId);
			if (id != -1) {
				return id;
			}
			Logging.logWarning("Unmapped export id: " + oldId + ", context=" + _contextInfo, LOGGER);
			return oldId;
		}

		@Override
		public long getNewId(final long oldId, final boolean forceNewId) {
			long id = _context.getSourceId(oldId);
			if (id != -1) {
				return id;
			}
			Logging.logWarning("Unmapped export id: " + oldId + ", context=" + _contextInfo, LOGGER);
			return oldId;
		}

		@Override
		public void log(final String message) {
			_context.logInfo(message, LOGGER);
		}

		@Override
		public Dict<Long, Long> getIdMapping() {
			throw new IllegalStateException("Method not supported: getIdMapping");
		}

		@Override
		public Object getAttribute(final String name) {
			throw new IllegalStateException("Method not supported: getAttribute");
		}

		@Override
		public boolean isSet(final Long key) {
			// Every key counts as set, which matches get always returning a value, either the
			// mapped id or the key itself.
			return true;
		}

		@Override
		public Long get(final Long key) {
			long id = _context.getSourceId(key);
			if (id != -1) {
				return id;
			}
			return key;
		}
	}

	/**
	 * Only fields of ScheduleEntryControlDTO reach serialize, and of those only _executionId is
	 * rewritten through getSourceId.
	 */
	static class ScheduleSerializer implements XmlFieldSerializer {
		private final BaseExportContext _context;

		ScheduleSerializer(final BaseExportContext context) {
			_context = context;
		}

		@Override
		public boolean accept(final Object owner, final Field field) {
			// Only fields of the control dto are handled, of those only the executionId gets replaced
			return owner instanceof ScheduleEntryControlDTO;
		}

		@Override
		public Object serialize(final Object owner, final Field field, final Object fieldValue) {
			if (owner instanceof ScheduleEntryControlDTO && "_executionId".equals(field.getName())) {
				// Replace the export id with the source id
				return getSourceId(_context, fieldValue);
			}
			// Every other field passes through unchanged.
			return fieldValue;
		}
	}
}
