package de.galbevo.firstspirit.access.export;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Diese Klasse enthält die Information, welche zum Importieren eines Projektes
 * benötigt werden.
 *
 */
public class ImportParameters implements Serializable {

	private static final long serialVersionUID = 4525606648290123242L;

	private final ExportFile _exportFile;
	private final ProjectInfo _projectInfo;
	private final String _projectName;
	private final String _projectDescription;
	/**
	 * The maps are kept by reference, not copied. Later changes by the caller show through the
	 * getters.
	 */
	private final Map<String, String> _layerMapping;
	private final Map<Long, String> _layerIDMapping;
	private final Map<Long, Long> _templateMapping;

	private boolean _createNewIds;
	private boolean _activateDeployments;
	private boolean _activateProject;
	private long _restoreProjectId;
	private boolean _backupRestore;

	/**
	 * Erzeugt einen Datencontainer für die Importe mit einem leeren LayerID-Mapping.
	 *
	 * @param exportFile
	 *            Exportdatei-Instanz
	 * @param projectInfo
	 *            Information über das zu importierende Projekt.
	 * @param projectName
	 *            Zielprojektname
	 * @param projectDescription
	 *            Projektbeschreibung
	 * @param layerMapping
	 *            Layer-Mapping
	 * @param scheduleTaskTemplateMapping
	 *            Mapping der Schedule-Task-Templates
	 */
	public ImportParameters(final ExportFile exportFile, final ProjectInfo projectInfo, final String projectName, final String projectDescription,
		final Map<String, String> layerMapping, final Map<Long, Long> scheduleTaskTemplateMapping) {
		this._exportFile = exportFile;
		this._projectInfo = projectInfo;
		this._projectName = projectName;
		this._projectDescription = projectDescription;
		this._layerMapping = layerMapping;
		// Each instance gets its own empty, mutable HashMap, so this constructor never leaves the
		// layer-ID mapping null.
		this._layerIDMapping = new HashMap<Long, String>();
		this._templateMapping = scheduleTaskTemplateMapping;

		// Defaults are new IDs, deployments and project activated, no project to restore (-1) and
		// no backup restore. The second constructor sets the same values, so keep both in step.
		this._createNewIds = true;
		this._activateDeployments = true;
		this._activateProject = true;
		this._restoreProjectId = -1;
		this._backupRestore = false;
	}

	/**
	 * Erzeugt einen Datencontainer für die Importe mit dem angegebenen LayerID-Mapping.
	 *
	 * @param exportFile
	 *            Exportdatei-Instanz
	 * @param projectInfo
	 *            Information über das zu importierende Projekt.
	 * @param projectName
	 *            Zielprojektname
	 * @param projectDescription
	 *            Projektbeschreibung
	 * @param layerMapping
	 *            Layer-Mapping
	 * @param scheduleTaskTemplateMapping
	 *            Mapping der Schedule-Task-Templates
	 * @param layerIDMapping
	 *            LayerID-zu-Layername Mapping
	 */
	public ImportParameters(final ExportFile exportFile, final ProjectInfo projectInfo, final String projectName, final String projectDescription,
		final Map<String, String> layerMapping, final Map<Long, Long> scheduleTaskTemplateMapping, final Map<Long, String> layerIDMapping) {
		this._exportFile = exportFile;
		this._projectInfo = projectInfo;
		this._projectName = projectName;
		this._projectDescription = projectDescription;
		this._layerMapping = layerMapping;
		// Stored exactly as passed. A null argument makes getLayerIDMapping return null, which the
		// other constructor never does.
		this._layerIDMapping = layerIDMapping;
		this._templateMapping = scheduleTaskTemplateMapping;

		this._createNewIds = true;
		this._activateDeployments = true;
		this._activateProject = true;
		this._restoreProjectId = -1;
		this._backupRestore = false;
	}

	/**
	 * Liefert die ExportFile-Instanz.
	 *
	 * @return ExportFile-Instanz
	 */
	public ExportFile getExportFile() {
		return this._exportFile;
	}

	/**
	 * Liefert die ProjectInfo-Instanz.
	 *
	 * @return ProjectInfo-Instanz
	 */
	public ProjectInfo getProjectInfo() {
		return this._projectInfo;
	}

	/**
	 * Liefert den Zielprojektnamen.
	 *
	 * @return Zielprojektname
	 */
	public String getProjectName() {
		return this._projectName;
	}

	/**
	 * Liefert die Projektbeschreibung.
	 *
	 * @return Projektbeschreibung
	 */
	public String getProjectDescription() {
		return this._projectDescription;
	}

	/**
	 * Liefert das Layer-Mapping.
	 *
	 * @return Layer-Mapping
	 */
	public Map<String, String> getLayerMapping() {
		return this._layerMapping;
	}

	/**
	 * Liefert die Layer-ID-Mapping.
	 *
	 * @return Layer-ID-Mapping
	 */
	public Map<Long, String> getLayerIDMapping() {
		return this._layerIDMapping;
	}

	/**
	 * Liefert ein Flag, welches angibt, ob beim Importieren neue IDs vergeben werden.
	 *
	 * @return Flag, true standardmäßig.
	 */
	public boolean getCreateNewIds() {
		return this._createNewIds;
	}

	/**
	 * Setzt ein Flag, welches angibt, ob beim Importieren neue IDs vergeben werden.
	 *
	 * @param createNewIds Flag
	 */
	public void setCreateNewIds(final boolean createNewIds) {
		// A later setRestoreProjectId with an id other than -1 sets this flag back to false. Call
		// order between the two setters decides the result.
		this._createNewIds = createNewIds;
	}

	/**
	 * Liefert ein Flag, welches angibt, ob nach dem Importieren assoziierte Deployment
	 * Regeln aktiviert werden sollen.
	 *
	 * @return Flag
	 */
	public boolean getActivateDeployments() {
		return this._activateDeployments;
	}

	/**
	 * Setzt ein Flag, welches angibt, ob nach dem Importieren assoziierte Deployment
	 * Regeln aktiviert werden sollen.
	 *
	 * @param activateDeployments Flag
	 */
	public void setActivateDeployments(final boolean activateDeployments) {
		this._activateDeployments = activateDeployments;
	}

	/**
	 * Liefert das Schedule-Task-Template-Mapping.
	 *
	 * @return Schedule-Task-Template-Mapping
	 */
	public Map<Long, Long> getScheduleTaskTemplateMapping() {
		return this._templateMapping;
	}

	/**
	 * Liefert ein Flag, welches angibt, ob das importierte Projekt aktiviert werden soll.
	 *
	 * @return Flag, true standardmäßig.
	 */
	public boolean getActivateProject() {
		return this._activateProject;
	}

	/**
	 * Setzt ein Flag, welches angibt, ob das importierte Projekt aktiviert werden soll.
	 *
	 * @param activateProject Flag
	 */
	public void setActivateProject(final boolean activateProject) {
		this._activateProject = activateProject;
	}

	/**
	 * Liefert die Projekt-ID des Projektes, welches wiederhergestellt werden soll. (-1 für
	 * keines)
	 *
	 * @return Projekt-ID des wiederherzustellenden Projektes; -1 für keines
	 */
	public long getRestoreProjectId() {
		return this._restoreProjectId;
	}

	/**
	 * Setzt die Projekt-ID des Projektes, welches wiederhergestellt werden soll. Bei einer
	 * ID ungleich -1 werden keine neuen IDs vergeben.
	 *
	 * @param restoreProjectId Projekt-ID des wiederherzustellenden Projektes; -1 für keines
	 */
	public void setRestoreProjectId(final long restoreProjectId) {
		this._restoreProjectId = restoreProjectId;
		// Any id other than -1 switches ID creation off. Passing -1 leaves createNewIds as it is
		// and does not turn it back on.
		if (restoreProjectId != -1) {
			this._createNewIds = false;
		}
	}

	/**
	 * Liefert ein Flag, welches angibt, ob der Import ein Projekt wiederherstellt.
	 *
	 * @return Flag, false standardmäßig.
	 */
	public boolean getBackupRestore() {
		return this._backupRestore;
	}

	/**
	 * Setzt ein Flag, welches angibt, ob der Import ein Projekt wiederherstellt.
	 * (Restore)
	 *
	 * @param backupRestore Flag
	 */
	public void setBackupRestore(final boolean backupRestore) {
		this._backupRestore = backupRestore;
	}

	@Override
	public String toString() {
		// Starts with the class name and the hex identity-style hash, then lists one field per
		// tab-indented line.
		final StringBuilder result = new StringBuilder(getClass().getName() + "@" + Integer.toHexString(hashCode()));
		result.append("\n\texportFile: ").append(this._exportFile);
		result.append("\n\tprojectName: ").append(this._projectName);
		result.append("\n\tprojectDescription: ").append(this._projectDescription);
		result.append("\n\tlayerMapping: ").append(this._layerMapping);
		result.append("\n\tcreateNewIds: ").append(this._createNewIds);
		result.append("\n\tactivateDeployments: ").append(this._activateDeployments);
		result.append("\n\tactivateProject: ").append(this._activateProject);
		result.append("\n\trestoreProjectId: ").append(this._restoreProjectId);
		result.append("\n\tscheduleTaskTemplateMapping: ").append(this._templateMapping);
		result.append("\n\tbackupRestore: ").append(this._backupRestore);
		return result.toString();
	}
}
