/*
 * Presents a form's link editor configuration as link access. The form is cast to a link editor
 * provider, and the names of its link editors serve as the allowed link types. Link templates from
 * the template store are then filtered against that set of names.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.editor.LinkAccess;
import de.galbevo.firstspirit.access.link.LinkConfig;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLinkEditorProvider;
import de.galbevo.firstspirit.agency.StoreAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class AbstractLinkConfigAccessor<T> extends AbstractEditorValue<T> implements LinkAccess {

  @Override
  public GomLinkEditorProvider getLinkEditorProvider() {
    // The cast requires the form returned by getForm to be a GomLinkEditorProvider, otherwise a
    // ClassCastException is thrown.
    return (GomLinkEditorProvider) getForm();
  }

  @Override
  public List<String> getAllowedLinkTypes() {
    // Builds a new list from the provider's name set, so its order follows that set's iteration
    // order.
    return new ArrayList<>(getLinkEditorProvider().linkEditors());
  }

  public LinkConfig getLinkConfig(final String remoteProjectName) {
    return null;
  }

  public List<LinkTemplate> getAllowedLinkTemplates() {
    final Set<String> names = getLinkEditorProvider().linkEditors();

    final TemplateStoreRoot templateStore = (TemplateStoreRoot) getBroker().requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);
    final List<LinkTemplate> result = new ArrayList<LinkTemplate>();
    // no configured link editors means every generic link template is allowed
    final boolean includeAllLinkTypes = names.size() == 0;
    for (final LinkTemplate linkTemplate : templateStore.getLinkTemplates().getChildren(LinkTemplate.class, true)) {
      // With names {"a"}, a visible template using the genericLink editor is kept if its uid is
      // "a" and dropped if its uid is "b"; with no names, every visible genericLink template is
      // kept.
      if (!linkTemplate.isHidden() && "genericLink".equals(linkTemplate.getEditorName()) && (includeAllLinkTypes || names.contains(linkTemplate.getUid()))) {
        result.add(linkTemplate);
      }
    }
    return result;
  }

 }
