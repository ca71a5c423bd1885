/*
 * Refers to a store element by uid and uid type, either parsed from a prefixed reference string or
 * given directly, and can hold the resolved element once one is set. Retargeting goes through a
 * listener registered by setEditorValue, which notifies the editor value and derives the uid and
 * uid type again from the new element's reference name. A remote configuration name switches the
 * type to a related-project link.
 */
package de.galbevo.firstspirit.access.editor.reference;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.client.access.editor.AbstractEditorValue;
import de.galbevo.firstspirit.client.access.editor.ReferenceChangeSupport;
import de.galbevo.firstspirit.server.reference.IdReferenceEntry;
import de.galbevo.firstspirit.server.reference.NameReferenceEntry;
import de.galbevo.firstspirit.server.reference.RemoteReferenceEntry;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

public final class StoreElementReference extends AbstractReference {
  private static final String MEDIA_PREFIX = "media:";

  private String _remoteName;

  /**
   * Stays null until setStoreElement or a retargeting sets it. It is never looked up, so
   * getReferencedObject and isBroken reflect only what was set.
   */
  private DefaultStoreElement _referencedElement;

  private String _uid;
  private IDProvider.UidType _uidType;
  private String _type;

  /**
   * For example "media:logo" gives uid "logo" with the media uid type, and "logo" without a colon
   * gives uid "logo" with a null uid type.
   */
  public StoreElementReference(final String referenceString, final Language language, final String type) {
    this(resolveUid(referenceString), resolveUidType(referenceString), type, language);
  }

  public StoreElementReference(final String uid, final IDProvider.UidType uidType, final Language language) {
    this(uid, uidType, INTERNAL_LINK, language);
  }

  private StoreElementReference(final String uid, final IDProvider.UidType uidType, final String type, final Language language) {
    super(language);

    _uid = uid;
    _uidType = uidType;
    _type = type;
  }

  private static IDProvider.UidType resolveUidType(final String referenceString)
  {
    // Any other prefix, no prefix or a null string yields null.
    if (referenceString != null) {
      if (referenceString.startsWith(MEDIA_PREFIX)) {
        return Media.UID_TYPE;
      }

      if (referenceString.startsWith("mediafolder:")) {
        return MediaFolder.UID_TYPE;
      }

      if (referenceString.startsWith("pageref:")) {
        return PageRef.UID_TYPE;
      }

      if (referenceString.startsWith("docgroup:")) {
        return DocumentGroup.UID_TYPE;
      }

      if (referenceString.startsWith("pagefolder:")) {
        return PageRefFolder.UID_TYPE;
      }

      if (referenceString.startsWith("template:")) {
        return MasterTemplate.UID_TYPE;
      }

      if (referenceString.startsWith("linktemplate:")) {
        return LinkTemplate.UID_TYPE;
      }

      if (referenceString.startsWith("script:")) {
        return Script.UID_TYPE;
      }
    }
    return null;
  }

  private static String resolveUid(final String referenceString) {
    if (referenceString == null)
      return null;

    // Only the text after the first colon is kept, so "pageref:home" gives "home", and an unlisted
    // prefix such as "x:y" still gives "y".
    final int typeDelimiter = referenceString.indexOf(':');
    if (typeDelimiter < 0)
      return referenceString;

    return referenceString.substring(typeDelimiter + 1);
  }

  public void setStoreElement(final IDProvider storeElement) {
    // The argument must be a DefaultStoreElement or the cast fails. Passing null clears the
    // element but keeps the previous uid and uid type.
    _referencedElement = (DefaultStoreElement) storeElement;
    if (storeElement != null) {
      _uid = _referencedElement.getUid();
      _uidType = _referencedElement.getUidType();
    }
  }

  /**
   * An empty or null name is stored as null, which makes isRemote false and the type internalLink.
   * Any other name makes the type relatedProjectLink.
   */
  public void setRemoteConfigurationName(final String value) {
    _remoteName = StringUtil.isEmpty(value) ? null : value;
    _type = StringUtil.isEmpty(_remoteName) ? INTERNAL_LINK : RELATED_PROJECT_LINK;
  }

  public void setEditorValue(final AbstractEditorValue<?> editorValue) {
    super.addChangeSupport(new ReferenceChangeSupport() {
      @Override
      public void changeReference(final Reference reference, final IDProvider value) {
        // Only DefaultStoreElement values are accepted. The editor value is notified before the
        // element, uid and uid type are replaced.
        if (value instanceof DefaultStoreElement) {
          editorValue.changeReference(StoreElementReference.this, value);
          _referencedElement = (DefaultStoreElement) value;

          final String referenceString = value.getReferenceName();
          // The same parsing as the string constructor is used, so a reference name without a
          // listed prefix leaves the uid type null.
          _uid = resolveUid(referenceString);
          _uidType = resolveUidType(referenceString);
        } else throw new IllegalArgumentException(value.getClass().getName());
      }
    });
  }

  @Override
  public Object getReferencedObject() {
    return getReferencedElement();
  }

  @Override
  public String getTypeName() {
    return _type;
  }

  @Override
  public void setReferencedObject(final Object value) {
    // The remote name is cleared before the listeners run. Without a prior setEditorValue call,
    // changeReference throws IllegalStateException.
    _remoteName = null;
    changeReference(value);
  }

  public StoreElement getReferencedElement() {
    return _referencedElement;
  }

  @Override
  public String getRemoteName() {
    return _remoteName;
  }

  @Override
  public String getReferenceString() {
    if (_uid == null)
      return null;

    final ReferenceType referenceType = ReferenceType.typeOf(_uidType);
    if (referenceType != null)
      return referenceType.prefix() + _uid;

    if (_uidType == null)
      return null;

    switch (_uidType) {
      case MEDIASTORE_LEAF:
        return MEDIA_PREFIX + _uid;
      case TEMPLATESTORE:
        return "template:" + _uid;
      default:
        return null;
    }

  }

  @Override
  public Store.Type getReferencedStoreType() {
    return _uidType == null ? null : _uidType.getStoreType();
  }

  public void setReferencedUidType(final IDProvider.UidType value) {
    _uidType = value;
  }

  public IDProvider.UidType getReferencedUidType() {
    return _uidType;
  }

  /**
   * @param release the release flag
   * @return the reference entry
   * @see de.galbevo.firstspirit.access.ReferenceEntry
   */
  @Override
  public ReferenceEntry getReferenceEntry(UserService userService, final boolean release) {
      // With a remote name, a resolved DefaultStoreElement supplies its own user service.
      // Otherwise both uid and uid type are needed, and if either is missing the method falls
      // through to null.
      if (!StringUtil.isEmpty(_remoteName)) {
          final Object element = getReferencedObject();
          if (element instanceof DefaultStoreElement) {
              return new RemoteReferenceEntry(((AbstractStoreElement) element).getUserService(), _remoteName, (IDProvider) element, release);
          } else if (_uidType != null && _uid != null) {
              return new RemoteReferenceEntry(userService, _remoteName, release, _uid, _uidType);
          }
      } else if (_uid != null) {
          if (_referencedElement != null) {
              return new NameReferenceEntry(_referencedElement.getUserService(), _referencedElement, release);
          } else if (_uidType != null) {
              return new NameReferenceEntry(userService, _uid, release, _uidType);
          }
      } else if (_referencedElement != null) {
          return new IdReferenceEntry(_referencedElement.getUserService(), _referencedElement, release);
      }
      return null;
  }

  @Override
  public boolean isRemote() {
    return _remoteName != null;
  }

  @Override
  public String toString() {
    return super.toString() + '{' +
        (_referencedElement != null ? _referencedElement.getName() : "element[null]") +
        ", " + getLanguage() + ", " + _uid + ", " + _uidType + '}';
  }
}
