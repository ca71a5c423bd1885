package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryStatistic;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleManager;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskTemplateDTO;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for the schedule export. A {@link de.galbevo.firstspirit.server.export.ProjectExporter}
 * aggregates an instance of this class.
 *
 */
public class ScheduleExportHandler implements ExportHandler {

	/**
	 * Called to transfer the history, entries and task templates to an exported project.
	 *
	 * @param exporter        The project exporter.
	 * @param out             The target output stream to write the whole archive to
	 * @throws java.io.IOException If an error occurs while writing the archive to the output stream.
	 */
	@Override
	public void transfer(ProjectExporter exporter, TgzOutputStream out) throws IOException {
		// History, entries and templates go in this order, and the statistics file is written as
		// part of transferring the entries.
		transferScheduleHistory(exporter, out);
		transferScheduleEntries(exporter, out);
		transferScheduleTaskTemplates(exporter, out);
	}

	/**
	 * Transfers the schedule actions history for a given project into the specified
	 * {@link de.galbevo.firstspirit.server.export.io.TgzOutputStream stream}.
	 */
	private void transferScheduleHistory(ProjectExporter exporter, TgzOutputStream out) throws IOException {
		exporter.setStatus("Writing schedule/history.xml", true);

		final ScheduleManager scheduleManager = (ScheduleManager) exporter.getManager("ScheduleManager");
		// The upper time bound is the current millisecond time multiplied by 1000, and
		// Integer.MAX_VALUE sets no practical limit on the number of history records.
		final String xml = XmlSerializer.toXml(scheduleManager.getHistory(0L, System.currentTimeMillis() * 1000L, Integer.MAX_VALUE, exporter.getProject().getID(), false));

		ExportUtil.writeExportEntry(out, "schedule/history.xml", xml);
	}

	/**
	 * Transfers all entries for a given project into the specified
	 * {@link de.galbevo.firstspirit.server.export.io.TgzOutputStream stream}.
	 */
	private void transferScheduleEntries(ProjectExporter exporter, TgzOutputStream out) throws IOException {
		exporter.setStatus("Writing schedule/scheduleEntries.xml", true);

		final ScheduleManager scheduleManager = exporter.getManager(ScheduleManager.class);
		final List<ScheduleEntryDTO> scheduleEntries = scheduleManager.getScheduleForProject(exporter.getProject().getID());
		final String xmlEntries = XmlSerializer.toXml(scheduleEntries);

		ExportUtil.writeExportEntry(out, "schedule/scheduleEntries.xml", xmlEntries);

		// Keyed by entry id, so each schedule entry contributes exactly one statistic.
		final Map<Long, ScheduleEntryStatistic> statistics = new HashMap<Long, ScheduleEntryStatistic>(scheduleEntries.size());
		for (ScheduleEntryDTO entry : scheduleEntries) {
			// Collect the statistic for each entry.
			statistics.put(entry.getId(), scheduleManager.getStatistic(entry.getId()));
			// Export the storage of each entry in a separated dump.
			transferScheduleStorage(entry.getId(), out, scheduleManager.exportScheduleStorage(entry.getId()));
		}
		// Write the collected statistics into an own xml file.
		transferScheduleStatistic(exporter, out, statistics);
	}

	/**
	 * Transfers all schedule task templates for a given project into the specified
	 * {@link de.galbevo.firstspirit.server.export.io.TgzOutputStream stream}.
	 */
	private void transferScheduleTaskTemplates(ProjectExporter exporter, TgzOutputStream out) throws IOException {
		final long projectId = exporter.getProject().getID();
		final ScheduleManager scheduleManager = (ScheduleManager) exporter.getManager("ScheduleManager");

		exporter.setStatus("Writing schedule/scheduleTaskTemplates.xml", true);

		final List<Long> templateIds = new ArrayList<Long>();
		final List<ScheduleTaskTemplateDTO> templates = scheduleManager.getScheduleTaskTemplates(projectId);
		final List<ScheduleTaskTemplateDTO> exportTemplates = new ArrayList<ScheduleTaskTemplateDTO>(templates.size());
		// The id list drops repeated templates, so each template id is exported once.
		for (final ScheduleTaskTemplateDTO template : templates) {
			final long id = template.getId();
			if (!templateIds.contains(id)) {
				exportTemplates.add(template);
				templateIds.add(id);
			}
		}

		// Iterate templates in schedule tasks to find templates outside the project (shared templates).
		// Shared templates are exported together with the project's own templates.
		List<ScheduleEntryDTO> scheduleEntries = scheduleManager.getScheduleForProject(projectId);
		for (ScheduleEntryDTO entryDTO : scheduleEntries) {
			for (ScheduleTaskDTO taskDTO : entryDTO.getTasks()) {
				// A template id of 0 or less means the task uses no template.
				if (taskDTO.getTemplateId() > 0L) {
					ScheduleTaskTemplateDTO template = scheduleManager.getScheduleTaskTemplate(taskDTO.getTemplateId());
					if (template != null) {
						long templateId = template.getId();
						// Templates from other projects are added too, so an imported project
						// still finds the shared templates its tasks refer to; its own templates
						// were added above.
						if (template.getProjectId() != projectId && !templateIds.contains(templateId)) {
							exportTemplates.add(template);
							templateIds.add(templateId);
						}
					}
				}
			}
		}

		ExportUtil.writeExportEntry(out, "schedule/scheduleTaskTemplates.xml", XmlSerializer.toXml(exportTemplates));
	}

	/**
	 * Transfers all schedule statistics for a given project into the specified
	 * {@link de.galbevo.firstspirit.server.export.io.TgzOutputStream stream}.
	 */
	private void transferScheduleStatistic(ProjectExporter exporter, TgzOutputStream out, Map<Long, ScheduleEntryStatistic> statistics) throws IOException {
		exporter.setStatus("Writing schedule/statistic.xml", true);

		final String xmlEntries = XmlSerializer.toXml(statistics);

		ExportUtil.writeExportEntry(out, "schedule/statistic.xml", xmlEntries);
	}

	/**
	 * Transfers a dump of the storage area of a schedule entry into the specified
	 * {@link de.galbevo.firstspirit.server.export.io.TgzOutputStream stream}.
	 */
	private void transferScheduleStorage(long entryId, TgzOutputStream out, InputStream  storageData) throws IOException {
		if (storageData != null) {
			try {
				ExportUtil.writeExportEntry(out, "schedule/" + entryId + "_storage.bin", storageData);
			} finally {
				// The storage stream is closed even if writing the entry fails.
				IoUtil.safeClose(storageData);
			}
		}
	}
}
