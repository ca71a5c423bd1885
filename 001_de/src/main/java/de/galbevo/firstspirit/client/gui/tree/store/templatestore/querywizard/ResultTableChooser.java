package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard;

import de.galbevo.or.schema.EntityType;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Displays all possible result table entity types and updates as the underlying QueryBuilder changes.
 */
public class ResultTableChooser
    extends JComboBox
    implements Observer {

    private QueryBuilder2 facade;
    /**
     * Guards against the item listener writing back to the facade while the model is rebuilt from
     * a facade notification.
     */
    private boolean inUpdate = false;

    /**
     * Creates a new ResultTableChooser with the given QueryBuilder2 that sets the result table if user changes view.
     * @param fac The QueryBuilder2 object.
     */
    public ResultTableChooser(final QueryBuilder2 fac) {
        facade = fac;
        setRenderer(new DBTableRenderer());
        // The first update runs outside the guard; setEntityType is then called on the facade only
        // if that selection fires an item event.
        update();
        facade.addObserver(this);
        addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent ie) {
                if (ie.getStateChange() == ItemEvent.SELECTED && !inUpdate) {
                    facade.setEntityType((EntityType) ie.getItem());
                }
            }
        });
    }

    /**
     * Implements Observer.
     * @param obs java.util.Observable
     * @param arg Arbitrary argument
     */
    public void update(final Observable obs, final Object arg) {
        inUpdate = true;
        update();
        inUpdate = false;
    }

    /**
     * Reflects changes of underlying QueryBuilder in the form of disabled/enabled
     * combo box and selection of the given result table.
     */
    public void update() {
        // The choice is locked once a result table is set; only a facade with no entity type
        // allows picking one.
        final boolean enabled = facade.isEnabled() && facade.getEntityType() == null;
        setEnabled(enabled);
        final Object[] entityTypes = facade.getPossibleResultTables().toArray();
        // Sorting needs the entity types to be mutually Comparable, otherwise it throws.
        Arrays.sort(entityTypes);
        setModel(new DefaultComboBoxModel(entityTypes));
        // Replacing the model on every notification drops the old selection, so the current entity
        // type is reselected (null means none).
        setSelectedItem(facade.getEntityType());
    }
}
