package de.galbevo.firstspirit.workflow;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.plugin.Plugin;

import java.util.Collections;
import java.util.List;

/**
 * In this plugin workflows and states can be defined.
 */
public interface WebeditElementStatusProviderPlugin extends Plugin {

  /**
   * Returns an instance of {@link WorkflowGroup} by the given display name and predefined List of {@link IDProvider}.
   * All associated IDProvider elements will be contained within the returned WorkflowGroup.
   * @param displayName Name of the returned {@link de.galbevo.firstspirit.workflow.WorkflowGroup} instance.
   * @param elements List of IDProviders
   * @return WorkflowGroup with corresponding {@link IDProvider} elements
   */
  public static class Factory {
    /**
     * The list is kept as given, not copied, so later changes by the caller show through
     * getElements(); null is accepted here and only mapped to an empty list on read.
     */
    public static WorkflowGroup create(String displayName, List<IDProvider> elements) {
      return new DefaultWorkflowGroup(displayName, elements);
    }

    /**
     * Immutable holder; neither field is validated, so a null display name is returned as is.
     */
    private static class DefaultWorkflowGroup implements WorkflowGroup {
      private final String _displayName;
      private final List<IDProvider> _elements;

      private DefaultWorkflowGroup(final String displayName, final List<IDProvider> elements) {
        _displayName = displayName;
        _elements = elements;
      }

      @Override
      public String getDisplayName() {
        return _displayName;
      }

      @Override
      public List<IDProvider> getElements() {
        // Null is mapped to an empty list so callers can iterate without a null check; the empty
        // list must not be modified.
        if (_elements == null) {
          return Collections.emptyList();
        } else {
          return _elements;
        }
      }
    }
  }

  /**
   * Returns the workflow groups for the given element.
   * @param rootElement the element to evaluate
   * @return List<WorkflowGroup> workflow groups
   */
  public List<WorkflowGroup> getWorkflowGroups(IDProvider rootElement);

  /**
   * Determines the various states of the element.
   */
  public enum State {
    RELEASED,
    CHANGED,
    IN_WORKFLOW
  }

  /**
   * Callers should expect one of the three State values below for the element.
   */
  public State getReleaseState(IDProvider element);
}
