/*
 * Builds a serializable snapshot of an analysed Feature: its parameters, global and per-entry
 * errors, source server and project details, layer mappings and FeatureEntryInfo records. The
 * constructor reads everything from the Feature once, and the getters return the stored maps and
 * lists themselves, so callers share them. Entries and entities are kept in separate maps keyed by
 * id. Each map also holds records for the folders on their paths, while the id lists hold only the
 * entries and entities themselves. Error and warning counts are recomputed on every call by
 * scanning the global and per-entry errors.
 */
package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.firstspirit.access.feature.FeatureParameters;
import de.galbevo.firstspirit.agency.ServerInformationAgent;
import de.galbevo.firstspirit.common.VersionInfoImpl;
import de.galbevo.firstspirit.feature.FeatureAnalyseResult;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation class of a FeatureAnalyseResult.
 */
public class FeatureAnalyseResultImpl implements Serializable, FeatureAnalyseResult {

  private static final long serialVersionUID = 2L;

  private final FeatureParameters _featureParameters;
  private final List<FeatureError> _globalErrors;
  private final Map<Long, List<FeatureError>> _entryErrors;
  private final String _sourceServerName;
  private final String _sourceServerVersion;
  private final String _sourceProjectName;
  private final Date _revisionTime;
  private final List<String> _unmappedLayers;
  private final Map<String, String> _mappedLayers;
  private final Map<Long, FeatureEntryInfo> _featureEntries;
  private final Map<Long, FeatureEntryInfo> _featureEntities;
  private final List<Long> _featureEntryIds;
  private final List<Long> _featureEntityIds;
  private int _featureEntityCount;
  private Map<String, Integer> _schemaUid2EntityCount;

	/**
	 * Parameters are read first, so an IOException from parsing the feature's custom "feature.xml"
	 * entry stops construction before any other field is filled.
	 */
	public FeatureAnalyseResultImpl(Feature feature, Map<String, String> mappedLayers, List<String> unmappedLayers) throws IOException {
    _featureParameters = feature.toFeatureParameters();
    _globalErrors = feature.getErrors();
    // Entries and entities share this one map keyed by id, so an entity with the same id as an
    // entry would replace that entry's error list.
    _entryErrors = new HashMap();
    List<FeatureEntry> entries = feature.getEntries();
    for (FeatureEntry entry : entries) {
      _entryErrors.put(entry.getId(), entry.getErrors());
    }
    List<FeatureEntry> entities = feature.getEntityEntries();
    for (FeatureEntry entity : entities) {
      _entryErrors.put(entity.getId(), entity.getErrors());
    }
    _sourceServerName = feature.getServerName();
    _sourceServerVersion = feature.getServerVersion();
    _sourceProjectName = feature.getProjectName();
    _revisionTime = feature.getRevisionTime();
    _mappedLayers = mappedLayers;
    _unmappedLayers = unmappedLayers;
    _featureEntries = new HashMap();
    _featureEntities = new HashMap();
    _featureEntryIds = new ArrayList();
    _featureEntityIds = new ArrayList();
		FeatureEntryInfo featureEntryInfo;
		// Each entry is stored before its folders, and addFolderEntries only adds ids that are
		// absent, so an entry is never replaced by a folder record; a later entry whose id matches
		// an earlier folder does replace that folder record.
		for (FeatureEntry entry : feature.getEntries()) {
			featureEntryInfo = new FeatureEntryInfo(entry);
      _featureEntries.put(featureEntryInfo.getId(), featureEntryInfo);
      _featureEntryIds.add(featureEntryInfo.getId());
			// Add possible folders
			addFolderEntries(_featureEntries, entry.getFolderPath());
		}

    _schemaUid2EntityCount = new HashMap<String, Integer>();
    for (FeatureEntry entry : feature.getEntityEntries()) {
      featureEntryInfo = new FeatureEntryInfo(entry);
			_featureEntities.put(featureEntryInfo.getId(), featureEntryInfo);
      _featureEntityIds.add(featureEntryInfo.getId());

      // Counts entity records per uid; for example, three entity entries whose info uid is
      // "products" leave products mapped to 3.
      Integer count = _schemaUid2EntityCount.get(featureEntryInfo.getUid());
      if (count != null) {
        _schemaUid2EntityCount.put(featureEntryInfo.getUid(), ++count);
      } else {
        _schemaUid2EntityCount.put(featureEntryInfo.getUid(), 1);
      }
      // Summed over all entity entries, or 0 when there are none.
      _featureEntityCount += featureEntryInfo.getEntityCount();
			// Add possible folders
			addFolderEntries(_featureEntities, entry.getFolderPath());
		}
	}

  public FeatureParameters getFeatureParameters() {
    return _featureParameters;
  }

	public List<Long> getFeatureEntryIds() {
    return _featureEntryIds;
	}

  public List<Long> getFeatureEntityIds() {
    return _featureEntityIds;
  }

  @Override
  public int getElementCount() {
    // Only selected entries count here; folder records added to _featureEntries and all entities
    // are excluded.
    return _featureEntryIds.size();
  }

  @Override
  public Map<String, Integer> getDatarecordsCount() {
    return _schemaUid2EntityCount;
  }

  public int getFeatureEntityCount() {
    return _featureEntityCount;
  }

  /**
   * The entries map is checked first, so an id present in both maps resolves to the entry-side
   * record.
   */
  public FeatureEntryInfo getEntryInfo(final long id) {
    FeatureEntryInfo featureEntryInfo = _featureEntries.get(id);
    if (featureEntryInfo == null) {
      featureEntryInfo = _featureEntities.get(id);
    }
    return featureEntryInfo;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getErrorsCount() {
    // Only ERROR-level items are counted; for example, two global errors plus one entry list
    // holding one error and one warning gives 3.
    int count = 0;
    for (FeatureError featureError : _globalErrors) {
      if (FeatureError.Level.ERROR.equals(featureError.getErrorLevel())) {
        count ++;
      }
  }
    for (List<FeatureError> featureErrors : _entryErrors.values()) {
      for (FeatureError featureError : featureErrors) {
        if (FeatureError.Level.ERROR.equals(featureError.getErrorLevel())) {
          count ++;
        }
      }
    }
    return count;
  }

  @Override
  public int getWarningCount() {
    // Same scan as getErrorsCount, but it counts WARNING level only, so items at any other level
    // are ignored by both methods.
    int count = 0;
    for (FeatureError featureError : _globalErrors) {
      if (FeatureError.Level.WARNING.equals(featureError.getErrorLevel())) {
        count ++;
      }
    }
    for (List<FeatureError> featureErrors : _entryErrors.values()) {
      for (FeatureError featureError : featureErrors) {
        if (FeatureError.Level.WARNING.equals(featureError.getErrorLevel())) {
          count ++;
        }
      }
    }
    return count;
  }

  @Override
  public List<FeatureError> getGlobalErrors() {
    return _globalErrors;
  }

  @Override
  public Map<Long, List<FeatureError>> getEntryErrors() {
    return _entryErrors;
  }

  @Override
  public Map<String, String> getMappedLayers() {
    return _mappedLayers;
  }

  @Override
  public List<String> getUnmappedLayers() {
    return _unmappedLayers;
  }

  @Override
  public String getServerName() {
    return _sourceServerName;
  }

  @Override
  public ServerInformationAgent.VersionInfo getServerVersion() {
    // Only the raw version string is stored, and it is parsed into a VersionInfo again on every
    // call.
    return VersionInfoImpl.fromServerVersionString(_sourceServerVersion);
  }

  @Override
  public String getProjectName() {
    return _sourceProjectName;
  }

  @Override
  public Date getRevisionTime() {
    return _revisionTime;
	}

  /**
   * Folder records are keyed by id and added only when absent, so a folder shared by several
   * entries gets one record, and an existing record is never overwritten.
   */
  private static void addFolderEntries(final Map<Long, FeatureEntryInfo> entries, final List<FeatureEntry> folderPath) {
		for (FeatureEntry folder : folderPath) {
			if (!entries.containsKey(folder.getId())) {
				FeatureEntryInfo folderInfo = new FeatureEntryInfo(folder);
				entries.put(folderInfo.getId(), folderInfo);
			}
		}
	}
}
