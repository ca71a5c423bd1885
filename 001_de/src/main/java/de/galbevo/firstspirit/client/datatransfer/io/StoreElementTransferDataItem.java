/*
 * Wraps a store element for transfer, recording its store type, project name, project, language
 * and broker at construction. Header, extract and thumbnail come from a snippet provider, which
 * the broker's snippet agent supplies only for IDProvider data; for other elements they stay null.
 * Each is cached after its first non-null result. Header and extract use the context language, and
 * the thumbnail uses an overridable thumbnail language. The transfer content is the element's
 * export, with extension "zip" and a filename cleaned from the element name. Equality and hashing
 * add project and language to the base class checks.
 */
package de.galbevo.firstspirit.client.datatransfer.io;

import de.galbevo.common.io.BufferedStream;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.ContextAgent;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.Images;
import de.galbevo.firstspirit.agency.SnippetAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.Icon;

/**
 * <p>Implementation of an {@link TransferDataItem} for StoreElement objects.</p>
 *
 * @param <T> type of StoreElement supported by this item.
 */
public class StoreElementTransferDataItem<T extends StoreElement> extends AbstractTransferDataItem<T> {

  /**
   * Passed as both width and height when the snippet thumbnail image is turned into an icon.
   */
  private static final int PREVIEW_IMAGE_SCALE_FACTOR = 40;
  /**
   * The project this object belongs to.
   */
  private final Project _project;

  /**
   * The language in which this object is.
   */
  private final Language _language;

  /**
   * Broker to the specific specialists.
   */
  private final SpecialistsBroker _broker;

  /**
   * Cached snippet results; null means not yet computed or unavailable, so a null result is looked
   * up again on the next call.
   */
  private String _header;
  private String _extract;
  private Icon _thumbnail;
  private Icon _typeIcon;

  /**
   * The project must not be null because its name is read at once. An element without a store
   * leaves the store type unset.
   */
  public StoreElementTransferDataItem(final T idProvider, Project project, final Language language, final SpecialistsBroker broker) {
    super(idProvider);

    Store store = idProvider.getStore();
    if (store != null) {
      setStoreType(store.getType());
    }
    setProjectname(project.getName());
    _project = project;
    _language = language;
    _broker = broker;
  }

  /**
   * Feeds getFilename and toString; the IDProvider subclass overrides it to prefer the UID.
   */
  protected String getElementName() {
    final StoreElement storeElement = ((StoreElement) getData());
    return storeElement.getName();
  }

  /**
   * Returns the display-name for the given element using the UIAgent Specialist.
   * @param storeElement element to get the display-name for
   * @return the headline for stores, the display-name for IDProviders, otherwise the name of this item's data
   */
  protected final String getDisplayName(final StoreElement storeElement) {
    // The UIAgent is required even for elements that are neither a Store nor an IDProvider.
    final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
    
    if(storeElement instanceof Store) {
      return uiAgent.getHeadline((Store)storeElement);
    } else if(storeElement instanceof IDProvider) {
      return uiAgent.getDisplayName((IDProvider)storeElement);
    } 

    return ((StoreElement) getData()).getName();
  }

  @Override
  public InputStream getInputStream() throws IOException {
    // Each call exports the element anew into a fresh buffer and returns a stream over that
    // buffer.
    final BufferedStream bufStream = new BufferedStream();
    ((StoreElement) getData()).exportStoreElement(bufStream.getOutputStream(), null);
    return bufStream.getInputStream();
  }

  @Override
  public String getFilename() {
    // Because the name comes from getElementName, IDProvider items with a UID are named after the
    // UID.
    return FilenameCleaner.makeClean(getElementName());
  }

  @Override
  public String getExtension() throws IOException {
    // Returned without a leading dot.
    return "zip";
  }

  public Project getProject() {
    return _project;
  }

  public Language getLanguage() {
    return _language;
  }

  public SpecialistsBroker getBroker() {
    return _broker;
  }

  @Override
  public String getHeader() {
    if (_header == null) {
      final SnippetProvider snippetProvider = getSnippetProvider();
      if (snippetProvider != null) {
        // Uses the current context language from the ContextAgent, not this item's own language.
        final Language language = _broker.requireSpecialist(ContextAgent.TYPE).getLanguage();
        _header = snippetProvider.getHeader(language);
      }
    }
    return _header;
  }

  @Override
  public String getExtract() {
    if (_extract == null) {
      final SnippetProvider snippetProvider = getSnippetProvider();
      if (snippetProvider != null) {
        final Language language = _broker.requireSpecialist(ContextAgent.TYPE).getLanguage();
        _extract = snippetProvider.getExtract(language);
      }
    }
    return _extract;
  }

  @Override
  public Icon getThumbnail() {
    if (_thumbnail == null) {
      // Resolved before the provider check; subclasses may override it, e.g. to use a remote
      // project's master language.
      final Language language = getThumbnailLanguage();

      final SnippetProvider snippetProvider = getSnippetProvider();
      if (snippetProvider != null) {
        final Image<?> image = snippetProvider.getThumbnail(language);
        if (image != null) {
          // A null image leaves the thumbnail null, so the whole lookup repeats on the next call.
          _thumbnail = Images.getIcon(image, PREVIEW_IMAGE_SCALE_FACTOR, PREVIEW_IMAGE_SCALE_FACTOR, language);
        }
      }
    }
    return _thumbnail;
  }

  protected Language getThumbnailLanguage() {
    // Default: the display language of the UI agent.
    return _broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage();
  }

  void setTypeIcon(Icon typeIcon) {
    _typeIcon = typeIcon;
  }

  @Override
  public Icon getTypeIcon() {
    return _typeIcon;
  }

  @Override
  public Icon getPreviewIcon() {
    return null;
  }

  /**
   * Returns the {@link SnippetProvider} for data for this {@link StoreElementTransferDataItem}
   *
   * @return the {@link SnippetProvider} of this instance.
   */
  private SnippetProvider getSnippetProvider() {
    final StoreElement storeElement = (StoreElement) getData();
    // Only IDProvider data gets a snippet provider; for any other element header, extract and
    // thumbnail stay null.
    if (storeElement instanceof IDProvider) {
      return _broker.requireSpecialist(SnippetAgent.TYPE).getSnippetProvider((IDProvider) storeElement);
    }
    return null;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // The project is never null here, since the constructor already read its name.
    result = 31 * result + _project.hashCode();
    result = 31 * result + (_language != null ? _language.hashCode() : 0);
    return result;
  }

  @Override
  protected boolean equalTo(final AbstractTransferDataItem<T> other) {
    final StoreElementTransferDataItem<T> that = (StoreElementTransferDataItem) other;

    // Two null languages count as equal; project equality is checked only after the languages
    // match.
    if (!NullSafe.equal(_language, that._language)) {
      return false;
    }
    return _project.equals(that._project);
  }

  @Override
  protected void finalize() throws Throwable {
    // Clears the cached thumbnail when the object is finalized.
    dispose();
    super.finalize();
  }

  @Override
  public void dispose() {
    // Only the thumbnail is dropped; header and extract stay cached, and the next getThumbnail
    // call rebuilds the thumbnail.
    _thumbnail = null;
  }

  @Override
  public String toString() {
    return "StoreElementTransferDataItem{" +
           "name=" + getElementName() +
           ", _project=" + _project +
           ", _language=" + _language +
           '}';
  }
}
