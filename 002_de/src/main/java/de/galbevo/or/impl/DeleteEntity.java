/*
 * Walks an entity and its attributes as a visitor to mark it for deletion and to queue the
 * reference-removal commands on the session. Entities that were never stored just become
 * NOT_EXISTS. Stored ones are checked in temporal sessions and then have each attribute visited,
 * where by-value aggregates are processed recursively. The entity is marked DELETING after the
 * visit. peek() supplies the entity currently being processed, and isProcessed keeps entities
 * already handled from getting their references removed twice.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ConcurrentChangeException;
import de.galbevo.or.ORException;
import de.galbevo.or.impl.schema.AbstractAttribute;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.impl.schema.EntityTypeImpl;
import de.galbevo.or.impl.schema.ListAttribute;
import de.galbevo.or.impl.schema.SimpleAttributeImpl;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.TemporalIdentifier;

import java.util.Collection;

class DeleteEntity extends AbstractProcessEntity {

    private final AbstractSession _session;

    DeleteEntity(AbstractSession session) {
        this._session = session;
    }

    @Override
    protected void doProcess(EntityImpl entity) throws ORException {
        // Any state not listed, such as one already DELETING, falls to default and is left
        // unchanged, so processing the same entity again does nothing.
        final Entity.PersistentState state = entity.getState();
        switch (state) {
            case NEW:
                // A NEW entity has no stored row, so it only changes state and gets no commands.
                entity.setState(Entity.PersistentState.NOT_EXISTS);
                break;
            case PERSISTENT:
            case CHANGING:
            case RELEASING:
            case TEMPORAL_INVALID:
                checkDeletable(entity);
                final EntityTypeImpl entityType = entity.getEntityType();
                final Collection<AbstractAttribute<?>> attributes = entityType.getAttributes();
                for (AbstractAttribute<?> attribute : attributes) {
                    attribute.accept(this);
                }
                // The state is set only after all attributes have been visited and checkDeletable
                // has passed. A failing check leaves the state unchanged.
                entity.setState(Entity.PersistentState.DELETING);
                break;
            default:
                break;
        }
    }

    @Override
    public <T> void visit(SimpleAttributeImpl<T> attribute) throws ORException {

    }

    @Override
    public void visit(EntityAttribute attribute) throws ORException {
        EntityImpl child = (EntityImpl) peek().getValue(attribute);
        if (child != null) {
            // A by-value child is deleted along with its owner.
            if (attribute.isAggregateByValue()) {
                process(child);
            }

            // For a main by-value attribute the reference command is issued from the parent's
            // side, except in temporal sessions. For any other attribute, an unprocessed child
            // gets a command on its opposite EntityAttribute that drops its reference back to this
            // entity.
            if (attribute.isMainAttribute() && attribute.isAggregateByValue()) {
                if (!_session.isTemporal()) {
                    _session.createDeleteReferenceCommand(attribute, peek(), child, AbstractSession.Reason.DELETE);
                }
            } else {
                final Attribute<?> opposedAttribute = attribute.getOpposedAttribute();
                if (opposedAttribute instanceof EntityAttribute && !isProcessed(child)) {
                    _session.createDeleteReferenceCommand((EntityAttribute) opposedAttribute, child, peek(), AbstractSession.Reason.DELETE);
                }
            }
        }
    }

    @Override
    public void visit(ListAttribute attribute) throws ORException {
        final PersistentList children = peek().getValue(attribute);
        if (children != null && !children.isEmpty()) {
            final boolean cascadingDelete = attribute.isAggregateByValue();
            for (Entity child : children) {
                // Children already processed are skipped. For the rest a reference-removal command
                // is created first, and by-value children are then deleted recursively.
                if (child instanceof EntityImpl && !isProcessed((EntityImpl)child)) {
                    _session.createDeleteReferenceCommand(attribute, peek(), (EntityImpl)child);
                    if (cascadingDelete) {
                        process((EntityImpl)child);
                    }
                }
            }
        }
    }

    @Override
    public void visit(AggregateAttribute attribute) throws ORException {
        final PersistentList children = peek().getValue(attribute);
        if (children != null && !children.isEmpty()) {
            // n:m members only lose their link row and are never deleted through this attribute.
            for (Entity child : children) {
                if (child instanceof EntityImpl) {
                    _session.createDeleteN2MReferenceCommand(attribute, peek(), (EntityImpl)child);
                }
            }
        }
    }

    /**
     * Only temporal sessions are checked, and Long.MAX_VALUE marks an open end. A release session
     * may only delete a version whose releaseTo is open and whose validTo is closed. Any other
     * session rejects a version whose validTo is already closed, which it treats as a concurrent
     * change.
     */
    private void checkDeletable(EntityImpl entity) throws ORException {
        if (_session.isTemporal()) {
            final TemporalIdentifier id = (TemporalIdentifier) entity.getIdentifier();
            if (_session.isRelease()) {
                if (id.getReleaseTo() != Long.MAX_VALUE || id.getValidTo() == Long.MAX_VALUE) {
                    throw new ORException("The entity " + entity + " isn't deletable in release session (current version still valid)");
                }

            } else if (id.getValidTo() != Long.MAX_VALUE) {
                throw new ConcurrentChangeException("entity has changed : " + entity.getIdentifier());
            }
        }
    }
}
