package de.galbevo.firstspirit.access.store.contentstore;

import de.galbevo.firstspirit.access.GuiScriptContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.util.List;

/**
 * The parsed content-scriptcontext structure.
 */
public interface Content2ScriptContext extends GuiScriptContext {
	/**
	 * Gets the entity type.
	 *
	 * @return the entity type
	 */
	EntityType getEntityType();

	/**
	 * Returns a non-modifiable list containing all root entities of this {@code Content2}.
	 * The entities are not locked.
	 *
	 * @return The root entities
	 */
	List<? extends Entity> getData();

	/**
	 * Returns a non-modifiable list containing all entities of this {@code Content2} for the specified language.
	 * The entities are not locked.
	 *
	 * @param language the language
	 * @return The root entities
	 */
	List<? extends Entity> getData(Language language);

	/**
	 * Gets the selected row.
	 *
	 * @return the selected row, or {@code null} if none is selected.
	 */
	Entity getSelectedRow();
}
