/*
 * Chooses a tab configuration for a model object, first unwrapping project-root nodes to their
 * project. Store-element nodes get a view control from the editorial view control agent reached
 * through their own host, while any other model uses the globally looked-up host. Elements with a
 * store type become element tabs, and all others become control tabs.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.GuiProjectRoot;

import java.util.Objects;

/**
 * Creates the appropriate {@link TabConfiguration tab configuration} for the given object.
 *
 */
public class TabConfigurationFactory {

  /**
   * For example, a GuiProjectRoot is replaced by its project, which then falls through to the
   * generic branch at the end.
   */
  public static TabConfiguration createTabConfiguration(Object model) {
    if (model instanceof GuiProjectRoot) {
      model = ((GuiProjectRoot) model).getProject();
    } else if (model instanceof GuiProjectRoot.ProjectRootElement) {
      model = ((GuiProjectRoot.ProjectRootElement) model).getProject();
    } else if (model instanceof GuiStoreElement) {
      final GuiStoreElement guiStoreElement = (GuiStoreElement) model;
      final GuiHost host = guiStoreElement.getHost();
      final GuiHostDelegatingSpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(host);
      final EditorialViewControlAgent viewControlAgent = broker.requireSpecialist(EditorialViewControlAgent.TYPE);
      final Object controlModel = guiStoreElement.getStoreElement();
      // A node without a store element is rejected here instead of requesting a control for null.
      if(controlModel == null) {
        throw new IllegalArgumentException("IDProvider is null");
      }
      // Only unlocked datasets are examined, and parents are compared only when the cached control
      // has an equal model and a non-displayable component.
      if(controlModel instanceof Dataset && !((Dataset) controlModel).isLocked()) {
        final EditorialViewControlAgent.UIControl cached = viewControlAgent.requestControl(controlModel);
        if(cached != null && Objects.equals(controlModel, cached.getModel()) && !cached.getComponent().isDisplayable()) {
          // discard a cached, undisplayed view whose dataset now has a different parent
          if(!Objects.equals(((Dataset)controlModel).getParent(), ((StoreElement) cached.getModel()).getParent())) {
            viewControlAgent.discardControl(controlModel);
          }
        }
      }
      // Runs for every store element, whether or not the dataset check above discarded anything.
      final EditorialViewControlAgent.UIControl control = viewControlAgent.requireControl(controlModel);

      if(guiStoreElement.getStoreType() != null) {
        return new ElementTabConfiguration(broker, control, guiStoreElement);
      } else {
        return new ControlTabConfiguration(broker, control);
      }
    }
    // Reached for unwrapped project-root nodes and for any other model; the host comes from the
    // global lookup and must be present.
    final GuiHost host = LookUp.getNotNull(GuiHost.class);
    final SpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(host);
    final EditorialViewControlAgent viewControlAgent = broker.requireSpecialist(EditorialViewControlAgent.TYPE);
    final EditorialViewControlAgent.UIControl control = viewControlAgent.requireControl(model);

    return new ControlTabConfiguration(broker, control);
  }

  /**
   * Default implementation for {@link TabConfiguration tab configurations} that provides no view.
   *
   */
  static class DefaultTabConfiguration extends AbstractTabConfiguration {

    DefaultTabConfiguration(final Object key) {
      super(key);
    }

    @Override
    public TabView getView() {
      // Any call to getView throws, so this configuration carries a key but never a view.
      throw new UnsupportedOperationException("Must not use default tab configuration for generic tab button views!");
    }
  }
  

}
