package de.galbevo.firstspirit.access.schedule;

import de.galbevo.firstspirit.access.export.BackupType;

/**
 * A schedule entry task for creating project backups.
 * You can create various kinds of backups:
 *
 * <ul>
 *     <li> For full backups use {@link BackupType#EXCLUDE_LOGS}.
 *     {@link #getIsBackup()} must be set to true; otherwise a download link is created
 *     to download a snapshot of the current state of the projects database.</li>
 *
 *     <li> Partial backups via {@link BackupType#MINIMAL}
 *     will export only the elements that are not included in the base version.
 *     Please use this type when creating a backup that is afterwards integrated via the project composer.
 *     Partial backups deny the use of {@link #getIsBackup()} true.</li>
 *
 *     <li>A full backup might be violated by adding tag information like
 *     {@link BackupType#EXCLUDE_LOGS_AND_SPLIT} and {@link #getTagName()} should be set.
 *     If {@link #getIsBackup()} is true the tag will additionally added in the global tag store.</li>
 * </ul>
 */
public interface ProjectBackupTask2 extends ScheduleTask {

    /**
     * The backup type decides which of the other flags apply; MINIMAL backups refuse getIsBackup
     * set to true.
     */
    BackupType getBackupType();
    void setBackupType(BackupType type);

    /**
     * Tag name for split backups and the archive name used when getIsBackup is true.
     */
    String getTagName();
    void setTagName(String tagName);

    /** Should the backup also archive the backup file with name {@link #getTagName()}. The default value is false. */
    boolean getIsBackup();
    /**
     * Ignored for MINIMAL backups, which deny it; for EXCLUDE_LOGS, false produces only a download
     * link.
     */
    void setIsBackup(boolean isBackup);

    /** Enables table data backup if set to true. The default value is false. */
    boolean getBackupTableData();
    /**
     * Default is false, so table data is left out unless enabled.
     */
    void setBackupTableData(boolean backup);

    /**
     * Sends a message to the address defined by {@link #getBackupEmail()}.
     * If an error occurred during task execution the message body contains a stack trace.
     * If no error occurred the message body contains "OK".
     *
     * The default value of this property is false.
     */
    boolean getSendBackupMail();
    /**
     * Independent of the on-error flag; when set, a mail is sent on both success and failure.
     */
    void setSendBackupMail(boolean sendBackupMail);

    /**
     * Sends a message to the address defined by {@link #getBackupEmail()} if an error occurred.
     * The message body contains a stack trace of the error that occurred.
     *
     * The default value of this property is false.
     */
    boolean getSendBackupMailOnError();
    /**
     * Mails only on error, with a stack trace in the body.
     */
    void setSendBackupMailOnError(boolean sendBackupMailOnError);

    /**
     * Recipient for both mail flags; nothing is sent unless one of them is true.
     */
    String getBackupEmail();
    void setBackupEmail(String backupEmail);
}
