/*
 * Tree node for a site-store document group that offers no folder or leaf creation, only internal
 * and external preview. Internal preview picks one template set from the group's generate-for
 * list, using the group's default when there are several. It then hands that set, the store's
 * release flag and a log mode built from the current user to the inherited six-argument preview.
 */
package de.galbevo.firstspirit.client.gui.tree.store.sitestore;

import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.gui.FocusCoordinator;
import de.galbevo.firstspirit.client.gui.tree.GuiPreviewable;
import de.galbevo.firstspirit.client.gui.tree.Previewable;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractGuiStoreElement;
import de.galbevo.firstspirit.client.wizard.drop.flavors.DocumentGroupTransferable;

import javax.swing.Icon;

/**
 * Gui-fyed AbstractGuiStoreElement that represents a {@link DocumentGroup}.
 */
public class GuiDocumentGroup extends AbstractGuiStoreElement implements GuiPreviewable {
  /**
   * Creates a new instance of type GuiDocumentGroup.
   *
   * @param storeElement The store element this item is based on.
   */
  public GuiDocumentGroup(final StoreElement storeElement, final Icon icon, final String processableType) {
    super(storeElement, icon, processableType);
  }

  @Override
  public Class<?> getTransferableRepresentationClass() {
    return DocumentGroupTransferable.class;
  }

  @Override
  public boolean canCreateFolder() {
    return false;
  }

  @Override
  public boolean canCreateLeaf() {
    return false;
  }

  @Override
  public boolean canPreviewView() {
    return true;
  }

  @Override
  public void preview(final int viewId) {
    final DocumentGroup documentGroup = (DocumentGroup) getStoreElement();
    if (documentGroup != null) {
      TemplateSet templateSet = null;
      final TemplateSet[] templateSets = documentGroup.getGenerateFor();

      // With exactly one template set that set is used. With several, the group's default wins,
      // else the first; for example [A, B] with default B gives B. An empty array ends preview
      // with no action.
      if (templateSets.length == 1) {
        templateSet = templateSets[0];
      } else if (templateSets.length > 1) {
        // check for default group
        if (documentGroup.getDefaultTemplateSet() != null) {
          templateSet = documentGroup.getDefaultTemplateSet();
        } else {
          // otherwise select first one
          templateSet = templateSets[0];
        }
      } else {
        // no template sets? Return!
        return;
      }
      final UserAgent agent = getBroker().requireSpecialist(UserAgent.TYPE);
      final User user = agent.getUser();
      // Language and preview parameters are passed as null, so only the template set selects the
      // output.
      preview(viewId, null, templateSet, documentGroup.getStore().isRelease(), null, Previewable.DisplayLogMode.forUser(user));
    }
  }

  @Override
  public void previewExternally(final FocusCoordinator.Model coordModel) {
    if (canPreviewView()) {
      // Since canPreviewView always returns true here, the guard never blocks. The store element
      // is cast to the access-layer Previewable to build the preview host.
      getPreviewHost((de.galbevo.firstspirit.access.store.Previewable) getStoreElement(), coordModel).showExternalPreview();
    }
  }
}
