/*
 * Wraps a template-store template as a tree node. getTypes adds editor tabs for GUI, rule and
 * snippet XML to the inherited map. The template's numeric type picks the icon and the
 * drag-and-drop transferable class. Preview works in two ways. preview first saves pending edits
 * of a locked template, then sends a focus request for the previewable view's tab to the action
 * processor. previewExternally hands a preview host straight to the view, and a master template
 * supplies its preview page reference.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.client.CommandBindings;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.gui.FocusCoordinator;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents;
import de.galbevo.firstspirit.client.gui.tree.GuiPreviewable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.PageTemplateTransferable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.SectionTemplateTransferable;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.storage.Type;

import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;

/**
 * {@link GuiStoreElement} for a {@link de.galbevo.firstspirit.access.store.templatestore.Template}
 */
public class GuiTemplate extends AbstractRevertableTemplate implements GuiPreviewable
{

  public GuiTemplate(final StoreElement element, final javax.swing.Icon icon, final String helpKey)
  {
    super(element, icon, helpKey);
  }

  @Override
  public Map<Type, String> getTypes()
  {
    // The inherited map is extended in place and returned. Any entry super already had for these
    // three keys is replaced by the localized tab label.
    Map<Type, String> ret = super.getTypes();

    ret.put(Types.TEMPLATE_GUI_XML, getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.template.globalTab_GUI"));
    ret.put(Types.TEMPLATE_RULESET_XML, getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.template.globalTab_Rules"));
    ret.put(Types.TEMPLATE_SNIPPET_XML, getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.template.globalTab_Snippet"));

    return ret;
  }

  public int getType()
  {
    final Template template = (Template) getStoreElement();
    // When no store element is wrapped, the result is -1 instead of a type read from the template.
    return (template != null) ? template.getType() : -1;
  }

  @Override
  public boolean canCreateLeaf()
  {
    // No leaf can be created beneath a template node.
    return false;
  }

  @Override
  public boolean canPreviewView()
  {
    // Both preview paths depend on this check: the element must be readable and a previewable view
    // must exist.
    return (canRead() && getPreviewableView() != null);
  }

  @Override
  public void preview(int modifiers)
  {
    final PreviewableView previewableView = getPreviewableView();
    if (previewableView == null)
    {
      return;
    }
    // Unsaved edits of a locked template are saved first, so the preview reflects them. An
    // AbortException from save is swallowed and the preview goes ahead with the stored state.
    if (isLocked() && hasChanges())
    {
      try
      {
        save();
      }
      catch (AbortException ignore)
      {
      }
    }
    final IDProvider provider = getStoreElement();
    final CommandBindings.Builder bindings = determineBindings(modifiers);
    final EnumSet<FocusEvents.PreviewMode> modes = determineModes();
    final EnumSet<FocusEvents.Qualifier> qualifiers = determineQualifiers(modifiers);
    // The qualifiers derived from the modifiers are extended, so the request is always marked
    // preview-only and must-follow.
    qualifiers.add(FocusEvents.Qualifier.PREVIEW_ONLY);
    qualifiers.add(FocusEvents.Qualifier.MUST_FOLLOW);
    final EditorIdentifier.Builder idBuilder = EditorIdentifier.on(provider.getId(),getStoreType());
    // The request addresses the editor for this element's id and store type. It focuses the
    // previewable view's tab and is flagged doNotDiscard before being turned into an event.
    final FocusEvents.RequestBuilder htmlPreviewRequest = FocusEvents.requestOn( idBuilder.build(), FocusEvents.Source.EXTERNAL)
            .focus(true)
            .tab(previewableView.getIdentifier()).qualifiers(qualifiers)
            .modes(modes)
            .bindings(bindings.create()).doNotDiscard();
    getActionProcessor().process(htmlPreviewRequest.toEvent());
  }

  @Override
  public void previewExternally(FocusCoordinator.Model model)
  {
    if (canPreviewView())
    {
      final PreviewableView previewableView = Objects.requireNonNull(getPreviewableView());
      IDProvider provider = getStoreElement();
      // Only a master template supplies a preview page reference. Every other template passes null
      // to getPreviewHost.
      PageRef pageRef = provider instanceof MasterTemplate ? ((MasterTemplate) provider).getPreviewPageRef() : null;
      previewableView.preview(getPreviewHost(pageRef, model));
    }
  }

  @Override
  public String getLabel()
  {
    StoreElement element = getStoreElement();
    // The label is the element's name, or null when no element is wrapped.
    return element != null ? element.getName() : null;
  }

  @Override
  public javax.swing.Icon getIcon()
  {
    // Section templates get the fixed section-template icon. Every other type keeps the inherited
    // icon.
    if (getType() == Template.SECTION_TEMPLATE)
    {
      return de.galbevo.firstspirit.client.common.icons.IconLibrary.TEMPLATESTORE_SECTIONTEMPLATE;
    }
    else
    {
      return super.getIcon();
    }
  }

  @Override
  public Class<?> getTransferableRepresentationClass()
  {
    Class<?> result;

    // Page and section templates map to their own transferable classes. Any other type value
    // yields null.
    switch (getType())
    {
      case Template.PAGE_TEMPLATE:
        result = PageTemplateTransferable.class;
        break;
      case Template.SECTION_TEMPLATE:
        result = SectionTemplateTransferable.class;
        break;
      default:
        result = null;
        break;
    }
    return result;
  }
}
