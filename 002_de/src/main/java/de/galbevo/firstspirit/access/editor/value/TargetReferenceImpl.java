/*
 * Holds a reference to a store element as uid, uid type, remote project name and section name,
 * with the element itself kept in a LazyReference. The LazyReference either wraps an element given
 * directly or loads it on first get() through the broker's StoreElementAgent, using the outer uid
 * and uid type. The typed getters for page, page ref, content, media and document group all go
 * through get(), and the section is resolved lazily from the page by its cleaned name. Equality
 * and hash use only uid, uid type, remote name and section name.
 */
package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreElementAgent;
import de.galbevo.firstspirit.common.FilenameCleaner;

public class TargetReferenceImpl implements TargetReference {

  /**
   * Null until set, resetTo or setLazy runs. LazyReference reads the outer _uid and _uidType when
   * it loads, so those fields must hold the target before get() is called.
   */
  private LazyReference  _reference;
  /**
   * Cache filled by setSection or by the first successful getSection.
   */
  private Section<?> _section;
  private Language   _language;
  private String     _remote;
  /**
   * Always stored after FilenameCleaner.cleanupSectionName, so comparisons in loadSection use
   * cleaned names on both sides.
   */
  private String     _sectionName;
  private String                _uid;
  private IDProvider.UidType _uidType;

  /** Empty Reference set to the given language. */
  public TargetReferenceImpl(final Language language) {
    _language = language;
  }

  public TargetReferenceImpl(final Language language,
                             final IDProvider reference,
                             final String remote) {
    // A null section clears any section name.
    this(language, reference, remote, null);
  }

  public TargetReferenceImpl(final Language language,
                             final IDProvider reference,
                             final String remote,
                             final Section<?> section) {
    this(language);
    _language = language;
    // resetTo leaves the section untouched, so setSection afterwards sets both the section and its
    // name.
    resetTo(reference, remote);
    setSection(section);
  }

  public TargetReferenceImpl(Language language, String uid, IDProvider.UidType type, String remote) {
    this(language);
    _language = language;
    // No element is wrapped here, so get() returns null, but isEmpty() is false once a uid is
    // given.
    this.setUid(uid);
    this.setUidType(type);
    this.setRemoteSymName(remote);
  }

  @Override
  public void resetTo(IDProvider element, String remote) {
    set(element);
    // set already stored these values; the remote name is overwritten, with null as well.
    _uid = element == null ? null : element.getUid();
    _uidType = element == null ? null : element.getUidType();
    setRemoteSymName(remote);
  }

  @Override
  public boolean isEmpty() {
    // Example: a reference built with only a uid is not empty; one whose LazyReference can neither
    // return nor load an element, with no section name and no uid, is empty.
    return (_reference == null || _reference.isEmpty()) && _sectionName == null && _uid == null;
  }

  @Override
  public Language getLanguage() {
    return _language;
  }

  @Override
  public Store.Type getStoreType() {
    // The store type comes from the uid type when one is known; otherwise it is taken from the
    // resolved element's store.
    if(_uidType != null)
       return _uidType.getStoreType();
    return _reference.get().getStore().getType();
  }

  @Override
  public String getUid() {
    return _uid;
  }

  @Override
  public void setUid(String uid) {
     this._uid = uid;
  }

  @Override
  public IDProvider.UidType getUidType() {
    return _uidType;
  }

  @Override
  public void setUidType(IDProvider.UidType type) {
     this._uidType = type;
  }

  /** The method sets the reference itself.
   * @param reference the element to store
   */
  @Override
  public void set(IDProvider reference) {
    // Even a null element is wrapped, giving a LazyReference with no broker whose isEmpty() is
    // true; the remote name and section stay as they were.
    this._reference = new LazyReference(reference);
    _uid = reference == null ? null : reference.getUid();
    _uidType = reference == null ? null : reference.getUidType();
  }

  public void setLazy(SpecialistsBroker broker, String uid, IDProvider.UidType uidType, boolean release) {
     this._uid = uid;
     this._uidType = uidType;
     // Nothing is loaded yet; the first get() loads from the release or current state using these
     // uid values.
     this._reference = new LazyReference(broker, release);
  }

  public void setLazy(SpecialistsBroker broker, TargetReference from, boolean release) {
     this._uid = from.getUid();
     this._uidType = from.getUidType();
     // An already loaded element is reused only if the source also wraps a LazyReference with the
     // same release flag. Example: a source loaded with release false, copied with release true,
     // is loaded again.
     this._reference = new LazyReference(broker, release, from);
  }

  @Override
  public IDProvider get() {
    return (_reference != null) ? _reference.get() : null;
  }

  @Override
  public String getRemoteSymName() {
    return _remote;
  }

  /** Sets the symbolic name of the remote project.
   * @param remoteProjectSymName the sym-name of the remote project
   */
  @Override
  public void setRemoteSymName(final String remoteProjectSymName) {
    _remote = remoteProjectSymName;
  }

  @Override
  public Section<?> getSection() {
    // Resolution runs only when nothing is cached and a name is set. If neither get() nor the page
    // ref yields a page, the result stays null and the next call tries again.
    if(_section == null && _sectionName != null) {
      Page page = null;
      if(getPage() != null) {
        page = getPage();
      } else {
        PageRef pageRef = getPageRef();
        if(pageRef != null) {
          page = pageRef.getPage();
        }
      }
      if(page != null) {
        _section = loadSection(page, _sectionName);
      }
    }
    return _section;
  }

  @Override
  public void setSection(final Section<?> section) {
    if(section != null) {
      // The name is taken from the section, so getSectionName stays consistent with it.
      setSectionName(section.getName());
    } else {
      setSectionName(null);
    }
    _section = section;
  }

  @Override
  public Section<?> loadSection(Page page, String sectionName) {
    // Bodies and sections are searched in child order and the first section whose cleaned name
    // equals sectionName wins; null means no match.
    for (final Body body : page.getChildren(Body.class)) {
      for (final Section<?> section : body.getChildren(Section.class)) {
        final String name = FilenameCleaner.cleanupSectionName(section.getName());
        if (name.equals(sectionName)) {
          return section;
        }
      }
    }
    return null;
  }

  @Override
  public void setSectionName(final String sectionName) {
    this._sectionName = sectionName == null ? null : FilenameCleaner.cleanupSectionName(sectionName);
  }

  @Override
  public String getSectionName() {
    return _sectionName;
  }

  @Override
  public Page getPage() {
    IDProvider element = get();
    if (element instanceof Page) {
      return (Page) element;
    }
    // For a section the page is taken as the grandparent, one level above the section's parent.
    if (element instanceof Section) {
      StoreElement parent = element.getParent();
      if (parent != null) {
        return (Page) parent.getParent();
      }
    }
    return null;
  }

  public Section<?> getSection(Page page, String sectionName) {
    // Performs the same search as loadSection.
    for (final Body body : page.getChildren(Body.class)) {
      for (final Section<?> section : body.getChildren(Section.class)) {
        final String name = FilenameCleaner.cleanupSectionName(section.getName());
        if (name.equals(sectionName)) {
          return section;
        }
      }
    }
    return null;
  }

  @Override
  public PageRef getPageRef() {
    // Calls get() twice; only the first can trigger a load, because the loaded element is cached.
    if (get() instanceof PageRef) {
      return (PageRef) get();
    }
    return null;
  }

  @Override
  public Content2 getContent() {
    if (get() instanceof Content2) {
      return (Content2) get();
    }
    return null;
  }

  @Override
  public Media getMedia() {
    if (get() instanceof Media) {
      return (Media) get();
    }
    return null;
  }

  @Override
  public DocumentGroup getDocumentGroup() {
    if (get() instanceof DocumentGroup) {
      return (DocumentGroup) get();
    }
    return null;
  }

  @Override
  public boolean equals(Object o) {
    // Accepts any TargetReference and compares it through its getters, so language, the wrapped
    // element and the cached section play no part; two references that differ only in language are
    // equal.
    return o == this
        || o instanceof TargetReference
            && equalTo((TargetReference) o);
  }

  private boolean equalTo(TargetReference o) {
    return Objects.equal(_uid, o.getUid())
        && Objects.equal(_uidType, o.getUidType())
        && Objects.equal(_remote, o.getRemoteSymName())
        && Objects.equal(_sectionName, o.getSectionName());
  }

  @Override
  public int hashCode() {
    // Hashes the four fields that equalTo compares, in a fixed order from a constant seed, which
    // keeps the hash in step with equals.
    return HashCodeBuilder.hash(HashCodeBuilder.hash(HashCodeBuilder.hash(HashCodeBuilder.hash(2019, _uid), _uidType), _remote), _sectionName);
  }

  @Override
  public String toString() {
    // Result has the form [uid:uidType (remote) / section]@identityHash; the remote and section
    // parts appear only when set and non-empty, and without a uid the text reads (undefined).
    final StringBuilder builder = new StringBuilder();
    builder.append('[');
    if (_uid != null) {
      builder.append(_uid).append(':').append(_uidType);
    } else {
      builder.append("(undefined)");
    }
    if (_remote != null) {
      builder.append(" (").append(_remote).append(')');
    }
    if (_sectionName != null && !_sectionName.isEmpty()) {
      builder.append(" / ").append(_sectionName);
    }
    builder.append("]@").append(Integer.toHexString(System.identityHashCode(this)));
    return builder.toString();
  }


  /**
   * Non-static inner class, so get() and isEmpty() read the enclosing reference's current uid and
   * uid type.
   */
  private class LazyReference {

    private IDProvider _element;
    private SpecialistsBroker _broker;
    private boolean _release;

    LazyReference(IDProvider element) {
      this._element = element;
    }

    LazyReference(SpecialistsBroker broker, boolean release) {
      this._broker = broker;
      this._release = release;
    }

    LazyReference(SpecialistsBroker broker, boolean release, TargetReference from) {
      this(broker, release);
      if(from instanceof TargetReferenceImpl) {
        LazyReference reference = ((TargetReferenceImpl) from)._reference;
        if(reference != null && reference._release == release) {
          this._element = reference._element;
          if(this._element != null) {
            // Once an element is copied the broker is dropped, so no later load happens.
            this._broker = null;
          }
        }
      }
    }

    IDProvider get() {
      IDProvider result = _element;
      if (result == null && _broker != null
            && _uid != null && _uidType != null) {
        // Loads at most once: the broker is cleared afterwards, so a null result is not retried
        // and later calls return null.
        result = _broker.requireSpecialist(StoreElementAgent.TYPE).loadStoreElement(_uid, _uidType, _release);
        _element = result;
        _broker = null;
      }
      return result;
    }

    public boolean isEmpty() {
      // Empty when no element is held and a load is impossible for lack of a broker, uid or uid
      // type.
      return _element == null && (_broker == null || _uid == null || _uidType == null);
    }

  }
}
