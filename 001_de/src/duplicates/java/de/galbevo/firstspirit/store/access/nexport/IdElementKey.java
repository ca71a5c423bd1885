/*
 * Identifies an imported store element by four parts: its numeric id, its node identifier, its
 * element class and the class of its sub-root or root. The hash is computed once, in the
 * constructor, from all four parts, and equals compares all four. compareTo orders by id alone, so
 * two keys with the same id but different uids compare as 0 while not being equal.
 * isEqualTo(IDProvider) checks a key against a live store element.
 */
package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportElement;

public class IdElementKey implements Comparable<IdElementKey> {

    private final long _id;
    private final String _uid;
    private final Class<? extends StoreElement> _class;
    private final Class<? extends StoreElement> _rootClass;

    private final int _hashCode;

    /**
     * The sub-root takes precedence over the root. The assert only runs when assertions are
     * enabled; otherwise a null root throws a NullPointerException at getStoreElementClass.
     */
    IdElementKey( final long id, final ImportElement element ) {
        _id = id;
        _uid = element.getNodeIdentifier();
        _class = element.getStoreElementClass();
        ImportElement root = element.getSubRoot();
        if ( root == null ) {
            root = element.getRoot();
        }
        assert root != null;
        _rootClass = root.getStoreElementClass();
        // Chains the seed 14813 through id, uid, class and root class, in that order. All four
        // fields are final, so the cached value stays consistent with equals.
        _hashCode = HashCodeBuilder.hash(
                HashCodeBuilder.hash(
                        HashCodeBuilder.hash(
                                HashCodeBuilder.hash( 14813, _id ), _uid ), _class ), _rootClass );
    }

    public long getId() {
        return _id;
    }

    public String getUid() {
        return _uid;
    }

    public Class<? extends StoreElement> getElementClass() {
        return _class;
    }

    public Class<? extends StoreElement> getRootElementClass() {
        return _rootClass;
    }

    @Override
    public int compareTo( final IdElementKey key ) {
        // Orders by id only; ids 5 and 9 give -1. Explicit comparisons are used instead of casting
        // a subtraction of two longs to int, which could wrap for large or negative ids.
        return _id < key.getId() ? -1 : _id == key.getId() ? 0 : 1;
    }

    @Override
    public int hashCode() {
        return _hashCode;
    }

    @Override
    public boolean equals( final Object obj ) {
        if ( obj instanceof IdElementKey )
            return isEqualTo( (IdElementKey) obj );
        return false;
    }

    public boolean isEqualTo( final IdElementKey key ) {
        return _id == key.getId()
                && _uid.equals( key.getUid() )
                && _class.equals( key.getElementClass() )
                && _rootClass.equals( key.getRootElementClass() );
    }

    /**
     * Recomputes the element's node identifier and root through FeatureUtil. The element's runtime
     * class must equal the stored class exactly, so a subclass does not match.
     */
    public boolean isEqualTo( final IDProvider element ) {
        return _id == element.getId()
                && _uid.equals( FeatureUtil.getNodeIdentifier( element ) )
                && _class.equals( element.getClass() )
                && _rootClass.equals( FeatureUtil.getRoot( element ).getClass() );
    }
}
