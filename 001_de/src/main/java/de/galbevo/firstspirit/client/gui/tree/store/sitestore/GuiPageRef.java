/*
 * Tree node for a site-store page reference that supports locking and reverting, previews in a
 * chosen language and follows redirects into related projects. After a save it sends a focus event
 * that reopens the element's editor and triggers a preview. When the page's language spec points
 * at another project, preview resolves the target element and language there; otherwise it defers
 * to the superclass. The reference cannot hold children, so child and folder creation go to the
 * parent node, and external preview requires the referenced page plus a permission check.
 */
package de.galbevo.firstspirit.client.gui.tree.store.sitestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.UploadRejectedException;
import de.galbevo.firstspirit.access.store.sitestore.PageLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.EditorIdentifiers;
import de.galbevo.firstspirit.client.ViewStateActionEvent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.FocusCoordinator;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents;
import de.galbevo.firstspirit.client.gui.tree.GuiPreviewable;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.Previewable;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractRevertable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.PageRefTransferable;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.firstspirit.ui.views.controls.templatestore.LanguageIdentifier;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

import javax.swing.Icon;

/**
 * Gui-fyed AbstractGuiStoreElement that represents a {@link PageRef}.
 */
public class GuiPageRef extends AbstractRevertable implements GuiPreviewable {
  private static final Class<?> LOGGER = GuiPageRef.class;

  /**
   * {@inheritDoc}
   *
   * @param storeElement The store element this item is based on.
   * @param icon         The icon to display.
   */
  public GuiPageRef(final StoreElement storeElement, final Icon icon, final String processableType) {
    super(storeElement, icon, processableType);
  }

  @Override
  public Icon getIcon() {
    return getStoreElementIcon();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isLockSupported() {
    return true;
  }

  public PageRef getPageRef() {
    return (PageRef) getStoreElement();
  }

  @Override
  public Object getProperty(final String key) {
    // The new-leaf text and tooltip read the same resource key. The icon is a fixed library icon,
    // and any other key falls through to the superclass.
    if ("ACTION_NEW_LEAF_TEXT".equals(key)) {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_AddPageRefMsg");
    } else if ("ACTION_NEW_LEAF_TOOLTIP".equals(key)) {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_AddPageRefMsg");
    } else if ("ACTION_NEW_LEAF_ICON".equals(key)) {
      return IconLibrary.SITESTORE_PAGEREF;
    } else {
      return super.getProperty(key);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean onAfterSave(final long hostId, final Store.Type storeType, final PreviewableView caller) {
    final PageRef pageRef = getPageRef();
    // The editor identifier combines the page ref, its store's release flag and the current
    // preview language. When derive yields null, the method returns false and sends no event.
    final EditorIdentifier editorId = EditorIdentifiers.derive(pageRef, pageRef.getStore().isRelease(), getPreviewLanguage(), null, null);
    if (editorId == null) {
      return false;
    }
    final EnumSet<FocusEvents.Qualifier> qualifiers = EnumSet.of(FocusEvents.Qualifier.TREAT_INTERNAL, FocusEvents.Qualifier.TRIGGER_PREVIEW);
    // The request comes from the editor source, demands the element and takes focus. It is marked
    // for internal treatment and for triggering a preview, then dispatched through the
    // ActionEventsAgent with no second argument.
    final ViewStateActionEvent event = FocusEvents.requestOn(editorId, FocusEvents.Source.EDITOR).demandElement().focus(true).qualifiers(qualifiers).toEvent();
    getBroker().requireSpecialist(ActionEventsAgent.TYPE).process(event, null);
    return true;
  }

  @Override
  public void preview(final int viewId) {
    final IDProvider storeElement = getStoreElement();
    if (storeElement != null) {
      final Language previewLang = getPreviewLanguage();
      final User user = getHost().getUserService().getUser();
      final Previewable.DisplayLogMode displayLogMode = Previewable.DisplayLogMode.forUser(user);
      // An empty map rather than null is passed for preview parameters, and the template set is
      // left null so the override below decides.
      preview(viewId, previewLang, null, storeElement.getStore().isRelease(), Collections.<String, Object>emptyMap(), displayLogMode);
    }
  }

  /**
   * Returns the language for preview: the language shown by the previewable view if it
   * is a non-meta language, otherwise the master language.
   *
   * @return A language for preview.
   */
  public Language getPreviewLanguage() {
    // For a view showing a non-meta language such as German, that language is returned. With no
    // previewable view, a non-language identifier or a meta language, the master language from the
    // LanguageAgent is used.
    final PreviewableView previewable = getPreviewableView();
    if (previewable != null) {
      final View.Identifier identifier = previewable.getIdentifier();
      if (identifier instanceof LanguageIdentifier && !((LanguageIdentifier) identifier).isMeta()) {
        return ((LanguageIdentifier) identifier).getLanguage();
      }
    }

    final LanguageAgent languageAgent = getBroker().requireSpecialist(LanguageAgent.TYPE);
    return languageAgent.getMasterLanguage();
  }

  @Override
  public void preview(final int viewId,
                      final Language language,
                      final TemplateSet templateSet,
                      final boolean release,
                      final Map<String, Object> previewParameters,
                      final Previewable.DisplayLogMode displayLogMode) {
    final PageRef pageRef = (PageRef) getStoreElement();
    if (pageRef != null) {
      final PageLangSpec pageLangSpec = pageRef.getPageLangSpec(language);
      final String redirectUrl = pageLangSpec.getUrl();
      // The redirect branch runs only when the spec uses the related project URL, has a remote
      // project configuration and has a non-null URL. Otherwise the page ref previews itself.
      if (pageLangSpec.useRelatedProjectUrl() && pageLangSpec.getRemoteProjectConfiguration() != null && redirectUrl != null) {
        final Project project = pageRef.getProject();
        // The remote project's user service is looked up by the symbolic name of the spec's remote
        // configuration.
        final UserService userService = project.getUserService().getRemoteUserService(pageLangSpec.getRemoteProjectConfiguration().getSymbolicName());
        final Project targetProject = userService.getProject();
        // Check if reference language exists in target project.
        boolean languageFound = false;
        // Languages are matched by abbreviation, because the target project has its own Language
        // objects. The incoming language must be non-null here.
        for (final Language l : targetProject.getLanguages()) {
          if (language.getAbbreviation().equals(l.getAbbreviation())) {
            languageFound = true;
            break;
          }
        }
        Language targetLanguage;
        if (languageFound) {
          targetLanguage = language;
        } else {
          // If the target project lacks the requested language, its master language is used
          // instead.
          targetLanguage = targetProject.getMasterLanguage();
        }
        final Store siteStore = userService.getStore(Store.Type.SITESTORE, false);
        // The UID is everything after the first colon; for "prefix:home" this gives "home". With
        // no colon, indexOf returns -1 and the whole URL is used.
        final String relatedStoreElementUid = redirectUrl.substring(redirectUrl.indexOf(":") + 1);
        // The element is looked up as a site-store leaf in the remote project's site store.
        final IDProvider relatedStoreElement = siteStore.getStoreElement(relatedStoreElementUid, IDProvider.UidType.SITESTORE_LEAF);
        // The related element is previewed in the chosen target language, with the caller's
        // template set, release flag, parameters and log mode.
        preview(relatedStoreElement, viewId, targetLanguage, templateSet, release, null, previewParameters, displayLogMode);
      } else {
        super.preview(viewId, language, templateSet, release, previewParameters, displayLogMode);
      }
    }
  }

  @Override
  public void previewExternally(final FocusCoordinator.Model coordModel) {
    if (canPreviewView()) {
      // The guard depends on the referenced page existing and passing the permission check in
      // canPreviewView.
      getPreviewHost(getPageRef(), coordModel).showExternalPreview();
    }
  }

  @Override
  public Class<?> getTransferableRepresentationClass() {
    return PageRefTransferable.class;
  }

  @Override
  public StoreElement createChild() throws LockException, ElementDeletedException, UploadRejectedException {
    // page refs have no children, so delegate to the parent
    final GuiStoreElement parent = getParent();
    // A page ref has no parent node when it sits at the root, and then null is returned.
    return parent != null ? parent.createChild() : null;
  }

  @Override
  public boolean canPreviewView() {
    // The referenced page must exist and grant permission 3, in addition to the superclass's own
    // condition.
    return super.canPreviewView() && getPageRef().getPage() != null && getPageRef().getPage().getPermission().isAllowed(3);
  }

  @Override
  public boolean canCreateFolder() {
    // delegate to parent
    final GuiStoreElement parent = getParent();
    // Folder creation is allowed only when a parent exists and allows it.
    return parent != null && parent.canCreateFolder();
  }

  @Override
  public GuiStoreElement createFolder(final String suggestedUid, final Map<Language, String> displayNames) throws LockException, ElementDeletedException {
    // delegate to parent
    final GuiStoreElement parent = getParent();
    // Returns null when there is no parent, so callers must handle a missing folder.
    return parent != null ? parent.createFolder(suggestedUid, displayNames) : null;
  }
}
