package de.galbevo.firstspirit.server.export;

import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.access.export.ExportFile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Information about a backup file.
 */
public class BackupFileInfo implements Comparable<BackupFileInfo>
{

  /**
   * The original backup file.
   */
  private final ExportFile _exportFile;

  /**
   * The id of the project the backup file contains.
   */
  private long _projectId;

  /**
   * The name of the project the backup file contains.
   */
  private String _projectName;

  /**
   * The date the backup file was created.
   */
  private Date _backupDate;

  /**
   * The type of backup this file represents.
   */
  private BackupType _backupType;

  /**
   * Creates a new BackupFileInfo from a {@link ExportFile}
   * object that represents a backup file.
   *
   * @param exportFile the backup file that was found
   */
  public BackupFileInfo(final ExportFile exportFile)
  {
    _exportFile = exportFile;

    // parse the supplied filename for the required information
    final String name = _exportFile.getName();
    // A new format is made for each call because SimpleDateFormat is not thread-safe.
    final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
    final StringTokenizer st = new StringTokenizer(name, "_");

    // initialize the fields
    _projectId = -1;
    _projectName = null;
    _backupDate = null;
    _backupType = null;

    // first determine the type of backup
    if (name.endsWith("_snap.tar.gz"))
    {
      _backupType = BackupType.SNAPSHOT;
    }
    else if (name.endsWith(".ibk"))
    {
      _backupType = BackupType.INCREMENTAL;
    }
    else if (name.endsWith(".dbk"))
    {
      _backupType = BackupType.DIFFERENTIAL;
    }

    // next parse the name tokens and get the necessary information
    final int tokenCount = st.countTokens();
    // For example, "0_My_Proj_20100601_080000.ibk" gives five tokens: id, two name tokens, date,
    // and time with suffix.
    if (tokenCount >= 4)
    {
      // first token is the project id
      try
      {
        // A non-numeric first token leaves the id at -1 but is still consumed.
        _projectId = Long.parseLong(st.nextToken());
      }
      catch (final NumberFormatException e)
      {
      }

      // concat the project name tokens (since the project name
      // can contain underscores itself)
      final int nameTokens;
      if (BackupType.SNAPSHOT == _backupType)
      {
        // A snapshot has one extra token ("snap.tar.gz"), so one fewer token belongs to the name.
        nameTokens = tokenCount - 4;
      }
      else
      {
        // An unknown suffix is counted like .ibk and .dbk, and its type stays null.
        nameTokens = tokenCount - 3;
      }

      final StringBuilder sb = new StringBuilder();
      for (int i = 0; i < nameTokens; i++)
      {
        if (sb.length() > 0)
        {
          sb.append('_');
        }
        sb.append(st.nextToken());
      }
      _projectName = sb.toString();

      // finally, parse the next two tokens as
      // backup date
      try
      {
        // The time token still carries its suffix, such as "080000.ibk". parse reads only the
        // leading digits, so the suffix is ignored and the date is still found.
        _backupDate = format.parse(st.nextToken() + '_' + st.nextToken());
      }
      catch (final ParseException e)
      {
      }
    }
  }

  /**
   * Returns the {@link ExportFile} which this information wraps.
   *
   * @return the export file
   */
  public ExportFile getExportFile()
  {
    return _exportFile;
  }

  /**
   * Returns the id of the project which the backup file contains.
   *
   * @return the project id
   */
  public long getProjectId()
  {
    return _projectId;
  }

  /**
   * Returns the name of the project which the backup file contains.
   *
   * @return the project name
   */
  public String getProjectName()
  {
    return _projectName;
  }

  /**
   * Returns the date when the backup file was created.
   *
   * @return the backup's date
   */
  public Date getBackupDate()
  {
    return _backupDate;
  }

  /**
   * Returns the type of backup of the backup file.
   *
   * @return the backup type
   */
  public BackupType getBackupType()
  {
    return _backupType;
  }

  @Override
  public int hashCode()
  {
    // Combines the two halves of the long id; files with no date hash by project alone.
    int hash = (int) (_projectId ^ (_projectId >>> 32));
    if (_backupDate != null)
    {
      hash = hash ^ _backupDate.hashCode();
    }
    return hash;
  }

  @Override
  public boolean equals(final Object obj)
  {
    // Equality goes by the wrapped file, while compareTo goes by project and date, so
    // equal-ranking infos may be different files.
    return obj instanceof BackupFileInfo && this.getExportFile().equals(((BackupFileInfo) obj)
            .getExportFile());
  }

  @Override
  public int compareTo(final BackupFileInfo bi)
  {
    if (_projectId != bi.getProjectId())
    {
      // Orders by project first, which keeps each project's files together.
      return _projectId > bi.getProjectId() ? 1 : -1;
    }

    // Both dates null, or the very same Date object, counts as equal here. Two distinct Date
    // objects fall through to compareTo.
    if (_backupDate == bi.getBackupDate())
    {
      return 0;
    }

    if (_backupDate == null && bi.getBackupDate() != null)
    {
      return -1;
    }

    if (_backupDate != null && bi.getBackupDate() == null)
    {
      return 1;
    }

    return _backupDate.compareTo(bi.getBackupDate());
  }
}
