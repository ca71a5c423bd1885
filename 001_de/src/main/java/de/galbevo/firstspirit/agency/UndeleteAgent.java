package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.or.schema.Entity;

import java.util.Collection;

import javax.swing.Icon;

/**
 * <p>
 *   The <code>UndeleteAgent</code> makes elements which have been removed from their parent
 *   actually restorable. In this context these elements are called <i>lost</i>.
 *   This agent contains the logic needed to undelete them.
 * </p>
 */
public interface UndeleteAgent {

    /**
     * Key for requesting this agent from a broker. Lost elements stay listed until one of the
     * remove methods, or a successful undelete in the default implementation, drops them. Callers
     * must re-attach through remove(long) for id-based elements and remove(Entity) for datasets,
     * because each overload only matches its own kind.
     */
    SpecialistType<UndeleteAgent> TYPE = new SpecialistType<UndeleteAgent>(null) {
    };

    /**
     * Returns the {@code DeletedElement}s this instance is currently managing.
     *
     * @return the collection of deleted elements, may be empty
     */
    Collection<DeletedElement> getDeletedElements();

    /**
     * Adds the specified {@link DeletedElement} to this agent. This method will
     * be called, whenever a node, expected to be lost, has actually been removed
     * from the tree.
     *
     * @param element the element to add, not null
     *
     * @return the element that was added
     */
    DeletedElement add(IDProvider element);

    /**
     * Removes the corresponding deleted element from this agent by id.
     * This method must be called, whenever a removed element is re-attached to its parent,
     * so it will be lost no more.
     *
     * @param id the id of the element to remove
     */
    void remove(long id);

    /**
     * Removes the corresponding deleted element from this agent by entity.
     * This method must be called, whenever a removed element is re-attached to its parent,
     * so it will be lost no more.
     *
     * @param entity the entity to remove
     */
    void remove(Entity entity);

    /**
     * This is the representation of a lost element.
     */
    interface DeletedElement {

        /**
         * Returns the icon to be used for displaying the element.
         *
         * @return the icon for this element.
         */
        Icon getIcon();

        /**
         * Returns the name to be used for displaying the element.
         *
         * @return the name of this element.
         */
        String getDisplayName();

        /**
         * Tries to attach the deleted element to its parent.
         */
        void undelete();

    }

}
