/*
 * Content-type package that records its linked template package by id and resolves that package
 * lazily through the package manager. The id is the kept state, with -1 meaning no link, while the
 * resolved object is transient. After deserialisation or an update only the id survives, and
 * getTemplatePackage reloads the object on demand. setTemplatePackage keeps the id and the object
 * in step and calls setChanged only when the stored id differs. Dependency references are followed
 * only from page and site store nodes.
 */
package de.galbevo.firstspirit.service.ppool;

import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.packagepool.ContentPackage;
import de.galbevo.firstspirit.access.packagepool.TemplatePackage;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class ContentPackageImpl extends PackageImpl implements ContentPackage {

	/**
	 * One shared set is returned by getValidStoreTypes, so every caller receives the same
	 * instance.
	 */
	private static final EnumSet<Store.Type> VALID_STORE_TYPES =
			EnumSet.of(Store.Type.PAGESTORE, Store.Type.SITESTORE, Store.Type.MEDIASTORE);

	private static final long serialVersionUID = -5786225090973007972L;

    private static final transient boolean SERIALIZE_SUPER_CLASS = true;

    /**
     * -1 means no template package is linked; any other value is the id passed to the package
     * manager on lookup.
     */
    private long _templatePackageId;

    /** lazy loaded, don't serialize... */
    private transient TemplatePackage _templatePackage;

	@SuppressWarnings("unused")
	private ContentPackageImpl() {} // Protocol constructor

    ContentPackageImpl(final long id, final String uid, final Project master) {
        // A new package starts unlinked, with the id at -1.
        super(id, uid, master);
        _templatePackageId = -1L;
    }

    @Override
    public int getType()
    {
        return ContentPackage.CONTENT_PACKAGE;
    }

    @Override
    public de.galbevo.firstspirit.access.packagepool.Package.Type getPackageType() {
       return de.galbevo.firstspirit.access.packagepool.Package.Type.CONTENT;
    }

    long getTemplatePackageId() {
        return _templatePackageId;
    }

    @Override
    public TemplatePackage getTemplatePackage() {
        // A lookup happens only when nothing is cached and an id is set, so with -1 the result
        // stays null.
        if ((_templatePackage == null) && (_templatePackageId != -1L)) {
            _templatePackage = (TemplatePackage) getPackageManager().getPackage(_templatePackageId);
        }
        return _templatePackage;
    }

    @Override
    public void setTemplatePackage(TemplatePackage templatePackage) {
        _templatePackage = templatePackage;
        if (templatePackage != null) {
            // For example, setting a package with id 7 while 7 is already stored leaves the
            // changed state alone, but setting one with id 8 calls setChanged.
            if (_templatePackageId != templatePackage.getId()) {
                setChanged();
            }
            _templatePackageId = templatePackage.getId();
        }
        else {
            if (_templatePackageId != -1L) {
                setChanged();
            }
            _templatePackageId = -1L;
        }
    }

	@Override
	public EnumSet<Store.Type> getValidStoreTypes() {
		return VALID_STORE_TYPES;
	}

    @Override
    void update(final PackageImpl pckg) {
        // The cached object is cleared first so the next getTemplatePackage resolves the copied id
        // rather than returning the old package. The cast requires the argument to be a
        // ContentPackageImpl.
        _templatePackage = null;
        _templatePackageId = ((ContentPackageImpl) pckg)._templatePackageId;

        super.update(pckg);
    }

    @Override
    boolean followDependencyReferences(IDProvider sourceNode) {
        Store.Type storeType = sourceNode.getStore().getType();
        return storeType == Store.Type.PAGESTORE || storeType == Store.Type.SITESTORE;
    }

    @Override
    boolean followDependencyReferenceType(final ReferenceEntry ref, IDProvider sourceNode) {
        return ref.isType(15);
    }

    @Override
    @Deprecated
    public Set<String> getSitestoreVariables() {
        return Collections.emptySet();
    }

    @Override
    @Deprecated
    public void addSitestoreVariable(String value) {
    }

    @Override
    @Deprecated
    public void removeSitestoreVariable(String value) {
    }

    @Override
    protected ContentPackageImpl clone() {
        return (ContentPackageImpl) super.clone();
    }
}
