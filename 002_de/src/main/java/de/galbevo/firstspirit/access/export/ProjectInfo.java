package de.galbevo.firstspirit.access.export;

import de.galbevo.firstspirit.server.scheduler.ScheduleTaskTemplateDTO;

import java.util.List;
import java.util.Properties;

/**
 * ProjectInfo liefert Informationen über das zu importierende Projekt
 *
 */
public interface ProjectInfo {
	/**
	 * Verwendete Layer der Projektquelle
	 *
	 * @return Properties-Liste der Layer
	 */
	List<Properties> getUsedLayers();

	/**
	 * Liste der für das Projekt ausgewählten Module.
	 *
	 * @return Liste der Module, welche im Projekt verwendet werden.
	 */
	List<String> getUsedModuleComponents();

	/**
	 * Liefert die FirstSpirit-Major-Version für die das Projekt erstellt wurde.
	 *
	 * @return FirstSpirit-Major-Version für die das Projekt erstellt wurde.
	 */
	String getMajorVersion();

	/**
	 * Liefert die FirstSpirit-Minor-Version für die das Projekt erstellt wurde.
	 *
	 * @return FirstSpirit-Minor-Version für die das Projekt erstellt wurde.
	 */
	String getMinorVersion();

	/**
	 * Liefert die FirstSpirit-Build-Version für die das Projekt erstellt wurde.
	 *
	 * @return FirstSpirit-Build-Version für die das Projekt erstellt wurde.
	 */
	String getBuildVersion();

	/**
	 * Liefert, ob es sich um einen Snapshot handelt.
	 *
	 * @return true, falls es sich um einen Snapshot handelt.
	 */
	boolean isSnapshot();

	/**
	 * Verwendete ServerScheduler Templates der Projektquelle
	 *
	 * @return Liste von ScheduleTaskTemplates
	 */
	List<ScheduleTaskTemplateDTO> getServerScheduleTaskTemplates();

	/**
	 * Liste der von einer Importdatei abhängigen Backups
	 *
	 * @return Liste der von der Importdatei abhängigen Backups.
	 */
	List<String> getDependentBackups();

}
