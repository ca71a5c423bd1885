package de.galbevo.firstspirit.client.access.editor.lists;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.store.ElementUnavailableException;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.forms.FormData;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * <p>The catalog exposes the contents of a catalog field as a collection of {@link Card}s.</p>
 *
 * <p>A card wraps a {@link FormData}, which is called its <em>item</em>.</p>
 */
public interface Catalog extends Collection<Catalog.Card> {

	/**
	 * Creates a new card based on the given template and form data.
	 *
	 * @param template The template defining that card.
	 * @param itemData Initial form data for that specific item.
	 * @return The new card.
	 *
	 * @since 5.2.6
	 */
	@ApiDoc(
		comment = "Factory method to create a new card based on the given template and form data.",
		since = "5.2.6"
	)
	Card create(Template template, FormData itemData);

	/**
	 * Searches for a card with a given identifier.
	 *
	 * @param id The identifier of the desired card.
	 * @return The card, if one was found.
	 *
	 * @since 5.2.181202
	 */
	@ApiDoc(
		comment = "Search for a card with a given identifier.",
		since = "5.2.181202"
	)
	default Optional<Card> find(UUID id) {
		// Linear scan in iteration order that returns the first match. Objects.equals lets a null
		// id match a card whose getId() returns null. The result is empty when nothing matches or
		// the catalog is empty.
		return stream().filter(e -> Objects.equals(e.getId(), id)).findFirst();
	}

	/**
	 * The element type of the catalog, implicitly public and static. find relies on getId to tell
	 * cards apart.
	 */
	interface Card {

		/**
		 * Provides the template the card's item is based upon.
		 *
		 * @return The item's template.
		 * @throws ElementUnavailableException If the template cannot be accessed.
		 *
		 * @since 5.2.6
		 */
		@ApiDoc(
			comment = "Provides the template this card's item is based upon.",
			since = "5.2.6"
		)
		Template getTemplate() throws ElementUnavailableException;

		/**
		 * Provides the item referred to with this card.
		 *
		 * @return The card's item.
		 *
		 * @since 5.2.6
		 */
		@ApiDoc(
			comment = "Provides the item referred to with this card.",
			since = "5.2.6"
		)
		FormData getItem();

		/**
		 * Loads the data from the given item into this card.
		 *
		 * @param itemData The item's data to load.
		 *
		 * @since 5.2.13
		 */
		@ApiDoc(
			comment = "Loads the data from the given item into this card.",
			since = "5.2.13"
		)
		void loadItem(FormData itemData);

		/**
		 * Provides the card's unique identifier.
		 *
		 * @return The card ID.
		 *
		 * @since 5.2.181202
		 */
		@ApiDoc(
			comment = "Provides the card's unique identifier.",
			since = "5.2.181202"
		)
		UUID getId();
	}
}
