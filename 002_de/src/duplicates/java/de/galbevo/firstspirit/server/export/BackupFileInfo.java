/*
 * Derives project id, project name, backup date and backup type from an export file's name. The
 * name is split on underscores and the type is read from its suffix. Instances sort by project id
 * and then by backup date, so a sorted collection groups backups per project in time order, with
 * undated ones first. Equality rests only on the wrapped export file.
 */
package de.galbevo.firstspirit.server.export;

import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.access.export.ExportFile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class BackupFileInfo implements Comparable<BackupFileInfo> {


  private final ExportFile _exportFile;

  private long _projectId;

  private String _projectName;

  private Date _backupDate;

  private BackupType _backupType;


  public BackupFileInfo(ExportFile exportFile) {
    _exportFile = exportFile;

    String name = _exportFile.getName();
    // Stamp layout is eight date digits and six time digits joined by an underscore. The tokenizer
    // splits the stamp into two tokens, which are rejoined before parsing.
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
    StringTokenizer st = new StringTokenizer(name, "_");
    _projectId = -1;
    _projectName = null;
    _backupDate = null;
    _backupType = null;

    // A name ending in none of the three suffixes leaves the type null, and the name is then split
    // like a non-snapshot name.
    if (name.endsWith("_snap.tar.gz")) {
      _backupType = BackupType.SNAPSHOT;
    } else if (name.endsWith(".ibk")) {
      _backupType = BackupType.INCREMENTAL;
    } else if (name.endsWith(".dbk")) {
      _backupType = BackupType.DIFFERENTIAL;
    }
    int tokenCount = st.countTokens();
    // Fewer than four tokens leaves the id at -1 and the name and date null.
    if (tokenCount >= 4) {
      // parse other tokens
      try {
        // The first token is always consumed here, so a non-numeric first token is still dropped
        // from the name while the id stays -1.
        _projectId = Long.parseLong(st.nextToken());
      } catch (NumberFormatException e) {
        // no project id
      }

      int nameTokens;
      if (BackupType.SNAPSHOT == _backupType) {
        // The trailing tokens are date, time and, for snapshots, an extra "snap.tar.gz" token. For
        // example, "7_my_proj_D_T_snap.tar.gz" has six tokens, giving 6-4 = 2 name tokens
        // "my_proj", while "7_my_proj_D_T.ibk" has five, giving 5-3 = 2.
        nameTokens = tokenCount - 4;
      } else {
        nameTokens = tokenCount - 3;
      }
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < nameTokens; i++) {
        if (sb.length() > 0) {
          sb.append('_');
        }
        sb.append(st.nextToken());
      }
      _projectName = sb.toString();

      try {
        // SimpleDateFormat.parse stops after the pattern, so a suffix such as ".ibk" still
        // attached to the time token is ignored; an unparseable stamp leaves the date null.
        _backupDate = format.parse(st.nextToken() + '_' + st.nextToken());
      } catch (ParseException e) {
        // invalid date
      }
    }
  }

  public ExportFile getExportFile() {
    return _exportFile;
  }

  public long getProjectId() {
    return _projectId;
  }

  public String getProjectName() {
    return _projectName;
  }

  public Date getBackupDate() {
    return _backupDate;
  }

  public BackupType getBackupType() {
    return _backupType;
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit id into an int, then mixes in the date when one is present.
    int hash = (int) (_projectId ^ (_projectId >>> 32));
    if (_backupDate != null)
      hash ^= _backupDate.hashCode();
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof BackupFileInfo && getExportFile().equals(((BackupFileInfo) obj).getExportFile());
  }

  @Override
  public int compareTo(BackupFileInfo bi) {
    if (_projectId != bi.getProjectId())
      return _projectId > bi.getProjectId() ? 1 : -1;

    // The same reference, including both null, counts as equal; distinct Date objects with the
    // same time fall through to the final compareTo and also give 0.
    if (_backupDate == bi.getBackupDate())
      return 0;

    // null prevention
    if (_backupDate == null && bi.getBackupDate() != null)
      return -1;

    if (_backupDate != null && bi.getBackupDate() == null)
      return 1;

    return _backupDate.compareTo(bi.getBackupDate());
  }

}
