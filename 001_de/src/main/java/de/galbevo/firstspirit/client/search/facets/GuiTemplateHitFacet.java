/*
 * Labels the facet values that GuiFacets registers under the "TemplateHit" key. A value is shown
 * either as a localized system channel name or as a template set UID followed by its presentation
 * channel. Every value gets the template store root icon, the facet is shown by default, and its
 * title is the localized system channel text.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.agency.IconAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.navigation.search.SearchUtil;
import de.galbevo.firstspirit.server.search.Facet;
import de.galbevo.firstspirit.server.search.FacetValue;

import javax.swing.Icon;

public class GuiTemplateHitFacet extends DefaultGuiListFacet {

  public GuiTemplateHitFacet(final Facet facet, final SpecialistsBroker broker) {
    super(facet, broker);
  }

  @Override
  public boolean isDefault() {
    return true;
  }

  @Override
  public String getTitle() {
    return getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("fs.admin.gui.PresentationChannelPanel_SystemChannel");
  }

  @Override
  protected Icon getDisplayIcon(FacetValue _facetValue) {
    return getBroker().requireSpecialist(IconAgent.TYPE).getSimpleIcon(TemplateStoreRoot.class);
  }

  @Override
  protected String getDisplayName(final FacetValue _facetValue) {
    final String value = _facetValue.getValue();
    return getDisplayName(value);
  }

  public String getDisplayName(final String value) {
    // it is a system channel
    final SearchUtil.TemplateHitType _type = SearchUtil.TemplateHitType.getByIdentifier(value);
    // Identifiers known to SearchUtil.TemplateHitType take precedence and are shown only by their
    // localized name, so the template set lookup runs only for other values.
    if (_type != null) {
      return getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage(_type.getI18n());
    }

    // search set by id, default result if nothing can be resolved
    String result = value;

    // search for the template set
    for (final TemplateSet templateSet : _broker.requireSpecialist(ProjectAgent.TYPE).getTemplateSets()) {
      // if it is found, append the presentation channel name
      if (templateSet.getUid().equals(value)) {
        // The first template set whose UID equals the value wins; for a UID "web" whose channel is
        // named "Print" the label becomes "web (Print)". If no set matches, the loop ends and the
        // bare value is returned.
        result = value + " (" + templateSet.getPresentationChannel().getName() + ')';
        break;
      }
    }

    return result;
  }

  @Override
  public String getDisplayName(final Object data) {
    if (data instanceof String) {
      final String value = String.valueOf(data);
      return getDisplayName(value);
    }
    return super.getDisplayName(data);
  }
}
