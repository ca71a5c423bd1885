/*
 * Tree node for a single media store element, always a leaf. getTypes lists its content types:
 * cached previews for pictures and files otherwise, each per project language when the media is
 * language dependent. Child creation and external drops are forwarded to the parent node. Each
 * preview request is turned into a media show event and handed to the action processor. As a store
 * listener, it reacts only to changes of its own element, by refreshing.
 */
package de.galbevo.firstspirit.client.gui.tree.store.mediastore;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreListener;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.UploadRejectedException;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.FocusCoordinator;
import de.galbevo.firstspirit.client.gui.media.MediaApplicationHandler;
import de.galbevo.firstspirit.client.gui.tree.GuiPreviewable;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.Previewable;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractRevertable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.MediaDropTransferable;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.WeakStoreListenerWrapper;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.firstspirit.ui.views.controls.templatestore.LanguageIdentifier;
import de.galbevo.storage.Type;

import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.util.Map;

import javax.swing.Icon;

public class GuiMedia extends AbstractRevertable implements GuiPreviewable, StoreListener {
  /**
   * Removed from the store and cleared on each refresh.
   */
  private WeakStoreListenerWrapper _storeListenerWrapper;

  public GuiMedia(StoreElement storeElement, Icon icon, String helpKey) {
    super(storeElement, icon, helpKey);
  }

  @Override
  public Map<Type, String> getTypes() {
    // Starts from the superclass map and adds the media-specific types to it.
    final Map<Type, String> types = super.getTypes();
    final Media media = getMediaElement();
    if (media == null) {
      return types;
    }

    if (isPicture()) {
      // Just add index for each language
      if (isLanguageDependent()) {
        for (Language lang : media.getProject().getLanguages()) {
          // The type index is the hash of the language abbreviation, so a language such as "DE"
          // gets the index "DE".hashCode(), and the abbreviation is used as the label.
          types.put(Type.createType(Types.MEDIA_STORE_CACHED_PREVIEW.getType(), lang.getAbbreviation().hashCode()), lang.getAbbreviation());
        }
      } else {
        // A language-independent picture gets a single preview type with no index and a localized
        // label.
        types.put(Type.createType(Types.MEDIA_STORE_CACHED_PREVIEW.getType()), getHost().getResourceBundle().getString("fs.client.gui.tree.store.mediastore_Medium"));
      }
    } else {
      if (isLanguageDependent()) {
        for (Language lang : media.getProject().getLanguages()) {
          // Non-picture media get one file type per language abbreviation.
          types.put(Types.createMediaStoreFileType(lang.getAbbreviation()), lang.getAbbreviation());
        }
      } else {
        types.put(Types.MEDIA_STORE_FILE, getHost().getResourceBundle().getString("global_File"));
      }
    }
    return types;
  }

  @Override
  public boolean isExternalDropAllowed() {
    return true;
  }

  @Override
  public void executeExternalDrop(final Transferable transferable) {
    // Drops onto a media node go to its parent folder; without a parent the drop is ignored.
    final GuiStoreElement parent = getParent();
    if (parent != null) {
      parent.executeExternalDrop(transferable);
    }
  }

  public boolean isLanguageDependent() {
    final Media media = getMediaElement();
    // A missing element counts as language independent.
    return media != null && media.isLanguageDependent();
  }

  public Media getMediaElement() {
    // The cast throws ClassCastException if the store element is not a Media.
    return (Media) getStoreElement();
  }

  public boolean isPicture() {
    final Media media = getMediaElement();
    // media type 1 is a picture
    return media != null && (media.getType() == Media.PICTURE);
  }

  @Override
  public StoreElement createChild() throws LockException, ElementDeletedException, UploadRejectedException {
    final GuiStoreElement parent = getParent();
    // Because media nodes are leaves, the child is created by the parent; without a parent the
    // result is null.
    return parent != null ? parent.createChild() : null;
  }

  @Override
  public Class<?> getTransferableRepresentationClass() {
    return MediaDropTransferable.class;
  }

  @Override
  public void refresh(final boolean invalidateControl) {
    // The listener is detached before the superclass refresh runs.
    final Store store = getStore();
    if (store != null) {
      store.removeStoreListener(_storeListenerWrapper);
      _storeListenerWrapper = null;
    }

    super.refresh(invalidateControl);
  }

  @Override
  public Icon getIcon() {
    return getStoreElementIcon();
  }

  @Override
  public Object getProperty(final String key) {
    // TEXT and TOOLTIP resolve the same message key; unknown keys fall through to the superclass.
    if ("ACTION_NEW_LEAF_TEXT".equals(key)) {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.gui.tree.store.mediastore.new_leaf");
    } else if ("ACTION_NEW_LEAF_TOOLTIP".equals(key)) {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.gui.tree.store.mediastore.new_leaf");
    } else if ("ACTION_NEW_LEAF_ICON".equals(key)) {
      return IconLibrary.MEDIASTORE_PICTURE;
    }

    return super.getProperty(key);
  }

  @Override
  public boolean isLeaf() {
    return true;
  }

  @Override
  public boolean canPreviewView() {
    return canRead();
  }

  public void preview(final int modifiers, final Resolution resolution) {
    // The language comes from the previewable view when its identifier carries a language;
    // otherwise the master language from LanguageAgent is used.
    final Language language = getPreviewLanguage();
    _preview(modifiers, language, resolution);
  }

  public Language getPreviewLanguage() {
    final PreviewableView previewableView = getPreviewableView();
    if (previewableView != null) {
      final View.Identifier identifier = previewableView.getIdentifier();
      if (identifier instanceof LanguageIdentifier) {
        return ((LanguageIdentifier) identifier).getLanguage();
      }
    }
    return (getBroker().requireSpecialist(LanguageAgent.TYPE)).getMasterLanguage();
  }

  @Override
  public void preview(final int modifiers) {
    // No resolution is given, so the handler's default applies.
    _preview(modifiers, getPreviewLanguage(), null);
  }

  @Override
  public void preview(final int modifiers, final Language language, final TemplateSet templateSet, final boolean release,
                      final Map<String, Object> params, final Previewable.DisplayLogMode displayLogMode) {
    // Only the language is passed on; template set, release, parameters and log mode are ignored.
    _preview(modifiers, language, null);
  }

  @Override
  public void previewExternally(final FocusCoordinator.Model model) {

  }

  @Override
  public void structureChanged(final StoreElement element) {

  }

  @Override
  public void elementMoved(final StoreElement element, final StoreElement oldParent) {

  }

  @Override
  public void elementChanged(final StoreElement element) {
    // Only a change to this node's own element triggers a refresh; the other listener callbacks do
    // nothing.
    if (element.equals(getStoreElement())) {
      refresh();
    }
  }

  @Override
  public void addedToScope(final StoreElement element) {

  }

  @Override
  public void removedFromScope(final StoreElement element, final StoreElement oldParent) {

  }

  private void _preview(final int modifiers, final Language language, final Resolution resolution) {
    final Media media = getMediaElement();

    // modifier bits: 1 = shift, 4 = meta, 8 = alt
    boolean forceRefresh = (modifiers & InputEvent.SHIFT_MASK) > 0;
    // Forced external fallback requires both ALT and META. META alone already selects the external
    // event below. For example, SHIFT|META gives an external event with forceRefresh true and
    // forceFallbackExternal false.
    boolean altDown = (modifiers & InputEvent.ALT_MASK) == InputEvent.ALT_MASK;
    boolean forcePictureExternal = altDown && (modifiers & InputEvent.META_MASK) == InputEvent.META_MASK;

    MediaApplicationHandler.ShowEventBuilder builder;

    if ((modifiers & InputEvent.META_MASK) > 0) {
      builder = MediaApplicationHandler.showExternalEvent();
    } else {
      builder = MediaApplicationHandler.showEvent();
    }

    final ActionEvent actionEvent = builder.media(media).source(media).language(language)
        .forceRefresh(forceRefresh)
        .forceFallbackExternal(forcePictureExternal)
        .resolution(resolution)
        .create();
    // The handler registered for this event performs the actual display.
    getActionProcessor().process(actionEvent);
  }
}
