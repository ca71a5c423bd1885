package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.event.SimpleValueChangeNotifier;
import de.galbevo.common.event.ValueChangeListener;
import de.galbevo.common.event.ValueChangeNotifier;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.common.FilenameCleaner;

/**
 * A container for a {@link Referenceable} element from the filesystem, a Section name, a
 * Section latchig pagerefs and a remote definition which will be used for href building.
 * <p/>
 * Instances are capable of fire {@link de.galbevo.common.event.ValueChangeEvent value change events} if a property
 * was modified and change notification is supported by the implementation.
 *
 */
public class ElementReferenceImpl implements ElementReference, ValueChangeNotifier {

    /**
     * Name of the property which denotes the reference name in the change events.
     */
    public static final String REFERENCE = "reference";
    /**
     * Name of the property which denotes the remote environment in the change events.
     */
    public static final String REMOTE = "remote";
    /**
     * Name of the property which denotes the section name in the change events.
     */
    public static final String SECTION = "section";
    /**
     * Reads through the element and the section go back to their store by id on every call, so a
     * deleted element reads as null.
     */
    private final Language _language;
    private final SimpleValueChangeNotifier _notifier;
    private Store _store;
    /**
     * The value is -1 while no element is set.
     */
    private long _id;
    private String _referenceName;
    private String _remote;
    private String _sectionName;
    private long _sectionId;
    private Store _sectionStore;
    public ElementReferenceImpl(final Language language) {
        _language = language;
        _notifier = new SimpleValueChangeNotifier(this);
    }

    /**
     * The order matters: set assigns the reference name first, and then remote and section name
     * are applied.
     */
    public ElementReferenceImpl(final Language language, final Referenceable element, final String remote, final String sectionName) {
        this(language);
        set(element);
        setRemote(remote);
        setSectionName(sectionName);
    }

    @Override
    public boolean isEmpty() {
        // Empty means no element can be resolved and no section is cached; a section name alone
        // still counts as empty.
        return get() == null && _sectionStore == null;
    }

    @Override
    public Language getLanguage() {
        return _language;
    }

    @Override
    public Referenceable get() {
        return (_store != null) ? (Referenceable) _store.getStoreElement(_id) : null;
    }

    @Override
    public void set(final Referenceable referenceable) {
        _setSection(null);
        if (referenceable != null) {
            _store = referenceable.getStore();
            _id = referenceable.getId();
            setReferenceName(referenceable.getReferenceName());
        } else {
            _store = null;
            // setReferenceName(null) below fires a REFERENCE event even if the old value was
            // already null.
            _id = -1;
            setReferenceName(null);
        }
    }

    @Override
    public String getReferenceName() {
        return _referenceName;
    }

    /**
     * If a resolvable element exists and its own reference name differs from the new one, the
     * element is dropped while the new name is kept.
     */
    @Override
    public void setReferenceName(final String referenceName) {
        final String oldValue = _referenceName;
        _referenceName = referenceName;
        final Referenceable element = get();
        if (element != null) {
            if (referenceName == null || !referenceName.equals(element.getReferenceName())) {
                _store = null;
                _id = -1;
            }
        }
        notifyListener(REFERENCE, oldValue, _referenceName);
    }

    @Override
    public String getRemote() {
        return _remote;
    }

    @Override
    public void setRemote(final String remoteEnvironment) {
        final String oldRemote = _remote;
        _remote = remoteEnvironment;
        // Unlike the other setters, this one only notifies when the value actually changes.
        if (!Objects.equal(oldRemote, _remote)) {
            notifyListener(REMOTE, oldRemote, _remote);
        }
    }

    /**
     * The section is resolved lazily by name on the page of the current PageRef and then cached by
     * store and id. Later calls reuse the cache until the name or the element changes.
     */
    @Override
    public Section<?> getSection() {
        if (_sectionStore == null && _sectionName != null) {
            final PageRef pageRef = getPageRef();
            if (pageRef != null) {
                final Section<?> section = loadSection(pageRef, _sectionName);
                _setSection(section);
                return section;
            }
        }
        // This is null when no section name is set, when the element is not a PageRef, or when no
        // section matched.
        return (Section<?>) ((_sectionStore != null) ? _sectionStore.getStoreElement(_sectionId) : null);
    }

    private void _setSection(final Section<?> section) {
        _sectionId = section != null ? section.getId() : -1;
        _sectionStore = section != null ? section.getStore() : null;
    }

    @Override
    public void setSection(final Section<?> section) {
        setSectionName(section == null ? null : section.getName());
        _setSection(section);
    }

    @Override
    public String getSectionName() {
        return _sectionName;
    }

    @Override
    public void setSectionName(final String sectionName) {
        // For example, "#intro" is stored as the cleaned form of "intro". The cached section is
        // reset here.
        String name = sectionName;
        if (name != null) {
            if (name.startsWith("#")) {
                name = name.substring(1);
            }
            name = FilenameCleaner.cleanupSectionName(name);
        }
        final String oldValue = _sectionName;
        _sectionName = name;
        _setSection(null);
        notifyListener(SECTION, oldValue, _sectionName);
    }

    @Override
    public PageRef getPageRef() {
        final Referenceable element = get();
        if (element instanceof PageRef) {
            return (PageRef) element;
        }
        return null;
    }

    @Override
    public void setPageRef(final PageRef pageRef) {
        set(pageRef);
    }

    @Override
    public Media getMedia() {
        final Referenceable element = get();
        if (element instanceof Media) {
            return (Media) element;
        }
        return null;
    }

    @Override
    public void setMedia(final Media media) {
        set(media);
        // Media and document groups cannot carry a section, so the section and its name are
        // cleared.
        setSection(null);
    }

    @Override
    public DocumentGroup getDocumentGroup() {
        final Referenceable element = get();
        if (element instanceof DocumentGroup) {
            return (DocumentGroup) element;
        }
        return null;
    }

    @Override
    public void setDocumentGroup(final DocumentGroup documentGroup) {
        set(documentGroup);
        setSection(null);
    }

    /**
     * Loads the section from the page reference using the cleaned-up section name.
     *
     * @param pageRef The PageRef.
     * @param sectionName The cleaned section name.
     * @return A new section instance or <tt>null</tt> if the referenced element is not a pageref or the page does not
     * contain an section of that name.
     */
    protected static Section<?> loadSection(final PageRef pageRef, final String sectionName) {
        // Section names are cleaned before comparing, matching how setSectionName stores them; the
        // first match across all bodies wins.
        final Page page = pageRef.getPage();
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
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ElementReferenceImpl)) {
            return false;
        }
        // The reference name only matters when neither side resolves to an element. Remote is
        // ignored.
        final ElementReferenceImpl theOther = (ElementReferenceImpl) obj;
        final Referenceable element = get();
        if (!Objects.equal(element, theOther.get())) {
            return false;
        }
        if (element == null) {
            if (!Objects.equal(getReferenceName(), theOther.getReferenceName())) {
                return false;
            }
        }
        return Objects.equal(getSectionName(), theOther.getSectionName());
    }

    @Override
    public int hashCode() {
        // Hashes only the resolved element, which is consistent with equals since equal objects
        // share the same element.
        return HashCodeBuilder.hash(5185, get());
    }

    // ------------------------------------------------------------------------
    // Implementation of the ValueChangeNotifier interface.
    // ------------------------------------------------------------------------

    @Override
    public void addChangeListener(final ValueChangeListener listener) {
        // The notifier is always set by the constructor; these null checks are purely defensive.
        if (_notifier == null) {
            return;
        }
        _notifier.addChangeListener(listener);
    }

    @Override
    public void removeChangeListener(final ValueChangeListener listener) {
        if (_notifier == null) {
            return;
        }
        _notifier.removeChangeListener(listener);
    }

    /**
     * Sends a value change event to all listeners. If this method is overridden, make sure to call super to notify the
     * external listeners.
     *
     * @param propName name of the changed property
     * @param oldValue the old value of the property
     * @param newValue the new value of the property
     */
    protected void notifyListener(final String propName, final Object oldValue, final Object newValue) {
        if (_notifier == null) {
            return;
        }
        _notifier.notifyListeners(propName, oldValue, newValue);
    }
}
