package de.galbevo.firstspirit.client.datatransfer.io;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.store.access.StoreElements;

/**
 * <p>Implementation of an {@link TransferDataItem} for IDProvider objects.</p>
 *
 * @param <T> type of IDProvider supported by this item.
 */
public class IDProviderTransferDataItem<T extends IDProvider> extends StoreElementTransferDataItem<T> {

  IDProviderTransferDataItem(final T idProvider,
                             final Project project,
                             final Language language,
                             final SpecialistsBroker broker) {
    super(idProvider, project, language, broker);
    // The type icon depends only on the runtime class of the element, not on its content or
    // language.
    setTypeIcon(StoreElementIcons.getSimpleIcon(idProvider.getClass()));
  }

  @Override
  protected String getElementName() {
    final IDProvider idProvider = (IDProvider) getData();
    // Elements without a UID fall back to the plain store element name, so the filename and label
    // are never built from a missing UID.
    return idProvider.hasUid() ? idProvider.getUid() : super.getElementName();
  }

  @Override
  protected Language getThumbnailLanguage() {
    final IDProvider snippetSource = getSnippetSource();

    // Elements from a remote project take their thumbnail language from that project's master
    // language, because the local display language may not exist there.
    if (snippetSource != null && StoreElements.isRemote(snippetSource)) {
      return snippetSource.getProject().getMasterLanguage();
    } else {
      return super.getThumbnailLanguage();
    }
  }

  /**
   * Returns the source for the snippet to extract a thumbnail or extract from.
   *
   * @return the IDProvider that is used as source.
   */
  private IDProvider getSnippetSource() {
    final T data = getData();

    // retrieve page if data is pageRef
    if (data instanceof PageRef) {
      // A page reference carries no snippet of its own, so the referenced page supplies the
      // thumbnail; this may be null, which the caller checks.
      return ((PageRef) data).getPage();
    }
    return data;
  }


  @Override
  public String toString() {
    return this.getClass().getSimpleName() + '{' +
        "uid=" + getDisplayName((StoreElement) getData()) +
        ", project=" + getProject() +
        ", language=" + getLanguage() +
        '}';
  }

}
