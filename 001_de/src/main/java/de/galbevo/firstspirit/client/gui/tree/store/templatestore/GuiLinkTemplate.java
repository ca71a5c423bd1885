/*
 * Tree entry for a single link template in the template store, built on
 * AbstractRevertableTemplate. When the template's editor name is "genericLink", or when there is
 * no store element, it adds editor tabs for the GUI, rules and snippet sources and offers a
 * private marker class as its transferable representation. Previewing first saves pending changes
 * of a locked element, then sends a focus request through the action processor that opens the
 * previewable view's tab in preview-only mode. Leaf creation is refused, while folder creation is
 * passed on to the parent tree entry.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.client.CommandBindings;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.gui.FocusCoordinator;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents;
import de.galbevo.firstspirit.client.gui.tree.GuiPreviewable;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.wizard.drop.flavors.CMSDropTransferable;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.storage.Type;

import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;

import javax.swing.Icon;

/**
 * This class implements the TemplateStoreEntry for LinkTemplates.
 */
public class GuiLinkTemplate extends AbstractRevertableTemplate implements GuiPreviewable {

  /**
   * Public so that GuiLinkTemplates can list it among the classes it accepts for drops; it refers
   * to the private marker class at the end of this class.
   */
  public static final Class<? extends CMSDropTransferable> TRANSFERABLE_CLASS = DropTransferable.class;

  /**
   * Creates a GuiLinkTemplate
   *
   * @param storeElement the associated store entry
   * @param icon         the icon to be used in the tree
   * @param helpKey      the help context key
   */
  public GuiLinkTemplate(final StoreElement storeElement, final Icon icon, final String helpKey) {
    super(storeElement, icon, helpKey);
  }


  @Override
  public Type getSourceType() {
    return Types.LINKTEMPLATE_SOURCE;
  }

  @Override
  protected Map<Type, String> getTypes() {
    // The base map is extended in place, and the three extra tabs are added only for generic link
    // templates, each keyed by its source type and labelled from the host's resource bundle.
    final Map<Type, String> map = super.getTypes();
    if (isGenericLinkTemplate()) {
      map.put(Types.TEMPLATE_GUI_XML, getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.template.globalTab_GUI"));
      map.put(Types.TEMPLATE_RULESET_XML, getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.template.globalTab_Rules"));
      map.put(Types.TEMPLATE_SNIPPET_XML, getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.template.globalTab_Snippet"));
    }
    return map;
  }

  @Override
  public boolean canCreateLeaf() {
    // we override this method and return false, because we don't want to delegate the create leaf action
    // to the parent (GuiLinkTemplates) - but the create folder action we want to delegate (see createFolder()).
    // Therefore, if receiving a isCreateChildAvailable() request, we return false.
    return false;
  }

  /**
   * @return the current link template
   */
  @Override
  public LinkTemplate getStoreElement() {
    return (LinkTemplate) super.getStoreElement();
  }

  /**
   * @return if this is an generic link template
   */
  private boolean isGenericLinkTemplate() {
    final LinkTemplate storeElement = getStoreElement();
    if (storeElement != null) {
      // A template with any other editor name keeps only the base tabs and has no transferable
      // representation class.
      return "genericLink".equals(storeElement.getEditorName());
    } else {
      // With no store element the entry counts as generic, so it gets the extra tabs and the
      // marker transferable.
      return true;
    }
  }

  @Override
  public boolean canPreviewView() {
    // Both read rights and a previewable view are required; previewExternally relies on this check
    // before it uses the view.
    return canRead() && getPreviewableView() != null;
  }

  @Override
  public void preview(final int modifiers) {
    final PreviewableView previewableView = getPreviewableView();
    if (previewableView == null) {
      return;
    }
    final Template element = getStoreElement();
    if (element == null) {
      return;
    }

    // Unsaved changes on a locked element are saved first so the preview can reflect them; an
    // AbortException during the save is swallowed, and the preview request is still sent.
    if (isLocked() && hasChanges()) {
      try {
        save();
      } catch (AbortException ignored) {
      }
    }

    final CommandBindings.Builder bindings = determineBindings(modifiers);
    final EnumSet<FocusEvents.PreviewMode> modes = determineModes();
    final EnumSet<FocusEvents.Qualifier> qualifiers = determineQualifiers(modifiers);

    // These two qualifiers are added to whatever determineQualifiers derived from the modifier
    // keys.
    qualifiers.add(FocusEvents.Qualifier.PREVIEW_ONLY);
    qualifiers.add(FocusEvents.Qualifier.MUST_FOLLOW);

    // The identifier combines the element id with the type of the element's store, so the request
    // targets exactly this template.
    final EditorIdentifier.Builder idBuilder = EditorIdentifier.on(element.getId(), element.getStore().getType());
    final FocusEvents.RequestBuilder requestBuilder = FocusEvents.requestOn(idBuilder.build(), FocusEvents.Source.EXTERNAL)
        .focus(true)
        .tab(previewableView.getIdentifier())
        .qualifiers(qualifiers)
        .modes(modes)
        .bindings(bindings.create())
        .doNotDiscard();

    // The focus event goes through the action processor instead of opening the view directly.
    getActionProcessor().process(requestBuilder.toEvent());
  }

  @Override
  public void previewExternally(final FocusCoordinator.Model model) {
    if (canPreviewView()) {
      // canPreviewView has just found the view non-null; requireNonNull makes that assumption
      // explicit.
      final PreviewableView previewableView = Objects.requireNonNull(getPreviewableView());
      previewableView.preview(getPreviewHost(null, model));
    }
  }


  @Override
  public boolean canCreateFolder() {
    // Folder actions are delegated to the parent entry; without a parent, canCreateFolder is false
    // and createFolder returns null.
    final GuiStoreElement parent = getParent();
    return parent != null && parent.canCreateFolder();
  }

  @Override
  public GuiStoreElement createFolder(final String uidSuggestion, final Map<Language, String> lang2displayName) throws LockException, ElementDeletedException {
    final GuiStoreElement parent = getParent();
    return parent != null ? parent.createFolder(uidSuggestion, lang2displayName) : null;
  }

  @Override
  public Class<?> getTransferableRepresentationClass() {
    // Non-generic templates return null here instead of the marker class.
    return isGenericLinkTemplate() ? TRANSFERABLE_CLASS : null;
  }

  /**
   * A dummy class to use as generic link template's transferable.
   */
  private static class DropTransferable extends CMSDropTransferable {
    /**
     * The marker class carries no state of its own; only its type is used.
     */
    private static final long serialVersionUID = 0L;
  }
}
