package de.galbevo.firstspirit.server.export;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.export.ExportFile;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * An export file of a project.
 *
 */
public class ExportFileImpl implements Serializable, ExportFile {

	private static final long serialVersionUID = -4320726014678970354L;

	private static final Class<?> LOGGER = ExportFileImpl.class;
	public static final String FILENAME_DATE_PATTERN = "yyyyMMdd_HHmmss";
	public static final String EXPORT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	public static final String READ_ME_FILENAME = "read.me";

	/**
	 * Key to specify an export date in the meta information map
	 */
	public static final String EXPORT_DATE_KEY = "ExportDate";

	/**
	 * Key to specify an export version in the meta information map
	 */
	public static final String EXPORT_VERSION_KEY = "ExportVersion";

	/**
	 * Key to specify a project name in the meta information map
	 */
	public static final String PROJECT_NAME_KEY = "ProjectName";

	/**
	 * Key to specify a project id in the meta information map
	 */
	public static final String PROJECT_ID_KEY = "ProjectId";

	/**
	 * Key to specify a tar.gz snapshot backup in the meta information map
	 */
	public static final String SNAPSHOT_KEY = "Snapshot";

	/**
	 * Key to specify an incremental backup in the meta information map
	 */
	public static final String INCREMENTAL_KEY = "Incremental";

	/**
	 * Key to specify a differential backup in the meta information map
	 */
	public static final String DIFFERENTIAL_KEY = "Differential";

	public static final String UNKNOWN_PROJECTNAME = "unknown";

	private final String _name;
	private final long _length;
	private final int _parts;
	private final ExportType _type;
	private final boolean _isBackup;
	private final Map<String, String> _exportInfo;

	private Date _exportDate;
	private String _projectName;
	private String _exportVersion;
	private int _hash;

	/**
	 * Creates a new export file instance.
	 * @param name The name of the export file
	 * @param type The export type of the file
	 * @param length The length of the export file in bytes
	 * @param parts The number of parts
	 * @param isBackup isBackup flag
	 * @param exportInfo meta information about the export
	 */
	public ExportFileImpl(final String name,
			              final ExportType type,
			              final long length,
			              final int parts,
			              final boolean isBackup,
			              final Map<String, String> exportInfo) {
		_name = name;
		_type = type;
		_length = length;
		_parts = parts;
		_exportInfo = exportInfo;
		_isBackup = isBackup;
		_hash = -1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return _name;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getLength() {
		return _length;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isParted() {
		return _parts > 1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getParts() {
		return _parts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ExportType getType() {
		return _type;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isBackup() {
		return _isBackup;
	}

	/**
	 * The result is computed once and cached. Without a stored version, TGZ and INCREMENTAL map to
	 * "4.x" and ZIP to "3.x", and any other type gets "unknown version".
	 */
	public String getExportVersion() {
		if(_exportVersion == null) {
			String version = _exportInfo.get(EXPORT_VERSION_KEY);
			// determine export version
			if(version == null || version.length() == 0) {
				switch (_type) {
					case TGZ:
						version = "4.x";
						break;
					case ZIP:
						version = "3.x";
						break;
					case INCREMENTAL:
						version = "4.x";
						break;
					default:
						break;
				}
			}

			if(version != null && version.length() > 0) {
				_exportVersion = version;
			} else {
				_exportVersion = "unknown version";
			}
		}

		return _exportVersion;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getProjectName() {
		// The result is cached. A fallback name derived from the file name has underscores turned
		// into spaces and its extension removed. For example "20200101_120000_My_Project.zip"
		// becomes "My Project".
		if(_projectName == null) {
			String projectName = _exportInfo.get(PROJECT_NAME_KEY);
			if(projectName == null || projectName.length() == 0) {
				// determine project name from old export format ("YYYYMMDD_HHMMSS ProjectName...")
				// or by determine pure projectname ("ProjectName.ext")

				// check if it starts with date
				if(startsWithDate(_name)) {
					// cut first characters
					projectName = _name.substring(FILENAME_DATE_PATTERN.length());
				} else {
					projectName = _name;
				}

				if(projectName.length() > 0) {
					if(projectName.startsWith("_")) {
						projectName = projectName.substring(1);
					}
					projectName = projectName.replaceAll("_", " ");

					projectName = stripExtension(projectName);
				}
			}
			_projectName = projectName;

			// be sure not to have empty names
			if(_projectName == null || _projectName.length() == 0) {
				_projectName = UNKNOWN_PROJECTNAME;
			}
		}

		return _projectName;
	}

	/**
	 * Cuts the name at the first occurrence of the extension that matches the export type, so any
	 * text after that extension is also removed.
	 */
	private String stripExtension(String projectName) {
		// cut extension off
		int index = -1;
		if (projectName != null){
			switch(_type) {
				case TGZ:
					index = projectName.indexOf(".tar.gz");
					break;
				case ZIP:
					index = projectName.indexOf(".zip");
					break;
				case INCREMENTAL:
					index = projectName.indexOf(".ibk");
					break;
				default:
					break;
			}
		}
		if(index > -1) {
			projectName = projectName.substring(0, index);
		}
		return projectName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date getExportDate() {
		// Falls back to a date read from the file name when the meta information has none. The
		// date sits before "_snap.tar.gz", ".dbk" or ".ibk", or otherwise at the start of the
		// name. If parsing fails, the unknown-date value is cached instead.
		if(_exportDate == null) {
			SimpleDateFormat format = new SimpleDateFormat(EXPORT_DATE_PATTERN);
			String dateString = _exportInfo.get(EXPORT_DATE_KEY);
			if(dateString == null || dateString.isEmpty()) {
				// determine export date by old file names
				int endIndex;
				int beginIndex; // negative beginIndex means the backup does not have a file date
				if(_name.endsWith("_snap.tar.gz")) {
					endIndex = _name.length() - "_snap.tar.gz".length();
					beginIndex = endIndex - FILENAME_DATE_PATTERN.length();
				} else if(_name.endsWith(".dbk")) {
					endIndex = _name.length() - ".dbk".length();
					beginIndex = endIndex - FILENAME_DATE_PATTERN.length();
				} else if(_name.endsWith(".ibk")) {
					endIndex = _name.length() - ".ibk".length();
					beginIndex = endIndex - FILENAME_DATE_PATTERN.length();
				} else {
					// get part from the file name that looks like a date
					beginIndex = 0;
					endIndex = FILENAME_DATE_PATTERN.length();
				}

				format = new SimpleDateFormat(FILENAME_DATE_PATTERN);

				// The check endIndex < length also rejects a name that is exactly the bare date,
				// so such a name falls back to the unknown date.
				if (beginIndex >= 0 && endIndex < _name.length()){
					dateString = _name.substring(beginIndex, endIndex);
				}
			}

			if(dateString != null) {
				try {
					_exportDate = format.parse(dateString);
				} catch(ParseException e) {
					Logging.logWarning("error parsing export date - "
							+ e.getMessage(), LOGGER);
				}
			}

			if(_exportDate == null) {
				_exportDate = UNKNOWN_EXPORT_DATE;
			}
		}
		return _exportDate;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(getClass().getName() + '@'
				+ Integer.toHexString(hashCode()));

		result.append("\n\tname: " + _name);
		result.append("\n\ttype: " + _type);
		result.append("\n\tlength: " + _length);
		result.append("\n\tparts: " + _parts);
		result.append("\n\tisBackup: " + _isBackup);

		return result.toString();
	}

	@Override
	public int hashCode() {
		// The value -1 means "not computed yet". A real hash of -1 is simply recomputed on each
		// call, and the result stays the same.
		if(_hash == -1) {
			HashCodeBuilder builder = new HashCodeBuilder();
			builder.append(_name).append(_length).append(_isBackup).append(_parts).append(_type);
			_hash = builder.toHashCode();
		}
		return _hash;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ExportFileImpl) {
			ExportFileImpl file = (ExportFileImpl) obj;
			return _name.equals(file.getName()) && _length == file.getLength() && _isBackup == file.isBackup()
					&& _parts == file.getParts() && _type.equals(file.getType());
		}
		return false;
	}

	/**
	 * Checks that every letter position in the pattern holds a digit and every other position
	 * holds the same character. For example "20200101_120000x" matches, while "2020-0101..." does
	 * not.
	 */
	private static boolean startsWithDate(String name) {
		if(name != null && name.length() >= FILENAME_DATE_PATTERN.length()) {
			for (int i = 0; i < FILENAME_DATE_PATTERN.length(); i++) {
				if (Character.isLetter(FILENAME_DATE_PATTERN.charAt(i))) {
					if (!Character.isDigit(name.charAt(i))) {
						return false;
					}
				} else if (FILENAME_DATE_PATTERN.charAt(i) != name.charAt(i)) {
					return false;
				}
			}
			return true;
		}

		return false;
	}
}
