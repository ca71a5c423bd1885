/*
 * Keeps the ordered list of page reference IDs that belong to a page group, stored in the node's
 * "members" attribute as comma-separated longs. The list is loaded lazily under a lock on
 * _members. DIRTY forces a reload from that attribute, or, when it is absent, from the parent's
 * page references whose stored group id matches this group, ordered by PositionComparator. Edits
 * mark the list MODIFIED, and toDtoNode writes it back to the attribute before the node is
 * serialized. clearCachedAttributes returns it to DIRTY, and adjustAttributes remaps the group id
 * and member IDs during import.
 */
package de.galbevo.firstspirit.store.access.sitestore;

import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.sitestore.PageGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.store.access.BasicStoreElement;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class PageGroupImpl extends BasicStoreElement implements PageGroup, ZipExportHook {

    /**
     * CLEAN means _members matches the attribute, DIRTY means _members must be rebuilt before use,
     * and MODIFIED means _members holds changes not yet written to the attribute.
     */
    private enum MemberState {
        CLEAN,
        DIRTY,
        MODIFIED;
    }

    public static final String TAG_NAME = "PAGEGROUP";
    public static final String ATTRIBUTE_PAGE_GROUP = "pagegrpid";
    public static final String ATTRIBUTE_MEMBERS = "members";

    /**
     * Member IDs in group order; this list is also the monitor that guards both itself and _state.
     */
    private final List<Long> _members = new ArrayList<Long>();
    /**
     * Starts DIRTY so the first access loads the members from the attributes.
     */
    private MemberState _state = MemberState.DIRTY;

    PageGroupImpl(Store store, StoreElement parent, Map<String, String> attributes) {
        super(store, parent, attributes);
    }

    @Override
    public String getTagName() {
        return TAG_NAME;
    }

    @Override
    public String getId() {
        return getAttribute(ATTRIBUTE_PAGE_GROUP);
    }

    /**
     * Numeric form of the group id, or -1 when the attribute is missing or not a number;
     * adjustAttributes uses -1 to skip remapping.
     */
    private long _getId() {
        final String idString = getId();
        try {
            return Long.parseLong(idString);
        } catch (final NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public String getName() {
        return getAttribute("name");
    }

    @Override
    public void setName(String name) throws LockException {
        setAttribute("name", name);
    }

    @Override
    protected void clearCachedAttributes() {
        super.clearCachedAttributes();
        // Cached attributes may have changed, so the member list is rebuilt on next access;
        // in-memory MODIFIED changes not yet written by toDtoNode are discarded by that rebuild.
        synchronized (_members) {
            _state = MemberState.DIRTY;
        }
    }

    @Override
    public void add(PageRef member) {
        insert(null, member);
    }

    @Override
    public void add(int index, PageRef member) {
        insert(index, member);
    }

    /**
     * A null index appends the member at the end of the loaded list.
     */
    private void insert(Integer index, PageRef member) {
        // A member already in this group is left untouched, even if a different index was given; a
        // member of another group is removed from it first, outside this group's lock.
        final PageGroup oldGroup = member.getPageGroup();
        if (equals(oldGroup)) {
            return;
        }
        if (oldGroup != null) {
            oldGroup.remove(member);
        }

        synchronized (_members) {
            checkDirty();
            Long memberId = member.getLongID();
            // Duplicates are ignored, and an index outside 0..size throws
            // IndexOutOfBoundsException from ArrayList. Example: members [10, 20] with add(1, ref
            // 30) gives [10, 30, 20].
            if (!_members.contains(memberId)) {
                _members.add(index == null ? _members.size() : index, memberId);
                _state = MemberState.MODIFIED;
            }
        }
    }

    @Override
    public void remove(PageRef member) {
        synchronized (_members) {
            checkDirty();
            Long memberId = member.getLongID();
            // Passing a Long calls List.remove(Object), so this removes by value, not by index;
            // the state changes only when the ID was present.
            if (_members.remove(memberId)) {
                _state = MemberState.MODIFIED;
            }
        }
    }

    @Override
    public List<PageRef> getMembers() {
        final List<PageRef> members = new ArrayList<PageRef>();
        synchronized (_members) {
            checkDirty();
            Iterator<Long> iMember = _members.iterator();
            while (iMember.hasNext()) {
                final long member = iMember.next(); // maybe a deleted child pageref
                // IDs that no longer resolve to a PageRef in this store are dropped from the
                // in-memory list, so the returned list can be shorter than the stored attribute.
                final StoreElement child = getStore().getChildByID(member);
                if (child instanceof PageRef) {
                    members.add((PageRef) child);
                } else {
                    iMember.remove();
                }
            }
        }
        return members;
    }

    /**
     * Caller must hold the _members lock. The state is set to CLEAN before loading, so the legacy
     * path, which ends in setMembers, leaves it MODIFIED and its result is written on the next
     * toDtoNode.
     */
    private void checkDirty() {
        if (MemberState.DIRTY.equals(_state)) {
            _members.clear();
            _state = MemberState.CLEAN;
            String attribute = getAttribute(ATTRIBUTE_MEMBERS);
            if (attribute == null) {
                importOldSpiritMembers();
            } else {
                 _members.addAll(getMemberIds(attribute));
            }
        }
    }

    /**
     * Parses a members attribute value: tokens are trimmed and non-numeric ones are skipped, so
     * "1, x,3" gives [1, 3]. Null or empty input returns an immutable empty list.
     */
    public static List<Long> getMemberIds(String membersAttrValue) {
        if (membersAttrValue == null || "".equals(membersAttrValue)) {
            return Collections.<Long>emptyList();
        }
        List<Long> memberIds = new ArrayList<Long>();
        final StringTokenizer tokenizer = new StringTokenizer(membersAttrValue, ",");
        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextToken().trim();
            try {
                memberIds.add(Long.valueOf(token));
            } catch (NumberFormatException ignore) {
                // Ignore
            }
        }
        return memberIds;
    }

    /**
     * Rebuilds membership for groups without a members attribute by collecting the sibling page
     * references whose stored group id equals this group's id.
     */
    private void importOldSpiritMembers() {
        final ArrayList<PageRef> members = new ArrayList<PageRef>();
        for (PageRefImpl ref : getParent().getChildren(PageRefImpl.class)) {
            final String id = ref.getStoredPageGroupId();
            if (getId().equals(id)) {
                members.add(ref);
            }
        }

        Collections.sort(members, new PositionComparator());
        setMembers(members);
    }

    @Override
    public void setMembers(List<PageRef> members) {
        // Replaces the whole list; when called from checkDirty it re-enters the lock, which Java
        // monitors allow. Null or empty input leaves an empty MODIFIED list, which toDtoNode later
        // writes as a null attribute.
        synchronized (_members) {
            _members.clear();
            if (members != null && !members.isEmpty()) {
                final List<Long> ids = new ArrayList<Long>(members.size());
                for (final PageRef pageRef : members) {
                    ids.add(pageRef.getLongID());
                    _members.add(pageRef.getLongID());
                }
            }
            _state = MemberState.MODIFIED;
        }
    }

    @Override
    public StoreNode toDtoNode() {
        synchronized (_members) {
            if (MemberState.MODIFIED == _state) {
                persistMembers(getMembersAttribute(_members));
                _state = MemberState.CLEAN;
            }
        }
        return super.toDtoNode();
    }

    private void persistMembers(final String membersAttr) {
        setAttribute(ATTRIBUTE_MEMBERS, membersAttr);
    }

    /**
     * Joins IDs with commas and skips nulls, so [5, null, 7] gives "5,7". Null, empty or all-null
     * input yields null rather than an empty string.
     */
    public static String getMembersAttribute(final List<Long> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return null;
        }
        final StringBuilder builder = new StringBuilder();
        for (final Long id : memberIds) {
            if (id != null) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(id);
            }
        }
        return builder.length() > 0 ? builder.toString() : null;
    }

    /**
     * Orders legacy members by their old position. Nulls sort last, then position -1, and the rest
     * sort ascending: positions 3, -1, 1 come out as 1, 3, -1. Non-null arguments must be
     * PageRefImpl instances, or the cast throws.
     */
    static final class PositionComparator implements Comparator<PageRef>, Serializable {
        @Override
        public int compare(PageRef p1, PageRef p2) {
            if (p1 == null) {
                return p2 == null ? 0 : 1;
            }

            if (p2 == null) {
                return -1;
            }

            final PageRefImpl pr1 = (PageRefImpl) p1;
            final PageRefImpl pr2 = (PageRefImpl) p2;
            if (pr1._getOldPageGroupPositiong() == pr2._getOldPageGroupPositiong()) {
                return 0;
            }

            if (pr1._getOldPageGroupPositiong() == -1) {
                return 1;
            }

            if (pr2._getOldPageGroupPositiong() == -1) {
                return -1;
            }

            return pr1._getOldPageGroupPositiong() < pr2._getOldPageGroupPositiong() ? -1 : 1;
        }
    }

    /*_______________________________________________________
     |
     | IO - Methods
     |_______________________________________________________
     */

    public void adjustAttributes(ImportIdMap idMap) throws IOException {
        // An unknown old group id is registered first so that getNewId can map it; a group id of
        // -1 is left unchanged.
        final long id = _getId();
        if (id > -1) {
            if (!idMap.containsOldId(id)) {
                idMap.addOldId(id);
            }
            setAttribute(ATTRIBUTE_PAGE_GROUP, String.valueOf(idMap.getNewId(Long.valueOf(id))));
        }

        final String attribute = getAttribute(ATTRIBUTE_MEMBERS);
        final List<Long> memberIds = getMemberIds(attribute);
        final List<Long> mappedMembers = new ArrayList<Long>(memberIds.size());

        // Only members whose old ID is in the map are kept; the rest are dropped from the
        // rewritten attribute. This reads and writes the attribute directly, not _members.
        for (Long memberId : memberIds) {
            if (idMap.containsOldId(memberId)) {
                mappedMembers.add(idMap.getNewId(memberId));
            }
        }
        setAttribute(ATTRIBUTE_MEMBERS, getMembersAttribute(mappedMembers));
    }

    /**
     * No zip entry data is written or read for page groups; all three hook methods are empty.
     */
    @Override
    public void exportData(ZipExportFileEntry entry, ZipOutputStream zipOut) throws IOException {
        // nothing
    }

    @Override
    public void importData(ZipExportFileEntry entry, ZipFile zipFile) throws IOException {
        // nothing
    }

    @Override
    public void afterImport(ZipExportFileEntry entry, ZipFile zipFile) throws IOException {
        // nothing
    }
}
