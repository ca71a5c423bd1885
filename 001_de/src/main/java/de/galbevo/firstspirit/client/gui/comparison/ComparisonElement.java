package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.aspects.Aspectable;
import de.galbevo.firstspirit.storage.Revision;

import javax.swing.Icon;

/**
 * Describes a modelable element that can be applied to a comparison.
 */
public interface ComparisonElement extends Aspectable {

	/**
	 * @return The identifier of this element.
	 */
	Identifier getIdentifier();

	/**
	 * @return the revision of this element.
	 */
	Revision getRevision();

	/**
	 * @return the latest revision of this element.
	 */
	Revision getLatestRevision();

	/**
	 * @return the name of this element.
	 */
	String getDisplayName();

	/**
	 * @return the type of the store in which this element can be found.
	 */
	Store.Type getStoreType();

	/**
	 * @return {@code null} or the icon for the element.
	 */
	Icon getIcon();

	/**
	 * @return {@code true} if it is legal to navigate to this element.
	 */
	boolean isNavigationAllowed();

	/**
	 * Identifier of a comparison element, wrapping a concrete identifier object that is compared using {@code equals}.
	 *
	 * @see Object#equals(Object)
	 */
	class Identifier {
		/**
		 * Must not be null, since equals and hashCode call it without a check.
		 */
		private final Object _identifier;

		private Identifier(final Object identifier) {
			_identifier = identifier;
		}

		/**
		 * Creates an identifier wrapping the given object.
		 *
		 * @param identifier The concrete identifier.
		 * @return The created identifier.
		 */
		public static Identifier of(final Object identifier) {
			return new Identifier(identifier);
		}

		@Override
		public boolean equals(final Object obj) {
			// Equal when the wrapped objects are equal, so two wrappers of equal Long values
			// match.
			return obj == this || obj instanceof Identifier && ((Identifier) obj)._identifier.equals(_identifier);
		}

		@Override
		public int hashCode() {
			// Consistent with equals, since equal wrapped objects give equal hashes.
			return _identifier.hashCode() + 13;
		}
	}

}
