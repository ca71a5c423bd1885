/*
 * Holds a publish group's id, name and description, and passes saving, deleting and subscription
 * lookup to the package manager provided by the TransferObject base. Identity is the id alone:
 * equals and hashCode look only at _id, so copies made by clone or refreshed by update stay equal
 * to the original.
 */
package de.galbevo.firstspirit.service.ppool;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.packagepool.PublishGroup;
import de.galbevo.firstspirit.access.packagepool.Subscription;

import java.util.Collection;

public class PublishGroupImpl extends TransferObject implements PublishGroup, Cloneable {
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction; the no-argument constructor sets it to -1.
	 */
	private final long _id;
	private String _name;
	private String _description;

	@SuppressWarnings("UnusedDeclaration")
	PublishGroupImpl() {
		_id = -1L;
	}

	PublishGroupImpl(final long id) {
		_id = id;
	}

	@Override
	public long getId() {
		return _id;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public void setName(final String name) {
		_name = name;
	}

	@Override
	public String getDescription() {
		return _description;
	}

	@Override
	public void setDescription(final String description) {
		_description = description;
	}

	@Override
	public Collection<Subscription> getSubscriptions() {
		// The filter compares each subscription's publish group id with this id, so any copy of
		// this group yields the same subscriptions.
		return getPackageManager().getSubscriptions(new PublishGroupSubscriptionsFilter(_id));
	}

	@Override
	public void delete() {
		getPackageManager().deletePublishGroup(this);
	}

	@Override
	public void save() {
		getPackageManager().save(this);
	}

	/**
	 * Copies only name and description from the other instance; the id stays as it was.
	 */
	void update(final PublishGroupImpl pg) {
		_name = pg._name;
		_description = pg._description;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int hashCode() {
		// Casting keeps the low 32 bits of the id, which is consistent with equals comparing the
		// whole id.
		return (int) _id;
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof PublishGroupImpl && _id == ((PublishGroupImpl) obj)._id;
	}

	@Override
	public PublishGroupImpl clone() {
		try {
			// A shallow copy is enough because the fields are a long and immutable Strings.
			return (PublishGroupImpl) super.clone();
		} catch (final CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	private static class PublishGroupSubscriptionsFilter implements Filter<Subscription> {
		private static final long serialVersionUID = 0L;

		private final long _groupId;

		PublishGroupSubscriptionsFilter(final long groupId) {
			_groupId = groupId;
		}

		@Override
        public boolean accept(final Subscription subscription) {
			return subscription.getPublishGroup().getId() == _groupId;
		}
	}
}
