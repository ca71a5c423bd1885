package de.galbevo.firstspirit.feature;

import de.galbevo.firstspirit.agency.ServerInformationAgent;
import de.galbevo.firstspirit.store.access.feature.FeatureError;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Result of an analysed feature, which is returned by the action API.
 */
public interface FeatureAnalyseResult extends Serializable {

  /**
   * @return Total number of elements
   */
  int getElementCount();

  /**
   * @return All datarecordlists of a feature and the number of data records in each
   */
  Map<String, Integer> getDatarecordsCount();

  /**
   * @return Number of errors which occurred during analysis.  May not be Complete if ElementCount is &gt; 0
   */
  int getErrorsCount();

  /**
   * @return Number of warnings which occurred during analysis. May not be Complete if ElementCount is &gt; 0
   */
  int getWarningCount();

  /**
   * @return All global errors found during analyse (missing layers, import problems, ...).
   */
  List<FeatureError> getGlobalErrors();

  /**
   * @return All entry errors (missing templates, corrupt pages, ...) found during analyse.
   */
  Map<Long, List<FeatureError>> getEntryErrors();

  /**
   * @return The server name on which the feature was created. This name can obtained by using
   * {@link ServerInformationAgent#getServerInfo()} and utilising {@link de.galbevo.firstspirit.agency.ServerInformationAgent.ServerInfo#getServerName()}.
   */
  String getServerName();

  /**
   * @return The version of the server on which the feature was created. This info can obtained by using
   * {@link ServerInformationAgent#getServerInfo()} and utilising {@link de.galbevo.firstspirit.agency.ServerInformationAgent.ServerInfo#getVersionInfo()}.
   */
  ServerInformationAgent.VersionInfo getServerVersion();

  /**
   * @return Name of the project used for the feature export
   */
  String getProjectName();

  /**
   * @return Revision time when the feature was created.
   */
  Date getRevisionTime();

  /**
   * @return All layers which could be found in the project and could be mapped by it's unique id.
   */
  Map<String, String> getMappedLayers();

  /**
   * @return All layers which could <b>not</b> be found in the project and therefore can not be mapped properly.
   */
  List<String> getUnmappedLayers();
}
