/*
 * A section that stores only the numeric ID of another section in its "reference" attribute and
 * forwards reads of data, form data, template, metadata and lifespan to that target. The target is
 * resolved from the store on first use and cached until clearCachedAttributes runs. When the
 * target is missing, getData, getFormData and hasMeta log a warning and return null, the inherited
 * form data or false; the other forwarding reads let ReferenceNotFoundException propagate. Each
 * content setter here throws UnsupportedOperationException, so content can only change at the
 * target. During import, adjustAttributes remaps the stored ID through an ImportIdMap.
 */
package de.galbevo.firstspirit.store.access.pagestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.server.reference.IdRefDTO;
import de.galbevo.firstspirit.server.reference.IdReferenceEntry;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.templatestore.SectionTemplateImpl;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link SectionReference}.
 */
public class SectionReferenceImpl extends SectionImpl implements SectionReference<SectionTemplate> {
  private static final Class<?> LOGGER = SectionReferenceImpl.class;

  public static final String ATTRIBUTE_REFERENCE = "reference";

  /**
   * Resolved target, or null while unresolved; only a successfully found section is stored here.
   */
  private SectionImpl _reference; // lazy loaded

  SectionReferenceImpl(Store store, StoreElement parent, Map<String, String> attributes) {
    super(store, parent, attributes);
  }

  @Override
  protected void clearCachedAttributes() {
    // Dropping the cached target makes the next getReference read the current attribute, so a
    // changed reference ID is not answered with the old section.
    _reference = null;
    super.clearCachedAttributes();
  }

  public void adjustAttributes(final ImportIdMap idMap) throws IOException {
    // The attribute must hold a decimal long, otherwise NumberFormatException is thrown. If the
    // import remapped the ID, e.g. old 17 to new 42, the attribute becomes "42"; otherwise the
    // target must already exist in the page store or the import fails with IllegalStateException.
    final long referenceId = Long.parseLong(getAttribute(ATTRIBUTE_REFERENCE));
    if (idMap.containsOldId(referenceId)) { // reference to another newly created section
      final long newId = idMap.getNewId(referenceId);
      setAttribute(ATTRIBUTE_REFERENCE, Long.toString(newId));
    }
    else { // reference to another section in the PageStore
      final IDProvider referencedSection = getUserService().getStore(Store.Type.PAGESTORE, false).getStoreElement(referenceId);
      if (referencedSection == null) {
        throw new IllegalStateException("could not find referenced section with ID=" + referenceId);
      }
      setAttribute(ATTRIBUTE_REFERENCE, Long.toString(referenceId)); // reset attribute to relink same reference
    }
  }

  @Override
  public SectionImpl getReference() {

    if(_reference == null) {
      // Lookup uses this element's own store, and the cast throws ClassCastException if the ID
      // names something other than a SectionImpl. A missing target is not cached, so every call
      // retries the lookup and throws again.
      final long referenceId = getReferencedId();
      _reference = (SectionImpl) getStore().getStoreElement(referenceId);
      if (_reference == null) {
        throw new ReferenceNotFoundException("source section with (ID="
                + referenceId + ") not found for section reference "
                + AccessImplUtil.getElementLogString(this), this, referenceId);
      }
    }
    return _reference;
  }
 
  private long getReferencedId() {
    return Long.parseLong(getAttribute(ATTRIBUTE_REFERENCE));
  }

  @Override
  @Deprecated
  public Data getData(final Revision revision) {
    try {
      return getReference().getData(revision);
    }
    catch (ReferenceNotFoundException e) {
      if (Logging.isWarnEnabled(LOGGER)) {
        Logging.logWarning("referenced section " + getAttribute(ATTRIBUTE_REFERENCE) + " not found", LOGGER);
      }
      return null;
    }
  }
  
  @Override
  public Data getData() {
	try {
	  return getReference().getData();
	}
	catch(ReferenceNotFoundException e) {
	  if (Logging.isWarnEnabled(LOGGER)) {
	    Logging.logWarning("referenced section " + getAttribute(ATTRIBUTE_REFERENCE) + " not found", LOGGER);
	  }
	  return null;
	}
  }

  @Override
  public FormData getFormData() {
    try {
      return getReference().getFormData();
    } catch (ReferenceNotFoundException e) {
      if (Logging.isWarnEnabled(LOGGER)) {
        Logging.logWarning("referenced section " + getAttribute(ATTRIBUTE_REFERENCE) + " not found", LOGGER);
      }
      // With no reachable target, this element's own inherited form data is returned instead of
      // failing.
      return super.getFormData();
    }
  }

  @Override
  public SectionTemplateImpl getTemplate() {
    // No fallback here: an unresolvable reference propagates ReferenceNotFoundException to the
    // caller.
    return getReference().getTemplate();
  }

  @Override
  public SectionTemplateImpl _getSectionTemplate() {
    return getReference()._getSectionTemplate();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isReference() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasMeta() {
    try {
      return getReference().hasMeta();
    }
    catch (ReferenceNotFoundException e) {
      // Logged without a level check, and a missing target is reported as having no metadata.
      Logging.logWarning("cannot evaluate meta status - " + e.getMessage(), LOGGER);
      return false;
    }
  }

  @Override
  public Data getMeta() {
    // Metadata, its template and the lifespan methods below are read from the target and throw if
    // it cannot be resolved.
    return getReference().getMeta();
  }

  @Override
  public MasterTemplate getMetaDataTemplate() {
    return getReference().getMetaDataTemplate();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long[] getLifespan() {
    return getReference().getLifespan();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isInLifespan() {
    return getReference().isInLifespan();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isInLifespan(final long time) {
    return getReference().isInLifespan(time);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setData(final Data data) throws UnsupportedOperationException {
    // Content of a reference is read-only; changes must be made on the referenced section.
    throw new UnsupportedOperationException("setData(Data)");
  }

  @Override
  public void setFormData(final FormData formData) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("setFormData(FormData)");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setMeta(final Data data) {
    throw new UnsupportedOperationException("setMeta(Data)");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setMetaDataXml(final String metaXml) {
    throw new UnsupportedOperationException("setMetaDataXml(String)");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setLifespan(final long from, final long to) {
    throw new UnsupportedOperationException("setLifespan(long, long)");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeLifespan() {
    throw new UnsupportedOperationException("removeLifespan()");
  }

  /**
   * {@inheritDoc}<br>
   * <b>Note:</b> Also contains the reference target if this reference cannot be resolved.
   */
  @Override
  public Set<ReferenceEntry> getReferences() {
    final HashSet<ReferenceEntry> result = new HashSet<ReferenceEntry>();
    try {
      final SectionImpl element = getReference();
      // The resolved target is recorded as an element reference.
      result.add(new IdReferenceEntry(getUserService(), element));
    } catch (ReferenceNotFoundException e) {
      // When resolution fails, the entry is built from the raw ID, typed as a page-store element
      // ID, so the dependency is still listed.
      result.add(new IdReferenceEntry(getUserService(), getReferencedId(), IdRefDTO.IdType.STORE_ELEMENT_ID, Store.Type.PAGESTORE, false));
    }

    return result;
  }
}
