/*
 * Walks an entity graph, releasing each loaded entity in PERSISTENT or CHANGING state through the
 * session and recording it; callers collect the recorded entities with removeChildren. For every
 * attribute of the current entity, single references and list entries are followed recursively
 * only when aggregated by value, while simple and aggregate attributes are skipped. Other
 * references are only checked and, when the strict flag is set, raise an ORException if still
 * unreleased.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;
import de.galbevo.or.impl.schema.AbstractAttribute;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.impl.schema.FKAttribute;
import de.galbevo.or.impl.schema.ListAttribute;
import de.galbevo.or.impl.schema.SimpleAttributeImpl;
import de.galbevo.or.schema.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Recursively releases entities and their aggregated children.
 */
final class ReleaseEntity extends AbstractProcessEntity {
    private final boolean _exception;
    private final SessionImpl _session;
    private final List<EntityImpl> _childEntities;

    ReleaseEntity(final SessionImpl session) {
        this(session, false);
    }

    ReleaseEntity(final SessionImpl session, final boolean throwExceptionForNotReleasedChildren) {
        super();
        _exception = throwExceptionForNotReleasedChildren;
        _session = session;
        _childEntities = new ArrayList<EntityImpl>();
    }

    /**
     * Hands out a copy and empties the record, so a second call without new processing returns an
     * empty list.
     */
    List<EntityImpl> removeChildren() {
        final List<EntityImpl> children = new ArrayList<EntityImpl>(_childEntities);
        _childEntities.clear();
        return children;
    }

    @Override
    protected void doProcess(final EntityImpl entity) throws ORException {
        entity.checkAndLoad();
        // An already released entity skips the state check and the release, but its attributes are
        // still visited, so its by-value children are processed too.
        if (!entity.isReleased()) {
            checkReleasable(entity);
            final Entity.PersistentState state = entity.getState();
            // A RELEASING entity passes checkReleasable yet is neither released again nor
            // recorded.
            if (state == Entity.PersistentState.PERSISTENT || state == Entity.PersistentState.CHANGING) {
                _session.release(entity);
                _childEntities.add(entity);
            }
        }
        for (final AbstractAttribute attribute : entity.getEntityType().getAttributes()) {
            attribute.accept(this);
        }
    }

    @Override
    public <T> void visit(final SimpleAttributeImpl<T> attribute) {
        // nothing to do
    }

    @Override
    public void visit(final EntityAttribute attribute) throws ORException {
        process(attribute, (EntityImpl) peek().getValue(attribute));
    }

    @Override
    public void visit(final ListAttribute attribute) throws ORException {
        // PersistentList.isEmpty resolves the list, so lazily held entries are loaded before the
        // iteration below.
        final PersistentList children = peek().getValue(attribute);
        if (children != null && !children.isEmpty()) {
            for (final Entity child : children) {
                process(attribute, (EntityImpl) child);
            }
        }
    }

    @Override
    public void visit(final AggregateAttribute attribute) throws ORException {
        // nothing to do
    }

    private void process(final FKAttribute attribute, final EntityImpl child) {
        if (child == null) {
            return;
        }
        if (attribute.isAggregateByValue()) {
            process(child);
        } else if (_exception && !child.isReleased() && child.getState() != Entity.PersistentState.RELEASING) {
            throw new ORException("The child entity " + child.toString() + " isn't released");
        }
    }

    private void checkReleasable(final EntityImpl entity) throws ORException {
        final Entity.PersistentState state = entity.getState();
        if (state != Entity.PersistentState.PERSISTENT &&
                state != Entity.PersistentState.CHANGING &&
                state != Entity.PersistentState.RELEASING) {
            throw new ORException("The entity " + entity + " isn't releasable because its state isn't persistent or changing");
        }
    }
}
