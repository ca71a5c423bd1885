/*
 * Builds modification constraints for creation or for editing. A static factory picks the role,
 * the provider creates one nested constraint, and each builder call fills it in and returns it.
 * The nested constraint records the time bounds, a user or group name with its kind, and
 * dispatches itself to the element visitor.
 */
package de.galbevo.firstspirit.search.query.constraint;

public class ModificationConstraintProviderImpl implements ModificationConstraintProvider {

    /**
     * Selects which modification the constraint matches: creation or editing.
     */
    public enum Role {
        CREATED, EDITED
    }

    /**
     * Every builder method writes into this single instance, so calls made on one provider
     * accumulate on the same constraint.
     */
    private ModificationTaskConstraintImpl _constraint;

    private ModificationConstraintProviderImpl(Role kind) {
        _constraint = new ModificationTaskConstraintImpl(kind);
    }

    public static ModificationConstraintProviderImpl onCreation() {
        return new ModificationConstraintProviderImpl(Role.CREATED);
    }

    public static ModificationConstraintProviderImpl onEdit() {
        return new ModificationConstraintProviderImpl(Role.EDITED);
    }

    public ModificationTaskConstraintImpl after(long time) {
        return _constraint.after(time);
    }

    public ModificationTaskConstraintImpl before(long time) {
        return _constraint.before(time);
    }

    /**
     * Calls by, not byUser, so the name is stored but the kind is left unchanged, which is null on
     * a fresh provider.
     */
    public ModificationTaskConstraintImpl byUser(String userName) {
        return _constraint.by(userName);
    }

    /**
     * Goes through the nested byGroup, so the group name is stored with the group kind set.
     */
    public ModificationTaskConstraintImpl byGroup(String userName) {
        // The cast holds because the nested byGroup returns the same instance.
        return (ModificationTaskConstraintImpl) _constraint.byGroup(userName);
    }

    public static class ModificationTaskConstraintImpl implements ModificationTaskConstraint, UserModificationTaskConstraint,
            GroupModificationTaskConstraint, VisitableElementConstraint {

        private static final long serialVersionUID = 1L;

        private final Role _role;
        /**
         * Null until byUser or byGroup is called on the nested constraint; by leaves it unchanged.
         */
        private UserConstraintImpl.Kind _kind;
        /**
         * Zero when not set, because a primitive field cannot be null; the same holds for _before.
         */
        private long _after;
        private long _before;
        private String _by;

        public ModificationTaskConstraintImpl(Role role) {
            _role = role;
        }

        public ModificationTaskConstraintImpl after(long time) {
            _after = time;
            return this;
        }

        public ModificationTaskConstraintImpl before(long time) {
            _before = time;
            return this;
        }

        /**
         * Sets only the name. For example, onEdit().byUser("x") gives getBy "x" and getKind null.
         */
        public ModificationTaskConstraintImpl by(String userName) {
            _by = userName;
            return this;
        }

        /**
         * Sets the kind to GROUP together with the name. A later byUser call overwrites both.
         */
        public GroupModificationTaskConstraint byGroup(String groupName) {
            _kind = UserConstraintImpl.Kind.GROUP;
            _by = groupName;
            return this;
        }

        public UserModificationTaskConstraint byUser(String userName) {
            _kind = UserConstraintImpl.Kind.USER;
            _by = userName;
            return this;
        }

        public long getAfter() {
            return _after;
        }

        public long getBefore() {
            return _before;
        }

        public String getBy() {
            return _by;
        }

        public Role getRole() {
            return _role;
        }

        public UserConstraintImpl.Kind getKind() {
            return _kind;
        }

        public void visit(ElementConstraintVisitor visitor) {
            visitor.visit(this);
        }
    }
}
