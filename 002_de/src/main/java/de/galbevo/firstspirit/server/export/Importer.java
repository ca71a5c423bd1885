package de.galbevo.firstspirit.server.export;

import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;

import java.util.Map;

/**
 * Repräsentiert ein Objekt, das einen XML-Dump handhaben und importieren kann.
 */
public interface Importer {

    /** Der Name des Entry-Tags. */
    public static final String IMPORT_TAG_NAME = "Import";

    /**
     * Leitet die Nachricht an den Importer durch.
     *
     * @param message Gibt an, was momentan passiert.
     * @param writeStatusToLog If true, the message is added to the log file.
     */
    public void setStatus(final String message, final boolean writeStatusToLog);

    /**
     * Receives information about the current progress of a task.
     * @param progress the progress
     */
    public void setOperationProgress(float progress);


    /**
     * Leitet die Nachricht an den Importer durch.
     *
     * @param message Gibt an, was momentan passiert.
     */
    public void log(final String message);

    /**
     * Leitet die Nachricht an den Importer durch.
     *
     * @param message Gibt an, was momentan passiert.
     */
    public void log(final String message, final boolean error);

    /**
     * Leitet die Nachricht an den Importer durch.
     *
     * @param message Gibt an, was momentan passiert.
     */
    public void log(final String message, final Throwable exception, final boolean error);

    /**
     * Returns the current project information.
     *
     * @return the project information
     */
    public ProjectDTO getProject();

    /** Der ManagerHost, auf den alle Manager zugreifen. */
    public ManagerHost getManagerHost();

    /** Gibt an, ob neue IDs erzeugt werden sollen. */
    public boolean getCreateNewIds();

    /**
     * Gibt an, ob ein Projekt wiederhergestellt wird.
     */
    boolean getRestoreProject();

    /** Setzt das zu importierende Projekt. */
    public void setProject(ProjectDTO targetProject);
    
    /**
     * Gibt das Layer-Mapping zurück, das für den aktuellen Import gilt.
     *
     * @return the layer mapping.
     */
    Map<String, String> getLayerMapping();

    /**
     * Gibt das Mapping von Layer-IDs zurück.
     *
     * @return das Mapping von Layer-IDs.
     */
    public Map<Long, String> getLayerIDMapping();

    /**
     * Returns the mapping between exported and imported schedule task templates.
     *
     * @return a map containing old IDs as keys and imported IDs as values
     */
    Map<Long, Long> getScheduleTaskTemplateMapping();

    /**
     * The current status of the 'activate existing deployments' option.
     *
     * @return true if the option is active
     */
    boolean getActivateDeployments();

    /**
     * @return true in case of a snapshot request
     */
    boolean isSnapshot();

    /**
     * @return true in case of a backup request
     */
    boolean isBackup();

    /**
     * @return true in case of a restore project backup request
     */
    boolean isBackupRestore();
}
