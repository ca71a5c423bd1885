/*
 * Reads and writes a project's favorite action list by converting between the stored DTO and an
 * ActionConfigurationImpl. get asks the project for its DTO and copies each entry through a
 * descriptor builder; set converts first, then refreshes, locks, stores and saves the project,
 * unlocking in a finally block. The project passed to the constructor must be a ProjectImpl, since
 * both paths cast it.
 */
package de.galbevo.firstspirit.webedit.server;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.server.projectmanagement.ActionConfigurationDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a {@link ActionConfigurationAgent} storing all configurations in the {@link ActionConfigurationDTO}.
 */
public class ActionConfigurationAgentImpl implements ActionConfigurationAgent {

  private final Project _project;

  public ActionConfigurationAgentImpl(final Project project) {
    _project = project;
  }

  @Override
  public ActionConfiguration get() {
    final ProjectImpl project = (ProjectImpl) _project;
    final ActionConfigurationDTO dto = project.getActionConfigurationDTO();

    return fromDTO(dto);
  }

  @Override
  public void set(final ActionConfiguration actionConfiguration) throws LockException {
    // Conversion runs before the lock is taken, so any exception while converting leaves the
    // project unlocked and unchanged.
    final ActionConfigurationDTO dto = toDTO(actionConfiguration);

    final ProjectImpl project = (ProjectImpl) _project;
    // The project is refreshed before it is locked, so the DTO is set on freshly loaded project
    // state.
    project.refresh();
    project.lock();
    try {
      project.setActionConfigurationDTO(dto);
      project.save();
    } finally {
      // Runs even when setting or saving throws; if lock itself throws, the try is never entered
      // and no unlock happens.
      project.unlock();
    }
  }

  private static ActionConfigurationImpl fromDTO(final ActionConfigurationDTO dto) {
    final ActionConfigurationImpl configuration = new ActionConfigurationImpl();

    final List<ActionDescriptor> globalActions = new ArrayList<>();
    for (final ActionConfigurationDTO.ActionDescriptorDTO entry : dto.getFavoriteActions()) {
      // Each stored entry passes through the builder, so create throws IllegalArgumentException if
      // an entry has a null plugin.
      final ActionDescriptor descriptor = configuration.createDescriptor()
          .plugin(entry.getPlugin())
          .itemIdentifier(entry.getItemIdentifier())
          .create();
      globalActions.add(descriptor);
    }
    configuration.setFavoriteActions(globalActions);

    return configuration;
  }

  private static ActionConfigurationDTO toDTO(final ActionConfiguration actionConfiguration) {
    final ActionConfigurationDTO dto = new ActionConfigurationDTO();

    final List<ActionConfigurationDTO.ActionDescriptorDTO> globalActions = new ArrayList<>();
    // Entries are copied one for one in list order, so the saved order matches the given favorite
    // order.
    for (final ActionDescriptor entry : actionConfiguration.getFavoriteActions()) {
      final ActionConfigurationDTO.ActionDescriptorDTO descriptor = new ActionConfigurationDTO.ActionDescriptorDTO();
      descriptor.setPlugin(entry.getPlugin());
      descriptor.setItemIdentifier(entry.getItemIdentifier());
      globalActions.add(descriptor);
    }
    dto.setFavoriteActions(globalActions);

    return dto;
  }
}
