/*
 * Describes one export or backup file by name, size, part count, type and a key/value info map. It
 * lazily derives export version, project name and export date, preferring map entries and falling
 * back to values taken from the file name or type. Each derived value is computed on first call
 * and cached in its field, so the info map must be non-null before any of those getters runs.
 * Equality and the cached hash both use name, length, backup flag, part count and type, leaving
 * the info map and the derived values out.
 */
package de.galbevo.firstspirit.server.export;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.export.ExportFile;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class ExportFileImpl implements Serializable, ExportFile {

  private static final long serialVersionUID = -4320726014678970354L;

  private static final Class<?> LOGGER = ExportFileImpl.class;

  /**
   * Stamp layout expected in file names. Its 15-character length is also the number of characters
   * cut or extracted in getProjectName, getExportDate and startsWithDate.
   */
  public static final String FILENAME_DATE_PATTERN = "yyyyMMdd_HHmmss"; //$NON-NLS-1$

  /**
   * Layout of the ExportDate value read from the info map.
   */
  public static final String EXPORT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss"; //$NON-NLS-1$

  public static final String READ_ME_FILENAME = "read.me"; //$NON-NLS-1$

  public static final String EXPORT_DATE_KEY = "ExportDate"; //$NON-NLS-1$

  public static final String EXPORT_VERSION_KEY = "ExportVersion"; //$NON-NLS-1$

  public static final String PROJECT_NAME_KEY = "ProjectName"; //$NON-NLS-1$

  public static final String PROJECT_ID_KEY = "ProjectId"; //$NON-NLS-1$

  public static final String SNAPSHOT_KEY = "Snapshot"; //$NON-NLS-1$

  public static final String INCREMENTAL_KEY = "Incremental"; //$NON-NLS-1$

  public static final String DIFFERENTIAL_KEY = "Differential"; //$NON-NLS-1$


  public static final String UNKNOWN_PROJECTNAME = "unknown"; //$NON-NLS-1$


  private final String _name;
  private final long _length;
  private final ExportFile.ExportType _type;
  private final boolean _isBackup;
  private final int _parts;
  private final Map<String, String> _exportInfo;

  private Date _exportDate;
  private String _projectName;
  private String _exportVersion;

  /**
   * -1 marks a hash not yet computed; a real hash of -1 is simply recomputed on each call.
   */
  private int _hash;


  public ExportFileImpl(String name, ExportFile.ExportType type, long length, int parts, boolean isBackup, Map<String, String> exportInfo) {
    _name = name;
    _type = type;
    _length = length;
    _parts = parts;
    _exportInfo = exportInfo;
    _isBackup = isBackup;
    _hash = -1;
  }


  @Override
  public String getName() {
    return _name;
  }


  @Override
  public long getLength() {
    return _length;
  }


  @Override
  public boolean isParted() {
    return _parts > 1;
  }


  @Override
  public int getParts() {
    return _parts;
  }


  @Override
  public ExportFile.ExportType getType() {
    return _type;
  }


  @Override
  public boolean isBackup() {
    return _isBackup;
  }

  @Override
  public String getExportVersion() {
    // lazy initialize version
    if (_exportVersion == null) {
      String version = _exportInfo.get(EXPORT_VERSION_KEY);
      // An absent or empty map entry falls back to a guess from the type. Types not listed in the
      // switch keep the value null and end as "unknown version".
      if (version == null || version.length() == 0) {
        switch (_type) {
          case TGZ:
            version = "4.x"; //$NON-NLS-1$
            break;

          case ZIP:
            version = "3.x"; //$NON-NLS-1$
            break;

          case INCREMENTAL:
            version = "4.x"; //$NON-NLS-1$
            break;
        }
      }

      if (version != null && version.length() > 0) {
        _exportVersion = version;
      } else {
        _exportVersion = "unknown version";
      }
    }

    return _exportVersion;
  }

  @Override
  public String getProjectName() {
    if (_projectName == null) {
      String projectName = _exportInfo.get(PROJECT_NAME_KEY);

      if (projectName == null || projectName.length() == 0) {
        // try from filename
        if (startsWithDate(_name)) {
          projectName = _name.substring(ExportFileImpl.FILENAME_DATE_PATTERN.length());
        } else {
          projectName = _name;
        }

        if (projectName.length() > 0) {
          if (projectName.startsWith("_")) //$NON-NLS-1$
          {
            projectName = projectName.substring(1);
          }
          // Underscores become spaces before the extension is cut, so a name like
          // "My_Project_snap.tar.gz" without a stamp ends as "My Project snap".
          projectName = projectName.replaceAll("_", " "); //$NON-NLS-1$ //$NON-NLS-2$
          projectName = stripExtension(projectName);
        }
      }

      _projectName = projectName;
      // An empty result, such as a file named only by a stamp, is replaced by UNKNOWN_PROJECTNAME.
      if (_projectName == null || _projectName.length() == 0) {
        _projectName = UNKNOWN_PROJECTNAME;
      }
    }

    return _projectName;
  }

  /**
   * Cuts the string at the first occurrence of the extension matching the file type. Other types,
   * a null argument or a missing extension return the string unchanged.
   */
  private String stripExtension(String projectName) {
    int index = -1;
    if (projectName != null) {
      switch (_type) {
        case TGZ:
          index = projectName.indexOf(".tar.gz"); //$NON-NLS-1$
          break;

        case ZIP:
          index = projectName.indexOf(".zip"); //$NON-NLS-1$
          break;

        case INCREMENTAL:
          index = projectName.indexOf(".ibk"); //$NON-NLS-1$
          break;
      }
    }
    if (index > -1) {
      projectName = projectName.substring(0, index);
    }
    return projectName;
  }


  @Override
  public Date getExportDate() {
    if (_exportDate == null) {
      SimpleDateFormat format = new SimpleDateFormat(EXPORT_DATE_PATTERN);
      // Map values use EXPORT_DATE_PATTERN; values taken from the file name switch to
      // FILENAME_DATE_PATTERN below.
      String dateString = _exportInfo.get(EXPORT_DATE_KEY);

      if (dateString == null || dateString.isEmpty()) {

        int endIndex;
        int beginIndex;
        // For suffixed names the stamp is the 15 characters right before the suffix; a
        // 30-character name ending in ".ibk" gives endIndex 26 and beginIndex 11. A suffixed name
        // shorter than stamp plus suffix makes beginIndex negative, so substring throws.
        if (_name.endsWith("_snap.tar.gz")) //$NON-NLS-1$
        {
          endIndex = _name.length() - "_snap.tar.gz".length(); //$NON-NLS-1$
          beginIndex = endIndex - FILENAME_DATE_PATTERN.length();
        } else if (_name.endsWith(".dbk")) //$NON-NLS-1$
        {
          endIndex = _name.length() - ".dbk".length(); //$NON-NLS-1$
          beginIndex = endIndex - FILENAME_DATE_PATTERN.length();
        } else if (_name.endsWith(".ibk")) //$NON-NLS-1$
        {
          endIndex = _name.length() - ".ibk".length(); //$NON-NLS-1$
          beginIndex = endIndex - FILENAME_DATE_PATTERN.length();
        } else {
          // Names without a known suffix are expected to start with the stamp.
          beginIndex = 0;
          endIndex = FILENAME_DATE_PATTERN.length();
        }
        format = new SimpleDateFormat(FILENAME_DATE_PATTERN);

        // try to parse from file name
        if (endIndex < _name.length()) {
          dateString = _name.substring(beginIndex, endIndex);
        }
      }

      if (dateString != null) {
        try {
          // A parse failure, whether from the map or the file name, is only logged, and the date
          // then falls back below.
          _exportDate = format.parse(dateString);
        } catch (ParseException e) {
          // invalid date
          Logging.logWarning("error parsing export date - " + e.getMessage(), LOGGER); //$NON-NLS-1$
        }
      }
      // The fallback is cached too, so parsing is attempted once per instance.
      if (_exportDate == null) {
        _exportDate = UNKNOWN_EXPORT_DATE;
      }
    }

    return _exportDate;
  }

  @Override
  public String toString() {
    // Calls hashCode(), so printing also fills the lazy hash.
    StringBuilder result = new StringBuilder(getClass().getName() + '@' + Integer.toHexString(hashCode()));
    result.append("\n\tname: ").append(_name); //$NON-NLS-1$
    result.append("\n\ttype: ").append(_type); //$NON-NLS-1$
    result.append("\n\tlength: ").append(_length); //$NON-NLS-1$
    result.append("\n\tparts: ").append(_parts); //$NON-NLS-1$
    result.append("\n\tisBackup: ").append(_isBackup); //$NON-NLS-1$
    return result.toString();
  }

  @Override
  public int hashCode() {
    if (_hash == -1) {
      // lazy hash generation
      _hash = new HashCodeBuilder().append(_name).append(_length).append(_isBackup).append(_parts).append(_type).toHashCode();
    }
    return _hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof ExportFileImpl) {
      ExportFileImpl file = (ExportFileImpl) obj;
      // Compares exactly the fields that feed hashCode, so equal objects get equal hashes.
      return _name.equals(file.getName()) && _length == file.getLength() && _isBackup == file.isBackup() && _parts == file.getParts()
          && _type.equals(file.getType());
    } else {
      return false;
    }
  }

  /**
   * Determines if the filename starts with a date like in ExportFileImpl.FILENAME_DATE_PATTERN.
   *
   * @param name The name of the file.
   * @return the name starts with a date.
   */
  private static boolean startsWithDate(String name) {
    if (name == null || name.length() < ExportFileImpl.FILENAME_DATE_PATTERN.length()) {
      return false;
    }
    // A letter in the pattern requires a digit at that position, and any other character (here the
    // underscore) must match exactly. Eight digits, "_", six digits passes, while "abc" already
    // fails the length check.
    for (int i = 0; i < ExportFileImpl.FILENAME_DATE_PATTERN.length(); i++) {
      if (Character.isLetter(ExportFileImpl.FILENAME_DATE_PATTERN.charAt(i))) {
        if (!Character.isDigit(name.charAt(i))) {
          return false;
        }
      } else if (ExportFileImpl.FILENAME_DATE_PATTERN.charAt(i) != name.charAt(i)) {
        return false;
      }
    }

    return true;
  }

}
