package de.galbevo.firstspirit.client.access.editor.swing;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.base.store.templatestore.gom.ProjectConstraint;
import de.galbevo.firstspirit.client.dialog.search.SearchDialog;
import de.galbevo.firstspirit.store.access.templatestore.ProjectsHelper;

import java.util.List;

/**
 * Extension of {@link ProjectsHelper} providing GUI specific features.
 */
public class GuiProjectsHelper extends ProjectsHelper {

  public GuiProjectsHelper(final GuiHost host, final List<ProjectConstraint> projectConstraints,
    final Filter<RemoteProjectConfiguration> remoteCondition) {
    super(host.getUserService(), projectConstraints, remoteCondition);
  }

  /**
   * Prepare multi-project search on the given SearchDialog builder.
   * @param builder search dialog builder
   */
  public void injectProjects(final SearchDialog.Builder builder) {
    // Called before the builder settings are read from this helper.
    initialize();
    
    // basic config
    builder.remoteOnly(isRemoteOnly());
    // Remote projects are set only when symbolic names exist; otherwise the builder keeps its
    // default project set.
    if (!getSymbolicNames().isEmpty()) {
      builder.remoteProjects(getSymbolicNames());
    }
  }
}
